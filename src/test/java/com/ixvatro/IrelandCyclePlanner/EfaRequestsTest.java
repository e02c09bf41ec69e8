/*
 * Runs the app's EFA and push request classes against a local EfaStubServer and checks what each
 * request parses out of the replies. setUp starts a fresh server for every test, sets the server
 * override property before AppConfig.init, and makes "CycleOnly" the active EFA profile; tearDown
 * stops the server and clears the property. Requests run asynchronously and report to a Wait
 * listener, which lets the test block until the request was answered or aborted and then read its
 * results from the request object. Small helpers build stops, coordinates, lines and a one-trip
 * plan.
 */
package com.ixvatro.IrelandCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.PushProperty;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDisruption;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.JourneyCheck.JourneyCheckRequest;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.journey.JourneyResponseHandler;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;
import com.ixvatro.efa.json.notification.NotificationDelaysAndCancellationRequest;
import com.ixvatro.efa.json.notification.NotificationDisordersRequest;
import com.ixvatro.efa.json.notification.NotificationStopReportsRequest;
import com.ixvatro.efa.json.notification.NotificationTimetableChangesRequest;
import com.ixvatro.efa.json.notification.RequestFilterTime;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stubs.EfaStubServer;
import com.ixvatro.stubs.PushStubServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EFA and push requests against the stand-in servers of stubs/servers. */
@RunWith(RobolectricTestRunner.class)
public class EfaRequestsTest {
	/**
	 * Started anew in setUp and stopped in tearDown; refusedConnectionEndsInOnAborted restarts it
	 * mid-test so it listens on a different port.
	 */
	private EfaStubServer efa;
	/**
	 * The ProfileManager singleton of the Robolectric application, with "CycleOnly" made the
	 * active EFA in setUp.
	 */
	private ProfileManager profile;

	/** Hears how one request ends (and its retries). */
	static class Wait implements IHttpStateListener {
		/**
		 * Count of one, released by either onResponseReceived or onAborted, so await returns after
		 * whichever comes first and a failing request does not hang the test.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written by onRetry on the request's thread and read by the test thread, hence an atomic
		 * counter.
		 */
		final AtomicInteger retries = new AtomicInteger();
		/**
		 * Both fields are set on the request's thread and read on the test thread after await,
		 * hence volatile; a test tells the outcome apart by which of the two is non-null.
		 */
		volatile HttpRequest response;
		volatile HttpRequest aborted;

		/**
		 * Records the answered request, then releases the latch only after the field is set, so
		 * await sees it.
		 */
		public void onResponseReceived(HttpRequest r) {
			response = r;
			done.countDown();
		}

		/**
		 * The abort path also releases the latch; tests that expect a failure assert on this field
		 * instead of response.
		 */
		public void onAborted(HttpRequest r) {
			aborted = r;
			done.countDown();
		}

		/**
		 * Content updates are ignored; only the final outcome and retries matter here.
		 */
		public void onContentUpdate(HttpRequest r) {
		}

		/**
		 * Only counts retries; the retry number and the maximum passed in are not checked.
		 */
		public void onRetry(HttpRequest r, int retry, int max) {
			retries.incrementAndGet();
		}

		/**
		 * Fails the test if neither callback comes within 10 seconds; returning this allows
		 * w.await().response in one expression.
		 */
		Wait await() throws InterruptedException {
			assertTrue(done.await(10, TimeUnit.SECONDS));
			return this;
		}

		/** The retries heard, once there are expected ones (onRetry follows the retry's start, so may come after its end). */
		int retries(int expected) throws InterruptedException {
			// Polls up to 500 times at 10 ms, so at most about 5 s, and stops as soon as the count
			// reaches expected; it returns the count actually heard so the caller's assertEquals
			// shows a shortfall.
			for (int i = 0; i < 500 && retries.get() < expected; i++) {
				Thread.sleep(10);
			}
			return retries.get();
		}
	}

