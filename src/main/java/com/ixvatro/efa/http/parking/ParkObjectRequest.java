package com.ixvatro.efa.http.parking;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.EfaUrl;
import com.ixvatro.efa.profile.ProfileManager;

import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.Attributes;

/**
 * XML_PARKOBJECT_REQUEST of the active EfaConfig: the park objects within radius of a point, each
 * handed to the live listener (this request as source) as it is parsed; or, made with one Odv,
 * the details of that object (by its id), written into that Odv's attributes. Each parkObject
 * element is a point whose genAttrs (NumberOfParkingPlaces, PARKING_RT_FREE, PARKING_RT_OCC,
 * PARKING_RT_OCC_TREND) become its attributes. Then the listener hears of this request.
 */
public class ParkObjectRequest extends EfaRequest {
	protected final Odv odv;
	protected final int radius;
	protected LiveUpdateListener liveListener;

	public ParkObjectRequest(Odv center, int radius, IHttpListener listener) {
		super(listener);
		this.odv = center;
		this.radius = radius;
	}

	public ParkObjectRequest(Odv parkingObject, IHttpListener listener) {
		this(parkingObject, -1, listener);
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig config = ProfileManager.getInstance().getActiveEfa();
		String url = EfaUrl.requestUrl(config, "XML_PARKOBJECT_REQUEST?language=" + I18n.usedLanguage);
		if (radius < 0) {
			return url + "&parkObjectID=" + EfaUrl.encode(odv.getID(), config);
		}
		String coord = (long) odv.getCoordX() + ":" + (long) odv.getCoordY() + ":" + AppConfig.getInstance().Map_Name;
		return url + "&coord=" + EfaUrl.encode(coord, config) + "&radius=" + radius;
	}

	@Override
	protected DefaultHandler createResponseHandler() {
		return new EfaResponseHandler() {
			private Odv current;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				if ("parkObject".equals(localName)) {
					current = radius < 0 ? odv : readOdv(atts);
				} else if ("genAttr".equals(localName) && current != null) {
					current.addAttribute(atts.getValue("name"), atts.getValue("value"));
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if ("parkObject".equals(localName)) {
					if (radius >= 0 && liveListener != null) {
						liveListener.onContentUpdate(ParkObjectRequest.this, current);
					}
					current = null;
				}
			}
		};
	}
}
