/*
 * Hosts the main tabbed screen and coordinates SIM slot switching with dialing. Five tabs sit over
 * four pager pages: tab 2 opens a web page instead of showing a page, so tabs 3 and 4 map to pages
 * 2 and 3. A slot switch starts in switchSim, which asks the SIM channel to switch and arms a
 * timeout. The channel's callback or simReady then reads the IMSI after a delay and queries the
 * slot position, and handleSimPosition stores the new slot and refreshes the visible fragment.
 * Phone-state callbacks count signal samples while switchPending is set and dial the saved number
 * on slot 0 once enough samples arrive.
 */
package com.lanbemex.cloudsim;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hexin.hexincard.R;
import com.lanbemex.duosim2.SimChannelApi;

public class MainActivity extends AppCompatActivity implements SimChannelApi.SimReady {
    private String logTag = MainActivity.class.getSimpleName();

    /**
     * Shared channel taken from MainApplication; onDestroy detaches the ready callback and then
     * releases the channel.
     */
    private SimChannelApi simChannelApi = null;
    private Handler handler = new Handler();
    /**
     * Set while a getSimPosition request is outstanding, so a second request is refused until the
     * first response arrives.
     */
    private boolean setupInProgress = false;

    public CustomViewPager pager;
    private FragmentPagerAdapter adapterViewPager;
    private TabLayout tabLayout;
    /**
     * Back-press counters, one per pager page; each starts at 0, and onBackPressed decrements the
     * entry for the current page.
     */
    private int[] tabCounts;

    private String[] tabNames = {"Recents", "Contacts", "slimduet", "Dialer", "Setup"};
    /**
     * These title and selector arrays have five entries, one per tab, while tabIconRes has four
     * and so sets the number of pager pages and counters.
     */
    private int[] tabTitleRes = {R.string.tab_0, R.string.tab_1, R.string.tab_4, R.string.tab_2, R.string.tab_3};
    private int[] tabIconRes = {R.drawable.recent_sel, R.drawable.contact_sel, R.drawable.keypad_sel, R.drawable.setting_sel};
    private int[] tabSelectors = {R.drawable.tab_icon_selector_0, R.drawable.tab_icon_selector_1, R.drawable.tab_icon_selector_5, R.drawable.tab_icon_selector_2, R.drawable.tab_icon_selector_3};


    public String titleText = "";

