package com.ixvatro.common.hermes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

/** The guidance service, bound locally. TODO(issue 6): location following, listeners, notification. */
public class HERMESService extends Service {

	/** Hands the bound service to its client. */
	public class LocalBinder extends Binder {
		public HERMESService getService() {
			return HERMESService.this;
		}
	}

	/** Hears the guidance progress. */
	public interface HERMESListener {
		void onHermesProgress(HERMESService service);
	}

	private final IBinder binder = new LocalBinder();
	protected final ArrayList<HERMESListener> listeners = new ArrayList<HERMESListener>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void addListener(HERMESListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(HERMESListener listener) {
		listeners.remove(listener);
	}
}
