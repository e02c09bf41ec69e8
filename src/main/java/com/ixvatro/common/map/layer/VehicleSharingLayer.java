package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

/**
 * Bike-share (and, unless turned off, car-share) stations in the visible area from
 * Map_VehicleSharing_MinZoomlevel on. A tap on a station shows its name and description, each
 * description line in the colour its leading #rrggbb code names, in the tooltip style.
 */
public class VehicleSharingLayer extends CoordRequestLayer implements Marker.OnMarkerClickListener {
	protected final int tooltipStyle;
	protected boolean requestCarStations = true;

	public VehicleSharingLayer(Context ctx, MapConfiguration config, int tooltipStyle) {
		super(config, ctx);
		this.tooltipStyle = tooltipStyle;
		originOverlayTag = "VehicleSharingLayer";
	}

	public void setRequestCarStations(boolean requestCarStations) {
		this.requestCarStations = requestCarStations;
	}

	/** Asks for the stations again and shows them anew. */
	public void setNeedsRepaint() {
		requestObjects();
	}

	@Override
	protected int getMinZoomlevel() {
		return AppConfig.getInstance().Map_VehicleSharing_MinZoomlevel;
	}

	@Override
	protected List<CoordRequest> createRequests(Odv center, int radius) {
		ArrayList<CoordRequest> requests = new ArrayList<CoordRequest>();
		CoordRequest bikes = new CoordRequest(getContext(), center, radius, this);
		bikes.setObjectType(CoordRequest.TYPE_BIKE_SHARING);
		requests.add(bikes);
		if (requestCarStations) {
			CoordRequest cars = new CoordRequest(getContext(), center, radius, this);
			cars.setObjectType(CoordRequest.TYPE_CAR_SHARING);
			requests.add(cars);
		}
		return requests;
	}

	@Override
	protected Marker addMarker(MapView map, Odv station) {
		station.setIcon(ImageHelper.getBitmap(getContext(), "poi_poicyclehire"));
		return map.addPoint(station, 1, false, this);
	}

	@Override
	public boolean onMarkerClick(Marker marker, MapView mapView) {
		marker.setInfoView(createInfoView(marker.odv));
		marker.showInfoWindow();
		return true;
	}

	/**
	 * The station's info: its name, then each line of its description; a line led by a #rrggbb
	 * code shows in that colour, without the code.
	 */
	public TextView createInfoView(Odv station) {
		TextView view = new TextView(getContext(), null, 0, tooltipStyle);
		SpannableStringBuilder text = new SpannableStringBuilder(station.getName() == null ? "" : station.getName());
		if (station.getDescription() != null) {
			for (String line : station.getDescription().split("\n")) {
				if (text.length() > 0) {
					text.append("\n");
				}
				int start = text.length();
				if (line.matches("#[0-9a-fA-F]{6}.*")) {
					text.append(line.substring(7));
					text.setSpan(new ForegroundColorSpan(Color.parseColor(line.substring(0, 7))), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					text.append(line);
				}
			}
		}
		view.setText(text);
		return view;
	}
}