    private RecentDao callLog;
    private TelephonyManager telephonyManager;
    private int serviceState;
    public int signalStrength;
    public int signalSampleCount;
    private Marker simStateListener;
    /**
     * Slot recorded at the start of switchSim; if the position reported afterwards equals it, the
     * switch is treated as failed. A value of -1 means no comparison is pending.
     */
    public int previousSlot;
    private int savedSlot;
    private String lastNumber;
    public boolean switchPending;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            MainActivity.this.signalStrength = signalStrength.getGsmSignalStrength();
            int curStrength = signalStrength.getGsmSignalStrength();
            // A sample is only counted while a switch is pending and the last service state seen
            // was in service.
            if (serviceState == ServiceState.STATE_IN_SERVICE && switchPending) {
                signalSampleCount ++;
            }
            Log.d(logTag, "Signal Strength:" + MainActivity.this.signalStrength + " count:" + signalSampleCount + " state:" + serviceState);
            // After more than two counted samples, with card two not ready, the switch is taken as
            // settled: the pending dismissWaiting run is cancelled so it does not dial a second
            // time, and the saved number is dialed on slot 0.
            if (switchPending && signalSampleCount > 2 && !MainApplication.isCardTwoReady()) {  //signal changed
                handler.removeCallbacks(dismissWaiting);
                switchPending = false;
                callWithSlot(0);
            }
            MainActivity.this.signalStrength = curStrength;

        }

        @Override
        public void onServiceStateChanged(ServiceState ss) {
            super.onServiceStateChanged(ss);
            switch (ss.getState()) {
                case ServiceState.STATE_IN_SERVICE:
                    Log.e(logTag, "Signal STATE_IN_SERVICE");
                    // serviceState still holds the previous state here, since it is updated after
                    // the switch, so this branch counts a return from out of service to in
                    // service.
                    if (serviceState == ServiceState.STATE_OUT_OF_SERVICE && switchPending && !MainApplication.isCardTwoReady()) {
                        signalSampleCount ++;
                    }
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    Log.e(logTag, "STATE_OUT_OF_SERVICE");
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    Log.e(logTag, "STATE_EMERGENCY_ONLY");
                    break;
                case ServiceState.STATE_POWER_OFF:
                    Log.e(logTag, "STATE_POWER_OFF");
                    break;
                default:
                    Log.e(logTag, "STATE_UNKNOW");
            }
            MainActivity.this.serviceState = ss.getState();
        }
    };
    Runnable switchTimeout = new Runnable() {
        public void run() {
            Log.e(logTag,"switchTimeout");
            onSwitchTimeout();
        }
    };

    /**
     * Ends a pending switch without waiting for signal samples: it dials the saved number on slot
     * 0, stops the loading indicator of the Recents or Contacts fragment when either page is
     * showing, and runs the dual-SIM check.
     */
    Runnable dismissWaiting = new Runnable() {
        public void run() {
            int pos = pager.getCurrentItem();
            Log.d(logTag, "dis waiting pos:" + pos);
            switchPending = false;
            callWithSlot(0);
            if (pos == 0 || pos == 1) {
                // FragmentPagerAdapter tags each fragment as android:switcher:<pager
                // id>:<position>, which is how this method and the ones below find the visible
                // page's fragment.
                String tag = "android:switcher:" + R.id.vpPager + ":" + pager.getCurrentItem();
                Fragment curFrag = getSupportFragmentManager().findFragmentByTag(tag);
                if (curFrag instanceof RecentFragment) {
                    ((RecentFragment) curFrag).showProgress(false);
                } else if (curFrag instanceof ContactsFragment) {
                    ((ContactsFragment) curFrag).setLoading(false);
                }
            }
            MainApplication.getInstance().runDuoSimCheck();
        }
    };

    /**
     * Tab index, not page index, of the selected tab; tab 3 is the Dialer tab, shown on page 2.
     */
    private int selectedTab = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        simChannelApi = MainApplication.getSimChannel();
        // From this point the channel reports its results through simReady.
        simChannelApi.setOnSimReady(this); //register sim state listener;
        setupTabs();
        callLog = new RecentDao(this);

        // -1 means no service state has been seen and no previous slot is known.
        serviceState = -1;
        previousSlot = -1;
        lastNumber = "";
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void simReady(boolean isReady) {
        Log.e(logTag, "sim ready=" + Boolean.toString(isReady));
        MainApplication.setCardOneReady(false);
        if (isReady) {
            handler.removeCallbacks(switchTimeout);
            readImsiDelayed();
        } else {
            setupSimPosition();
        }
    }

    private void readImsiDelayed() {
        // wait 1.5 seconds befor read imsi value;
        Handler imsiHandler = new Handler();
        // After the delay, the slot position is requested first and the IMSI is saved once that
        // request is sent; the position answer comes back later through handleSimPosition.
        imsiHandler.postDelayed(new Runnable() {
            public void run() {
                String imsi = telephonyManager.getSubscriberId();
                Log.e(logTag, "imsi=" + imsi);
                setupSimPosition();
                SimUtils.setImsi(MainActivity.this, imsi);
            }
        }, 1500L);
    }

    /**
     * Card one is flagged ready for the length of the switch and cleared in the callback.
     * switchTimeout is armed for SimUtils.progressTotalMs; only a successful callback or simReady
     * cancels it, and a failed result queries the position but leaves the timeout armed.
     */
    public void switchSim(int slot, String number) {
        MainApplication.setCardOneReady(true);
        previousSlot = SimUtils.getCurrentSim(this);
        simChannelApi.switchSim(slot, number, new SimChannelApi.SwitchSimCallback() {
            @Override
            public void OnSwitchSimCallback(boolean result) {
                MainApplication.setCardOneReady(false);
                if (result) {
                    handler.removeCallbacks(switchTimeout);
                    readImsiDelayed();
                } else {
                    setupSimPosition();
                }
            }
        });

        handler.postDelayed(switchTimeout, SimUtils.progressTotalMs);
    }

    /**
     * With a supported channel, the position is queried again; if a query is already running and
     * setupSimPosition refuses, the dialer is refreshed instead. Otherwise the dual-SIM check
     * runs.
     */
    private void onSwitchTimeout() {
        if (simChannelApi.isSupported()) {
            if (!setupSimPosition())
                refreshDialer();
        } else {
            MainApplication.getInstance().runDuoSimCheck();
        }
    }

    /**
     * Returns true when a position request was sent, and false when one is already outstanding.
     */
    public boolean setupSimPosition() {
        Log.e(logTag, "setupSimPosition=" + Boolean.toString(setupInProgress));
        if (setupInProgress)
            return false;
        setupInProgress = true;
        simChannelApi.getSimPosition(new SimChannelApi.IntegerResponse() {
            @Override
            public void integerResponse(final int pos) {
                setupInProgress = false;
                Log.e(logTag, "sim=" + pos);
                handleSimPosition(pos);
            }
        });
        return true;
    }

    @SuppressLint("MissingPermission")
    private void handleSimPosition(int pos) {
        // A position equal to the slot held before the switch means the switch did not take
        // effect. A dialog reports this, its button queries the position again, and the pending
        // switch is dropped. previousSlot is reset so this check fires only once per switch.
        if (previousSlot != -1 && previousSlot == pos) {
            previousSlot = -1;
            Log.d(logTag, "setupSim old=" + previousSlot + " getSimPos:" + pos);

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.switch_fail_title))
                    .setMessage(getString(R.string.switch_fail))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setupSimPosition();
                        }
                    })
                    .create()
                    .show();
            switchPending = false;
        }
        // A pos of -1 means no known position. A valid new slot is stored as current, the visible
        // fragment reloads and the IMSI is refreshed; an unchanged or unknown slot only refreshes
        // the dialer's SIM view. Card two is marked not ready in either case.
        if (pos != -1 && SimUtils.getCurrentSim(this) != pos) {
            SimUtils.setCurrentSim(this, pos);
            refreshCurrentFragment();
            String imsi = telephonyManager.getSubscriberId();
            SimUtils.setImsi(this, imsi);
            MainApplication.setCardTwoReady(false);
        } else {
            refreshDialer();
            MainApplication.setCardTwoReady(false);
        }
    }


    public void callWithSlot(int slot) {
        Log.v(logTag, "call Phone with slot=" + slot);
        // The number comes from SimUtils storage and is cleared after dialing, so a later call
        // here from the signal listener or dismissWaiting finds nothing to dial.
        String number = SimUtils.getCallNumber(this);
        if (TextUtils.isEmpty(number)) {
            return;
        }
        SimUtils.dialWithSim(this, number, slot);
        SimUtils.setCallNumber(this, null);
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Each tab's custom view holds a selector drawable, so its selected state drives the icon;
        // onTabSelected sets that state by hand.
        for (int i = 0; i < tabSelectors.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tabLayout.addTab(tab);
            View view = getLayoutInflater().inflate(R.layout.tab_item, null);
            ImageView imageButton = (ImageView) view.findViewById(R.id.icon);
            imageButton.setImageResource(tabSelectors[i]);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(tabTitleRes[i]);
            tabLayout.getTabAt(i).setCustomView(view);
        }
        tabCounts = new int[tabIconRes.length];

        pager = (CustomViewPager) findViewById(R.id.vpPager);
        // Four pages serve five tabs; the Dialer page is 2, and the tab selection below then picks
        // tab 3.
        adapterViewPager = new MainPagerAdapter(getSupportFragmentManager(), tabIconRes.length);
        pager.setAdapter(adapterViewPager);
        setupListeners();
        // setupListeners has already run, so this page change is mirrored to the tab strip.
        pager.setCurrentItem(2);
        tabLayout.getTabAt(selectedTab).select();
    }

    public void setProgressVisible(boolean visible) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        if (visible)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    private void setupListeners() {
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e(logTag, "tab=" + tab.getPosition());
                int pos = tab.getPosition();
                // The previously selected tab's view is cleared first, for every tab, including
                // tab 2.
                tabLayout.getTabAt(selectedTab).getCustomView().setSelected(false);
                // Tab 2 has no page: it opens the download page in WebViewActivity, selects the
                // previous tab again, and returns before selectedTab changes.
                if (pos == 2) {
                    Log.e(logTag, "click pos 2");
                    startActivity(new Intent(MainActivity.this, WebViewActivity.class)
                            .putExtra("url", SimUtils.appDownloadUrl)
                            .putExtra("title", ""));
                    tabLayout.getTabAt(pos).getCustomView().setSelected(false);
                    tabLayout.getTabAt(selectedTab).getCustomView().setSelected(true);
                    tabLayout.getTabAt(selectedTab).select();
                    return;
                }
                if (pos != 2) {
                    // Example: tab 3 shows page 2 and tab 4 shows page 3, while tabs 0 and 1 map
                    // to pages 0 and 1.
                    if (pos > 2) {
                        pos--;
                    }
                    pager.setCurrentItem(pos);
                }
                selectedTab = tab.getPosition();
                tab.getCustomView().setSelected(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 2) {
                    Log.e(logTag, "reselected pos 2");
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // tab 2 has no page, so later pages map to the next tab
                if (position > 1) {
                    position++;
                }
                // When the tab is not already selected, this runs onTabSelected, which sets the
                // same page again and updates selectedTab.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setSimStateListener(Marker listener) {
        simStateListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The count is decremented on every press before anything else, so a press that collapses
        // the search or pops a fragment still uses one up.
        decrementTabCount();
        String tag = "android:switcher:" + R.id.vpPager + ":" + pager.getCurrentItem();
        Fragment curFrag = getSupportFragmentManager().findFragmentByTag(tag);
        if (curFrag instanceof ContactsFragment) {
            if (((ContactsFragment) curFrag).collapseSearchIfOpen())
                return;
        }

        boolean goBack = true;
        // Counters start at 0, so the first press on a page brings the count to -1 and finishes
        // the activity, unless a WebPageFragment on page 0 or 1 handles the press itself; a
        // non-negative count pops the back stack instead.
        int count = getTabCount(pager.getCurrentItem());

        if ((pager.getCurrentItem() == 0 || pager.getCurrentItem() == 1) && curFrag instanceof WebPageFragment) {
            goBack = ((WebPageFragment) curFrag).handleBackPress();
        }

        if (count < 0 && goBack) {
            finish();
        } else {
            // Nothing is popped while the page's fragment or its view is missing.
            if (curFrag == null || curFrag.getView() == null) {
            } else {
                curFrag.getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onResume() {
        Log.e(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag, "onPause");
    }

    @Override
    public void onDestroy() {
        // The phone listener and a pending switch timeout stop with the activity, and the SIM
        // ready callback is detached before the channel is released.
        callLog.close();
        Log.e(logTag, "onDestroy");
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        handler.removeCallbacks(switchTimeout);
        simChannelApi.setOnSimReady(null);
        MainApplication.getInstance().releaseSimChannel();
        super.onDestroy();
    }

    public void decrementTabCount() {
        // Indexed by pager page, so the valid range is 0 to 3.
        tabCounts[pager.getCurrentItem()]--;
    }

    public int getTabCount(int pos) {
        return tabCounts[pos];
    }

    public void keypadClick(View view) {
        String tag = "android:switcher:" + R.id.vpPager + ":" + pager.getCurrentItem();
        Fragment curFrag = getSupportFragmentManager().findFragmentByTag(tag);
        if (curFrag instanceof DialerFragment) {
            ((DialerFragment) curFrag).keypadClick(view);
        }
    }

    public void refreshDialer() {
        int pos = pager.getCurrentItem();
        Log.d(logTag, "dis waiting pos:" + pos);
        // Page 2 is the dialer page; on any other page nothing is refreshed.
        if (pos == 2) { //dialer
            String tag = "android:switcher:" + R.id.vpPager + ":" + pager.getCurrentItem();
            Fragment curFrag = getSupportFragmentManager().findFragmentByTag(tag);
            if (curFrag instanceof DialerFragment) {
                ((DialerFragment) curFrag).resetSimView();
            }
        }
    }

    public boolean isDialerTab() {
        return pager.getCurrentItem() == 2;
    }

    public void setPagingEnabled(boolean enabled) {
        pager.setPagingEnabled(enabled);
    }

    /**
     * The cursor comes from RecentDao; callLog is closed in onDestroy, so these helpers work only
     * while the activity is alive.
     */
    public Cursor queryCallLog(long logTime, long simId) {
        return callLog.queryRecords(logTime, simId);
    }

    public void clearCallLog() {
        callLog.clearAll();
    }

    public void deleteCallLog(int recordId) {
        callLog.deleteRecord(recordId);
    }

    public void refreshCurrentFragment() {
        String tag = "android:switcher:" + R.id.vpPager + ":" + pager.getCurrentItem();
        Log.e(logTag, "fragment tag=" + tag);
        Fragment curFrag = getSupportFragmentManager().findFragmentByTag(tag);
        if (curFrag != null) {
            int pos = pager.getCurrentItem();
            // Each page is matched with its expected fragment type: Recents and Contacts reload,
            // and the dialer stops its loading state; a mismatched type does nothing.
            if (pos == 0 && curFrag instanceof RecentFragment) {
                ((RecentFragment) curFrag).reload();
            } else if (pos == 1 && curFrag instanceof ContactsFragment) {
                ((ContactsFragment) curFrag).reload();
            } else if (pos == 2 && curFrag instanceof DialerFragment) {
                ((DialerFragment) curFrag).stopLoading();
            }
        } else {
            Log.e(logTag, "fragment is null");
        }

    }
}
