package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ixvatro.IrelandCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentGpxTrackManager;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentTripManager;
import com.ixvatro.efa.ui.views.trip.TripView;

/** The my-trips panel: saved trips and recorded tracks. TODO(issue 6). */
public class MyTripsListOverlay extends FrameLayout {

	/** Hears which saved trip or track the user chose. */
	public interface OverlayListener {
		void onMyTripChosen(Object tripOrTrack);
	}

	protected TripView.TripViewIndivilualizationBuilder descriptionBuilder;
	protected PersistentTripManager persistentTripManager;
	protected PersistentGpxTrackManager persistentGpxTrackManager;
	protected OverlayListener overlayListener;

	public MyTripsListOverlay(Context context) {
		super(context);
		init(R.layout.my_trips_list);
	}

	public MyTripsListOverlay(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(R.layout.my_trips_list);
	}

	public MyTripsListOverlay(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(R.layout.my_trips_list);
	}

	public MyTripsListOverlay(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	protected void init(int layoutID) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutID, this, true);
	}

	public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder builder) {
		this.descriptionBuilder = builder;
	}

	public void setPersistentTripManager(PersistentTripManager manager) {
		this.persistentTripManager = manager;
	}

	public void setPersistentGpxTrackManager(PersistentGpxTrackManager manager) {
		this.persistentGpxTrackManager = manager;
	}

	public void setOverlayListener(OverlayListener listener) {
		this.overlayListener = listener;
	}
}
