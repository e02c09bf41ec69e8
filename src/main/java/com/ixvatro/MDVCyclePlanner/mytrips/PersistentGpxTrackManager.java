package com.ixvatro.MDVCyclePlanner.mytrips;

import android.content.Context;

/** Keeps recorded rides as GPX files. TODO(issue 6). */
public class PersistentGpxTrackManager {
	protected final Context context;

	public PersistentGpxTrackManager(Context context) {
		this.context = context;
	}
}
