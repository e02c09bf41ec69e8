/*
 * Builds the add-info request URL and turns the reply's note elements into Notes. generateUrl
 * reads the active config and appends every additional parameter, so callers must fill
 * getAdditionalParameters before the URL is generated. The handler from createResponseHandler adds
 * one Note per note element to the list that getNotes returns, and callers read that list once the
 * reply is parsed.
 */
package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.EfaUrl;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.Attributes;

/**
 * XML_ADDINFO_REQUEST of the active EfaConfig with the additional parameters: the current notes
 * (note elements: id, header, text, priority, mapSymbolType, validFrom and validUntil in
 * milliseconds, and x, y of the place they concern as their location). Then the listener hears of
 * this request.
 */
public class AddInfoRequest extends EfaRequest {
	/**
	 * Only the values go through EfaUrl.encode; keys are put into the URL as given, in whatever
	 * order the HashMap iterates.
	 */
	protected final HashMap<String, String> additionalParameters = new HashMap<String, String>();
	/**
	 * Returned live by getNotes, not copied; notes are appended in reply order.
	 */
	protected final ArrayList<Note> notes = new ArrayList<Note>();

	public AddInfoRequest(IHttpListener listener) {
		super(listener);
	}

	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig config = ProfileManager.getInstance().getActiveEfa();
		String url = EfaUrl.requestUrl(config, "XML_ADDINFO_REQUEST?language=" + I18n.usedLanguage);
		// Each pair adds "&key=value" after the language, so an empty map leaves just the language
		// parameter.
		for (Map.Entry<String, String> e : additionalParameters.entrySet()) {
			url += "&" + e.getKey() + "=" + EfaUrl.encode(e.getValue(), config);
		}
		return url;
	}

	@Override
	protected DefaultHandler createResponseHandler() {
		return new EfaResponseHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				if ("note".equals(localName)) {
					Note note = new Note();
					note.setId(atts.getValue("id"));
					note.setHeader(atts.getValue("header"));
					note.setText(atts.getValue("text"));
					note.setPriority(atts.getValue("priority"));
					note.setMapSymbolType(atts.getValue("mapSymbolType"));
					// Both validity times go through Long.parseLong, so a missing or non-numeric
					// value throws NumberFormatException during parsing.
					note.setValidFrom(Long.parseLong(atts.getValue("validFrom")));
					note.setValidUntil(Long.parseLong(atts.getValue("validUntil")));
					// A location is set only when x is present; y is then read too, and the Odv
					// takes the note's header as its name.
					if (atts.getValue("x") != null) {
						note.setLocation(new Odv(note.getHeader(), Double.parseDouble(atts.getValue("x")), Double.parseDouble(atts.getValue("y"))));
					}
					notes.add(note);
				}
			}
		};
	}
}
