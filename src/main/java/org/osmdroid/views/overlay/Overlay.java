package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.Odv;

import org.osmdroid.views.MapView;

/**
 * A layer of the map. The MapView draws its layers in order and tells them of its size, moves,
 * viewport changes and heartbeats.
 */
public abstract class Overlay {
	protected MapConfiguration config;
	protected int zoomlevel = -1;
	protected int minZoomLevelToAppear = 0;
	protected String originOverlayTag = null;
	protected Odv center;
	private boolean enabled = true;
	private boolean moving = false;
	private MapView map;
	private final Context context;

	public Overlay(MapConfiguration config, Context ctx) {
		this.config = config;
		this.context = ctx;
	}

	public Context getContext() {
		return context;
	}

	/** The map this layer was added to, or null. */
	public MapView getMap() {
		return map;
	}

	/** Called by the map when this layer is added to its layers. */
	public void setMap(MapView map) {
		this.map = map;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isMoving() {
		return moving;
	}

	/** The map started (true) or stopped (false) moving. */
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	/** The map's size in pixels. */
	public void setSize(int width, int height) {
	}

	/** The map shows center at zoomlevel now. */
	public void updateViewport(Odv center, int zoomlevel) {
		this.center = center;
		this.zoomlevel = zoomlevel;
		onNewMapConfig();
	}

	/** Called about once a second while the map is shown. */
	public void onHeartbeat(long sinceLastHeartbeat) {
	}

	/** The zoom level or map configuration changed. */
	protected void onNewMapConfig() {
	}

	public void draw(Canvas c, MapView mapView) {
		if (enabled && zoomlevel >= minZoomLevelToAppear) {
			draw(c, mapView, false);
		}
	}

	protected abstract void draw(Canvas c, MapView osmv, boolean shadow);
}