	/**
	 * Order matters: the server must be started before its base URL is read, and the property must
	 * be set before AppConfig.init runs; the configuration keeps the URL it saw then, which the
	 * restart test relies on.
	 */
	@Before
	public void setUp() throws Exception {
		efa = new EfaStubServer();
		efa.start();
		System.setProperty(AppConfig.SERVER_OVERRIDE_PROPERTY, efa.getBaseUrl());
		AppConfig.init(new IrelandCyclePlannerConfig());
		profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		// Tests that call profile.getActiveEfa() get the configuration selected by this key.
		profile.setActiveEfaKey("CycleOnly");
	}

	/**
	 * Runs after every test, also after a failed one, so no server or override property carries
	 * over to the next test.
	 */
	@After
	public void tearDown() {
		efa.stop();
		System.clearProperty(AppConfig.SERVER_OVERRIDE_PROPERTY);
	}

	/**
	 * An Odv carrying only an ID, enough for requests that name a stop.
	 */
	private static Odv stop(String id) {
		Odv odv = new Odv();
		odv.setID(id);
		return odv;
	}

	/**
	 * A coordinate Odv named "here"; the type must be TYPE_ODV_COORD so the request treats it as a
	 * coordinate rather than a stop.
	 */
	private static Odv coord(double x, double y) {
		Odv odv = new Odv("here", x, y);
		odv.setType(Odv.TYPE_ODV_COORD);
		return odv;
	}

	/**
	 * A Line identified only by its EFA id string, as the timetable and journey requests need.
	 */
	private static Line line(String efaId) {
		Line line = new Line();
		line.setFromEfaID(efaId);
		return line;
	}

	/**
	 * Looks up the EfaConfigs entry for category, starts a TripRequest and waits; it asserts that
	 * this request answered and that exactly one trip came back, which it returns.
	 */
	private Trip plan(String category, Odv origin, Odv destination) throws InterruptedException {
		Wait w = new Wait();
		TripRequest request = new TripRequest(origin, destination, AppConfig.getInstance().EfaConfigs.get(category), w);
		request.start();
		assertSame(request, w.await().response);
		assertEquals(1, request.getTrips().size());
		return request.getTrips().get(0);
	}

	/**
	 * Lists the means of transport of each partial trip in order, so a whole trip's legs compare
	 * in one assertEquals, for example [102, 1, 102].
	 */
	private static List<Integer> mots(Trip trip) {
		List<Integer> mots = new ArrayList<>();
		for (PartialTrip pt : trip.getPartialTrips()) {
			mots.add(pt.getMot());
		}
		return mots;
	}

