package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Parses a coord response into Odvs: one per object element (id, name, type, x, y), with its
 * genAttrs as attributes and its vehicles (kind, free, empty) in getCoordInfoDetails().station.
 * When an object ends, fillOdvInformationCustom may add to it; then it is added to the matches and
 * handed to the LiveUpdateListener with this handler as source.
 */
public class CoordResponseHandler extends EfaResponseHandler {
	protected final ArrayList<Odv> possibleMatches;
	protected final LiveUpdateListener listener;
	protected final Context context;
	protected Odv currentOdv;

	public CoordResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, Context context) {
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.context = context;
	}

	/** Lets a variant fill in more of the object just parsed; the base adds nothing. */
	protected void fillOdvInformationCustom(Odv odv) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if ("object".equals(localName)) {
			currentOdv = readOdv(atts);
			currentOdv.setCoordInfoDetails(new Odv.CoordInfoDetails());
		} else if ("vehicles".equals(localName) && currentOdv != null) {
			Odv.Station station = currentOdv.getCoordInfoDetails().station;
			station.freeVehicles.put(atts.getValue("kind"), Integer.valueOf(atts.getValue("free")));
			station.emptySlots.put(atts.getValue("kind"), Integer.valueOf(atts.getValue("empty")));
		} else if ("genAttr".equals(localName) && currentOdv != null) {
			currentOdv.addAttribute(atts.getValue("name"), atts.getValue("value"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("object".equals(localName)) {
			fillOdvInformationCustom(currentOdv);
			possibleMatches.add(currentOdv);
			if (listener != null) {
				listener.onContentUpdate(this, currentOdv);
			}
			currentOdv = null;
		}
	}
}
