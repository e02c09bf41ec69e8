/*
 * Exercises my trips and HERMES guidance through the main activity, planning a cycle-only trip
 * from Jervis to Pearse on the routing panel against one EfaStubServer shared by the class. setUp
 * sets the home region to "dublin" before each test. search fills in the panel and waits for the
 * result view; tap dispatches real touch events to the window so that whichever view lies on top
 * receives them; find walks the view tree to reach buttons and the trip list. For guidance, wgs84
 * and feed turn points in ITMR metres into simulated GPS fixes, and the service is bound and
 * started by hand.
 */
package com.ixvatro.IrelandCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.common.hermes.ITMRConverter;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stubs.EfaStubServer;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** My trips and HERMES guidance, from the main screen's trip search against the EFA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyTripsAndHermesTest {
	/**
	 * Static so one server serves every test; the override property points the activity's
	 * configuration at it.
	 */
	private static EfaStubServer efa;
	/**
	 * The Robolectric application, used for permissions, system services and started-service
	 * bookkeeping.
	 */
	private Application app;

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
		// The home region preference is set before any activity is built, as every test builds its
		// activity afterwards.
		ProfileManager.getInstance(app).setEfaPreference("prefs_key_selected_home_region", "dublin");
	}

	@Test
	public void savedTripIsListedDescribedAndShownWhenChosen() throws Exception {
		IrelandCyclePlannerActivity first = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
		ITTripView found = search(first);
		// Saving confirms with a toast; the saved trip must outlive this activity, which is
		// finished before a second one is built.
		click(found, "Save trip");
		assertEquals("Trip saved to my trips", ShadowToast.getTextOfLatestToast());
		first.finish();

		// a restart: the trip comes back from the app's files
		IrelandCyclePlannerActivity activity = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_my_trips);
		// The first entry of the restored list is the trip saved above, with the same description
		// and destination.
		ITTripView saved = (ITTripView) list(activity).getChildAt(0);
		assertEquals(found.getDescription(), saved.getDescription());
		assertEquals("Pearse", saved.getTrip().getDestination().getName());
		// back closes my trips, then the routing panel, which "Plan a trip" opens again
		View panel = activity.findViewById(R.id.routing_panel);
		// The first back closes my trips and leaves the routing panel visible; the second hides
		// the panel without finishing the activity.
		activity.onBackPressed();
		assertNull(find(activity.getWindow().getDecorView(), IrelandTripListOverlay.class));
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(R.id.menu_plan_trip);
		assertEquals(View.VISIBLE, panel.getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_my_trips);
		tap(activity, list(activity).getChildAt(0)); // where the routing panel lies too
		assertNull(find(activity.getWindow().getDecorView(), IrelandTripListOverlay.class));
		// Choosing the trip centres the map on its origin and puts the destination as the last
		// marker.
		assertEquals("Jervis", activity.getMapView().getMapCenterOdv().getName());
		assertEquals("Pearse", activity.getMapView().getMarkers().get(activity.getMapView().getMarkers().size() - 1).odv.getName());
	}

	@Test
	public void guidanceFollowsLocationRejoinedFromItsNotificationUntilAMenuChoiceAndKeepsTheRide() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<IrelandCyclePlannerActivity> first = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup();
		CycleHermesService service = Robolectric.buildService(CycleHermesService.class).create().get();
		// Registers this service's binder so that the activity's bindService connects to this very
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CycleHermesService.class), service.onBind(null));

		ITTripView found = search(first.get());
		Trip trip = found.getTrip();
		click(found, "Start guidance");
		// Robolectric only records the start intent, so it is checked here and handed to
		// onStartCommand by hand.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(CycleHermesService.class.getName(), start.getComponent().getClassName());
		service.onStartCommand(start, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.get().isHermesRunning());

		// the cycle route runs east from Jervis, then south to Pearse
		List<RoutePoint> way = trip.getPartialTrips().get(0).getRoute().getPoints();
		// Lengths of the first two route segments, from the first three points of the cycle leg's
		// route.
		double leg1 = Math.hypot(way.get(1).x - way.get(0).x, way.get(1).y - way.get(0).y);
		double leg2 = Math.hypot(way.get(2).x - way.get(1).x, way.get(2).y - way.get(1).y);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The midpoint of the first segment, at the y of its start, since that segment runs east.
		double[] half1 = { (way.get(0).x + way.get(1).x) / 2, way.get(0).y };
		feed(locations, half1);
		// Distance left is half the first segment plus the second, within 5 m; with segments of
		// 400 and 300 m it would be 500.
		assertEquals(leg1 / 2 + leg2, service.getDistanceLeft(), 5);
		// Halfway along the first segment the next turn is the leg's second turn instruction.
		assertEquals(trip.getPartialTrips().get(0).getTurnInstructions().get(1).getLocationName(), service.getNextTurnInstruction().getLocationName());
		assertEquals(half1[0], first.get().getMapView().getMapCenterOdv().getCoordX(), 0.5); // the map follows the rider

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		// Guidance shows an ongoing notification, whose content intent is used below to open the
		// main screen again.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// the main screen is gone and its guidance notification opens it anew
		first.pause().stop().destroy();
		// Destroying the activity unbinds it from the service, while the started service keeps
		// guiding.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// The new activity is built from the intent saved in the notification's PendingIntent, as
		// a tap on the notification would start it.
		IrelandCyclePlannerActivity activity = Robolectric.buildActivity(IrelandCyclePlannerActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isHermesRunning());

		// The midpoint of the second segment, at the x of its start, since that segment runs
		// south.
		double[] half2 = { way.get(1).x, (way.get(1).y + way.get(2).y) / 2 };
		feed(locations, half2);
		assertEquals(leg2 / 2, service.getDistanceLeft(), 5);
		// Halfway along the last segment only half of it is left and no turn remains.
		assertNull(service.getNextTurnInstruction());
		assertEquals(half2[1], activity.getMapView().getMapCenterOdv().getCoordY(), 0.5);
		assertEquals(half1[0], first.get().getMapView().getMapCenterOdv().getCoordX(), 0.5); // no longer told

		// Choosing "Plan a trip" ends guidance: the notification goes and no location listener
		// stays registered.
		shadowOf(activity).clickMenuItem(R.id.menu_plan_trip);
		assertFalse(activity.isHermesRunning());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

		shadowOf(activity).clickMenuItem(R.id.menu_my_trips);
		// The ride appears in my trips as a plain TextView named after its origin and destination.
		TextView ride = (TextView) list(activity).getChildAt(0);
		assertEquals("Jervis - Pearse", ride.getText().toString());
		tap(activity, ride);
		Marker end = activity.getMapView().getMarkers().get(activity.getMapView().getMarkers().size() - 1);
		// The shown ride ends at the last fix fed, half2.
		assertEquals(half2[1], end.odv.getCoordY(), 0.01);
	}

	@Test
	public void guidanceWithoutLocationPermissionAsksForItAndStartsNothing() throws Exception {
		IrelandCyclePlannerActivity activity = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
		click(search(activity), "Start guidance");
		// Guidance without the fine location permission asks for it, and no service is started.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(activity.isHermesRunning());
	}

	/** Plans a cycle-only trip from Jervis to Pearse on the routing panel; the trip's view in the results. */
	private static ITTripView search(IrelandCyclePlannerActivity activity) throws InterruptedException {
		((EditText) activity.findViewById(R.id.routing_origin)).setText("Jervis");
		((EditText) activity.findViewById(R.id.routing_destination)).setText("Pearse");
		// The first child of the results is the cycle-only group; it counts as ready once it has
		// two children.
		activity.findViewById(R.id.routing_search).performClick();
		ViewGroup cycleOnly = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.routing_results)).getChildAt(0);
		// Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round so the
		// posted result reaches the view.
		for (int i = 0; i < 200 && cycleOnly.getChildCount() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The second child of the group is returned as the trip's view.
		return (ITTripView) cycleOnly.getChildAt(1);
	}

	/** Where the location (x, y) in ITMR metres lies, in WGS84, by Newton steps on ITMRConverter. */
	private static double[] wgs84(double x, double y) {
		// The start guess in degrees, latitude first, from which the Newton steps move towards the
		// wanted point.
		double[] ll = { 53.35, -6.26 };
		// Step in degrees for the finite differences that estimate how ITMR x and y change with
		// latitude and longitude.
		double h = 1e-6;
		// A fixed four steps, with no convergence test.
		for (int step = 0; step < 4; step++) {
			double[] p = ITMRConverter.fromWGS84(ll[0], ll[1]);
			double[] pLat = ITMRConverter.fromWGS84(ll[0] + h, ll[1]);
			double[] pLon = ITMRConverter.fromWGS84(ll[0], ll[1] + h);
			// a and c are the changes of x and y per degree of latitude, b and d per degree of
			// longitude.
			double a = (pLat[0] - p[0]) / h, b = (pLon[0] - p[0]) / h, c = (pLat[1] - p[1]) / h, d = (pLon[1] - p[1]) / h;
			double det = a * d - b * c;
			// Solves the 2 by 2 system by Cramer's rule: the latitude step is (d·dx − b·dy)/det
			// and the longitude step is (a·dy − c·dx)/det, where dx and dy are what is left to
			// reach x and y.
			ll = new double[] { ll[0] + (d * (x - p[0]) - b * (y - p[1])) / det, ll[1] + (a * (y - p[1]) - c * (x - p[0])) / det };
		}
		return ll;
	}

	private static void feed(LocationManager locations, double[] itmr) {
		// Converts the ITMR point to latitude and longitude, the form a GPS fix carries.
		double[] ll = wgs84(itmr[0], itmr[1]);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(ll[0]);
		l.setLongitude(ll[1]);
		l.setTime(1700000000000L);
		// The clock is advanced two seconds before the elapsed-time stamp is read, so fixes fed
		// one after another carry stamps at least two seconds apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to the registered location listeners, and the idle that follows runs
		// what they posted to the main looper.
		shadowOf(locations).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the screen at the middle of view: whatever lies on top there takes it. */
	private static void tap(Activity activity, View view) {
		// Idles first so pending layout and posted work are done and the view's position is
		// current.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		// Window coordinates match the decor view that receives the events below.
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Sent to the decor view, not to view itself, so the window's hit testing decides which
		// view on top takes the tap.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The trip list overlay is looked up in the window each time; its list_container holds one
	 * child per trip.
	 */
	private static ViewGroup list(IrelandCyclePlannerActivity activity) {
		View overlay = find(activity.getWindow().getDecorView(), IrelandTripListOverlay.class);
		return (ViewGroup) overlay.findViewById(R.id.list_container);
	}

	private static void click(View root, String text) {
		// Looks for a Button whose text equals text exactly.
		find(root, Button.class, text).performClick();
	}

	private static View find(View root, Class<?> type) {
		// Matches by type alone, with no text comparison.
		return find(root, type, null);
	}

	private static View find(View v, Class<?> type, String text) {
		// Depth-first from v in child order, returning the first match; text is compared only when
		// given, reading the match as a TextView.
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
