/*
 * Sends an HTTP POST asking the EFA server to check a list of trip monitoring jobs, then parses
 * the XML reply with a JourneyCheckResponseHandler that is handed the same job list. start marks
 * the request active and builds the URL from the active EFA profile's configuration. It builds the
 * form body from each job's journeys, lines, monitored stops and filter times. The reply is
 * processed only while the request is active. The listener receives this request rather than the
 * raw HTTP one, so it can read the jobs through getTripMonitoringJobs.
 */
package com.ixvatro.efa.http.JourneyCheck;

import android.util.Log;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class JourneyCheckRequest extends HttpPostRequest implements IHttpListener
{
    private JourneyCheckResponseHandler handler;
    /**
     * When set, the body begins with sessionID=0 and requestID=0 ahead of the language parameter.
     */
    protected boolean requiresEFASession = false;
    private ArrayList<TripMonitoringJob> tripMonitoringJobs = new ArrayList<TripMonitoringJob>();

    private IHttpListener listener;
    
    private final String LOG_TAG = "JourneyCheckRequest";
    
    public JourneyCheckRequest(ArrayList<TripMonitoringJob> tripMonitoringJobs, IHttpListener listener) { 
        super();
        
        this.tripMonitoringJobs = tripMonitoringJobs;
        this.listener = listener;
    }

    /**
     * Prefers the journey-check base URL of the active EFA configuration and falls back to its
     * general base URL, adding a slash if needed. A base of "base/efa" gives
     * "base/efa/XML_JOURNEYCHECK_REQUEST".
     */
    @Override
    public String generateUrl()
    {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        
        String url = AppConfig.getInstance().EfaConfigs.get(efaKey).JourneyCheckRequest_BaseUrl;
        if (url == null)
            url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
        
        if (!url.endsWith("/")) url += "/";
        url += "XML_JOURNEYCHECK_REQUEST";

        return url;
    }

    private String generatePostData()
    {
       StringBuilder builder = new StringBuilder();
       
       if (requiresEFASession) {
           builder.append("sessionID=0");
           builder.append("&");
           builder.append("requestID=0");
           builder.append("&");
       }

       builder.append("language=");
       builder.append(I18n.usedLanguage);

       if (tripMonitoringJobs != null) {
           
           // Job numbers follow list position starting at 1. Jobs without journeys are skipped
           // without renumbering, so for jobs [empty, A] only job2 parameters are sent, for A.
           for (int i = 1; i <= tripMonitoringJobs.size(); i++) {
               
               TripMonitoringJob tripMonitoringJob = tripMonitoringJobs.get(i-1);
               if (tripMonitoringJob.getJourneys() == null || tripMonitoringJob.getJourneys().size() == 0) continue;
               builder.append("&");
               builder.append("job" + i + "JobId="  + tripMonitoringJob.getId());
               
               for (int x = 1; x <= tripMonitoringJob.getJourneys().size(); x++) {
                   
                   TripMonitoringJourney journey = tripMonitoringJob.getJourneys().get(x-1);
                   if (journey.getLine() != null) {
                       // A formatted line id longer than four characters is sent as is; a shorter
                       // result falls back to the line's push identifier.
                       String efaLineID = journey.getLine().getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>:");
                       if (efaLineID.length() > 4) {
                           builder.append("&job" + i + "MO" + x + "Line=" +  efaLineID);
                       }
                       else {
                           builder.append("&job" + i + "MO" + x + "Line=" + journey.getLine().getPushIdentifier());
                       }
                   }
                        

                   if (journey.getStops() != null) {
                       
                       // Counts only stops flagged MonitorStop "true", so monitored stops are
                       // numbered 1, 2, 3 even when unmonitored ones lie between them. The index
                       // still advances for a monitored stop with no id.
                       int stopIndex = 1;
                       
                       for (Odv stop : journey.getStops()) {
                           if (stop.getAttributes().containsKey("MonitorStop") && "true".equals(stop.getAttribute("MonitorStop"))) {

                               if (stop.getID() != null)
                                   builder.append("&job" + i + "MO" + x + "Stop" + stopIndex + "Id=" + stop.getID());

                                if (stop.getAdditionalStopInformation() != null) {
                                    if (stop.getAdditionalStopInformation().area != null)
                                        builder.append("&job" + i + "MO" + x + "Stop" + stopIndex + "Area=" + stop.getAdditionalStopInformation().area);
                                    if (stop.getAdditionalStopInformation().globalId != null)
                                        builder.append("&job" + i + "MO" + x + "Stop" + stopIndex + "Gid=" + stop.getAdditionalStopInformation().globalId);
                                }
                               
                               stopIndex++;
                           }
                       }
                   }

                   // Every journey gets today's date as yyyyMMdd. Departure and arrival times are
                   // added only when the filter sets them, that is, when they are not -1.
                   builder.append("&job" + i + "MO" + x + "Date=" + DateTimeHelper.getDateString(DateTimeHelper.now(), "yyyyMMdd"));

                   if (journey.getFilter().getFromTime() != -1)
                       builder.append("&job" + i + "MO" + x + "DepTime=" + DateTimeHelper.getTimeString(journey.getFilter().getFromTime(), "HHmm", "HHmm"));

                   if (journey.getFilter().getToTime() != -1)
                       builder.append("&job" + i + "MO" + x + "ArrTime=" + DateTimeHelper.getTimeString(journey.getFilter().getToTime(), "HHmm", "HHmm"));
               }
           }
       }

       return builder.toString();
    }

    public ArrayList<TripMonitoringJob> getTripMonitoringJobs() {
        return tripMonitoringJobs;
    }
    
    private boolean isActive = false;

    @Override
    public boolean isActive()
    {
       return this.isActive;
    }

    @Override
    public void start()
    { 
        this.isActive = true;
        
        // The body is generated twice, once for the log and once for sending.
        MDVLogger.d(LOG_TAG, generatePostData());
        request(generateUrl(), generatePostData().getBytes(), "", this); 
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        listener.onAborted(request);
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
     // no update call-back required here
    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
        // A reply that arrives after the request has finished is ignored.
        if (isActive()) {
            handler = new JourneyCheckResponseHandler(tripMonitoringJobs);

            long begin = System.currentTimeMillis();
            byte[] response = readStreamToArray(request.getInputStream());

            parseXmlResponse(response, handler);

            // The listener is notified and the request marked finished only if the handler is
            // still active after parsing. Otherwise isActive stays true and no callback is made.
            if (handler.isActive()) {
                Log.v("JourneyCheckReuqest", "Parsing took " + (System.currentTimeMillis()-begin) + "ms.");

                // Notify listeners
                if (listener != null)
                    listener.onResponseReceived(this);

                this.isActive = false;
            }
        }
    }
}
