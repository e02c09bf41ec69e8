/*
 * Configures the shared cycle planner for five Irish home regions. It supplies the region table,
 * POI categories read from resource arrays, a bicycle-sharing map layer and three trip categories.
 * Each category's EFA settings are looked up by tag in the config that onCreate installs before
 * the base activity starts. onCreate also wires the guidance service connection and handles the
 * launch intent the same way as a later one. Trip views get their description text from builders
 * that fill a string template with elevation, energy and CO2 figures taken from each trip's
 * attributes and legs. The hire-cycle builder also appends bike and slot counts for the start
 * station.
 */
package com.ixvatro.IrelandCyclePlanner;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.InfoPage;
import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.VehicleSharingLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.views.trip.TripView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IrelandCyclePlannerActivity extends CyclePlannerActivity {

    /**
     * Each constant equals the name its HomeRegion is built with below, so it works as a key into
     * the map getAvailableHomeRegions returns.
     */
    public static final String HOMEREGION_DUBLIN = "dublin";
    public static final String HOMEREGION_LIMERICK = "limerick";
    public static final String HOMEREGION_CORK = "cork";
    public static final String HOMEREGION_GALWAY = "galway";
    public static final String HOMEREGION_WATERFORD = "waterford";

    /**
     * Set by initCustomMapLayers and repainted when POI drawing classes change; it stays null
     * until that method has run.
     */
    private VehicleSharingLayer bicycleSharingLayer;

    @Override
    public Map<String, HomeRegion> getAvailableHomeRegions() {
        // Builds a fresh map on each call, keyed by each region's own name, so a repeated name
        // would overwrite the earlier entry. Each region carries map coordinates and its own
        // themed-route feed.
        Map<String, HomeRegion> regions = new HashMap<String, HomeRegion>();
        HomeRegion dublinRegion = new HomeRegion(715000, 265425, HOMEREGION_DUBLIN, "http://journeyplanner.transportforireland.ie/static/themedRoutes.xml");
        regions.put(dublinRegion.getHomeRegionName(), dublinRegion);

        HomeRegion limerickRegion = new HomeRegion(557592, 343075, HOMEREGION_LIMERICK, "http://journeyplanner.transportforireland.ie/static/themedRoutes_limerick.xml");
        regions.put(limerickRegion.getHomeRegionName(), limerickRegion);

        HomeRegion corkRegion = new HomeRegion(567576, 428019, HOMEREGION_CORK, "http://journeyplanner.transportforireland.ie/static/themedRoutes_cork.xml");
        regions.put(corkRegion.getHomeRegionName(), corkRegion);

        HomeRegion galwayRegion = new HomeRegion(530094, 274626, HOMEREGION_GALWAY, "http://journeyplanner.transportforireland.ie/static/themedRoutes_galway.xml");
        regions.put(galwayRegion.getHomeRegionName(), galwayRegion);

        HomeRegion waterfordRegion = new HomeRegion(660802, 389214, HOMEREGION_WATERFORD, "http://journeyplanner.transportforireland.ie/static/themedRoutes_waterford.xml");
        regions.put(waterfordRegion.getHomeRegionName(), waterfordRegion);


        return regions;
    }

    @Override
    protected void initMapLayers() {
        // The two arrays are read in parallel by index, so entry i of the names array must
        // describe entry i of the values array.
        TypedArray cats = getResources().obtainTypedArray(R.array.map_poi_selection_names);
        TypedArray poiTypes = getResources().obtainTypedArray(R.array.map_poi_selection_values);

        // Clearing first means a second call rebuilds the list rather than appending duplicates.
        getPoiCategories().clear();

        for (int i = 0; i < cats.length(); i++) {
            POICategory poiCategory = new POICategory();
            poiCategory.setIndex(i);
            poiCategory.setName(cats.getString(i));
            // Only the category whose value string is exactly "22:" starts visible; every other
            // category starts hidden.
            if (poiTypes.getString(i).equals("22:"))
                poiCategory.setVisible(true);
            else
                poiCategory.setVisible(false);
            // Each value is a colon-separated list of drawing classes. String.split drops trailing
            // empty strings, so "22:" yields the single class "22".
            String[] type = poiTypes.getString(i).split(":");
            for (String drawingClass : type) {
                poiCategory.getDrawingClasses().add(drawingClass);
            }
            getPoiCategories().add(poiCategory);
        }
        // TypedArrays hold shared resources and must be recycled once read.
        cats.recycle();
        poiTypes.recycle();
    }

    @Override
    public void initCustomMapLayers() {
        bicycleSharingLayer = new VehicleSharingLayer(getApplicationContext(), getMapConfig(), R.style.TooltipView);
        bicycleSharingLayer.setRequestCarStations(false); // bicycle stations only
        // Adding the layer to the map view's layer list makes it draw along with the map.
        super.getMapView().getLayers().add(bicycleSharingLayer);
    }

    @Override
    protected ArrayList<TripCategoryMetaData> initTripCategories() {
        ArrayList<TripCategoryMetaData> categories = new ArrayList<TripCategoryMetaData>();

        // Description builder for CycleOnPT trips. It fills ${elevation} with total climb and
        // ${cal} with kJ/4.184, truncated. It fills ${bars} with kJ/216 by integer division and
        // ${co2} with the TotalCO2Emission attribute, or "0" when that is absent. It then turns
        // newlines into <br>. Example: 210 kJ gives cal 50 and bars 0.
        TripView.TripViewIndivilualizationBuilder tripIndiv = new TripView.TripViewIndivilualizationBuilder() {

            @Override
            public Map<String, String> getIndividualizationAttributes() {
                return null;
            }

            public void setTripDescription(View v) {
                if (v instanceof TripView) {
                    TripView tv = (TripView) v;
                    Trip trip = tv.getTrip();

                    ElevationData elevData = new ElevationData();
                    elevData.fillFromAttributes(trip.getGenericAttributes());
                    String desc = getString(R.string.trip_description_template);
                    // The cast truncates, so 12.9 m of climb shows as 12.
                    int elev = (int) elevData.getTotalUpwardMeters();
                    desc = desc.replaceAll("\\$\\{elevation\\}", "" + elev);
                    int kJ = getKiloJoules(trip);
                    int cal = (int) (kJ / 4.184);
                    desc = desc.replaceAll("\\$\\{cal\\}", "" + cal);

                    desc = desc.replaceAll("\\$\\{bars\\}", "" + (kJ / 216));
                    String co2 = "0";
                    if (trip.getGenericAttributes().containsKey("TotalCO2Emission")) {
                        co2 = trip.getGenericAttributes().get("TotalCO2Emission");
                    }

                    desc = desc.replaceAll("\\$\\{co2\\}", co2).replaceAll("\n", "<br>");
                    tv.setDescription(desc);
                }
            }
        };

        // Fills the template the same way, but for ITTripView. It is assigned to the inherited
        // field so showMyTripsListPanel can reuse it for saved trips.
        itTripIndiv = new TripView.TripViewIndivilualizationBuilder() {

            @Override
            public Map<String, String> getIndividualizationAttributes() {
                return null;
            }

            public void setTripDescription(View v) {
                if (v instanceof ITTripView) {
                    ITTripView tv = (ITTripView) v;
                    Trip trip = tv.getTrip();

                    ElevationData elevData = new ElevationData();
                    elevData.fillFromAttributes(trip.getGenericAttributes());
                    String desc = getString(R.string.trip_description_template);
                    int elev = (int) elevData.getTotalUpwardMeters();
                    desc = desc.replaceAll("\\$\\{elevation\\}", "" + elev);
                    int kJ = getKiloJoules(trip);
                    int cal = (int) (kJ / 4.184);
                    desc = desc.replaceAll("\\$\\{cal\\}", "" + cal);
                    desc = desc.replaceAll("\\$\\{bars\\}", "" + (kJ / 216));
                    String co2 = "0";
                    if (trip.getGenericAttributes().containsKey("TotalCO2Emission")) {
                        co2 = trip.getGenericAttributes().get("TotalCO2Emission");
                    }
                    desc = desc.replaceAll("\\$\\{co2\\}", co2).replaceAll("\n", "<br>");
                    tv.setDescription(desc);
                }
            }
        };

        // Description builder for hire-cycle trips. It fills the template like the others, except
        // that ${elevation} is destination height minus origin height. It then appends the bike
        // and slot counts for the start of the cycle leg.
        TripView.TripViewIndivilualizationBuilder hireCycleIndiv = new TripView.TripViewIndivilualizationBuilder() {

            @Override
            public Map<String, String> getIndividualizationAttributes() {
                return null;
            }

            public void setTripDescription(View v) {
                if (v instanceof TripView) {
                    TripView tv = (TripView) v;
                    Trip trip = tv.getTrip();

                    ElevationData elevData = new ElevationData();
                    elevData.fillFromAttributes(trip.getGenericAttributes());
                    String desc = getString(R.string.trip_description_template);
                    // Net height difference: origin 20 m and destination 45 m gives 25, and a
                    // downhill trip gives a negative number.
                    int elev = (int) (elevData.getDestHeightMeter() - elevData.getOrigHeightMeter());
                    desc = desc.replaceAll("\\$\\{elevation\\}", elev + "");
                    int kJ = getKiloJoules(trip);
                    int cal = (int) (kJ / 4.184);
                    desc = desc.replaceAll("\\$\\{cal\\}", cal + "");
                    desc = desc.replaceAll("\\$\\{bars\\}", "" + (kJ / 216));
                    String co2 = "0";
                    if (trip.getGenericAttributes().containsKey("TotalCO2Emission")) {
                        co2 = trip.getGenericAttributes().get("TotalCO2Emission");
                    }
                    desc = desc.replaceAll("\\$\\{co2\\}", co2);

                    // add Free Vehicles & Empty Slots information
                    PartialTrip cyclePT = null;
                    // With several cycle legs the last one wins, because the loop keeps
                    // overwriting cyclePT.
                    for (PartialTrip pt : trip.getPartialTrips()) {
                        if (pt.isCycleTrip()) {
                            cyclePT = pt;
                        }
                    }
                    if (cyclePT != null) {
                        Odv start = cyclePT.getOrigin();
                        // A count is shown only when the station reports it, and the value must
                        // parse as an integer. Colour bands: 0 is red, 1 or 2 amber, 3 or more
                        // green.
                        if (start.getAttributes().containsKey("FreeVehicles")) {
                            int freeVehicles = 0;
                            if (start.getAttributes().containsKey("FreeVehicles"))
                                freeVehicles = Integer.parseInt(start.getAttributes().get("FreeVehicles"));
                            if (freeVehicles == 0)
                                desc += "<br/><font color=#ff0000>";
                            else if (freeVehicles <= 2)
                                desc += "<br/><font color=#ffbc2c>";
                            else
                                desc += "<br/><font color=#00b64e>";
                            desc += freeVehicles + " " + I18n.get("JCDecaux-Dublin.FreeVehicles") + "</font>";
                        }
                        // Empty docking slots use the same colour bands as free bikes.
                        if (start.getAttributes().containsKey("EmptySlots")) {
                            int emptySlots = 0;
                            if (start.getAttributes().containsKey("EmptySlots"))
                                emptySlots = Integer.parseInt(start.getAttributes().get("EmptySlots"));
                            if (emptySlots == 0)
                                desc += "<br/><font color=#ff0000>";
                            else if (emptySlots <= 2)
                                desc += "<br/><font color=#ffbc2c>";
                            else
                                desc += "<br/><font color=#00b64e>";
                            desc += emptySlots + " " + I18n.get("JCDecaux-Dublin.EmptySlots") + "</font>";
                        }
                    }

                    // Newline conversion runs after the station lines are appended; those lines
                    // already carry their own <br/> breaks.
                    desc = desc.replaceAll("\n", "<br>");
                    tv.setDescription(desc);
                }
            }
        };


        // The CycleOnly tag must match a key that IrelandCyclePlannerConfig puts into EfaConfigs,
        // since the config is fetched by tag.
        TripCategoryMetaData tc = new TripCategoryMetaData();
        tc.setTag("CycleOnly");
        tc.setITTripContainer(true);
        tc.setTripViewIndivilualizationBuilder(itTripIndiv);
        tc.setEfaConfig(AppConfig.getInstance().EfaConfigs.get(tc.getTag()));
        tc.setCheckBox(new AppCompatCheckBox(getApplicationContext()));
        tc.getCheckBox().setButtonDrawable(R.drawable.checkbox_category_cycle_only);
        tc.setLabel(getString(R.string.route_type_cycle_only));

        // The preference is written only when absent. CycleOnly is therefore enabled on first run,
        // and a later user choice is kept.
        if (!ProfileManager.getInstance().hasAppPreference("Categories." + tc.getTag()))
            ProfileManager.getInstance().setAppPreference("Categories." + tc.getTag(), "true");
        categories.add(tc);

        TripCategoryMetaData cycleOnPtCategory = new TripCategoryMetaData();
        cycleOnPtCategory.setTag("CycleOnPT");
        cycleOnPtCategory.setTripViewIndivilualizationBuilder(tripIndiv);
        cycleOnPtCategory.setEfaConfig(AppConfig.getInstance().EfaConfigs.get(cycleOnPtCategory.getTag()));
        cycleOnPtCategory.setCheckBox(new AppCompatCheckBox(getApplicationContext()));
        cycleOnPtCategory.getCheckBox().setButtonDrawable(R.drawable.checkbox_category_cycle_on_pt);
        cycleOnPtCategory.setLabel(getString(R.string.route_type_cycle_on_pt));
        categories.add(cycleOnPtCategory);

        // Hire-cycle routing depends on the active region. With region cork the customization name
        // becomes "hirecycle_cork". With no active region it is plain "hirecycle" and no home
        // region tag is set.
        TripCategoryMetaData hireCycleCategory = new TripCategoryMetaData();
        hireCycleCategory.setTag("HireCycle");
        String motCustomizationSuffix = "";
        if (getActiveHomeRegion() != null) {
            motCustomizationSuffix = "_" + getActiveHomeRegion().getHomeRegionName();
            hireCycleCategory.setHomeRegionTag(motCustomizationSuffix);
        }
        hireCycleCategory.addNewMotCustomization(107, "hirecycle" + motCustomizationSuffix);
        hireCycleCategory.setITTripContainer(false);
        hireCycleCategory.setTripViewIndivilualizationBuilder(hireCycleIndiv);
        hireCycleCategory.setEfaConfig(AppConfig.getInstance().EfaConfigs.get(hireCycleCategory.getTag()));
        hireCycleCategory.setCheckBox(new AppCompatCheckBox(getApplicationContext()));
        hireCycleCategory.setLabel(getString(R.string.route_type_hire_cycle));
        categories.add(hireCycleCategory);

        return categories;
    }

    /**
     * Estimates energy from the first and last legs only, and only when a leg is individual
     * transport whose getMot() is not 99; middle legs never count. The summed distance is scaled
     * by 105/1000. Example: first leg 1500 and last leg 500 sum to 2000, giving 210 kJ. A one-leg
     * trip counts that leg once.
     */
    private int getKiloJoules(Trip trip) {
        float dist = 0;
        List<PartialTrip> partialTrips = trip.getPartialTrips();
        for (PartialTrip pt : partialTrips) {
            if (pt.isIndividualTransport() && pt.getMot() != 99)
                if (partialTrips.indexOf(pt) == 0 || partialTrips.indexOf(pt) == partialTrips.size() - 1)
                    dist += pt.getITDistance();
        }
        return (int) (dist / 1000.0f * 105.0f);
    }


    protected void onAppInitialized() {
        super.onAppInitialized();
        // The routing overlay is shown only after the base class has finished initialising.
        showRoutingOverlay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Ireland config must be installed before super.onCreate, which works from AppConfig.
        // Crash reporting is also set up before the base class starts.
        AppConfig.init(new IrelandCyclePlannerConfig());
        Fabric.with(this, new Crashlytics());
        super.onCreate(savedInstanceState);

        // The connection keeps hermesService, the listener and isHermesServiceRunning in step. On
        // disconnect the listener is removed before the reference is cleared, because removal
        // needs the service.
        hermesConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                hermesService = (CycleHermesService) ((HERMESService.LocalBinder) service).getService();
                // The "HermesRouting" action registered here is the one onNewIntent checks for
                // when guidance reopens this activity.
                hermesService.setMainActivityClass(IrelandCyclePlannerActivity.class, "HermesRouting");
                addHermesListener(hermesService);
                isHermesServiceRunning = true;
            }

            public void onServiceDisconnected(ComponentName className) {
                removeHermesListener(hermesService);
                hermesService = null;
                isHermesServiceRunning = false;
            }
        };
        // Sends the launch intent through the same handling as later intents, so a cold start with
        // the guidance action also binds. It must run after hermesConnection is assigned.
        onNewIntent(getIntent());
    }

    /**
     * Opened from the guidance notification ("HermesRouting"), the activity binds to the service
     * again; without BIND_AUTO_CREATE it connects only while the service is guiding.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("HermesRouting".equals(intent.getAction()))
            bindService(new Intent(this, CycleHermesService.class), hermesConnection, 0);
    }

    @Override
    protected void showHomeRegionSelectionDialog() {
        Intent intent = new Intent(this, IrelandHomeRegionSelectionActivity.class);
        startActivity(intent);
    }

    @Override
    protected void showInfoPage() {
        Intent intent = new Intent(getApplicationContext(), InfoPage.class);
        intent.putExtra("pageToDisplay", "file:///android_asset/info.html");
        startActivity(intent);
    }

    @Override
    protected void showMyTripsListPanel() {
        activateMyTripsListOverlay();
        // Uses the itTripIndiv builder set in initTripCategories to describe saved trips, so
        // categories must be initialised before this panel opens.
        IrelandTripListOverlay tlo = new IrelandTripListOverlay(getApplicationContext());
        tlo.setDescriptionBuilder(itTripIndiv);
        tlo.setPersistentTripManager(getPersistentTripManager());
        tlo.setPersistentGpxTrackManager(getPersistentGpxTrackManager());
        tlo.setOverlayListener(this);
        getMyTripsListOverlayController().pushView(tlo);
    }

    @Override
    protected void switchHomeRegionSpecificIcons() {
        // Swaps the generic cycle-hire icon for the region's variant, e.g.
        // "poi_poicyclehire_cork". activeHomeRegion must be non-null here.
        ImageHelper.setSpecificBitmap(this, "poi_poicyclehire", "poi_poicyclehire_" + activeHomeRegion.getHomeRegionName());
    }

    @Override
    public void onAvailableLevelsUpdated(View mapView, ArrayList<Integer> levels) {
    }

    @Override
    public void onContextMenuPoiDrawingClassesChanged(String drawingClass, boolean showStops) {
        // Relies on initCustomMapLayers having run. The layer is marked for repaint before the
        // base class handles the drawing class change.
        bicycleSharingLayer.setNeedsRepaint();
        super.onContextMenuPoiDrawingClassesChanged(drawingClass, showStops);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Forces the first menu item visible after the base class builds the menu, so the menu
        // must contain at least one item.
        menu.getItem(0).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice first stops active guidance. The item-specific action and the base
        // handling both run afterwards.
        if (isHermesRunning())
            turnHermesOff();
        if (item.getItemId() == R.id.menu_switch_home_region)
            showPreferences();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the region picker in a dialog. A click stores the clicked view's tag as the selected
     * home region, closes the dialog and reloads the region data.
     */
    protected void showPreferences() {
        SelectHomeRegionView hrv = new SelectHomeRegionView(this);
        final Dialog dlg = new Dialog(this);
        dlg.setContentView(hrv);
        dlg.show();
        hrv.setCityClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProfileManager.getInstance().setEfaPreference("prefs_key_selected_home_region", v.getTag());
                dlg.dismiss();
                reloadHomeRegion();
            }
        });
    }
}
