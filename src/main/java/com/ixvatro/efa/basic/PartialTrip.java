/*
 * Represents one leg of a trip from an origin Odv to a destination Odv, carrying the line, mode
 * code, notes, reports, tickets and, for individual transport legs, turn instructions and a route
 * geometry. The route is built lazily from coordString the first time getRoute runs and is cached
 * in route, which getRouteLength and getITDistance then read. Turn instructions feed the distance,
 * the elevation totals and segmentHikingPath. equals, timeInvariant, hasRealtimeChanged, copy and
 * toString assume that origin and destination are set.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.util.TwoReturnValues;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartialTrip implements Serializable {

	/**
	 * Shared by all instances and created on first use in getRouteLength. The pattern #0.0 gives
	 * one decimal place.
	 */
	private static DecimalFormat routeLengthFormatter = null;

	private BookingInfo bookingInfo = null;
	protected String coordString = "";
    protected ElevationData elevationData;
	private Odv destination = null;
	private boolean isArtificialInterchange = false;
	private boolean isRealtimeMonitored = false;
	private boolean isInterchangeShifted = false;
	private Line line = new Line();
	/**
	 * -1 until setMot. isIndividualTransport and isCycleTrip test this value.
	 */
	protected int mot = -1;
	private ArrayList<Long> nextRealtimeDepartures = null;
	private long nextRealtimeDeparturesRequestStamp = -1;
	private final ArrayList<Note> notes = new ArrayList<Note>();
	private Odv origin = null;
	private final ArrayList<Odv> passedStops = new ArrayList<Odv>();
	private final ArrayList<Report> reports = new ArrayList<Report>();
	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();
	private Route route = null;
	private final List<Ticket> tickets = new ArrayList<Ticket>();
	private String towardsText = null;
	private String tripCode = null;

	private ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();

	public PartialTrip() {
	}

	/**
	 * Origin and destination get their own copies, so both must be non-null. Notes, passed stops,
	 * reports, tickets and turn instructions go into new lists holding the same elements. Line,
	 * route, booking info and the realtime departures list are shared with the original.
	 */
	public PartialTrip copy() {
		PartialTrip retVal = new PartialTrip();
		retVal.bookingInfo = bookingInfo;
		retVal.coordString = coordString;
		retVal.destination = destination.copy();
		retVal.isArtificialInterchange = isArtificialInterchange;
		retVal.isRealtimeMonitored = isRealtimeMonitored;
		retVal.isInterchangeShifted = isInterchangeShifted;
		retVal.line = line;
		retVal.mot = mot;
		retVal.nextRealtimeDepartures = nextRealtimeDepartures;
		retVal.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
		retVal.notes.addAll(notes);
		retVal.origin = origin.copy();
		retVal.passedStops.addAll(passedStops);
		retVal.reports.addAll(reports);
		retVal.route = route;
		retVal.tickets.addAll(tickets);
		retVal.towardsText = towardsText;
		retVal.tripCode = tripCode;
		retVal.turnInstructions.addAll(turnInstructions);
		return retVal;
	}

	public double estimateRouteLength() {
		return (route == null) ? 0 : route.estimateLength();
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections calling equals(Object) do not
	 * use it. Legs match when both Odvs are equal, the planned times agree and the line IDs are
	 * equal.
	 */
	public boolean equals(PartialTrip _another) {
		return origin.equals(_another.origin) &&
                destination.equals(_another.destination) &&
                origin.getPlannedTime() == _another.origin.getPlannedTime() &&
                destination.getPlannedTime() == _another.destination.getPlannedTime() &&
                line.getEfaLineID().equals(_another.line.getEfaLineID());
	}

	/**
	 * Uses the destination's real time, not its planned time, and gives -1 when no destination is
	 * set; getDepartureStamp does the same for the origin.
	 */
	public long getArrivalStamp() {
		return (destination != null) ? destination.getRealTime() : -1;
	}

	public BookingInfo getBookingInfo() {
		return bookingInfo;
	}

	public String getCoordString() {
		return coordString;
	}

	public long getDepartureStamp() {
		return (origin != null) ? origin.getRealTime() : -1;
	}

	public Odv getDestination() {
		return destination;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	/**
	 * Turn instruction distances take precedence. For individual transport without them, the route
	 * estimate is used where a route or coord string exists; otherwise the result is 0.
	 */
	public float getITDistance() {
		float dist = 0;
		// Any non-empty turn instruction list takes precedence, even on a public transport leg. In
		// the fallback, getRoute() may build and cache the route as a side effect.
		if (turnInstructions != null && turnInstructions.size() > 0) {
			for (TurnInstruction ti : turnInstructions)
				dist += ti.getDistance();
		} else if (isIndividualTransport() && getRoute() != null)
			dist = (float) getRoute().estimateLength();
		return dist;
	}

	public Line getLine() {
		return line;
	}

	public String getLineID() {
		return (line != null) ? line.getEfaLineID() : null;
	}

	public String getLineID(String _alternativePattern) {
		return (line != null) ? line.getEfaLineID(_alternativePattern) : null;
	}

	public String getLineName() {
		return line.getNumber();
	}

	public String getLongLineName() {
		return line.getName();
	}

	public int getMot() {
		return mot;
	}

	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public Odv getOrigin() {
		return origin;
	}

	public ArrayList<Odv> getPassedStops() {
		return passedStops;
	}

	/**
	 * Planned counterparts of the real-time stamps; each gives -1 when its Odv is missing.
	 */
	public long getPlannedArrivalStamp() {
		return (destination != null) ? destination.getPlannedTime() : -1;
	}

	public long getPlannedDepartureStamp() {
		return (origin != null) ? origin.getPlannedTime() : -1;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	/**
	 * Builds the route once. While route is null and coordString is non-null, a Route named after
	 * the configured map is parsed from coordString, using the turn instructions when there are
	 * any. Later calls return the cached route even if coordString or turnInstructions change.
	 * Returns null when both are null.
	 */
	public Route getRoute() {
		if (route == null && coordString != null) {
			route = new Route(AppConfig.getInstance().Map_Name);
			if (turnInstructions.size() > 0)
				Route.parseRoute(route, coordString, 0, turnInstructions);
			else
				Route.parseRoute(route, coordString, 0);
		}
		return route;
	}

	public String getRouteLength() {
		String retVal = null;
		// Gives n/a only when there is neither a built route nor a coord string.
		if (route == null && coordString == null)
			retVal = "n/a";
		else {
			// Called for its side effect: it builds route before route is read below.
			getRoute();
			if (routeLengthFormatter == null)
				routeLengthFormatter = new DecimalFormat("#0.0");
			// Divides the estimate by 1000 and formats it with one decimal in the default locale,
			// so 12345 gives 12.3.
			retVal = routeLengthFormatter
					.format(route.estimateLength() / 1000d);
		}
		return retVal;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * Sums each turn instruction's down value, giving 0 when there are none. getTotalUpElevation
	 * does the same for the up values.
	 */
	public int getTotalDownElevation() {
		int down = 0;
		for (TurnInstruction ti : turnInstructions)
			down += ti.getDown();
		return down;
	}

	public int getTotalUpElevation() {
		int up = 0;
		for (TurnInstruction ti : turnInstructions)
			up += ti.getUp();
		return up;
	}

	public String getTowardsText() {
		return towardsText;
	}

	public String getTripCode() {
		return tripCode;
	}

	public ArrayList<TurnInstruction> getTurnInstructions() {
		return turnInstructions;
	}

	/**
	 * True when either the departure or the arrival real time differs from the other leg. Planned
	 * times are not compared.
	 */
	public boolean hasRealtimeChanged(PartialTrip _ptOptimal) {
		if (!(origin.getRealTime() == _ptOptimal.origin.getRealTime() && destination
				.getRealTime() == _ptOptimal.destination.getRealTime()))
			return true;
		return false;
	}

	public boolean isArtificialInterchange() {
		return isArtificialInterchange;
	}

	public boolean isCycleTrip() {
		return (mot == 107);
	}

	/**
	 * Mode codes 99, 100, 102, 106 and 107 count as individual transport. 107 is also the only
	 * code that isCycleTrip accepts.
	 */
	public boolean isIndividualTransport() {
		return (mot == 100 || mot == 99 || mot == 106 || mot == 107 || mot == 102);
	}

	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	public boolean isInterchangeShifted() {
		return isInterchangeShifted;
	}

	public void setInterchangeShifted(boolean _isShifted) {
		isInterchangeShifted = _isShifted;
	}

	/**
	 * if hike paths contains {a, a, a, b, b, c} then this function returns
	 * segmentHikingPath() = {ti0, ti3, ti5}
	 */
	public List<TwoReturnValues<Integer, Float>> segmentHikingPath() {
		return segmentHikingPath(false);
	}

	/**
	 * see segmentHikingPath(); turn instructions without a hike path name
	 * may fall back to their location name
	 */
	public List<TwoReturnValues<Integer, Float>> segmentHikingPath(
			boolean _useLocationNameAsReplacementForPathName) {
		// Each entry holds the index of the turn instruction that starts a segment and the summed
		// distance of that segment's instructions.
		List<TwoReturnValues<Integer, Float>> retVal = new ArrayList<TwoReturnValues<Integer, Float>>();
		String lastHikePathName = "";
		for (int i = 0; i < turnInstructions.size(); i++) {
			TurnInstruction ti = turnInstructions.get(i);
			String hikePathName = null;
			// Names are looked up in this order: the HIKE_PATH_NAME attribute when the config flag
			// allows it, then the location name when requested, else the empty string.
			if (ti.getAttributes() != null
					&& AppConfig.getInstance().PartialTrip_UseHikePathNameFromAttributesForHikeSegments)
				hikePathName = ti.getAttributes().get("HIKE_PATH_NAME");
			if (hikePathName == null && _useLocationNameAsReplacementForPathName)
				hikePathName = ti.getLocationName();
			if (hikePathName == null)
				hikePathName = "";
			// Names match when either contains the other. The check is always against the name
			// that opened the current segment, since lastHikePathName changes only when a new
			// segment starts. Example: Ridge, Ridge Trail, blank gives {(0, d0+d1), (2, d2)}.
			boolean samePathName = hikePathName != null
					&& lastHikePathName != null
					&& (hikePathName.contains(lastHikePathName) || lastHikePathName
							.contains(hikePathName));
			// Without this, the first named instruction would join a segment opened by a blank
			// name, since any string contains the empty one.
			if (lastHikePathName.equals("") && !hikePathName.equals(""))
				samePathName = false;
			// Blank names never merge, so consecutive blank instructions each form their own
			// segment.
			if (hikePathName.equals(""))
				samePathName = false;
			if (i > 0 && samePathName) {
				TwoReturnValues<Integer, Float> tv = retVal.get(retVal.size() - 1);
				tv.secondValue += ti.getDistance();
			} else {
				lastHikePathName = hikePathName;
				TwoReturnValues<Integer, Float> tv = new TwoReturnValues<Integer, Float>();
				tv.firstValue = i;
				tv.secondValue = ti.getDistance();
				retVal.add(tv);
			}
		}
		return retVal;
	}

	public void setArtificialInterchange(boolean isArtificialInterchange) {
		this.isArtificialInterchange = isArtificialInterchange;
	}

	public void setBookingInfo(BookingInfo bookingInfo) {
		this.bookingInfo = bookingInfo;
	}

	public void setCoordString(String coordString) {
		this.coordString = coordString;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public void setGenericAttributes(HashMap<String, String> _genericAttributes) {
		genericAttributes = _genericAttributes;
	}
		
	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	/**
	 * This setter and the next three change the Line object in place. Because copy() shares that
	 * object, copies see the change too.
	 */
	public void setLineID(String lineID) {
		this.line.setFromEfaID(lineID);
	}

	public void setLineMotType(int _motType) {
		line.setMotType(_motType);
	}

	public void setLineName(String lineName) {
		this.line.setNumber(lineName);
	}

	public void setLongLineName(String longLineName) {
		this.line.setName(longLineName);
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setNextRealtimeDepartures(
			ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	public void setNextRealtimeDeparturesRequestStamp(
			long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}

	/**
	 * Replaces the list reference. A route that is already built is not rebuilt from the new
	 * instructions.
	 */
	public void setTurnInstructions(ArrayList<TurnInstruction> turnInstructions) {
		this.turnInstructions = turnInstructions;
	}

	/**
	 * @return true, if both partial trips share stops, planned times, mot,
	 *         line and direction
	 */
	public boolean timeInvariant(PartialTrip _alternative) {
		// Compares lines by line number (getLineName), not by the line ID that equals uses.
		boolean invariant = true;
		boolean sameOriginId = origin.getID().equals(_alternative.origin.getID());
		boolean sameDestinationId = destination.getID().equals(_alternative.destination.getID());
		boolean sameDepartureTime = origin.getPlannedTime() == _alternative.origin.getPlannedTime();
		boolean sameArrivalTime = destination.getPlannedTime() == _alternative.destination.getPlannedTime();
		boolean sameMot = getMot() == _alternative.getMot();
		boolean sameLine = getLineName().equals(_alternative.getLineName());
		boolean sameTowards = true;
		// A null towards text on this leg matches any towards text on the alternative, but not the
		// reverse.
		if (getTowardsText() != null)
			sameTowards = getTowardsText().equals(_alternative.getTowardsText());
		if (!sameOriginId || !sameDestinationId || !sameDepartureTime
				|| !sameArrivalTime || !sameMot || !sameLine || !sameTowards)
			invariant = false;
		return invariant;
	}

	@Override
	public String toString() {
		// Shows real times through DateTimeHelper and dereferences origin, destination and line,
		// so all three must be set.
		String s = "";
		s += origin.getFullName() + " (" + origin.getType() + ":"
				+ origin.getID() + ")";
		s += " " + DateTimeHelper.getTimeString(origin.getRealTime(), null);
		s += " -> " + line.getName() + " " + line.getDestination() + " ->";
		s += destination.getFullName() + " (" + destination.getType() + ":"
				+ destination.getID() + ")";
		s += " " + DateTimeHelper.getTimeString(destination.getRealTime(), null);
		return s;
	}
}
