package com.ixvatro.MDVCyclePlanner.hermes;

import android.content.Intent;

import com.ixvatro.MDVCyclePlanner.mytrips.PersistentGpxTrackManager;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.Log;

import java.io.IOException;

/**
 * Guidance along a cycle trip; its notification opens the main activity class with the given
 * action, and when guidance stops the ride is kept as a GPX track in my trips.
 */
public class CycleHermesService extends HERMESService {
	private Class<?> mainActivityClass;
	private String mainActivityAction;

	public void setMainActivityClass(Class<?> mainActivityClass, String action) {
		this.mainActivityClass = mainActivityClass;
		this.mainActivityAction = action;
	}

	/** Null until the activity has told its class, which it does once bound. */
	@Override
	protected Intent getNotificationIntent() {
		if (mainActivityClass == null) {
			return null;
		}
		return new Intent(this, mainActivityClass).setAction(mainActivityAction);
	}

	/** Also saves the recorded ride, named after the trip's origin and destination. */
	@Override
	public void stopGuidance() {
		super.stopGuidance();
		if (!recordedLocations.isEmpty()) {
			try {
				new PersistentGpxTrackManager(this).saveTrack(trip.getOrigin().getName() + " - " + trip.getDestination().getName(), recordedLocations);
			} catch (IOException e) {
				Log.e("CycleHermesService", "ride not saved: " + e);
			}
		}
	}
}
