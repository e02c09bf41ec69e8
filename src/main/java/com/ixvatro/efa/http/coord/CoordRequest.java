package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * XML_COORD_REQUEST: the objects of one type (bike-share stations, POIs of some drawing classes)
 * within a radius of a point. The response is parsed by the handler class that the config's
 * CoordRequest_ResponseHandler names (CoordResponseHandler when unset). TODO(issue 3).
 */
public class CoordRequest extends HttpGetRequest implements IHttpListener {
	public static final String TYPE_BIKE_SHARING = "BIKE_SHARING";
	public static final String TYPE_CAR_SHARING = "CAR_SHARING";
	public static final String TYPE_POI = "POI_POINT";

	protected final Context context;
	protected final Odv center;
	protected final int radius;
	protected final IHttpListener listener;
	protected LiveUpdateListener liveListener;
	protected String objectType = TYPE_POI;
	protected final ArrayList<String> drawClasses = new ArrayList<String>();
	protected final ArrayList<Odv> results = new ArrayList<Odv>();

	public CoordRequest(Context context, Odv center, int radius, IHttpListener listener) {
		this.context = context;
		this.center = center;
		this.radius = radius;
		this.listener = listener;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setDrawClasses(List<String> drawClasses) {
		this.drawClasses.clear();
		this.drawClasses.addAll(drawClasses);
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	public ArrayList<Odv> getResults() {
		return results;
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
