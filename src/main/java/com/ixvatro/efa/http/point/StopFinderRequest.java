package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.EfaUrl;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.Attributes;

/**
 * XML_STOPFINDER_REQUEST of the active EfaConfig for a name or id. The reply's points (odv
 * elements, best match first) become the possible matches; then the listener hears of this request.
 */
public class StopFinderRequest extends EfaRequest {
	protected final String search;
	protected final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();

	public StopFinderRequest(String search, IHttpListener listener) {
		super(listener);
		this.search = search;
	}

	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig config = ProfileManager.getInstance().getActiveEfa();
		return EfaUrl.requestUrl(config, "XML_STOPFINDER_REQUEST?language=" + I18n.usedLanguage + "&type_sf=any&name_sf="
				+ EfaUrl.encode(search, config));
	}

	@Override
	protected DefaultHandler createResponseHandler() {
		return new EfaResponseHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				if ("odv".equals(localName)) {
					possibleMatches.add(readOdv(atts));
				}
			}
		};
	}
}
