package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;

import com.ixvatro.efa.ui.views.trip.TripView;

/** A trip view for individual-transport (cycle-only) trips. TODO(issue 5). */
public class ITTripView extends TripView {
	public ITTripView(Context context) {
		super(context);
	}
}
