package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.Locale;

/** A trip view for individual-transport (cycle-only) trips: its summary also tells the distance ridden. */
public class ITTripView extends TripView {
	public ITTripView(Context context) {
		super(context);
	}

	/** "departure – arrival, n min, d.d km", the distance summed over the individual-transport legs. */
	@Override
	protected String getSummary() {
		float dist = 0;
		for (PartialTrip pt : trip.getPartialTrips()) {
			if (pt.isIndividualTransport()) {
				dist += pt.getITDistance();
			}
		}
		return super.getSummary() + String.format(Locale.US, ", %.1f km", dist / 1000f);
	}
}
