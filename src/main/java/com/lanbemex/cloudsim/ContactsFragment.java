/*
 * Builds the contact list screen and places calls on a chosen SIM slot. onResume calls reload,
 * which swaps in an empty list and starts LoadContactsThread; loadContacts fills that list, and
 * message 0 returns control to showContacts, which builds the letter index and a fresh adapter. A
 * submitted search scrolls to the first matching contact. callNumber, reached from the adapter,
 * either dials at once or asks MainActivity to switch SIM, shows progress and starts a
 * DialWaitThread on the same handler. Message 1 hides progress and asks MainActivity to call with
 * slot 0.
 */
package com.lanbemex.cloudsim;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.hexin.hexincard.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists device contacts that have phone numbers, loading them on a worker thread and handing the
 * result back to the main thread through its handler.
 */
public class ContactsFragment extends BaseFragment {
	/**
	 * Set to the hosting activity in onCreateView. The loader, the adapter and the MainActivity
	 * casts all use it, so it must be set before any of them run.
	 */
	private Context context;
	/**
	 * Replaced on each reload; the worker appends to it off the main thread, and showContacts
	 * reads it after message 0.
	 */
	private List<ChoiceGroup> contacts = new ArrayList<ChoiceGroup>();
	private View rootView;
	private Toolbar toolbar;
	private SearchView searchView;
	/**
	 * True from reload until message 0 is handled, so a reload started during a load returns
	 * early.
	 */
	private boolean loading;
	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	public static ContactsFragment instance;

    public static ContactsFragment getInstance(){
        if(null==instance){
            instance=new ContactsFragment();
        }
        return instance;
    }
	/**
	 * A Handler built without a Looper argument is tied to the looper of the thread that
	 * constructs the fragment, so handleMessage runs there rather than on the worker.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				showContacts();
				loading = false;
				break;
			}
			case 1: {
				Log.d("ContactsActivity", "sim online callPhone ...");
				setLoading(false);
				((MainActivity)context).callWithSlot(0);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.allcontacts, container, false);
		context = this.getActivity();
		setHasOptionsMenu(true);
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

		toolbar.setTitle("");

		// The menu is inflated straight into the toolbar, so the search item is found and wired
		// here rather than through the options-menu callbacks.
		toolbar.inflateMenu(R.menu.contacts_menu);
		final Menu menu = toolbar.getMenu();

		MenuItem searchitem = menu.findItem(R.id.action_search);
		setupSearch(searchitem);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Reloads on every resume so the list reflects contacts changed meanwhile; the progress
        // bar is then hidden again when card one is not ready.
        reload();
        if(!MainApplication.isCardOneReady()) {
            setLoading(false);
        }
	}

	/**
	 * Returns true when it handled the event by collapsing an expanded search and scrolling to the
	 * top, and false when there is no search view or it is already iconified.
	 */
	public boolean collapseSearchIfOpen() {
		boolean shouldAllowFinish = searchView == null || searchView.isIconified();
		if (!shouldAllowFinish) {
			searchView.onActionViewCollapsed();
			final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
			recyclerView.scrollToPosition(0);
		}
		return !shouldAllowFinish;
	}

