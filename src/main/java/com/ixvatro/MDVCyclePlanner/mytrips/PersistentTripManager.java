package com.ixvatro.MDVCyclePlanner.mytrips;

import android.content.Context;

/** Keeps saved trips across restarts. TODO(issue 6). */
public class PersistentTripManager {
	protected final Context context;

	public PersistentTripManager(Context context) {
		this.context = context;
	}
}
