/*
 * Stand-in for the SIM Alliance Open Mobile API's SEService (no registry serves that library).
 * It stands for the phone's secure element service, a device service that is not rebuilt here:
 * it connects at once and offers the readers this machine has, which are none.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private boolean connected;

	/**
	 * Connects and reports to the callback on the constructing thread, as the real service does
	 * once it is bound.
	 */
	public SEService(Context context, final CallBack listener) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public Reader[] getReaders() {
		return new Reader[0];
	}

	public void shutdown() {
		connected = false;
	}
}
