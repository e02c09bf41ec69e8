package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.IrelandCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentGpxTrackManager;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentTripManager;
import com.ixvatro.common.hermes.ITMRConverter;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripView;

import org.osmdroid.views.MapView;

import java.util.ArrayList;

/**
 * The my-trips panel: the saved trips as ITTripViews described by the description builder, then the
 * recorded GPX tracks by name; a tap tells the overlay listener which one was chosen.
 */
public class MyTripsListOverlay extends FrameLayout {

	/** Hears which saved trip or track the user chose. */
	public interface OverlayListener {
		void onMyTripChosen(Object tripOrTrack);
	}

	/** The origin of the markers showOnMap puts on the map. */
	public static final String MAP_MARKER_ORIGIN = "MyTrips";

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

	/** The list is filled each time the panel is shown, after the setters have run. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LinearLayout list = (LinearLayout) findViewById(R.id.list_container);
		list.removeAllViews();
		try {
			for (Trip trip : persistentTripManager.getTrips()) {
				ITTripView view = new ITTripView(getContext());
				view.setTrip(trip, descriptionBuilder);
				view.setOnClickListener(chooser(trip));
				list.addView(view);
			}
			for (PersistentGpxTrackManager.GpxTrack track : persistentGpxTrackManager.getTracks()) {
				TextView view = new TextView(getContext());
				view.setText(track.name);
				view.setPadding(16, 24, 16, 24);
				view.setOnClickListener(chooser(track));
				list.addView(view);
			}
		} catch (Exception e) {
			MDVLogger.e("MyTripsListOverlay", "my trips not read: " + e);
		}
	}

	private OnClickListener chooser(final Object tripOrTrack) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				overlayListener.onMyTripChosen(tripOrTrack);
			}
		};
	}

	/**
	 * Marks a chosen trip's origin and destination, or a track's first and last point, on the map
	 * and centres the map on the start; the previous choice's markers go.
	 */
	public static void showOnMap(MapView mapView, Object tripOrTrack) {
		ArrayList<Odv> points = new ArrayList<Odv>();
		if (tripOrTrack instanceof Trip) {
			Trip trip = (Trip) tripOrTrack;
			points.add(trip.getOrigin());
			points.add(trip.getDestination());
		} else {
			PersistentGpxTrackManager.GpxTrack track = (PersistentGpxTrackManager.GpxTrack) tripOrTrack;
			for (int i : new int[] { 0, track.points.size() - 1 }) {
				double[] xy = ITMRConverter.fromWGS84(track.points.get(i).getLatitude(), track.points.get(i).getLongitude());
				points.add(new Odv(track.name, xy[0], xy[1]));
			}
		}
		mapView.removePointsWithOriginOverlay(MAP_MARKER_ORIGIN);
		for (Odv odv : points) {
			mapView.addPoint(odv, 1).setOverlayOrigin(MAP_MARKER_ORIGIN);
		}
		mapView.setMapCenter(points.get(0));
		mapView.invalidate();
	}
}
