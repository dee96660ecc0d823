/*
 * Stands in for the contacts provider, answering queries from the static contacts list and
 * choosing the result by URI path: paths starting "/contacts" list every entry, paths starting
 * "/data/phones" list one entry's phones, and every other path is a phone lookup on the URI's last
 * segment. Entries are plain arrays of a name followed by type and number pairs, filled directly
 * by tests. Insert, delete and update change nothing and return null or 0.
 */
package com.lanbemex.cloudsim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts provider: contacts, their phones and the phone lookup, from a list that
 * the test fills.
 */
public class FakeContacts extends ContentProvider {
    /**
     * name, then pairs of phone type and number
     */
    public static List<Object[]> contacts = new ArrayList<Object[]>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        if (path.startsWith("/contacts")) {
            // The contact id is the list index as a string, which the phones query parses back
            // from args[0]; HAS_PHONE_NUMBER is 1 when the entry holds anything after the name.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < contacts.size(); i++) {
                c.addRow(new Object[]{String.valueOf(i), contacts.get(i)[0], contacts.get(i).length > 1 ? 1 : 0});
            }
            return c;
        }
        if (path.startsWith("/data/phones")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            // args[0] must be an id from the contacts cursor; a non-numeric or out-of-range value
            // throws.
            Object[] contact = contacts.get(Integer.parseInt(args[0]));
            // Pairs start at index 1, with the type at i and the number at i + 1.
            for (int i = 1; i < contact.length; i += 2) {
                c.addRow(new Object[]{contact[i], contact[i + 1]});
            }
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.TYPE});
        // Matching uses exact equals on the last path segment, so two spellings of the same number
        // do not match, and each matching pair adds one row.
        String number = uri.getLastPathSegment();
        for (Object[] contact : contacts) {
            for (int i = 1; i < contact.length; i += 2) {
                if (contact[i + 1].equals(number)) c.addRow(new Object[]{contact[0], contact[i]});
            }
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
