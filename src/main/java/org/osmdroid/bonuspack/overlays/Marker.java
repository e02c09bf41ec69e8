package org.osmdroid.bonuspack.overlays;

import android.view.View;

import com.ixvatro.efa.basic.Odv;

import org.osmdroid.views.MapView;

/**
 * A point on the map: an Odv drawn with its icon, with an info window (name, description,
 * sub-description, or a view of its own).
 */
public class Marker {

	/** Hears a tap on a marker; true when it handled the tap. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker, MapView mapView);
	}

	public final Odv odv;
	private final MapView mapView;
	private final int layer;
	private int minZoomLevelToAppear = 0;
	private String overlayOrigin;
	private String subDescription;
	private boolean infoWindowShown;
	private View infoView;
	private OnMarkerClickListener onMarkerClickListener;

	public Marker(MapView mapView, Odv odv, int layer) {
		this.mapView = mapView;
		this.odv = odv;
		this.layer = layer;
	}

	public int getLayer() {
		return layer;
	}

	public int getMinZoomLevelToAppear() {
		return minZoomLevelToAppear;
	}

	public void setMinZoomLevelToAppear(int minZoomLevelToAppear) {
		this.minZoomLevelToAppear = minZoomLevelToAppear;
	}

	public String getOverlayOrigin() {
		return overlayOrigin;
	}

	public void setOverlayOrigin(String overlayOrigin) {
		this.overlayOrigin = overlayOrigin;
	}

	public String getSubDescription() {
		return subDescription;
	}

	public void setSubDescription(String subDescription) {
		this.subDescription = subDescription;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	/** The view the info window shows instead of name and descriptions, or null. */
	public View getInfoView() {
		return infoView;
	}

	public void setInfoView(View infoView) {
		this.infoView = infoView;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		mapView.postInvalidate();
	}

	public void closeInfoWindow() {
		infoWindowShown = false;
		mapView.postInvalidate();
	}
}
