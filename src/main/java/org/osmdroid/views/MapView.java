package org.osmdroid.views;

import android.content.Context;
import android.view.View;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.overlay.Overlay;

/** The map in the config's coordinates. TODO(issue 4): drawing, touch, projection. */
public class MapView extends View {

	/** The visible area; "lat" is the map's y and "lon" its x. */
	public static class BoundingBoxE6 {
		private final int latNorthE6, lonEastE6, latSouthE6, lonWestE6;

		public BoundingBoxE6(int latNorthE6, int lonEastE6, int latSouthE6, int lonWestE6) {
			this.latNorthE6 = latNorthE6;
			this.lonEastE6 = lonEastE6;
			this.latSouthE6 = latSouthE6;
			this.lonWestE6 = lonWestE6;
		}

		public int getLatNorthE6() {
			return latNorthE6;
		}

		public int getLatSouthE6() {
			return latSouthE6;
		}

		public int getLonEastE6() {
			return lonEastE6;
		}

		public int getLonWestE6() {
			return lonWestE6;
		}
	}

	/** Converts between map coordinates and pixels for the current viewport. */
	public class Projection {
		public BoundingBoxE6 getBoundingBox() {
			return new BoundingBoxE6(0, 0, 0, 0);
		}
	}

	private final MapConfiguration mapConfig;
	private final ArrayList<Overlay> layers = new ArrayList<Overlay>();
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private Odv center;
	private int zoomLevel;

	public MapView(Context context, MapConfiguration mapConfig) {
		super(context);
		this.mapConfig = mapConfig;
	}

	public MapConfiguration getMapConfig() {
		return mapConfig;
	}

	public List<Overlay> getLayers() {
		return layers;
	}

	public Projection getProjection() {
		return new Projection();
	}

	public Odv getMapCenterOdv() {
		return center;
	}

	public void setMapCenter(Odv center) {
		this.center = center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public Marker addPoint(Odv odv, int layer) {
		return addPoint(odv, layer, false, null);
	}

	public Marker addPoint(Odv odv, int layer, boolean showInfoWindow, Marker.OnMarkerClickListener listener) {
		Marker m = new Marker(this, odv, layer);
		m.setOnMarkerClickListener(listener);
		synchronized (markers) {
			markers.add(m);
		}
		return m;
	}

	public void removePoint(Marker marker) {
		synchronized (markers) {
			markers.remove(marker);
		}
	}

	public void removePointsWithOriginOverlay(String origin) {
		synchronized (markers) {
			for (int i = markers.size() - 1; i >= 0; i--) {
				if (origin != null && origin.equals(markers.get(i).getOverlayOrigin())) {
					markers.remove(i);
				}
			}
		}
	}

	public List<Marker> getMarkers() {
		synchronized (markers) {
			return new ArrayList<Marker>(markers);
		}
	}
}
