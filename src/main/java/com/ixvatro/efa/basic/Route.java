package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A polyline in one map system, parsed from the EFA's coordinate string ("x,y x,y ..."). */
public class Route implements Serializable {
	private final String mapName;
	private final ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();

	public Route(String mapName) {
		this.mapName = mapName;
	}

	/** Adds the points of coordString ("x,y" pairs split by spaces) from the given index on. */
	public static void parseRoute(Route route, String coordString, int startIndex) {
		String[] pairs = coordString.trim().split("\\s+");
		for (int i = startIndex; i < pairs.length; i++) {
			String[] xy = pairs[i].split(",");
			if (xy.length >= 2) {
				try {
					route.points.add(new RoutePoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
				} catch (NumberFormatException e) {
					// a broken pair is left out
				}
			}
		}
	}

	/** The turn instructions carry no points of their own: the route is the coordinate string. */
	public static void parseRoute(Route route, String coordString, int startIndex, ArrayList<TurnInstruction> turnInstructions) {
		parseRoute(route, coordString, startIndex);
	}

	/** Sum of the straight segments, in map units (metres for ITMR). */
	public double estimateLength() {
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += Math.hypot(points.get(i).x - points.get(i - 1).x, points.get(i).y - points.get(i - 1).y);
		}
		return length;
	}

	public List<RoutePoint> getPoints() {
		return points;
	}
}
