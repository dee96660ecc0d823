/*
 * Shows recent calls grouped into four periods. reload starts a LoadRecordsThread, which runs
 * loadRecords off the UI thread to query MainActivity's call log once per period and build
 * CallRecords, then sends message 0 so the handler installs a new RecentAdapter in setupRecycler.
 * The loading flag stops overlapping loads and is cleared when the recycler is set up. callNumber
 * either dials at once or switches the SIM and starts a DialWaitThread, whose message 1 makes the
 * handler dial with slot 0. The host activity must be a MainActivity.
 */
package com.lanbemex.cloudsim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.hexin.hexincard.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecentFragment extends BaseFragment {
	/**
	 * Labels are indexed by group number, so their order must match the cases in loadRecords and
	 * RecentAdapter's checks (group < 2 shows the time, group 2 the weekday).
	 */
	private static final String[] periodLabels = { "Today", "Yesterday",
			"Within a week", "Long before" };
	private List<CallRecord> records = new ArrayList<CallRecord>();
	private FragmentActivity activity;
	private boolean loading;
	private View rootView;
	/**
	 * getInstance keeps returning the first fragment it creates.
	 */
	public static RecentFragment instance;
	private Toolbar toolbar;

	public static RecentFragment getInstance() {
		if (instance == null) {
			instance = new RecentFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_recents, container, false);
		activity = getActivity();
		setHasOptionsMenu(true);
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.inflateMenu(R.menu.recent_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d("RecentActivity", "menuItem:" + item.getTitle());
				if (item.getItemId() == R.id.action_delete) {
					clearAll();
				}
				return false;
			}
		});

		loading = false;
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
		// reload leaves the progress bar shown; it is hidden again here when isCardOneReady
		// returns false.
		if (!MainApplication.isCardOneReady()) {
			showProgress(false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A Handler built without a Looper binds to the thread creating the fragment, so messages from
	 * the worker threads are handled there and may touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				setupRecycler();
				break;
			}

			// Sent by DialWaitThread once the switch is done and the signal has been sampled; the
			// stored number is dialed on slot 0.
			case 1: {
				Log.d("RecentActivity", "sim online callPhone ...");
				showProgress(false);
				((MainActivity) activity).callWithSlot(0);
				break;
			}
			}
		}
	};

	private void setupRecycler() {

		// Clearing the flag here lets the next reload start a new load.
		loading = false;
		RecyclerView recyclerView = (RecyclerView) rootView
				.findViewById(R.id.recent_recycler);
		RecyclerView.LayoutManager recyclerLayout = new LinearLayoutManager(
				activity);
		recyclerView.setLayoutManager(recyclerLayout);
		// Set the adapter
		RecyclerView.Adapter recyclerAdapter = new RecentAdapter(activity,
				records, RecentFragment.this);
		recyclerView.setAdapter(recyclerAdapter);

		// The bar is hidden only when no SIM switch is pending and card one is not ready.
		if (!((MainActivity) activity).switchPending
				&& !(MainApplication.isCardOneReady())) {
			showProgress(false);
		}
	}

	/**
	 * Reload. and issue LoadRecordsThread
	 */
	@Override
	public void reload() {
		// Hiding first means a reload that arrives during a load returns with the bar hidden.
		showProgress(false);
		if (loading) {
			return;
		}
		loading = true;
		showProgress(true);
		new LoadRecordsThread(handler).start();
	}

	/**
	 * show or hide the progress bar while records are loading
	 * 
	 * @param isShow
	 *            true to show the progress bar, false to hide it
	 */
	public void showProgress(boolean isShow) {
		Log.d("RecentActivity", "isShow:" + isShow);
		// The bar is looked up on every call, so rootView must already exist, that is,
		// onCreateView must have run.
		ProgressBar pbar = (ProgressBar) rootView
				.findViewById(R.id.progressBar1);
		if (isShow) {
			pbar.setVisibility(View.VISIBLE);
		} else {
			pbar.setVisibility(View.GONE);
		}
	}

	/**
	 * load call records into the list, grouped by period
	 */
	private void loadRecords() {
		// Runs on LoadRecordsThread; the list is built apart and replaces the shown one when
		// complete, so the list the adapter holds never changes under it.
		List<CallRecord> loaded = new ArrayList<CallRecord>();
		// Periods start at the phone's local midnight today.
		Calendar midnight = Calendar.getInstance();
		// With midnight M, the periods are today [M, M+1d), yesterday [M-1d, M), the week [M-6d,
		// M-1d) and older [0, M-6d). They do not overlap, and anything at or after M+1d is not
		// shown.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// for every label as period
		for (int i = 0; i < periodLabels.length; i++) {
			// record period by millisecond
			long startTime = 0, endTime = 0;
			switch (i) {
			case 0:// today
				startTime = midnight.getTimeInMillis();
				endTime = startTime + DateUtils.DAY_IN_MILLIS;
				break;
			case 1:// yesterday
				startTime = midnight.getTimeInMillis();
				startTime -= DateUtils.DAY_IN_MILLIS;
				endTime = startTime + DateUtils.DAY_IN_MILLIS;
				break;
			case 2:// within a week
				startTime = midnight.getTimeInMillis();
				// Covers the five days before yesterday: [today-6d, today-1d), so it adjoins the
				// yesterday range.
				startTime -= DateUtils.DAY_IN_MILLIS * 6;
				endTime = startTime + DateUtils.DAY_IN_MILLIS * 5;
				break;
			case 3:// long before this week
				startTime = midnight.getTimeInMillis();
				startTime -= DateUtils.DAY_IN_MILLIS * 6;
				// For the older period, the end takes the week's start, M-6d, before start is
				// reset to 0.
				endTime = startTime;
				startTime = 0;
				break;
			}

			// These patterns serve only the log line below that prints each period's range.
			SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat
					.getDateFormat(activity.getApplicationContext());
			String datePattern = dateFormat.toLocalizedPattern();

			SimpleDateFormat timeSdf = (SimpleDateFormat) android.text.format.DateFormat
					.getTimeFormat(activity.getApplicationContext());
			String timePattern = timeSdf.toLocalizedPattern();

			Log.e("RecentActivity",
					android.text.format.DateFormat
							.format(datePattern + " " + timePattern, new Date(
									startTime)).toString()
							+ " ~ "
							+ android.text.format.DateFormat.format(
									datePattern + " " + timePattern, new Date(
											endTime)).toString());
			// Load Call Records in one period
			Cursor cursor = ((MainActivity) activity).queryCallLog(startTime,
					endTime);
			// A null or empty cursor skips the period.
			if (cursor == null || !cursor.moveToFirst()) {// no records in a
															// period
				if (cursor != null)
					cursor.close();
				continue;
			}

			do {
				CallRecord record = new CallRecord();

				record.label = periodLabels[i];// get period name (today,
												// yesterday...) for display
				record.group = i; // get period position #i
				record.id = cursor.getInt(cursor.getColumnIndex("_id"));
				record.number = cursor.getString(cursor
						.getColumnIndex("number"));
				record.sim = cursor.getInt(cursor.getColumnIndex("sim"));
				record.type = cursor.getInt(cursor.getColumnIndex("type"));
				record.time = cursor.getLong(cursor.getColumnIndex("time"));
				// The first flag comes from the cursor position. The last flag is found by peeking
				// one row ahead and moving back, so the loop's own moveToNext still reaches every
				// row. With three rows the flags are first, none, last; a single row gets both.
				record.first = cursor.isFirst();
				if (cursor.moveToNext()) {
					record.last = false;
					cursor.moveToPrevious();
				} else {
					record.last = true;
				}
				loaded.add(record);

			} while (cursor.moveToNext());
			cursor.close();

		}
		// The old adapter keeps the old list until message 0 makes setupRecycler hand this one to
		// a new adapter.
		this.records = loaded;
	}

	/**
	 * clear all recent Record
	 */
	public void clearAll() {
		Log.e("RecentActivity", "Delete All Recent Record");
		// Only OK clears the call log and reloads; cancel just closes the dialog.
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.clear_recent))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((MainActivity) activity).clearCallLog();
								reload();
							}
						}).create().show();

	}

	/**
	 * @param sim
	 *            value valid: 0: sim1, 1: sim2, -1: current sim
	 * @param phonenumber
	 *            the number to dial
	 */
	void callNumber(int sim, String phonenumber) {
		Log.d("RecentActivity", "call Phone:" + sim + " num:" + phonenumber);
		int current_sim = SimUtils.getCurrentSim(activity);
		// A sim of -1, or one equal to the current SIM, dials at once with slot 0. Otherwise the
		// number is stored, the SIM is switched, and DialWaitThread later sends message 1 to dial.
		if (-1 == sim || sim == current_sim) {
			SimUtils.dialWithSim(activity, phonenumber, 0);
		} else {
			SimUtils.setCallNumber(activity, phonenumber);
			((MainActivity) activity).switchSim(sim, null);
			showProgress(true);
			new DialWaitThread(handler).start();
		}
	}

	private class LoadRecordsThread extends Thread {

		private Handler callback;

		public LoadRecordsThread(Handler callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			// The message is obtained first but sent only after loadRecords returns, so the
			// handler always sees the finished list.
			Message toCaller = Message.obtain(callback, 0);
			loadRecords();
			toCaller.sendToTarget();
		}
	}

}
