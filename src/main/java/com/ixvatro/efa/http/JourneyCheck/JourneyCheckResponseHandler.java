package com.ixvatro.efa.http.JourneyCheck;

import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDisruption;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Fills the posted jobs' journeys with delays and disruptions. A job element names its job by id;
 * its journey elements name a journey by its 1-based position (the MO number of the post), whose
 * delays (delay: stopId, delay in minutes, realtimeStatus) and disruptions (disruption: addInfoId)
 * the reply replaces. Jobs and journeys the reply does not name keep theirs. After abort() every
 * callback does nothing.
 */
public class JourneyCheckResponseHandler extends EfaResponseHandler {
	protected final ArrayList<TripMonitoringJob> jobs;
	private boolean active = true;
	private TripMonitoringJob currentJob;
	private TripMonitoringJourney currentJourney;

	public JourneyCheckResponseHandler(ArrayList<TripMonitoringJob> jobs) {
		this.jobs = jobs;
	}

	public boolean isActive() {
		return active;
	}

	public void abort() {
		active = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (!active) {
			return;
		}
		if ("job".equals(localName)) {
			currentJob = null;
			for (TripMonitoringJob job : jobs) {
				if (atts.getValue("id").equals(job.getId())) {
					currentJob = job;
				}
			}
		} else if ("journey".equals(localName) && currentJob != null) {
			int index = Integer.parseInt(atts.getValue("index")) - 1;
			currentJourney = index < currentJob.getJourneys().size() ? currentJob.getJourneys().get(index) : null;
			if (currentJourney != null) {
				currentJourney.setDelays(new ArrayList<TripMonitoringDelay>());
				currentJourney.setDisruptions(new ArrayList<TripMonitoringDisruption>());
			}
		} else if ("delay".equals(localName) && currentJourney != null) {
			currentJourney.getDelays().add(new TripMonitoringDelay(Integer.parseInt(atts.getValue("delay")),
					Integer.parseInt(atts.getValue("realtimeStatus")), atts.getValue("stopId")));
		} else if ("disruption".equals(localName) && currentJourney != null) {
			currentJourney.getDisruptions().add(new TripMonitoringDisruption(atts.getValue("addInfoId")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!active) {
			return;
		}
		if ("job".equals(localName)) {
			currentJob = null;
		} else if ("journey".equals(localName)) {
			currentJourney = null;
		}
	}
}
