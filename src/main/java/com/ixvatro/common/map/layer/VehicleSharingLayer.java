package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** Bike- and car-share stations in the visible area. TODO(issue 4). */
public class VehicleSharingLayer extends Overlay {
	protected final int tooltipStyle;
	protected boolean requestCarStations = true;
	protected boolean needsRepaint = false;

	public VehicleSharingLayer(Context ctx, MapConfiguration config, int tooltipStyle) {
		super(config, ctx);
		this.tooltipStyle = tooltipStyle;
	}

	public void setRequestCarStations(boolean requestCarStations) {
		this.requestCarStations = requestCarStations;
	}

	public void setNeedsRepaint() {
		needsRepaint = true;
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
	}
}
