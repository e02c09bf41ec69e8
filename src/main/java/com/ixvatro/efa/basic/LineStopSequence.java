package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/** The stops of one variant of a line and the routes between them. */
public class LineStopSequence implements Serializable {
	private final ArrayList<Odv> stops = new ArrayList<Odv>();
	private final ArrayList<Route> routes = new ArrayList<Route>();

	public ArrayList<Odv> getStops() {
		return stops;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public LineStopSequence copy() {
		LineStopSequence s = new LineStopSequence();
		for (Odv o : stops) {
			s.stops.add(o.copy());
		}
		s.routes.addAll(routes);
		return s;
	}
}
