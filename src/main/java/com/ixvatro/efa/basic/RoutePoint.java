package com.ixvatro.efa.basic;

import java.io.Serializable;

/** One point of a route in map coordinates. */
public class RoutePoint implements Serializable {
	public double x;
	public double y;

	public RoutePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
