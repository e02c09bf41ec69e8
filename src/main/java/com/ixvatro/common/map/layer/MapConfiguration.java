package com.ixvatro.common.map.layer;

import java.util.ArrayList;

/** The map's zoom levels: tiles per level, tile pixel sizes and the real extent each level covers. */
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

	/**
	 * The ITMR map of Ireland: 18 levels over a square of 524288 m (2^19), level z with 2^z x 2^z
	 * tiles of 256 px, so level 0 shows 2048 m a pixel and level 10 2 m.
	 */
	public static MapConfiguration createITMR() {
		MapConfiguration config = new MapConfiguration();
		for (int z = 0; z < 18; z++) {
			ZoomlevelConfiguration level = new ZoomlevelConfiguration();
			level.numberOfTilesX = level.numberOfTilesY = 1 << z;
			level.tilePixelWidth = level.tilePixelHeight = 256;
			level.realWidth = level.realHeight = 524288;
			config.zoomlevels.add(level);
		}
		return config;
	}

	public ZoomlevelConfiguration getZoomlevel(int level) {
		return level >= 0 && level < zoomlevels.size() ? zoomlevels.get(level) : null;
	}

	public int getNumberOfZoomlevels() {
		return zoomlevels.size();
	}
}