	/**
	 * Only submission searches; text changes are logged and ignored. Each callback returns false,
	 * which leaves SearchView's own default handling in place.
	 */
	private void setupSearch(MenuItem searchitem) {

		searchView = (SearchView) searchitem.getActionView();
		searchView.setIconifiedByDefault(true);
		searchView.setMaxWidth(Integer.MAX_VALUE);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.e("ContactsActivity", "search q:" + query);
				searchContact(query);

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.e("ContactsActivity", "search n:" + newText);
				return false;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				Log.d("ContactsActivity", "onClose");
				final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
				recyclerView.scrollToPosition(0);
				return false;
			}
		});
	}

	/**
	 * Runs on the worker thread. Contacts arrive sorted by display name with localized collation,
	 * so entries sharing a first letter sit together, which the first-position index from
	 * buildIndex depends on. Contacts whose HAS_PHONE_NUMBER is 0 are skipped, and each remaining
	 * contact costs one extra phone query whose rows become CardInfo entries holding a type label
	 * and a number.
	 */
	private void loadContacts(Context context) {

		ContentResolver cr = context.getContentResolver();
		Cursor pCur;
		Cursor allContactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED");
		if (allContactsCursor.getCount() > 0) {
			while (allContactsCursor.moveToNext()) {
				String contactId = allContactsCursor
						.getString(allContactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = allContactsCursor
						.getString(allContactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (allContactsCursor
						.getInt(allContactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
					ChoiceGroup temp = new ChoiceGroup();
					temp.title = contactName;

					pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId },
							null);

					while (pCur.moveToNext()) {
						int phoneType = pCur
								.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						String typename = ContactsContract.CommonDataKinds.Phone
								.getTypeLabel(context.getResources(), phoneType, "").toString();
						String phoneNo = pCur.getString(
								pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						CardInfo c = new CardInfo();
						c.name = typename;
						c.value = phoneNo;
						temp.options.add(c);

					}
					pCur.close();
					contacts.add(temp);

				}
			}
		}
		allContactsCursor.close();
	}

	/**
	 * Scrolls to the first contact whose title contains the query, ignoring case; with titles
	 * "Bob", "Alice", "Malik", the query "li" lands on position 1. With no match the list stays
	 * where it is.
	 */
	public void searchContact(String name) {
		Log.e("ContactsActivity", "Search:" + name);

		int location = -1;
		for (int i = 0; i < contacts.size(); i++) {
			ChoiceGroup g = contacts.get(i);
			if (StringUtils.containsIgnoreCase(g.title, name)) {
				location = i;
				break;
			}
		}
		if (location != -1) {
			final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
			recyclerView.scrollToPosition(location);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void reload() {
		setLoading(false);
		if (loading) {
			return;
		}
		loading = true;
		setLoading(true);
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.removeAllViews();
		// A new list is made on the main thread before the worker starts, so the worker always
		// appends to an empty list and the shown adapter keeps its own until showContacts.
		contacts = new ArrayList<ChoiceGroup>();
		(new LoadContactsThread(context, handler)).start();
	}

	/**
	 * A new adapter and layout manager are created on every load; the adapter shares the
	 * fragment's contacts list until the next reload replaces it.
	 */
	private void showContacts() {
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		LinearLayoutManager ll = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(ll);
		HashMap<String, Integer> indexMap = buildIndex(contacts);
		ContactListAdapter adapter = new ContactListAdapter(context, indexMap, contacts,this);
		recyclerView.setAdapter(adapter);
		((FastScrollRecyclerView) recyclerView).setFastScroll(true);
		// The progress bar stays up while MainActivity has a switch pending or card one is ready;
		// otherwise it is hidden once the list is shown.
		if (!((MainActivity) context).switchPending && !MainApplication.isCardOneReady()) {
			setLoading(false);
		}
	}

    /**
     * Does nothing until onCreateView has set rootView.
     */
    public void setLoading(boolean isLoading) {

        if(rootView==null){
            return;
        }
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

	class LoadContactsThread extends Thread {
		private Context context;
		private Handler handler;

		public LoadContactsThread(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;
		}

		public void run() {
			loadContacts(context);
			// Message 0 is sent only after loadContacts returns, so showContacts works on the
			// finished list.
			Message.obtain(handler, 0).sendToTarget();
		}
	}

	/**
	 * Keeps only the first position for each upper-cased first letter, in list order because of
	 * LinkedHashMap: titles "anna", "Ben", "bob" give A→0 and B→1.
	 */
	private HashMap<String, Integer> buildIndex(List<ChoiceGroup> groups) {
		HashMap<String, Integer> indexMap = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < groups.size(); i++) {
			String index = groups.get(i).title.substring(0, 1).toUpperCase();
			if (indexMap.containsKey(index)) {
			} else {
				indexMap.put(index, i);
			}
		}
		return indexMap;
	}


	/**
	 * A slot of -1, or the slot that is already current, dials at once through SimUtils with 0.
	 * Any other slot stores the number, asks MainActivity to switch to that slot, shows progress
	 * and waits on a DialWaitThread.
	 */
	void callNumber(int slot, String number) {
		Log.d("ContactsActivity", "call Phone:" + slot+" num:"+number);
        int current=SimUtils.getCurrentSim(context);
        if(-1==slot || slot==current) {
            SimUtils.dialWithSim(context,number,0);
            return;
        }
		SimUtils.setCallNumber(context, number);
		((MainActivity)context).switchSim(slot,null);
		setLoading(true);
		(new DialWaitThread(handler)).start();

	}

}
