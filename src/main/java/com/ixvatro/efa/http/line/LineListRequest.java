package com.ixvatro.efa.http.line;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaUrl;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML_LINELIST_REQUEST of the active EfaConfig: the lines of its system (line elements: id, the
 * EFA line id, mot, name and number). Then the listener hears of this request.
 */
public class LineListRequest extends EfaRequest {
	protected final ArrayList<Line> lines = new ArrayList<Line>();

	public LineListRequest(IHttpListener listener) {
		super(listener);
	}

	public ArrayList<Line> getLines() {
		return lines;
	}

	@Override
	public String generateUrl() {
		return EfaUrl.requestUrl(ProfileManager.getInstance().getActiveEfa(), "XML_LINELIST_REQUEST?language=" + I18n.usedLanguage);
	}

	@Override
	protected DefaultHandler createResponseHandler() {
		return new EfaResponseHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				if ("line".equals(localName)) {
					Line line = new Line();
					line.setFromEfaID(atts.getValue("id"));
					line.setMotType(Integer.parseInt(atts.getValue("mot")));
					line.setName(atts.getValue("name"));
					line.setNumber(atts.getValue("number"));
					lines.add(line);
				}
			}
		};
	}
}
