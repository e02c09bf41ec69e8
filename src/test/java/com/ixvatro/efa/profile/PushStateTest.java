package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PushProperty;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.stubs.EfaStubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push state that ProfileManager keeps as JSON in the app preferences. */
@RunWith(RobolectricTestRunner.class)
public class PushStateTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private ProfileManager pm;

	@Before
	public void setUp() {
		ctx.getSharedPreferences(ProfileManager.CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		pm = new ProfileManager(ctx, false);
	}

	private static Line line(String efaId) {
		Line l = new Line();
		l.setFromEfaID(efaId);
		return l;
	}

	private static Odv stop(String id) {
		Odv odv = new Odv("Stop " + id, 1, 2);
		odv.setID(id);
		return odv;
	}

	@Test
	public void notificationLinesFollowTheKnownLinesOfTheActiveSystemAndTheSubscription() throws Exception {
		HashMap<Line, Boolean> none = new HashMap<>();
		none.put(line("irl:90DRT::H:j25"), false);
		pm.updateNotificationLines(none);
		EfaStubServer efa = new EfaStubServer();
		efa.start();
		AppConfig.EfaConfig dublin = new AppConfig.EfaConfig();
		dublin.BaseUrl = efa.getBaseUrl();
		AppConfig.init(new AppConfig());
		AppConfig.getInstance().EfaConfigs.put("Dublin", dublin);
		pm.setActiveEfaKey("Dublin"); // the known lines are now those of its server
		ArrayList<Line> known = GlobalDataManager.getInstance().getLines();
		for (int i = 0; i < 500 && known.size() < 2; i++) {
			Thread.sleep(20);
		}
		efa.stop();
		Line dart = known.get(0);
		Line luas = known.get(1);

		pm.addNotificationLines(new ArrayList<>(Arrays.asList(dart)));
		assertTrue(pm.getNotificationLines().get(dart));
		assertFalse(pm.getNotificationLines().get(luas)); // known but never stored

		pm.updateSubscribedPushLinesInfo(new ArrayList<>(Arrays.asList(new PushProperty(null, "irl:80RED"))));
		assertFalse(pm.getNotificationLines().get(dart));
		assertTrue(pm.getNotificationLines().get(luas));
		assertEquals("irl:80RED", pm.getSubscribedPushLinesInfos().get(0).getKey());
		pm.removeNotificationLines(new ArrayList<>(Arrays.asList(luas)));
		assertFalse(pm.getNotificationLines().get(luas));
	}

	@Test
	public void companionLinesAndStopsAreAddedOnceAndRemoved() {
		pm.updateCompanionNotificationLines(new ArrayList<>(Arrays.asList(line("irl:90DRT::H:j25"), line("irl:91RED::R:j25"))), true);
		pm.updateCompanionNotificationLines(new ArrayList<>(Arrays.asList(line("irl:90DRT::R:j25"))), false); // same service, other direction
		assertEquals(1, pm.getCompanionNotificationLines().size());
		assertEquals("RED", pm.getCompanionNotificationLines().get(0).getId());

		pm.addNotificationStop(stop("1"));
		pm.addNotificationStops(new ArrayList<>(Arrays.asList(stop("1"), stop("2"))));
		assertEquals(2, pm.getNotificationStops().size());
		pm.removeNotificationStops(new ArrayList<>(Arrays.asList(stop("1"))));
		assertEquals("2", pm.getNotificationStops().get(0).getID());
	}

	@Test
	public void tripMonitoringJobsSurviveAsJsonWithoutTheirReports() {
		TripMonitoringJourney journey = new TripMonitoringJourney();
		journey.setLine(line("irl:90DRT::H:j25"));
		journey.getStops().add(stop("1004"));
		journey.getFilter().setThreshold(5);
		journey.getFilter().getSelectedWeekdays().put(2, true);
		journey.getDelays().add(new TripMonitoringDelay(12, 0, "1004"));
		TripMonitoringJob job = new TripMonitoringJob("job-1", new ArrayList<>(Arrays.asList(journey)));
		pm.addOrUpdateNotificationTrip(job);
		pm.addOrUpdateNotificationTrip(new TripMonitoringJob("job-1", new ArrayList<>(Arrays.asList(journey)))); // same id replaces

		ArrayList<TripMonitoringJob> stored = new ProfileManager(ctx, false).getTripMonitoringJobs();
		assertEquals(1, stored.size());
		TripMonitoringJourney back = stored.get(0).getJourneys().get(0);
		assertEquals("DRT", back.getLine().getId());
		assertEquals(5, back.getFilter().getThreshold());
		assertTrue(back.getFilter().getSelectedWeekdays().get(2));
		assertTrue(back.getDelays().isEmpty());

		TripMonitoringJob copy = stored.get(0).clone();
		copy.getJourneys().get(0).getStops().clear();
		assertNotSame(copy, stored.get(0));
		assertEquals(1, stored.get(0).getStops().size());

		// managers that have not read the stored jobs yet add and remove beside them
		new ProfileManager(ctx, false).addOrUpdateNotificationTrip(new TripMonitoringJob("job-2", new ArrayList<>()));
		assertEquals(2, new ProfileManager(ctx, false).getTripMonitoringJobs().size());
		new ProfileManager(ctx, false).removeNotificationTrip(new TripMonitoringJob("job-2", new ArrayList<>()));
		assertEquals("job-1", new ProfileManager(ctx, false).getTripMonitoringJobs().get(0).getId());

		pm.removeNotificationTrip(job);
		assertTrue(new ProfileManager(ctx, false).getTripMonitoringJobs().isEmpty());

		// the push server's trips replace the stored jobs, on a manager that has read them
		pm.addOrUpdateNotificationTrip(job);
		ProfileManager reader = new ProfileManager(ctx, false);
		reader.getTripMonitoringJobs();
		reader.updateSubscribedPushTrips(new ArrayList<>(Arrays.asList(new TripMonitoringJob("push-a", new ArrayList<>()), new TripMonitoringJob("push-b", new ArrayList<>()))));
		stored = new ProfileManager(ctx, false).getTripMonitoringJobs();
		assertEquals(2, stored.size());
		assertEquals("push-a", stored.get(0).getId());
		assertEquals("push-b", stored.get(1).getId());
	}
}
