/*
 * Holds one turn of a leg as plain values that are set one by one; nothing is derived or checked,
 * so unset texts stay null and unset distance, climb and coordinates stay 0. The attribute map
 * starts empty and is handed out live for callers to fill.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.HashMap;

/** One turn of an individual-transport leg: direction, street, distance and climb. */
public class TurnInstruction implements Serializable {
	private String direction;
	private String locationName;
	private float distance;
	private int up;
	private int down;
	private double coordX;
	private double coordY;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public double getCoordX() {
		return coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	/**
	 * Both coordinates are set together; there is no setter for either one alone.
	 */
	public void setCoords(double x, double y) {
		coordX = x;
		coordY = y;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public int getUp() {
		return up;
	}

	public void setUp(int up) {
		this.up = up;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
}
