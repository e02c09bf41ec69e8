package com.ixvatro.IrelandCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.common.hermes.ITMRConverter;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stubs.EfaStubServer;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J8 my trips and J9 HERMES guidance, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MyTripsAndHermesTest {
	/** Spire, 1 km east, then 1 km north to Connolly (WGS84). */
	private static final double[][] WAY = { { 53.3498, -6.2603 }, { 53.3498, -6.2453 }, { 53.3588, -6.2453 } };

	private static EfaStubServer efa;
	private Application app;

	/** The main screen loads the lines of its system from the journey planner: the stand-in. */
	@BeforeClass
	public static void startServer() throws Exception {
		efa = new EfaStubServer();
		efa.start();
		System.setProperty(AppConfig.SERVER_OVERRIDE_PROPERTY, efa.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty(AppConfig.SERVER_OVERRIDE_PROPERTY);
		efa.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ProfileManager.getInstance(app).setEfaPreference("prefs_key_selected_home_region", "dublin");
	}

	@Test
	public void savedTripIsListedDescribedAndShownWhenChosen() {
		IrelandCyclePlannerActivity first = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
		click(shown(first), "Save trip");
		assertEquals("Trip saved to my trips", ShadowToast.getTextOfLatestToast());
		first.finish();

		// a restart: the trip comes back from the app's files
		IrelandCyclePlannerActivity activity = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_my_trips);
		ViewGroup list = list(activity);
		ITTripView saved = (ITTripView) list.getChildAt(0);
		assertEquals("Climb: 42 m<br>Energy: 125 kcal (2 chocolate bars)<br>CO2 saved: 840 g", saved.getDescription());
		assertEquals("Connolly", saved.getTrip().getDestination().getName());
		activity.onBackPressed();
		assertNull(find(activity.getWindow().getDecorView(), IrelandTripListOverlay.class));

		shadowOf(activity).clickMenuItem(R.id.menu_my_trips);
		list(activity).getChildAt(0).performClick();
		assertNull(find(activity.getWindow().getDecorView(), IrelandTripListOverlay.class));
		assertEquals("Spire", activity.getMapView().getMapCenterOdv().getName());
		assertEquals("Connolly", activity.getMapView().getMarkers().get(activity.getMapView().getMarkers().size() - 1).odv.getName());
	}

	@Test
	public void guidanceFollowsLocationUntilAMenuChoiceAndKeepsTheRide() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		IrelandCyclePlannerActivity activity = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
		CycleHermesService service = Robolectric.buildService(CycleHermesService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CycleHermesService.class), service.onBind(null));

		click(shown(activity), "Start guidance");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(CycleHermesService.class.getName(), start.getComponent().getClassName());
		service.onStartCommand(start, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isHermesRunning());

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		double[] a = ITMRConverter.fromWGS84(WAY[0][0], WAY[0][1]);
		double[] b = ITMRConverter.fromWGS84(WAY[1][0], WAY[1][1]);
		double[] c = ITMRConverter.fromWGS84(WAY[2][0], WAY[2][1]);
		double leg1 = Math.hypot(b[0] - a[0], b[1] - a[1]);
		double leg2 = Math.hypot(c[0] - b[0], c[1] - b[1]);
		feed(locations, WAY[0][0], (WAY[0][1] + WAY[1][1]) / 2);
		assertEquals(leg1 / 2 + leg2, service.getDistanceLeft(), 5);
		assertEquals("Gardiner Street", service.getNextTurnInstruction().getLocationName());
		// the map follows the rider, in Dublin's ITMR metres
		Odv centre = activity.getMapView().getMapCenterOdv();
		assertEquals(715000, centre.getCoordX(), 2000);
		assertEquals(265425, centre.getCoordY(), 2000);
		feed(locations, (WAY[1][0] + WAY[2][0]) / 2, WAY[1][1]);
		assertEquals(leg2 / 2, service.getDistanceLeft(), 5);
		assertNull(service.getNextTurnInstruction());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(IrelandCyclePlannerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("HermesRouting", open.getAction());

		shadowOf(activity).clickMenuItem(R.id.menu_plan_trip);
		assertFalse(activity.isHermesRunning());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

		shadowOf(activity).clickMenuItem(R.id.menu_my_trips);
		TextView ride = (TextView) list(activity).getChildAt(0);
		assertEquals("Spire - Connolly", ride.getText().toString());
		ride.performClick();
		Marker end = activity.getMapView().getMarkers().get(activity.getMapView().getMarkers().size() - 1);
		assertEquals(ITMRConverter.fromWGS84((WAY[1][0] + WAY[2][0]) / 2, WAY[1][1])[1], end.odv.getCoordY(), 0.01);
	}

	@Test
	public void guidanceWithoutLocationPermissionAsksForItAndStartsNothing() {
		IrelandCyclePlannerActivity activity = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
		click(shown(activity), "Start guidance");
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(activity.isHermesRunning());
	}

	private static void feed(LocationManager locations, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(1700000000000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A cycle-only trip as the routing panel shows it, with the buttons the activity hears. */
	private static ITTripView shown(IrelandCyclePlannerActivity activity) {
		StringBuilder coords = new StringBuilder();
		for (double[] p : WAY) {
			double[] xy = ITMRConverter.fromWGS84(p[0], p[1]);
			coords.append(xy[0]).append(',').append(xy[1]).append(' ');
		}
		double[] a = ITMRConverter.fromWGS84(WAY[0][0], WAY[0][1]);
		double[] b = ITMRConverter.fromWGS84(WAY[1][0], WAY[1][1]);
		double[] c = ITMRConverter.fromWGS84(WAY[2][0], WAY[2][1]);
		PartialTrip pt = new PartialTrip();
		pt.setMot(107);
		pt.setOrigin(new Odv("Spire", a[0], a[1]));
		pt.setDestination(new Odv("Connolly", c[0], c[1]));
		pt.setCoordString(coords.toString());
		pt.getTurnInstructions().add(turn("Abbey Street", a));
		pt.getTurnInstructions().add(turn("Gardiner Street", b));
		Trip trip = new Trip();
		trip.getPartialTrips().add(pt);
		trip.getGenericAttributes().put("TotalCO2Emission", "840");
		trip.getGenericAttributes().put("TotalUpwardMeters", "42");
		ITTripView view = new ITTripView(activity);
		view.setTrip(trip, null);
		view.setTripActionListener(activity);
		return view;
	}

	private static TurnInstruction turn(String street, double[] at) {
		TurnInstruction ti = new TurnInstruction();
		ti.setLocationName(street);
		ti.setDirection("LEFT");
		ti.setDistance(2500);
		ti.setCoords(at[0], at[1]);
		return ti;
	}

	private static ViewGroup list(IrelandCyclePlannerActivity activity) {
		View overlay = find(activity.getWindow().getDecorView(), IrelandTripListOverlay.class);
		return (ViewGroup) overlay.findViewById(R.id.list_container);
	}

	private static void click(View root, String text) {
		find(root, Button.class, text).performClick();
	}

	private static View find(View root, Class<?> type) {
		return find(root, type, null);
	}

	private static View find(View v, Class<?> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
