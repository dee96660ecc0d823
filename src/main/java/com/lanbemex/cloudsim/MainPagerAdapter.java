/*
 * Supplies a fixed set of shared fragment instances to a view pager: the page position chooses
 * which fragment's getInstance result is returned, and the page count comes from the caller.
 */
package com.lanbemex.cloudsim;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private int pageCount;

    public MainPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        super(fragmentManager);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        // Positions 0 to 3 map to the four fragments and any other position returns null, so the
        // count passed in must not exceed 4.
        switch (position) {
            case 0:
                fragment = RecentFragment.getInstance();
                break;
            case 1:
                fragment = ContactsFragment.getInstance();
                break;
            case 2:
                fragment = DialerFragment.getInstance();
                break;
            case 3:
                fragment = SetupFragment.getInstance();
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Title Here";
    }
}
