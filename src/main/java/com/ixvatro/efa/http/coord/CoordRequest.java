package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.EfaUrl;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

/**
 * XML_COORD_REQUEST: the objects of one type (bike-share stations, POIs of some drawing classes)
 * within a radius of a point. The response is parsed by the handler class that the config's
 * CoordRequest_ResponseHandler names (CoordResponseHandler when unset), created by reflection with
 * its (ArrayList&lt;Odv&gt;, LiveUpdateListener, Context) constructor: it fills getResults and hands
 * each object to the live listener as it is parsed; then the listener hears of this request.
 */
public class CoordRequest extends EfaRequest {
	public static final String TYPE_BIKE_SHARING = "BIKE_SHARING";
	public static final String TYPE_CAR_SHARING = "CAR_SHARING";
	public static final String TYPE_POI = "POI_POINT";

	protected final Context context;
	protected final Odv center;
	protected final int radius;
	protected LiveUpdateListener liveListener;
	protected String objectType = TYPE_POI;
	protected final ArrayList<String> drawClasses = new ArrayList<String>();
	protected final ArrayList<Odv> results = new ArrayList<Odv>();

	public CoordRequest(Context context, Odv center, int radius, IHttpListener listener) {
		super(listener);
		this.context = context;
		this.center = center;
		this.radius = radius;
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
	public String generateUrl() {
		AppConfig.EfaConfig config = ProfileManager.getInstance().getActiveEfa();
		String coord = (long) center.getCoordX() + ":" + (long) center.getCoordY() + ":" + AppConfig.getInstance().Map_Name;
		String url = EfaUrl.requestUrl(config, "XML_COORD_REQUEST?language=" + I18n.usedLanguage + "&coord=" + EfaUrl.encode(coord, config)
				+ "&type_1=" + objectType + "&radius_1=" + radius);
		if (!drawClasses.isEmpty()) {
			url += "&inclDrawClasses_1=" + EfaUrl.encode(android.text.TextUtils.join(":", drawClasses), config);
		}
		return url;
	}

	/** The handler class that CoordRequest_ResponseHandler names, or CoordResponseHandler when unset or not creatable. */
	@Override
	protected DefaultHandler createResponseHandler() {
		String name = AppConfig.getInstance().CoordRequest_ResponseHandler;
		if (name != null) {
			try {
				return (CoordResponseHandler) Class.forName(name).getConstructor(ArrayList.class, LiveUpdateListener.class, Context.class)
						.newInstance(results, liveListener, context);
			} catch (Exception e) {
				android.util.Log.w("CoordRequest", "No response handler " + name + ": " + e);
			}
		}
		return new CoordResponseHandler(results, liveListener, context);
	}
}
