/*
 * startRequest builds a JSON body whose "Items" list has one entry per stop, with monitored stops
 * prefixed. It posts the body to the subscribe or unsubscribe stop URL chosen by isSubscribe,
 * registering this object for the reply. The reply is read, logged when short, and then this
 * object is passed to the listener. Aborts pass the inner source request to the listener instead.
 * Unlike the journey-based requests, no time filter is sent.
 */
package com.ixvatro.efa.json.notification;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpsPostRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to, or with isSubscribe false unsubscribes from, reports for the given stops.
 */
public class NotificationStopReportsRequest extends HttpPostRequest implements IHttpListener
{
    private static final String LOG_TAG = "NotificationStopReportsRequest";

    public static String NOTIFICATION_STOP_REPORTS_SUBSCRIBE_URL     = "https://push-dev.example/Subscribe/Service/tenant/Subscribe/Stop";
    public static String NOTIFICATION_STOP_REPORTS_UNSUBSCRIBE_URL     = "https://push-dev.example/Subscribe/Service/tenant/Unsubscribe/Stop";

    private final IHttpListener listener;
    private boolean isSubscribe;
    /**
     * Read when startRequest runs, not when the object is built, so changes made in between are
     * sent.
     */
    private ArrayList<Odv> stops;

    public NotificationStopReportsRequest(IHttpListener listener, boolean isSubscribe, ArrayList<Odv> stops) {
        this.listener = listener;
        this.isSubscribe = isSubscribe;
        this.stops = stops;
    }

    @Override
    public String generateUrl()
    {
        if(isSubscribe)
            return NOTIFICATION_STOP_REPORTS_SUBSCRIBE_URL;
        else
            return NOTIFICATION_STOP_REPORTS_UNSUBSCRIBE_URL;
    }

    @Override
    public void onAborted(HttpRequest source)
    {
        // Forwards the inner source rather than this object, unlike onResponseReceived.
        Log.w(LOG_TAG, "onAborted: " + source.getReturnCode());
        if (this.listener != null) {
            this.listener.onAborted(source);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest source)
    {
    }

    @Override
    public void onResponseReceived(HttpRequest source)
    {
        // Decoded with the platform default charset; bodies of 1000 characters or more have only
        // their length logged.
        String responseBody = new String(HttpRequest.readStreamToArray(source.getInputStream()));
        Log.d(LOG_TAG, "requestID " + requestID + " response length: "+ responseBody.length());
        if (responseBody.length() < 1000) {
            Log.d(LOG_TAG, "server's response: "+ responseBody);
        }

        if (this.listener != null) {
            this.listener.onResponseReceived(this);
        }
    }

    /**
     * @return subscribe or unsubscribe
     */
    public boolean isSubscribe() {
        return isSubscribe;
    }

    public void startRequest() {
        try {
            JSONObject reqObject = new JSONObject();

            JSONArray items = new JSONArray();
            for(Odv stop:stops)
            {
                // Monitored stops are sent as "stopInfo:escalator_elevator:<id>", e.g. ID "S1"
                // gives "stopInfo:escalator_elevator:S1"; other stops are sent as the bare ID.
                if(stop.isMonitored()) {
                    items.put("stopInfo:escalator_elevator:"+stop.getID());
                }
                else {
                    items.put(stop.getID());
                }
            }
            reqObject.put("Items", items);

            final String payload = reqObject.toString();
            Log.d(LOG_TAG, "payload: " + payload);
            synchronized (FindJourneysRequestJSON.class) {
                // Random 0 to 99, only for matching log lines; the lock is shared with the other
                // notification requests.
                requestID = new Random().nextInt(100);
            }
            Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

            HttpsPostRequest.request(generateUrl(), payload.getBytes(), "application/json", this);
        } catch (JSONException e) {
            // A JSON error stops the request: nothing is posted and no listener callback follows.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
