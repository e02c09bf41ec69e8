/*
 * Models one EFA point with identity rules: equalsForEFA matches by type, then by id, and falls
 * back to name, place and exact coordinates when either id is missing; equals and hashCode build
 * on it. copy gives the duplicate its own attribute map, tag list and additional stop information,
 * but it shares coordInfoDetails and the icon. The icon is transient, so it is lost on
 * serialisation, while the nested info classes are serialised with the point.
 */
package com.ixvatro.efa.basic;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An origin, destination or via point of the EFA: a stop, address, coordinate or POI, with its map
 * coordinates (in the config's map system), times and generic attributes.
 */
public class Odv implements Serializable {
	/**
	 * TYPE_ODV_STOP is also the default of type, so a new Odv counts as a stop until its type is
	 * set.
	 */
	public static final String TYPE_ODV_STOP = "stop";
	public static final String TYPE_ODV_COORD = "coord";
	public static final String TYPE_ODV_POI = "poi";
	public static final String TYPE_ODV_CURRENT_POSITION = "currentPosition";

	/** Extra stop data that the journey check sends back. */
	public static class AdditionalStopInformation implements Serializable {
		public String area;
		public String globalId;
	}

	/** What a coord request tells about an object, such as a bike-share station. */
	public static class CoordInfoDetails implements Serializable {
		public Station station = new Station();
	}

	/** Vehicles free and slots empty per vehicle kind ("bike"). */
	public static class Station implements Serializable {
		public HashMap<String, Integer> freeVehicles = new HashMap<String, Integer>();
		public HashMap<String, Integer> emptySlots = new HashMap<String, Integer>();
	}

	private String id;
	private String name;
	private String placeName;
	private String type = TYPE_ODV_STOP;
	private String description;
	private double coordX;
	private double coordY;
	/**
	 * -1 marks a time that is not known; readOdv replaces it only when the reply carries the
	 * attribute.
	 */
	private long plannedTime = -1;
	private long realTime = -1;
	private boolean monitored;
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private ArrayList<String> tags = new ArrayList<String>();
	private AdditionalStopInformation additionalStopInformation = new AdditionalStopInformation();
	/**
	 * Stays null unless a coord request sets it.
	 */
	private CoordInfoDetails coordInfoDetails;
	/**
	 * Transient, so it is not written on serialisation and is null after the point is read back.
	 */
	private transient Bitmap icon;

	public Odv() {
	}

	public Odv(String name, double coordX, double coordY) {
		this.name = name;
		setCoords(coordX, coordY);
	}

	public Odv copy() {
		Odv o = new Odv();
		o.id = id;
		o.name = name;
		o.placeName = placeName;
		o.type = type;
		o.description = description;
		o.coordX = coordX;
		o.coordY = coordY;
		o.plannedTime = plannedTime;
		o.realTime = realTime;
		o.monitored = monitored;
		// New map and list, so adding or removing attributes or tags on the copy leaves this Odv
		// unchanged.
		o.attributes = new HashMap<String, String>(attributes);
		o.tags = new ArrayList<String>(tags);
		// Fills the copy's own AdditionalStopInformation, made by its field initialiser, instead
		// of sharing this one.
		o.additionalStopInformation.area = additionalStopInformation.area;
		o.additionalStopInformation.globalId = additionalStopInformation.globalId;
		// Shared, so the copy and this Odv see the same station counts.
		o.coordInfoDetails = coordInfoDetails;
		o.icon = icon;
		return o;
	}

	/** Same place for the EFA: same type and id, or, without ids, same name and coordinates. */
	public boolean equalsForEFA(Odv other) {
		// The type must match first, so a stop and a POI with the same id are never equal; two
		// null types match each other.
		if (other == null || !same(type, other.type)) {
			return false;
		}
		// Ids decide only when both points have one; a point with an id and one without fall
		// through to the name check.
		if (id != null && other.id != null) {
			return id.equals(other.id);
		}
		// Example: two points without ids, both named "Hbf" with no place, at 10.0/20.0 are equal;
		// if one moves to 10.5/20.0, they differ.
		return same(name, other.name) && same(placeName, other.placeName) && equalsIgnoreName(other);
	}

	/** Same coordinates, whatever the names. */
	public boolean equalsIgnoreName(Odv other) {
		// Exact double comparison, with no tolerance.
		return other != null && coordX == other.coordX && coordY == other.coordY;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Odv && equalsForEFA((Odv) o);
	}

	@Override
	public int hashCode() {
		// Hashes the id when there is one, else the name, and 0 when there is neither.
		return id != null ? id.hashCode() : (name == null ? 0 : name.hashCode());
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Returns the live map, so changes made through it change this Odv.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public AdditionalStopInformation getAdditionalStopInformation() {
		return additionalStopInformation;
	}

	public CoordInfoDetails getCoordInfoDetails() {
		return coordInfoDetails;
	}

	public void setCoordInfoDetails(CoordInfoDetails coordInfoDetails) {
		this.coordInfoDetails = coordInfoDetails;
	}

	public double getCoordX() {
		return coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public void setCoords(double x, double y) {
		coordX = x;
		coordY = y;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** "place, name", or the name alone where there is no place or the name holds it already. */
	public String getFullName() {
		// Example: place "Bonn" with name "Bonn Hbf" gives "Bonn Hbf", and with name "Hbf" gives
		// "Bonn, Hbf".
		if (placeName == null || placeName.isEmpty() || (name != null && name.startsWith(placeName))) {
			return name;
		}
		return placeName + ", " + name;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public long getRealTime() {
		return realTime;
	}

	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}

	/**
	 * Live list; callers add tags through it.
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isMonitored() {
		return monitored;
	}

	public void setMonitored(boolean monitored) {
		this.monitored = monitored;
	}

	@Override
	public String toString() {
		// May be null when there is no name and no place.
		return getFullName();
	}
}
