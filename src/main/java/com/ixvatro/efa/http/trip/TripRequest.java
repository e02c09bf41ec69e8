package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** XML_TRIP_REQUEST2 between two Odvs for one EfaConfig. TODO(issue 3): URL and parsing. */
public class TripRequest extends HttpGetRequest implements IHttpListener {
	protected AppConfig.EfaConfig efaConfig;
	protected Odv origin;
	protected Odv destination;
	protected IHttpListener listener;
	protected final LinkedHashMap<String, String> additionalParameters = new LinkedHashMap<String, String>();
	protected final ArrayList<Trip> trips = new ArrayList<Trip>();

	public TripRequest() {
	}

	public TripRequest(Odv origin, Odv destination, AppConfig.EfaConfig efaConfig, IHttpListener listener) {
		this.origin = origin;
		this.destination = destination;
		this.efaConfig = efaConfig;
		this.listener = listener;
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

	public String generateAdditionalParameterString() {
		StringBuilder sb = new StringBuilder();
		for (java.util.Map.Entry<String, String> e : additionalParameters.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	public String getPermanentAdditionalParameterString() {
		return getEfaConfig().TripRequest_AdditionalParameters;
	}

	@Override
	public IHttpListener getListener() {
		return listener;
	}

	public void setListener(IHttpListener listener) {
		this.listener = listener;
	}

	public ArrayList<Trip> getTrips() {
		return trips;
	}

	@Override
	public void start() {
	}

	@Override
	public void onResponseReceived(HttpRequest source) {
	}

	@Override
	public void onAborted(HttpRequest source) {
		if (listener != null) {
			listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest source) {
	}
}
