/*
 * Holds an origin, a destination and an ordered list of via points, and compares two connections
 * by their places. equalsForEFA checks both ends and then each via in turn through
 * Odv.equalsForEFA.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An origin-destination pair with its via points, as kept in the trip history. */
public class Connection implements Serializable {
	private Odv origin;
	private Odv destination;
	/**
	 * Never null: constructors copy into this list rather than replacing it.
	 */
	private ArrayList<ViaPoint> vias = new ArrayList<ViaPoint>();

	public Connection() {
	}

	public Connection(Odv origin, Odv destination) {
		this.origin = origin;
		this.destination = destination;
	}

	public Connection(ViaPoint origin, ViaPoint destination) {
		this(origin.getPoint(), destination.getPoint());
	}

	public Connection(Odv origin, Odv destination, List<ViaPoint> vias) {
		this(origin, destination);
		// A null list leaves the connection without vias.
		if (vias != null) {
			this.vias.addAll(vias);
		}
	}

	/** Same origin, destination and vias for the EFA. */
	public boolean equalsForEFA(Connection other) {
		if (other == null || !sameOdv(origin, other.origin) || !sameOdv(destination, other.destination)
				|| vias.size() != other.vias.size()) {
			return false;
		}
		// Vias are compared by position, so the same points in another order do not match; stay
		// times are ignored.
		for (int i = 0; i < vias.size(); i++) {
			if (!sameOdv(vias.get(i).getPoint(), other.vias.get(i).getPoint())) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameOdv(Odv a, Odv b) {
		// Two nulls match; a null on one side only does not.
		return a == null ? b == null : a.equalsForEFA(b);
	}

	public Odv getOrigin() {
		return origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public ArrayList<ViaPoint> getVias() {
		return vias;
	}
}
