/*
 * Gathers a trip's partial trips in order and derives the origin, destination, departure and
 * arrival from the first and last of them; with no partial trips these are null or -1. The list is
 * final and handed out live, so callers fill it through getPartialTrips.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** One trip of a trip request: its legs and generic attributes (TotalCO2Emission, heights, ...). */
public class Trip implements Serializable {
	private final ArrayList<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	private HashMap<String, String> genericAttributes = new HashMap<String, String>();
	private String sessionId;
	private String requestId;
	private int index;

	/**
	 * Live list; its order decides which leg gives the origin and departure and which gives the
	 * destination and arrival.
	 */
	public ArrayList<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public Odv getOrigin() {
		return partialTrips.isEmpty() ? null : partialTrips.get(0).getOrigin();
	}

	/**
	 * Reads the last leg, so for a one-leg trip the origin and destination come from the same leg.
	 */
	public Odv getDestination() {
		return partialTrips.isEmpty() ? null : partialTrips.get(partialTrips.size() - 1).getDestination();
	}

	public long getDepartureStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(0).getDepartureStamp();
	}

	public long getArrivalStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(partialTrips.size() - 1).getArrivalStamp();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
