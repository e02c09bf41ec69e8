package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.EfaUrl;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xml.sax.helpers.DefaultHandler;

/**
 * XML_TRIP_REQUEST2 between two Odvs for one EfaConfig (the active one when none is given): its
 * base URL, the profile's trip parameters, the request's additional parameters, then the config's
 * permanent parameters, and a new session when the config requires one. The reply is parsed into
 * Trips by TripResponseHandler; each Trip keeps the reply's sessionID and requestID and its index.
 */
public class TripRequest extends EfaRequest {
	protected AppConfig.EfaConfig efaConfig;
	protected Odv origin;
	protected Odv destination;
	protected final LinkedHashMap<String, String> additionalParameters = new LinkedHashMap<String, String>();
	protected final ArrayList<Trip> trips = new ArrayList<Trip>();

	public TripRequest() {
		super(null);
	}

	public TripRequest(Odv origin, Odv destination, AppConfig.EfaConfig efaConfig, IHttpListener listener) {
		super(listener);
		this.origin = origin;
		this.destination = destination;
		this.efaConfig = efaConfig;
	}

	protected AppConfig.EfaConfig getEfaConfig() {
		return efaConfig != null ? efaConfig : ProfileManager.getInstance().getActiveEfa();
	}

	public String getBaseUrl() {
		return getEfaConfig().BaseUrl;
	}

	public LinkedHashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	/** The additional parameters as "key=value&..." with the values URL-encoded. */
	public String generateAdditionalParameterString() {
		StringBuilder sb = new StringBuilder();
		for (java.util.Map.Entry<String, String> e : additionalParameters.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(EfaUrl.encode(e.getValue(), getEfaConfig()));
		}
		return sb.toString();
	}

	/** The config's TripRequest_AdditionalParameters; the elevation profile command has its own. */
	public String getPermanentAdditionalParameterString() {
		if (this instanceof TripRequestCommandElevationProfile) {
			return getEfaConfig().TripRequestCommandElevationProfile_AdditionalParameters;
		}
		return getEfaConfig().TripRequest_AdditionalParameters;
	}

	public void setListener(IHttpListener listener) {
		this.listener = listener;
	}

	public ArrayList<Trip> getTrips() {
		return trips;
	}

	/**
	 * A stop with an id is sent as that stop, any other point as its coordinates in the map system
	 * ("x:y:ITMR").
	 */
	private String odvParameters(String usage, Odv odv) {
		if (Odv.TYPE_ODV_STOP.equals(odv.getType()) && odv.getID() != null) {
			return "type_" + usage + "=stop&name_" + usage + "=" + EfaUrl.encode(odv.getID(), getEfaConfig());
		}
		String coord = (long) odv.getCoordX() + ":" + (long) odv.getCoordY() + ":" + AppConfig.getInstance().Map_Name;
		return "type_" + usage + "=coord&name_" + usage + "=" + EfaUrl.encode(coord, getEfaConfig());
	}

	@Override
	public String generateUrl() {
		String url = EfaUrl.requestUrl(getEfaConfig(), "XML_TRIP_REQUEST2?" + ProfileManager.getInstance().getTripParameterString() + "language=" + I18n.usedLanguage);
		if (getEfaConfig().RequiresSession) {
			url += "&sessionID=0&requestID=0";
		}
		url += "&" + odvParameters("origin", origin);
		url += "&" + odvParameters("destination", destination);
		String addParams = generateAdditionalParameterString();
		if (addParams.length() > 0) {
			url += "&" + addParams;
		}
		String permanent = getPermanentAdditionalParameterString();
		if (permanent != null && permanent.length() > 0) {
			url += "&" + permanent;
		}
		return url;
	}

	@Override
	protected DefaultHandler createResponseHandler() {
		trips.clear();
		return new TripResponseHandler(trips);
	}
}
