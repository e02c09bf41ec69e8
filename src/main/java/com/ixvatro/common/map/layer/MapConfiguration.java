package com.ixvatro.common.map.layer;

import java.util.ArrayList;

/** The map's zoom levels: tiles per level, tile pixel sizes and the real extent each level covers. TODO(issue 4). */
public class MapConfiguration {

	/** One zoom level. */
	public static class ZoomlevelConfiguration {
		public int numberOfTilesX;
		public int numberOfTilesY;
		public int tilePixelWidth;
		public int tilePixelHeight;
		public double realWidth;
		public double realHeight;
	}

	private final ArrayList<ZoomlevelConfiguration> zoomlevels = new ArrayList<ZoomlevelConfiguration>();

	public ArrayList<ZoomlevelConfiguration> getZoomlevels() {
		return zoomlevels;
	}

	public ZoomlevelConfiguration getZoomlevel(int level) {
		return level >= 0 && level < zoomlevels.size() ? zoomlevels.get(level) : null;
	}

	public int getNumberOfZoomlevels() {
		return zoomlevels.size();
	}
}
