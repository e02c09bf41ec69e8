package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A layer of the objects that coord requests find in the visible area, shown as markers from its
 * minimum zoom level on. Each new viewport (once the map stops moving) drops the markers and asks
 * again; answers to requests that a newer viewport replaced are ignored.
 */
public abstract class CoordRequestLayer extends Overlay implements IHttpListener {
	private final ArrayList<CoordRequest> requests = new ArrayList<CoordRequest>();
	private final ArrayList<Marker> markers = new ArrayList<Marker>();

	public CoordRequestLayer(MapConfiguration config, Context ctx) {
		super(config, ctx);
	}

	/** The lowest zoom level that shows the objects. */
	protected abstract int getMinZoomlevel();

	/** The requests for the objects within radius of center; none when nothing is to be shown. */
	protected abstract List<CoordRequest> createRequests(Odv center, int radius);

	/** Puts a found object on map. */
	protected Marker addMarker(MapView map, Odv odv) {
		return map.addPoint(odv, 1);
	}

	@Override
	public void setSize(int width, int height) {
		requestObjects();
	}

	@Override
	public void setMoving(boolean moving) {
		super.setMoving(moving);
		if (!moving) {
			requestObjects();
		}
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		super.updateViewport(center, zoomlevel);
		if (!isMoving()) {
			requestObjects();
		}
	}

	/** Drops the shown objects and, at or above the minimum zoom level, asks for those of the visible area. */
	public synchronized void requestObjects() {
		MapView map = getMap();
		requests.clear();
		if (map == null) {
			return;
		}
		for (Marker marker : markers) {
			map.removePoint(marker);
		}
		markers.clear();
		if (center != null && map.getWidth() > 0 && isEnabled() && zoomlevel >= getMinZoomlevel()) {
			// The radius is half the larger span of the visible box (of the viewport this layer was told).
			MapView.BoundingBoxE6 box = map.getProjection().getBoundingBox(center, zoomlevel);
			int radius = Math.max(box.getLatSouthE6() - box.getLatNorthE6(), box.getLonEastE6() - box.getLonWestE6()) / 2;
			requests.addAll(createRequests(center, radius));
			for (CoordRequest request : requests) {
				request.start();
			}
		}
	}

	@Override
	public synchronized void onResponseReceived(HttpRequest request) {
		if (requests.remove(request)) {
			for (Odv odv : ((CoordRequest) request).getResults()) {
				Marker marker = addMarker(getMap(), odv);
				marker.setMinZoomLevelToAppear(getMinZoomlevel());
				marker.setOverlayOrigin(originOverlayTag);
				markers.add(marker);
			}
		}
	}

	@Override
	public synchronized void onAborted(HttpRequest request) {
		requests.remove(request);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
	}
}
