package com.ixvatro.efa.http;

import com.ixvatro.efa.basic.Odv;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Base of the SAX handlers that parse EFA XML responses, with the reading of a point that they share. */
public class EfaResponseHandler extends DefaultHandler {

	/**
	 * An Odv from the attributes of a point element: id, name, place, type, x, y (map coordinates)
	 * and the planned and real times in milliseconds (planned, real). Missing ones keep the Odv's
	 * defaults.
	 */
	protected static Odv readOdv(Attributes atts) {
		Odv odv = new Odv();
		odv.setID(atts.getValue("id"));
		odv.setName(atts.getValue("name"));
		odv.setPlaceName(atts.getValue("place"));
		if (atts.getValue("type") != null) {
			odv.setType(atts.getValue("type"));
		}
		if (atts.getValue("x") != null && atts.getValue("y") != null) {
			odv.setCoords(Double.parseDouble(atts.getValue("x")), Double.parseDouble(atts.getValue("y")));
		}
		if (atts.getValue("planned") != null) {
			odv.setPlannedTime(Long.parseLong(atts.getValue("planned")));
		}
		if (atts.getValue("real") != null) {
			odv.setRealTime(Long.parseLong(atts.getValue("real")));
		}
		return odv;
	}
}
