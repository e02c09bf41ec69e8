package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A point a trip passes through, with the minutes to stay there. */
public class ViaPoint implements Serializable {
	private Odv point;
	private int stayMinutes;

	public ViaPoint(Odv point) {
		this.point = point;
	}

	public Odv getPoint() {
		return point;
	}

	public int getStayMinutes() {
		return stayMinutes;
	}

	public void setStayMinutes(int stayMinutes) {
		this.stayMinutes = stayMinutes;
	}

	public ViaPoint copy() {
		ViaPoint v = new ViaPoint(point == null ? null : point.copy());
		v.stayMinutes = stayMinutes;
		return v;
	}
}