	/**
	 * The stored list is removed first so stops from an earlier run cannot make the count of ten;
	 * restoreSubcribedStops fills it asynchronously, so the test polls every 20 ms for up to 10 s.
	 */
	@Test
	public void restoreSubscribedStopsStoresEveryStopFound() throws Exception {
		profile.getAppPreferences().edit().remove(ProfileManager.NOTIFICATION_STOP_LIST_PREFERENCE_KEY).commit();
		ArrayList<PushProperty> keys = new ArrayList<>();
		for (String id : "1001 1002 1003 1004 1005 1006 1007 1010 1011 1012".split(" ")) {
			keys.add(new PushProperty(null, id));
		}
		profile.restoreSubcribedStops(keys);
		long end = System.currentTimeMillis() + 10000;
		while ((profile.getNotificationStops() == null || profile.getNotificationStops().size() < 10) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(10, profile.getNotificationStops().size());
		// findFirst().get() throws if stop 1005 was not stored; its name and coordinate must come
		// from the server, since the PushProperty only gave the ID.
		Odv stored = profile.getNotificationStops().stream().filter(s -> s.getID().equals("1005")).findFirst().get();
		assertEquals("1005", stored.getID());
		assertEquals("Dún Laoghaire", stored.getName());
		assertEquals(271100, stored.getCoordY(), 0);
	}

	@Test
	public void journeyCheckFillsDelaysAndDisruptionsThatTheJobSelects() throws Exception {
		// The AddInfo notes are loaded first and indexed by id, because getValidDisruptions judges
		// each disruption by looking up its note in that map.
		Wait info = new Wait();
		AddInfoRequest addInfo = new AddInfoRequest(info);
		addInfo.start();
		info.await();
		HashMap<String, Note> notes = new HashMap<>();
		for (Note note : addInfo.getNotes()) {
			notes.put(note.getId(), note);
		}
		TripMonitoringJourney journey = new TripMonitoringJourney();
		journey.setLine(line("irl:90DRT:D:H:j25"));
		// Both stops are marked with the MonitorStop attribute; the journey watches them all day
		// (0 to 2359) on weekdays 1 to 7 with a threshold of 5.
		for (String id : new String[] { "1002", "1004" }) {
			Odv s = stop(id);
			s.addAttribute("MonitorStop", "true");
			journey.getStops().add(s);
		}
		journey.getFilter().setThreshold(5);
		journey.getFilter().setFromTime(0);
		journey.getFilter().setToTime(2359);
		for (int day = 1; day <= 7; day++) {
			journey.getFilter().getSelectedWeekdays().put(day, true);
		}
		TripMonitoringJob job = new TripMonitoringJob("job-7", new ArrayList<>(List.of(journey)));

		Wait w = new Wait();
		// JourneyCheckRequest writes its results into the journeys held by the job, so the
		// assertions below read them from the same journey object.
		new JourneyCheckRequest(new ArrayList<>(List.of(job)), w).start();
		w.await();

		// The request records two delays on the journey, but getValidDelays keeps only one: stop
		// 1004 at 12.
		assertEquals(2, journey.getDelays().size());
		List<TripMonitoringDelay> delays = job.getValidDelays();
		assertEquals(1, delays.size());
		assertEquals("1004", delays.get(0).getStopId());
		assertEquals(12, delays.get(0).getDelay());
		// N-1 and N-2 concern the DART; N-2 starts in ten days, outside the week ahead
		assertEquals(2, journey.getDisruptions().size());
		List<TripMonitoringDisruption> disruptions = job.getValidDisruptions(notes);
		assertEquals(1, disruptions.size());
		assertEquals("N-1", disruptions.get(0).getAddInfoId());
	}

	@Test
	public void monitoringHoursAndDisruptionsFollowTheJourneysTimesOfDay() {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is about noon now, whatever the clock says
		TimeZone.setDefault(new SimpleTimeZone(12 * 3600000 - (int) (System.currentTimeMillis() % 86400000), "noon"));
		// Example of the offset set above: at 15:00 UTC, millis % 86400000 is 54,000,000, so the
		// offset is 43,200,000 minus that, that is minus three hours, and local time is 12:00;
		// hence 0 to 2359 includes now and 300 to 500 does not.
		try {
			TripMonitoringJourney journey = new TripMonitoringJourney();
			journey.getFilter().setThreshold(5);
			for (int day = 1; day <= 7; day++) {
				journey.getFilter().getSelectedWeekdays().put(day, true);
			}
			// The job is built before the times are set; the later assertions show it reads the
			// journey's filter each time it is asked, so changing the filter changes the answer.
			TripMonitoringJob job = new TripMonitoringJob("job-8", new ArrayList<>(List.of(journey)));
			journey.getFilter().setFromTime(0);
			journey.getFilter().setToTime(2359);
			assertFalse(job.isOutsideMonitoringHours());
			journey.getFilter().setFromTime(300);
			journey.getFilter().setToTime(500);
			assertTrue(job.isOutsideMonitoringHours());

			// a note valid tomorrow 07:30-08:30 concerns a 07:00-09:00 journey
			journey.getFilter().setFromTime(700);
			journey.getFilter().setToTime(900);
			// Tomorrow at 07:30 local time (seconds and milliseconds stay those of now), and the
			// note runs one hour, so 07:30 to 08:30, inside the 07:00 to 09:00 window.
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			tomorrow.set(Calendar.HOUR_OF_DAY, 7);
			tomorrow.set(Calendar.MINUTE, 30);
			Note note = new Note();
			note.setValidFrom(tomorrow.getTimeInMillis());
			note.setValidUntil(tomorrow.getTimeInMillis() + 3600000);
			// The journey's disruptions are replaced by one referring to N-9, whose validity comes
			// from the map passed to getValidDisruptions.
			journey.setDisruptions(new ArrayList<>(List.of(new TripMonitoringDisruption("N-9"))));
			assertEquals(1, job.getValidDisruptions(new HashMap<>(Map.of("N-9", note))).size());
			// a weekday the filter does not list counts as not chosen
			journey.getFilter().getSelectedWeekdays().remove(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			// Only today's weekday entry was removed; the note lies tomorrow, whose weekday is
			// still selected, so it stays valid.
			assertEquals(1, job.getValidDisruptions(new HashMap<>(Map.of("N-9", note))).size());
		} finally {
			// Restores the JVM-wide default zone even if an assertion failed, so later tests see
			// the real clock's zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void journeyResponseHandlerReadsLineMotAndMonitoredStops() {
		// Parsed directly through parseXmlResponse with no server: the line id is built from
		// motDivaParams, bufferTime becomes the threshold, and the MonitorStop attribute marks the
		// stop as monitored.
		String xml = "<efa><journeys><journey bufferTime=\"5\"><itdMeansOfTransport name=\"DART\" shortname=\"D\" motType=\"1\""
				+ " network=\"x\"><motDivaParams line=\"90DRT\" direction=\"H\" project=\"j25\" network=\"irl\"/></itdMeansOfTransport>"
				+ "<stops><stop id=\"1004\" name=\"Pearse\" MonitorStop=\"true\"><genAttrList><genAttrElem><name>MonitorStop</name>"
				+ "<value>true</value></genAttrElem></genAttrList></stop></stops></journey></journeys></efa>";
		ArrayList<TripMonitoringJourney> journeys = new ArrayList<>();
		new HttpRequest().parseXmlResponse(xml.getBytes(StandardCharsets.UTF_8), new JourneyResponseHandler(journeys));

		assertEquals(1, journeys.size());
		Line line = journeys.get(0).getLine();
		assertEquals(1, line.getMotType());
		// The third field of the built id stays empty; the shortname "D" of the XML does not
		// appear in it, unlike the ids that line() is given elsewhere.
		assertEquals("irl:90DRT::H:j25", line.getEfaLineID());
		assertEquals(5, journeys.get(0).getFilter().getThreshold());
		Odv stop = journeys.get(0).getStops().get(0);
		assertTrue(stop.isMonitored());
		assertEquals("true", stop.getAttribute("MonitorStop"));
	}

	@Test
	public void timetableRequestGivesLinkFileNameAndContent() throws Exception {
		Wait w = new Wait();
		TimetableRequest ttb = new TimetableRequest(w);
		ttb.setLine(line("irl:90DRT:D:H:j25"));
		// Base64 content is asked for here; timetableRequestRetriesAfterAnAbort leaves this unset
		// and gets no Base64 string.
		ttb.setUseBase64(true);
		ttb.start();
		assertSame(ttb, w.await().response);
		assertEquals("DART.txt", ttb.getFileName());
		assertEquals(efa.getBaseUrl() + "/ultraLiteCycle/timetables/DART.txt", ttb.getTimetableLink());
		String text = new String(Base64.getDecoder().decode(ttb.getBase64String()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("DART towards Bray\nHowth 06:00 06:10 06:20\n"));

		Wait none = new Wait();
		TimetableRequest noTimetable = new TimetableRequest(none);
		noTimetable.setLine(line("irl:99XYZ:X:H:j25")); // the server has no timetable for it
		noTimetable.start();
		// A line without a timetable still ends in onResponseReceived, not onAborted, with a null
		// file name and link.
		assertSame(noTimetable, none.await().response);
		assertNull(noTimetable.getFileName());
		assertNull(noTimetable.getTimetableLink());
	}

	@Test
	public void timetableRequestRetriesAfterAnAbort() throws Exception {
		// the server's data fails the first timetable request of the Luas Red Line
		Wait w = new Wait();
		TimetableRequest ttb = new TimetableRequest(w);
		ttb.setLine(line("irl:80RED:L:H:j25"));
		ttb.start();
		assertSame(ttb, w.await().response);
		// retries(1) waits because onRetry may arrive after the final response; exactly one retry
		// happened before the request succeeded.
		assertEquals(1, w.retries(1));
		assertEquals("Red.txt", ttb.getFileName());
		assertNull(ttb.getBase64String());
	}

	@Test
	public void elevationProfileOfATripFillsElevationData() throws Exception {
		// The elevation request needs the session id, request id and index of a planned trip, so a
		// cycle-only trip is planned first.
		Trip trip = plan("CycleOnly", coord(715900, 265600), stop("1003"));
		Wait w = new Wait();
		TripRequestCommandElevationProfile profileRequest = new TripRequestCommandElevationProfile(trip.getSessionId(), trip.getRequestId(),
				trip.getIndex());
		profileRequest.setListener(w);
		profileRequest.start();
		assertSame(profileRequest, w.await().response);
		assertTrue(profileRequest.generateUrl().endsWith("&addYAxis=1&purpose=CJP.Mobile.Android.Detail"));

		ElevationData e = profileRequest.getElevationData();
		ElevationData ofTrip = new ElevationData();
		// Elevation figures read from the trip's own generic attributes must match those the
		// elevation request returns.
		ofTrip.fillFromAttributes(trip.getGenericAttributes());
		assertEquals(ofTrip.getTotalUpwardMeters(), e.getTotalUpwardMeters(), 0);
		assertEquals(ofTrip.getOrigHeightMeter(), e.getOrigHeightMeter(), 0);
		assertEquals(ofTrip.getDestHeightMeter(), e.getDestHeightMeter(), 0);
		assertEquals(2790, e.getLength(), 0);
		// The pixel width 345 matches the size suffixes of both image URLs, 345x400 and 345x42.
		assertEquals(345, e.getPixelWidth());
		assertTrue(e.getElevationUrl().endsWith("_345x400.png"));
		assertTrue(e.getSmallElevationUrl().endsWith("_345x42.png"));
		// The image cookie carries the trip's EFA session, so the images are fetched in the same
		// session.
		assertTrue(e.getImageCookie().startsWith("efaSession=" + trip.getSessionId()));
	}

	@Test
	public void cycleOnPTTripRidesTheDartBetweenTwoCycleLegs() throws Exception {
		Trip trip = plan("CycleOnPT", coord(726000, 281000), coord(715900, 265600));
		assertEquals(List.of(102, 1, 102), mots(trip));
		// The middle leg, mot 1, is read as the DART leg between the outer legs of mot 102.
		PartialTrip dart = trip.getPartialTrips().get(1);
		assertEquals("DART", dart.getLineName());
		assertEquals("Howth", dart.getLine().getDestination());
		assertEquals("Bray", dart.getOrigin().getName());
		assertEquals("Tara Street", dart.getDestination().getName());
		// 3 minutes late at Tara Street; the last leg starts then
		assertEquals(3 * 60000, dart.getArrivalStamp() - dart.getPlannedArrivalStamp());
		assertEquals(dart.getArrivalStamp(), trip.getPartialTrips().get(2).getDepartureStamp());
		assertTrue(Integer.parseInt(trip.getGenericAttributes().get("TotalCO2Emission")) > 0);
	}

	@Test
	public void refusedConnectionEndsInOnAborted() throws Exception {
		// After the restart the configuration still holds the old URL, so connections are refused:
		// TripRequest aborts, and TimetableRequest aborts after three retries.
		efa.stop();
		efa.start(); // on a new port; the config still names the old, now closed one
		Wait trip = new Wait();
		TripRequest request = new TripRequest(stop("1003"), stop("1001"), profile.getActiveEfa(), trip);
		request.start();
		assertSame(request, trip.await().aborted);

		Wait ttb = new Wait();
		TimetableRequest timetable = new TimetableRequest(ttb);
		timetable.setLine(line("irl:90DRT:D:H:j25"));
		timetable.start();
		assertSame(timetable, ttb.await().aborted);
		assertEquals(3, ttb.retries(3));
	}

	@Test
	public void malformedTripReplyGivesNoTrips() throws Exception {
		// the server's data breaks off replies naming Closed Halt half-way
		Wait w = new Wait();
		// Even a broken-off reply ends in onResponseReceived, with an empty trip list instead of
		// an abort.
		TripRequest request = new TripRequest(stop("1003"), stop("1099"), profile.getActiveEfa(), w);
		request.start();
		assertSame(request, w.await().response);
		assertTrue(request.getTrips().isEmpty());
	}

	@Test
	public void notificationRequestsReachThePushServer() throws Exception {
		// Each request below reports to its own Wait; all four are started before any is awaited,
		// then checked together.
		PushStubServer push = RunApp.startPushStandIn();
		TripMonitoringJourney journey = new TripMonitoringJourney();
		journey.setLine(line("irl:90DRT:D:H:j25"));
		journey.getStops().add(stop("1002"));
		ArrayList<TripMonitoringJourney> journeys = new ArrayList<>(List.of(journey));
		ArrayList<RequestFilterTime> times = new ArrayList<>(List.of(new RequestFilterTime("0700", "0900", 5, 31)));

		Wait delays = new Wait();
		new NotificationDelaysAndCancellationRequest(delays, true, journeys, times).sendRequest();
		Wait changes = new Wait();
		new NotificationTimetableChangesRequest(changes, true, journeys, times).sendRequest();
		Wait stopReports = new Wait();
		new NotificationStopReportsRequest(stopReports, true, new ArrayList<>(List.of(stop("1002"), stop("1003")))).startRequest();
		Wait register = new Wait();
		new NotificationDisordersRequest(register, true).sendRequest("device-1");
		for (Wait w : new Wait[] { delays, changes, stopReports, register }) {
			assertTrue(w.await().response != null);
		}
		// The two service subscriptions come from the delays and timetable-change requests;
		// switching delays off below leaves only "vvs:DRT", so the delays subscription is
		// "vvs:DRT:H:1002".
		assertEquals(Set.of("vvs:DRT:H:1002", "vvs:DRT"), push.getServiceSubscriptions());
		for (String item : push.getServiceSubscriptions()) { // both subscriptions carry the time filter
			// The time filter is sent as From, To, Threshold and DaysOfWeek, taken from the
			// RequestFilterTime fields "0700", "0900", 5 and 31.
			assertEquals(JsonParser.parseString("[{From:'0700',To:'0900',Threshold:5,DaysOfWeek:31}]"), push.getServiceFilter(item).get("TimeIntervals"));
		}
		assertEquals(Set.of("1002", "1003"), push.getStopSubscriptions());
		assertEquals(Boolean.TRUE, push.getRegistrations().get("device-1"));

		Wait off = new Wait();
		// The same request class with false unsubscribes; the timetable-change subscription and
		// the stop subscriptions stay.
		new NotificationDelaysAndCancellationRequest(off, false, journeys, times).sendRequest();
		off.await();
		assertEquals(Set.of("vvs:DRT"), push.getServiceSubscriptions());
		Wait stopOff = new Wait();
		// Unsubscribing stop 1003 leaves 1002, so stop reports are removed per stop rather than as
		// a whole.
		new NotificationStopReportsRequest(stopOff, false, new ArrayList<>(List.of(stop("1003")))).startRequest();
		stopOff.await();
		assertEquals(Set.of("1002"), push.getStopSubscriptions());
		push.stop();
	}
}
