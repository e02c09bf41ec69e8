package com.ixvatro.efa.http.elevation;

import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Fills ElevationData from an elevation profile reply: the elevationProfile element's url is the
 * profile image; its genAttrs (Length, TotalUpwardMeters, ..., SmallElevationFile, AddYAxisImage)
 * go in through ElevationData.fillFromAttributes when the element ends.
 */
public class ElevationRequestResponseHandler extends EfaResponseHandler {
	protected final ElevationData elevationData;
	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public ElevationRequestResponseHandler(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if ("elevationProfile".equals(localName)) {
			elevationData.setElevationUrl(atts.getValue("url"));
		} else if ("genAttr".equals(localName)) {
			attributes.put(atts.getValue("name"), atts.getValue("value"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("elevationProfile".equals(localName)) {
			elevationData.fillFromAttributes(attributes);
		}
	}
}
