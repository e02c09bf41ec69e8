package com.ixvatro.efa.http.JourneyCheck;

import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

/** Fills the posted jobs' journeys with delays and disruptions. TODO(issue 3). */
public class JourneyCheckResponseHandler extends EfaResponseHandler {
	protected final ArrayList<TripMonitoringJob> jobs;
	private boolean active = true;

	public JourneyCheckResponseHandler(ArrayList<TripMonitoringJob> jobs) {
		this.jobs = jobs;
	}

	public boolean isActive() {
		return active;
	}

	public void abort() {
		active = false;
	}
}
