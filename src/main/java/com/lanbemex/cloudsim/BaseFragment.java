package com.lanbemex.cloudsim;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hexin.hexincard.R;

/**
 * the base of fragment use to be extended by other fragments
 */
public class BaseFragment extends Fragment {

	public final int fragmentType = 1;

	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.root_fragment, container, false);
		context = this.getActivity();
		return v;
	}

	/**
	 * overridden by subclasses to reload their content
	 */
	public void reload() {
		
	}

	/**
	 * Waits until the card switch is done and the SIM has signal, then sends
	 * message 1 to the callback so the pending call can be dialed.
	 */
	public class DialWaitThread extends Thread {

		private Handler callback;

		/**
		 * The dismissWaiting timeout is scheduled at construction, on the fragment's handler,
		 * after progressTotalMs.
		 */
		public DialWaitThread(Handler callback) {
			this.callback = callback;
			handler.postDelayed(
					((MainActivity) getActivity()).dismissWaiting,
					SimUtils.progressTotalMs);
		}

		@Override
		public void run() {
			((MainActivity) getActivity()).switchPending = true;
			try {
				Log.d("Main", "wait cardswitch....");
				// First the thread polls every 3 s until card one is no longer ready.
				while (MainApplication.isCardOneReady()) {
					Thread.sleep(3000L);
				}

				Log.d("Main", "wait online....");
				Thread.sleep(SimUtils.loadTimeoutMs);
				((MainActivity) getActivity()).signalStrength = 99; // reset
																	// signal
																	// strength
																	// for
																	// check
				while (((MainActivity) getActivity()).switchPending
						&& (99 == ((MainActivity) getActivity()).signalStrength || 0 == ((MainActivity) getActivity()).signalStrength)) {
					Thread.sleep(1000L);
				}
				// begin to check signal count
				((MainActivity) getActivity()).signalSampleCount = 0;
				while (((MainActivity) getActivity()).switchPending
						&& 2 > ((MainActivity) getActivity()).signalSampleCount) {
					Log.d("Main", "wait signalCount...."+((MainActivity) getActivity()).signalSampleCount);
					Thread.sleep(1000L);
				}
				
				callback.removeCallbacks(((MainActivity) getActivity()).dismissWaiting);
			} catch (Exception e) {
				e.printStackTrace();				
			}
			// The activity is read once: the fragment may have been detached meanwhile.
			MainActivity activity = (MainActivity) getActivity();
			Log.d("Main", "wait to dial?"+(activity != null && activity.switchPending));
			// A thrown exception also reaches this check. The flag is cleared before sending, so
			// message 1 is sent at most once per wait.
			if ((activity != null)
					&& activity.switchPending) {
				activity.switchPending = false;
				Message toCaller = Message.obtain(callback, 1);
				toCaller.sendToTarget();
			}
		}

	}

	public void hideProgress() {
		((MainActivity) getActivity()).setProgressVisible(false);
	}

	public void stopLoading() {
		hideProgress();
	}

	private Handler handler = new Handler();

}
