/*
 * Registers a device reference with the push service for generic messages. sendRequest posts Type
 * 1, the given device id as Reference, Active true, and GenericMessages equal to isSubscribe, to a
 * single register URL. Unsubscribing is expressed by GenericMessages being false, not by a
 * different URL. The reply is only logged before it is passed on to the listener, and aborts
 * forward the inner source.
 */
package com.ixvatro.efa.json.notification;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpsPostRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the other notification requests, this one extends HttpsPostRequest directly, but sending
 * still goes through the static HttpsPostRequest.request with this as the listener.
 */
public class NotificationDisordersRequest extends HttpsPostRequest implements IHttpListener
{
    private static final String LOG_TAG = "NotificationDisordersRequest";

    public static String NOTIFICATION_DISORDERS_REGISTER_URL     = "https://push-dev.example/Subscribe/Service/tenant/Register";

    private final IHttpListener listener;
    private boolean isSubscribe;

    public NotificationDisordersRequest(IHttpListener listener, boolean isSubscribe) {
        this.listener = listener;
        this.isSubscribe = isSubscribe;
    }

    @Override
    public void onContentUpdate(HttpRequest source)
    {

    }

    @Override
    public String generateUrl()
    {
        return NOTIFICATION_DISORDERS_REGISTER_URL;
    }

    @Override
    public void onAborted(HttpRequest source)
    {
        Log.w(LOG_TAG, "onAborted: " + source.getReturnCode());
        if (this.listener != null) {
            this.listener.onAborted(source);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest source)
    {
        String responseBody = new String(HttpRequest.readStreamToArray(source.getInputStream()));
        Log.d(LOG_TAG, "requestID " + requestID + " response length: "+ responseBody.length());
        if (responseBody.length() < 1000) {
            Log.d(LOG_TAG, "server's response: "+ responseBody);
        }

        if (this.listener != null) {
            this.listener.onResponseReceived(this);
        }
    }
    
    public boolean isSubscribe() {
        return isSubscribe;
    }

    public void sendRequest(String firebaseDeviceId) {
        try {
            JSONObject reqObject = new JSONObject();
            reqObject.put("Type", 1);
            reqObject.put("Reference", firebaseDeviceId);
            reqObject.put("Active", true);
            // The same registration call both enables and disables generic messages, depending on
            // this flag.
            reqObject.put("GenericMessages", this.isSubscribe);

            final String payload = reqObject.toString();
            Log.d(LOG_TAG, "payload: " + payload);
            synchronized (FindJourneysRequestJSON.class) {
                // A random number from 0 to 99 used only in log lines, set under the lock the
                // other notification requests share.
                requestID = new Random().nextInt(100);
            }
            Log.d(LOG_TAG, "requesting data... requestID: " + requestID);

            HttpsPostRequest.request(generateUrl(), payload.getBytes(), "application/json", this);
        } catch (JSONException e) {
            // On a JSON error nothing is sent and the listener receives no callback.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
