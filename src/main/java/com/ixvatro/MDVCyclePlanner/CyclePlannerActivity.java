package com.ixvatro.MDVCyclePlanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.IrelandCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentGpxTrackManager;
import com.ixvatro.MDVCyclePlanner.mytrips.PersistentTripManager;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MDVCyclePlanner.ui.MyTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.OverlayController;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.POILayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Map;

import org.osmdroid.views.MapView;

/**
 * The cycle planner's main screen: the map with its layers, the routing panel with the trip
 * categories, home regions, my trips and HERMES guidance. An app variant supplies its regions,
 * POI categories, custom layers and trip categories.
 */
public abstract class CyclePlannerActivity extends Activity implements MyTripsListOverlay.OverlayListener, HERMESService.HERMESListener, TripView.TripActionListener,
		POILayer.OnPoiDrawingClassesChangedListener {

	/** A home region: map centre, name and the URL of its themed routes. */
	public static class HomeRegion {
		private final int x;
		private final int y;
		private final String homeRegionName;
		private final String themedRoutesUrl;

		public HomeRegion(int x, int y, String homeRegionName, String themedRoutesUrl) {
			this.x = x;
			this.y = y;
			this.homeRegionName = homeRegionName;
			this.themedRoutesUrl = themedRoutesUrl;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public String getHomeRegionName() {
			return homeRegionName;
		}
	}

	protected TripView.TripViewIndivilualizationBuilder itTripIndiv;
	protected HomeRegion activeHomeRegion;
	protected ServiceConnection hermesConnection;
	protected CycleHermesService hermesService;
	protected boolean isHermesServiceRunning = false;

	private final ArrayList<POICategory> poiCategories = new ArrayList<POICategory>();
	private ArrayList<TripCategoryMetaData> tripCategories = new ArrayList<TripCategoryMetaData>();
	private MapConfiguration mapConfig;
	private MapView mapView;
	private OverlayController myTripsListOverlayController;
	private PersistentTripManager persistentTripManager;
	private PersistentGpxTrackManager persistentGpxTrackManager;
	private View routingPanel;
	private LinearLayout routingCategories;
	private EditText originField;
	private EditText destinationField;
	private TextView routingMessage;
	private LinearLayout routingResults;

	/** The EFA preference that holds the name of the chosen home region. */
	public static final String HOME_REGION_KEY = "prefs_key_selected_home_region";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProfileManager.getInstance(getApplicationContext()).init();
		ImageHelper.PACKAGE = getPackageName();
		I18n.init(getApplicationContext(), I18n.usedLanguage);

		FrameLayout root = new FrameLayout(this);
		mapConfig = MapConfiguration.createITMR();
		mapView = new MapView(this, mapConfig);
		AppConfig config = AppConfig.getInstance();
		Odv start = new Odv();
		start.setCoords(config.Map_InitX, config.Map_InitY);
		mapView.setMapCenter(start);
		mapView.setZoomLevel(config.Map_InitZoomlevel);
		root.addView(mapView);
		initRoutingPanel(root);
		FrameLayout overlays = new FrameLayout(this);
		overlays.setVisibility(View.GONE);
		// Above the routing panel (4dp), for drawing and for taps.
		overlays.setElevation(8 * getResources().getDisplayMetrics().density);
		root.addView(overlays);
		myTripsListOverlayController = new OverlayController(overlays);
		setContentView(root);

		persistentTripManager = new PersistentTripManager(getApplicationContext());
		persistentGpxTrackManager = new PersistentGpxTrackManager(getApplicationContext());

		initMapLayers();
		// The POI categories' objects; their check list is the map's context menu.
		POILayer poiLayer = new POILayer(getApplicationContext(), mapConfig, poiCategories, this);
		mapView.getLayers().add(poiLayer);
		mapView.setOnCreateContextMenuListener(poiLayer);
		initCustomMapLayers();
		tripCategories = initTripCategories();
		// The config has no "Efa1": the first trip category's system is the active one until a search picks its own.
		ProfileManager.getInstance().setActiveEfaKey(tripCategories.get(0).getTag());
		if (getStoredHomeRegion() == null) {
			showHomeRegionSelectionDialog();
		} else {
			reloadHomeRegion();
		}
		onAppInitialized();
	}

	/** Back from the first start's home region selection, the region chosen there is taken. */
	@Override
	protected void onResume() {
		super.onResume();
		if (activeHomeRegion == null && getStoredHomeRegion() != null) {
			reloadHomeRegion();
		}
	}

	/** The stored home region's name, or null. */
	protected String getStoredHomeRegion() {
		return ProfileManager.getInstance().getEfaPreferences().getString(HOME_REGION_KEY, null);
	}

	public abstract Map<String, HomeRegion> getAvailableHomeRegions();

	protected abstract void initMapLayers();

	public void initCustomMapLayers() {
	}

	protected abstract ArrayList<TripCategoryMetaData> initTripCategories();

	protected abstract void switchHomeRegionSpecificIcons();

	protected abstract void showHomeRegionSelectionDialog();

	protected abstract void showInfoPage();

	protected abstract void showMyTripsListPanel();

	/** Called when the main screen is set up. */
	protected void onAppInitialized() {
	}

	/** Shows the routing panel with the trip categories, origin, destination and search. */
	protected void showRoutingOverlay() {
		showTripCategories();
		routingPanel.setVisibility(View.VISIBLE);
	}

	private void initRoutingPanel(FrameLayout root) {
		routingPanel = getLayoutInflater().inflate(R.layout.routing_panel, root, false);
		routingPanel.setVisibility(View.GONE);
		root.addView(routingPanel);
		routingCategories = (LinearLayout) routingPanel.findViewById(R.id.routing_categories);
		originField = (EditText) routingPanel.findViewById(R.id.routing_origin);
		destinationField = (EditText) routingPanel.findViewById(R.id.routing_destination);
		routingMessage = (TextView) routingPanel.findViewById(R.id.routing_message);
		routingResults = (LinearLayout) routingPanel.findViewById(R.id.routing_results);
		routingPanel.findViewById(R.id.routing_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchTrips();
			}
		});
	}

	/** Puts each category's check box, checked as its "Categories.<tag>" app preference says, into the panel. */
	private void showTripCategories() {
		routingCategories.removeAllViews();
		for (final TripCategoryMetaData category : tripCategories) {
			CheckBox box = category.getCheckBox();
			box.setOnCheckedChangeListener(null);
			box.setChecked("true".equals(ProfileManager.getInstance().getAppPreference("Categories." + category.getTag())));
			box.setText(category.getLabel());
			box.setTextColor(0xff000000);
			box.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ProfileManager.getInstance().setAppPreference("Categories." + category.getTag(), isChecked ? "true" : "false");
				}
			});
			routingCategories.addView(box);
		}
	}

	/** Finds origin and destination by name, then sends one trip request per chosen category. */
	private void searchTrips() {
		final String from = originField.getText().toString().trim();
		final String to = destinationField.getText().toString().trim();
		routingResults.removeAllViews();
		if (from.length() == 0) {
			showRoutingMessage(getString(R.string.routing_enter_origin));
			return;
		}
		if (to.length() == 0) {
			showRoutingMessage(getString(R.string.routing_enter_destination));
			return;
		}
		final ArrayList<TripCategoryMetaData> chosen = new ArrayList<TripCategoryMetaData>();
		final ArrayList<LinearLayout> sections = new ArrayList<LinearLayout>();
		for (TripCategoryMetaData category : tripCategories) {
			if (category.getCheckBox().isChecked()) {
				LinearLayout section = new LinearLayout(this);
				section.setOrientation(LinearLayout.VERTICAL);
				TextView header = new TextView(this);
				header.setText(category.getLabel());
				header.setTextColor(getResources().getColor(R.color.corporate_identity_primary_color));
				header.setTextSize(16);
				section.addView(header);
				routingResults.addView(section);
				chosen.add(category);
				sections.add(section);
			}
		}
		showRoutingMessage(getString(R.string.routing_searching));
		findOdv(from, new OdvListener() {
			@Override
			public void onOdvFound(final Odv origin) {
				findOdv(to, new OdvListener() {
					@Override
					public void onOdvFound(Odv destination) {
						for (int i = 0; i < chosen.size(); i++) {
							requestTrips(chosen.get(i), sections.get(i), origin, destination);
						}
					}
				});
			}
		});
	}

	private interface OdvListener {
		void onOdvFound(Odv odv);
	}

	/** Asks the stop finder for name; found hears the best match (on the request's thread). */
	private void findOdv(final String name, final OdvListener found) {
		new StopFinderRequest(name, new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				ArrayList<Odv> matches = ((StopFinderRequest) request).getPossibleMatches();
				if (matches.isEmpty()) {
					showRoutingMessage(getString(R.string.routing_no_place, name));
				} else {
					found.onOdvFound(matches.get(0));
				}
			}

			@Override
			public void onAborted(HttpRequest request) {
				showRoutingMessage(getString(R.string.routing_server_error));
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}
		}).start();
	}

	/** Sends category's trip request with its EfaConfig, its tag being the active EFA key, and shows the trips in section. */
	private void requestTrips(final TripCategoryMetaData category, final LinearLayout section, Odv origin, Odv destination) {
		ProfileManager.getInstance().setActiveEfaKey(category.getTag());
		new TripRequest(origin, destination, category.getEfaConfig(), new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				final ArrayList<Trip> trips = ((TripRequest) request).getTrips();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showTrips(category, section, trips);
					}
				});
			}

			@Override
			public void onAborted(HttpRequest request) {
				showRoutingMessage(getString(R.string.routing_server_error));
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}
		}).start();
	}

	/** Adds a TripView (an ITTripView for an IT-trip container) per trip, described by the category's builder. */
	private void showTrips(TripCategoryMetaData category, LinearLayout section, ArrayList<Trip> trips) {
		routingMessage.setVisibility(View.GONE);
		if (trips.isEmpty()) {
			TextView none = new TextView(this);
			none.setText(R.string.routing_no_trips);
			section.addView(none);
		}
		for (Trip trip : trips) {
			TripView view = category.isITTripContainer() ? new ITTripView(this) : new TripView(this);
			view.setMotIconNames(category.getMotCustomizations());
			view.setTrip(trip, category.getTripViewIndivilualizationBuilder());
			view.setTripActionListener(this);
			section.addView(view);
		}
	}

	/** Shows text under the search button (from any thread). */
	private void showRoutingMessage(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				routingMessage.setText(text);
				routingMessage.setVisibility(View.VISIBLE);
			}
		});
	}

	public ArrayList<POICategory> getPoiCategories() {
		return poiCategories;
	}

	public ArrayList<TripCategoryMetaData> getTripCategories() {
		return tripCategories;
	}

	public MapView getMapView() {
		return mapView;
	}

	public MapConfiguration getMapConfig() {
		return mapConfig;
	}

	public HomeRegion getActiveHomeRegion() {
		return activeHomeRegion;
	}

	/**
	 * Takes the stored home region: it becomes the active one, the map centres on it, its icons
	 * are switched in and the trip categories are rebuilt for it.
	 */
	protected void reloadHomeRegion() {
		HomeRegion region = getAvailableHomeRegions().get(getStoredHomeRegion());
		if (region == null) {
			return;
		}
		activeHomeRegion = region;
		Odv centre = new Odv();
		centre.setCoords(region.getX(), region.getY());
		getMapView().setMapCenter(centre);
		switchHomeRegionSpecificIcons();
		tripCategories = initTripCategories();
		if (routingPanel.getVisibility() == View.VISIBLE) {
			showTripCategories();
		}
	}

	public void onAvailableLevelsUpdated(View mapView, ArrayList<Integer> levels) {
	}

	/** The map's context menu showed or hid the POIs of drawingClass. */
	public void onContextMenuPoiDrawingClassesChanged(String drawingClass, boolean showStops) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_info) {
			showInfoPage();
			return true;
		}
		if (item.getItemId() == R.id.menu_my_trips) {
			showMyTripsListPanel();
			return true;
		}
		if (item.getItemId() == R.id.menu_plan_trip) {
			showRoutingOverlay();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A new my-trips panel replaces the one shown. */
	protected void activateMyTripsListOverlay() {
		while (myTripsListOverlayController.popView()) {
		}
	}

	protected OverlayController getMyTripsListOverlayController() {
		return myTripsListOverlayController;
	}

	protected PersistentTripManager getPersistentTripManager() {
		return persistentTripManager;
	}

	protected PersistentGpxTrackManager getPersistentGpxTrackManager() {
		return persistentGpxTrackManager;
	}

	/** The panel closes and the chosen trip or track is shown on the map. */
	@Override
	public void onMyTripChosen(Object tripOrTrack) {
		myTripsListOverlayController.popView();
		MyTripsListOverlay.showOnMap(mapView, tripOrTrack);
	}

	/** Back closes the my-trips panel first, then the routing panel ("Plan a trip" opens it again). */
	@Override
	public void onBackPressed() {
		if (!myTripsListOverlayController.popView()) {
			if (routingPanel.getVisibility() == View.VISIBLE) {
				routingPanel.setVisibility(View.GONE);
			} else {
				super.onBackPressed();
			}
		}
	}

	/** A shown trip's save button: the trip goes into my trips. */
	@Override
	public void saveTrip(Trip trip) {
		try {
			persistentTripManager.saveTrip(trip);
			Toast.makeText(this, R.string.mytrips_saved, Toast.LENGTH_SHORT).show();
		} catch (java.io.IOException e) {
			android.util.Log.e("CyclePlannerActivity", "trip not saved: " + e);
		}
	}

	/**
	 * A shown trip's guidance button: the service is started with the trip and bound through
	 * hermesConnection. Without the location permission it is asked for and the button must be
	 * tapped again.
	 */
	@Override
	public void startHermes(Trip trip) {
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS }, 0);
			return;
		}
		Intent intent = new Intent(this, CycleHermesService.class).putExtra(HERMESService.EXTRA_TRIP, trip);
		startService(intent);
		bindService(intent, hermesConnection, BIND_AUTO_CREATE);
		isHermesServiceRunning = true;
	}

	public boolean isHermesRunning() {
		return isHermesServiceRunning;
	}

	/** Stops the guidance (the service keeps the ride as a GPX track in my trips) and unbinds it. */
	public void turnHermesOff() {
		removeHermesListener(hermesService);
		if (hermesService != null) {
			hermesService.stopGuidance();
		}
		unbindService(hermesConnection);
		hermesService = null;
		isHermesServiceRunning = false;
	}

	/** A destroyed activity stops listening to the guidance and unbinds; the guidance goes on. */
	@Override
	protected void onDestroy() {
		if (isHermesServiceRunning) {
			removeHermesListener(hermesService);
			unbindService(hermesConnection);
		}
		super.onDestroy();
	}

	protected void addHermesListener(HERMESService service) {
		service.addListener(this);
	}

	protected void removeHermesListener(HERMESService service) {
		if (service != null) {
			service.removeListener(this);
		}
	}

	/** The map follows the rider. */
	@Override
	public void onHermesProgress(HERMESService service) {
		mapView.setMapCenter(service.getCurrentPosition());
		mapView.invalidate();
	}
}
