/*
 * Parses a SAX stream of journeys into the caller's list of TripMonitoringJourney objects. The
 * handler tracks the current element as a slash-joined path of local names. startElement builds a
 * journey, line or stop from the element's attributes, and endElement attaches the finished object
 * to its parent before removing the last path segment. The list is cleared when /efa/journeys
 * opens and receives each journey as its element closes. Once abort() is called, every callback is
 * ignored, including path tracking.
 */
package com.ixvatro.efa.http.journey;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JourneyResponseHandler extends EfaResponseHandler {
	/**
	 * Once abort() sets this to false, nothing sets it back to true, so all further callbacks do
	 * nothing.
	 */
	boolean active = true;
	/**
	 * Reset at each element start and filled by characters(), so at the end of a leaf element such
	 * as name or value it holds that element's text.
	 */
	private String innerText;
	private TripMonitoringJourney currentJourney = null;
	private Line currentLine = null;
	private Odv currentStop = null;
	/**
	 * Path of local names from the root, e.g. "/efa/journeys/journey/stops/stop"; it gains one
	 * segment per startElement and loses one per endElement.
	 */
	private String xPath = "";
	private ArrayList<TripMonitoringJourney> journeys;
	private String currentAttributeName = null;
	private String currentAttributeValue = null;

	public JourneyResponseHandler(ArrayList<TripMonitoringJourney> journeys) {
		this.journeys = journeys;
	}

	public void abort() {
		this.active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (this.active) {
			super.characters(ch, start, length);
			// SAX may split an element's text into several calls, so each chunk is appended rather
			// than replacing the text.
			this.innerText += String.valueOf(ch, start, length);
		}
	}


	@Override
	public void endDocument() throws SAXException {
		if (this.active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (this.active) {
			// The path is compared before its last segment is removed, so it still names the
			// element that is being closed.
			if ("/efa/journeys/journey/itdMeansOfTransport".equals(this.xPath)) {
				this.currentJourney.setLine(this.currentLine);
				this.currentLine = null;
			} else if ("/efa/journeys/journey/stops/stop".equals(this.xPath)) {
				this.currentJourney.getStops().add(this.currentStop);
				this.currentStop = null;
			} else if ("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem/name".equals(this.xPath)) {
				this.currentAttributeName = this.innerText;
			} else if ("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem/value".equals(this.xPath)) {
				this.currentAttributeValue = this.innerText;
			} else if ("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem".equals(this.xPath)) {
				// A pair is stored only when both the name and the value elements were seen; both
				// are then cleared so the next genAttrElem starts empty.
				if (this.currentAttributeName != null && this.currentAttributeValue != null) {
					this.currentStop.addAttribute(this.currentAttributeName, this.currentAttributeValue);
				}
				this.currentAttributeName = null;
				this.currentAttributeValue = null;
			} else if ("/efa/journeys/journey".equals(this.xPath)) {
				this.journeys.add(this.currentJourney);
				this.currentJourney = null;
			}
			StringBuilder sb = new StringBuilder(this.xPath);
			// Removes the last segment, e.g. "/efa/journeys/journey" becomes "/efa/journeys".
			sb.delete(this.xPath.lastIndexOf("/"), this.xPath.length());
			this.xPath = sb.toString();
		}
	}

	public boolean isActive() {
		return this.active;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (this.active) {
			super.startElement(namespaceURI, localName, qName, atts);
			this.innerText = "";
			this.xPath += "/" + localName;
			if ("/efa/journeys".equals(this.xPath)) {
				// Each /efa/journeys element replaces whatever the caller's list held before.
				this.journeys.clear();
			} else if ("/efa/journeys/journey".equals(this.xPath)) {
				this.currentJourney = new TripMonitoringJourney();
				if (atts != null && atts.getValue("bufferTime") != null) {					
					try {
						// A non-numeric bufferTime is printed and skipped, so the filter keeps
						// whatever threshold it already had.
						this.currentJourney.getFilter().setThreshold(Integer.parseInt(atts.getValue("bufferTime")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} else if ("/efa/journeys/journey/itdMeansOfTransport".equals(this.xPath)) {
				this.currentLine = new Line();
				if (atts != null) {
					if (atts.getValue("name") != null) this.currentLine.setName(atts.getValue("name"));
					if (atts.getValue("shortname") != null) this.currentLine.setNumber(atts.getValue("shortname"));
					if (atts.getValue("motType") != null) { 
						try {
							this.currentLine.setMotType(Integer.parseInt(atts.getValue("motType")));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if (atts.getValue("destination") != null) this.currentLine.setDestination(atts.getValue("destination"));
					if (atts.getValue("network") != null) this.currentLine.setNet(atts.getValue("network"));
				}
			} else if ("/efa/journeys/journey/itdMeansOfTransport/motDivaParams".equals(this.xPath)) {
				if (atts != null && this.currentLine != null) {
					if (atts.getValue("line") != null && atts.getValue("line").length() > 2) {
						// The first two characters become the branch and the rest become the id:
						// "12345" gives branch "12" and id "345". Values of two characters or
						// fewer are skipped.
						this.currentLine.setBranch(atts.getValue("line").substring(0, 2));
						this.currentLine.setId(atts.getValue("line").substring(2, atts.getValue("line").length()));
					}
					if (atts.getValue("project") != null) this.currentLine.setProject(atts.getValue("project"));
					if (atts.getValue("direction") != null) this.currentLine.setDirection(atts.getValue("direction"));
					// This element is a child of itdMeansOfTransport and is processed after it, so
					// its network value overrides the one set from the parent.
					if (atts.getValue("network") != null) this.currentLine.setNet(atts.getValue("network"));
				}
			} else if ("/efa/journeys/journey/stops/stop".equals(this.xPath)) {
				this.currentStop = new Odv();
				if (atts != null) {
					if (atts.getValue("id") != null) this.currentStop.setID(atts.getValue("id"));
					if (atts.getValue("area") != null) this.currentStop.getAdditionalStopInformation().area = atts.getValue("area");
					if (atts.getValue("gid") != null) this.currentStop.getAdditionalStopInformation().globalId = atts.getValue("gid");
					if (atts.getValue("name") != null) this.currentStop.setName(atts.getValue("name"));
					if (atts.getValue("place") != null) this.currentStop.setPlaceName(atts.getValue("place"));
					// Boolean.parseBoolean gives true only for "true", in any letter case; any
					// other value sets the stop to unmonitored.
					if (atts.getValue("MonitorStop") != null) this.currentStop.setMonitored(Boolean.parseBoolean(atts.getValue("MonitorStop")));
				}
			}
		}
	}
}
