package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import java.util.ArrayList;

/**
 * The guidance service, bound locally and started with a trip (EXTRA_TRIP): it follows the device's
 * GPS location along the trip's route, tells its listeners the distance left and the next turn
 * instruction, keeps an ongoing notification and records the ride until stopGuidance.
 */
public class HERMESService extends Service implements LocationListener {

	/** Hands the bound service to its client. */
	public class LocalBinder extends Binder {
		public HERMESService getService() {
			return HERMESService.this;
		}
	}

	/** Hears the guidance progress. */
	public interface HERMESListener {
		void onHermesProgress(HERMESService service);
	}

	/** The start intent's extra holding the (serialised) trip to follow. */
	public static final String EXTRA_TRIP = "hermes_trip";
	private static final String CHANNEL_ID = "hermes";
	private static final int NOTIFICATION_ID = 4711;

	private final IBinder binder = new LocalBinder();
	protected final ArrayList<HERMESListener> listeners = new ArrayList<HERMESListener>();

	protected Trip trip;
	protected final ArrayList<Location> recordedLocations = new ArrayList<Location>();
	private final ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
	private final ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();
	private final ArrayList<Double> turnPositions = new ArrayList<Double>();
	private double routeLength;
	private double distanceLeft;
	private TurnInstruction nextTurnInstruction;
	private Odv currentPosition;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startGuidance((Trip) intent.getSerializableExtra(EXTRA_TRIP));
		return START_NOT_STICKY;
	}

	public void addListener(HERMESListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(HERMESListener listener) {
		listeners.remove(listener);
	}

	/** Takes the route and turns of all legs, asks for GPS updates and shows the notification. */
	public void startGuidance(Trip trip) {
		this.trip = trip;
		recordedLocations.clear();
		routePoints.clear();
		turnInstructions.clear();
		turnPositions.clear();
		for (PartialTrip pt : trip.getPartialTrips()) {
			routePoints.addAll(pt.getRoute().getPoints());
			turnInstructions.addAll(pt.getTurnInstructions());
		}
		routeLength = 0;
		for (int i = 1; i < routePoints.size(); i++) {
			routeLength += distance(routePoints.get(i - 1), routePoints.get(i));
		}
		for (TurnInstruction ti : turnInstructions) {
			turnPositions.add(positionOnRoute(ti.getCoordX(), ti.getCoordY()));
		}
		distanceLeft = routeLength;
		nextTurnInstruction = turnInstructions.isEmpty() ? null : turnInstructions.get(0);
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, this);
		showNotification();
	}

	/** Stops following the location, removes the notification and ends the service. */
	public void stopGuidance() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		stopSelf();
	}

	/** Records the location, places it on the route (in the map's ITMR metres) and tells the listeners. */
	@Override
	public void onLocationChanged(Location location) {
		recordedLocations.add(location);
		double[] xy = ITMRConverter.fromWGS84(location.getLatitude(), location.getLongitude());
		currentPosition = new Odv(null, xy[0], xy[1]);
		double position = positionOnRoute(xy[0], xy[1]);
		distanceLeft = routeLength - position;
		nextTurnInstruction = null;
		for (int i = 0; i < turnInstructions.size(); i++) {
			if (turnPositions.get(i) > position) {
				nextTurnInstruction = turnInstructions.get(i);
				break;
			}
		}
		showNotification();
		for (HERMESListener listener : new ArrayList<HERMESListener>(listeners)) {
			listener.onHermesProgress(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public Trip getTrip() {
		return trip;
	}

	/** Metres along the route from the point nearest to the last location to the route's end. */
	public double getDistanceLeft() {
		return distanceLeft;
	}

	/** The first turn ahead of the last location, or null after the last one. */
	public TurnInstruction getNextTurnInstruction() {
		return nextTurnInstruction;
	}

	/** The last location in map coordinates, or null before the first. */
	public Odv getCurrentPosition() {
		return currentPosition;
	}

	/** What a tap on the notification opens; null opens nothing. */
	protected Intent getNotificationIntent() {
		return null;
	}

	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.hermes_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		String text = getString(R.string.hermes_distance_left, distanceLeft / 1000);
		if (nextTurnInstruction != null) {
			text += ", " + nextTurnInstruction.getDirection() + " " + nextTurnInstruction.getLocationName();
		}
		builder.setSmallIcon(android.R.drawable.ic_menu_directions).setContentTitle(getString(R.string.hermes_title)).setContentText(text).setOngoing(true);
		Intent intent = getNotificationIntent();
		if (intent != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/** Metres along the route to the route point nearest to (x, y). */
	private double positionOnRoute(double x, double y) {
		double best = Double.MAX_VALUE;
		double position = 0;
		double start = 0;
		for (int i = 1; i < routePoints.size(); i++) {
			RoutePoint a = routePoints.get(i - 1);
			RoutePoint b = routePoints.get(i);
			double length = distance(a, b);
			double t = 0;
			if (length > 0) {
				t = Math.max(0, Math.min(1, ((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / (length * length)));
			}
			double d = Math.hypot(a.x + t * (b.x - a.x) - x, a.y + t * (b.y - a.y) - y);
			if (d < best) {
				best = d;
				position = start + t * length;
			}
			start += length;
		}
		return position;
	}

	private static double distance(RoutePoint a, RoutePoint b) {
		return Math.hypot(b.x - a.x, b.y - a.y);
	}
}
