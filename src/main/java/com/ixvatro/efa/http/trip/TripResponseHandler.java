package com.ixvatro.efa.http.trip;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Parses a trip reply: the session on the root (sessionID, requestID), then per trip its generic
 * attributes (genAttr name/value) and legs (leg: mot, coords "x,y x,y"; origin and destination
 * points with their own genAttrs; line; turn: distance, up, down, name, dir). A genAttr belongs to
 * the innermost open point, leg or trip. A trip is added only when its element ends, so a reply cut
 * short adds no half-read trip.
 */
public class TripResponseHandler extends EfaResponseHandler {
	private final ArrayList<Trip> trips;
	private String sessionId;
	private String requestId;
	private Trip trip;
	private PartialTrip leg;
	private Odv point;

	public TripResponseHandler(ArrayList<Trip> trips) {
		this.trips = trips;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		switch (localName) {
		case "efa":
			sessionId = atts.getValue("sessionID");
			requestId = atts.getValue("requestID");
			break;
		case "trip":
			trip = new Trip();
			trip.setSessionId(sessionId);
			trip.setRequestId(requestId);
			trip.setIndex(trips.size());
			break;
		case "leg":
			leg = new PartialTrip();
			leg.setMot(Integer.parseInt(atts.getValue("mot")));
			leg.setCoordString(atts.getValue("coords"));
			break;
		case "origin":
			point = readOdv(atts);
			leg.setOrigin(point);
			break;
		case "destination":
			point = readOdv(atts);
			leg.setDestination(point);
			break;
		case "line":
			Line line = new Line();
			line.setFromEfaID(atts.getValue("id"));
			line.setName(atts.getValue("name"));
			line.setNumber(atts.getValue("number"));
			line.setDestination(atts.getValue("destination"));
			line.setMotType(leg.getMot());
			leg.setLine(line);
			leg.setTowardsText(atts.getValue("destination"));
			break;
		case "turn":
			TurnInstruction ti = new TurnInstruction();
			ti.setDirection(atts.getValue("dir"));
			ti.setLocationName(atts.getValue("name"));
			ti.setDistance(Float.parseFloat(atts.getValue("distance")));
			ti.setUp(Integer.parseInt(atts.getValue("up")));
			ti.setDown(Integer.parseInt(atts.getValue("down")));
			ti.setCoords(Double.parseDouble(atts.getValue("x")), Double.parseDouble(atts.getValue("y")));
			leg.getTurnInstructions().add(ti);
			break;
		case "genAttr":
			if (point != null) {
				point.addAttribute(atts.getValue("name"), atts.getValue("value"));
			} else if (leg != null) {
				leg.getGenericAttributes().put(atts.getValue("name"), atts.getValue("value"));
			} else if (trip != null) {
				trip.getGenericAttributes().put(atts.getValue("name"), atts.getValue("value"));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (localName) {
		case "origin":
		case "destination":
			point = null;
			break;
		case "leg":
			trip.getPartialTrips().add(leg);
			leg = null;
			break;
		case "trip":
			trips.add(trip);
			trip = null;
			break;
		default:
			break;
		}
	}
}
