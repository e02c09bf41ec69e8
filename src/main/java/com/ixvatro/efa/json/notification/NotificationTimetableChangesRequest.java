/*
 * Subscribes to, or unsubscribes from, timetable change notices for the lines of monitored
 * journeys. sendRequest builds a JSON body with one "vvs:<line id>" item per journey plus the
 * time-interval filter, and posts it to the subscribe or unsubscribe URL chosen by isSubscribe. It
 * uses the same service URLs as NotificationDelaysAndCancellationRequest; the requests differ only
 * in their items, which here are per line rather than per stop. The reply is only logged before
 * this object is passed to the listener. Aborts forward the inner source request.
 */
package com.ixvatro.efa.json.notification;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpsPostRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTimetableChangesRequest extends HttpPostRequest implements IHttpListener
{
    private static final String LOG_TAG = "NotificationTimetableChangesRequest";

    /**
     * Same value as the delay and cancellation subscribe URL; both are public and non-final, so
     * each can be reassigned on its own.
     */
    public static String NOTIFICATION_TIMETABLE_CHANGES_SUBSCRIBE_URL     = "https://push-dev.example/Subscribe/Service/tenant/Subscribe/Service";
    public static String NOTIFICATION_TIMETABLE_CHANGES_UNSUBSCRIBE_URL     = "https://push-dev.example/Subscribe/Service/tenant/Unsubscribe/Service";

    private final IHttpListener listener;
    private boolean isSubscribe;
    private ArrayList<TripMonitoringJourney> journeys;
    private ArrayList<RequestFilterTime> filterTimes;

    public NotificationTimetableChangesRequest(IHttpListener listener, boolean isSubscribe, ArrayList<TripMonitoringJourney> journeys,
                                               ArrayList<RequestFilterTime> filterTimes) {
        this.listener = listener;
        this.isSubscribe = isSubscribe;
        this.journeys = journeys;
        this.filterTimes = filterTimes;
    }

    @Override
    public String generateUrl()
    {
        if(isSubscribe)
            return NOTIFICATION_TIMETABLE_CHANGES_SUBSCRIBE_URL;
        else
            return NOTIFICATION_TIMETABLE_CHANGES_UNSUBSCRIBE_URL;
    }

    @Override
    public void onContentUpdate(HttpRequest source)
    {
    }

    @Override
    public void onAborted(HttpRequest source)
    {
        // Passes the inner source to the listener, so the listener does not receive this object on
        // abort.
        Log.w(LOG_TAG, "onAborted: " + source.getReturnCode());
        if (this.listener != null) {
            this.listener.onAborted(source);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest source)
    {
        // Decoded with the platform default charset and logged in full only when shorter than 1000
        // characters.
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

    /**
     * Two journeys on the same line give two identical items, because each journey adds one entry
     * without any duplicate check. An empty journey list still sends an empty "Items" array.
     */
    public void sendRequest() {
        try {
            JSONObject reqObject = new JSONObject();

            JSONArray items = new JSONArray();
            for(TripMonitoringJourney tmj:journeys)
            {
                // Only the line is sent, e.g. line "L1" gives "vvs:L1"; the journey's stops are
                // not used.
                items.put("vvs:"+tmj.getLine().getId());
            }
            reqObject.put("Items", items);

            JSONObject filter = new JSONObject();
            JSONArray timeItems = new JSONArray();
            // Each filter's To, Threshold, From and DaysOfWeek are copied unchanged; the filter is
            // sent even when the list is empty.
            for ( RequestFilterTime time:filterTimes)
            {
                JSONObject timeObject = new JSONObject();
                timeObject.put("To", time.getTo());
                timeObject.put("Threshold", time.getThreshold());
                timeObject.put("From", time.getFrom());
                timeObject.put("DaysOfWeek", time.getDaysOfWeek());
                timeItems.put(timeObject);
            }
            filter.put("TimeIntervals", timeItems);
            reqObject.put("Filter", filter);

            final String payload = reqObject.toString();
            Log.d(LOG_TAG, "payload: " + payload);
            synchronized (FindJourneysRequestJSON.class) {
                // Random 0 to 99 for log matching, assigned under the FindJourneysRequestJSON
                // class lock that all four notification requests share.
                requestID = new Random().nextInt(100);
            }
            Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

            HttpsPostRequest.request(generateUrl(), payload.getBytes(), "application/json", this);
        } catch (JSONException e) {
            // On a JSON error the request is dropped without calling the listener.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
