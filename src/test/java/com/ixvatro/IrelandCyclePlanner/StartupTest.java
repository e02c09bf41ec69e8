/*
 * Runs the app the way a user would, under Robolectric: start-up, the home region choice at first
 * run and from the menu, a trip search for each category, and the info page. One EfaStubServer
 * serves the whole class; it starts before the first test, and the server override property points
 * the app at it until all tests have finished. Before each test both the EFA and the app
 * preference sets are emptied. A test therefore starts as a first run unless startIn stores a
 * region first. Search results are awaited by idling the main looper until each category's
 * container holds a trip view.
 */
package com.ixvatro.IrelandCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.InfoPage;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stubs.EfaStubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The app as a user runs it from StartupScreen: start, home region, trips and the info page. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static EfaStubServer efa;
    /**
     * The saved EFA preference set, where the selected home region is stored under
     * prefs_key_selected_home_region.
     */
    private SharedPreferences efaPrefs;

    @BeforeClass
    public static void startServer() throws Exception {
        efa = new EfaStubServer();
        efa.start();
        // Set once for the class, so every activity built in these tests reaches the stub server.
        System.setProperty(AppConfig.SERVER_OVERRIDE_PROPERTY, efa.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(AppConfig.SERVER_OVERRIDE_PROPERTY);
        efa.stop();
    }

    @Before
    public void clearProfile() {
        // The manager is a singleton that may still hold an earlier test's values, so its sets are
        // emptied rather than replaced.
        ProfileManager pm = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        efaPrefs = pm.getEfaPreferences();
        efaPrefs.edit().clear().commit();
        pm.getAppPreferences().edit().clear().commit();
    }

    private IrelandCyclePlannerActivity startIn(String region) {
        // The region is stored before the activity is built, so the main screen starts with it
        // already chosen.
        efaPrefs.edit().putString("prefs_key_selected_home_region", region).commit();
        return Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
    }

    @Test
    public void startupOpensMainScreenWithIrelandMapAndRoutingPanel() {
        StartupScreen startup = Robolectric.buildActivity(StartupScreen.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(IrelandCyclePlannerActivity.class.getName(), next.getComponent().getClassName());
        // StartupScreen finishes itself as soon as it has started the main screen.
        assertTrue(startup.isFinishing());

        IrelandCyclePlannerActivity main = Robolectric.buildActivity(IrelandCyclePlannerActivity.class, next).setup().get();
        assertTrue(AppConfig.getInstance() instanceof IrelandCyclePlannerConfig);
        assertEquals(main.getPackageName(), ImageHelper.PACKAGE);
        MapView map = main.getMapView();
        // A delta of 0 means the map centre must match exactly.
        assertEquals(715100, map.getMapCenterOdv().getCoordX(), 0);
        assertEquals(265815, map.getMapCenterOdv().getCoordY(), 0);
        assertEquals(4, map.getZoomLevel());
        // Three categories; in the search test below, index 0 is cycle only, index 1 is cycle on
        // public transport and index 2 is hire cycle.
        assertEquals(3, main.getTripCategories().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.routing_panel).getVisibility());
    }

    @Test
    public void firstRunAsksForHomeRegionAndTakesIt() {
        ActivityController<IrelandCyclePlannerActivity> controller = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup();
        IrelandCyclePlannerActivity main = controller.get();
        // clearProfile left no region stored, so the main screen requests the selection screen.
        Intent select = shadowOf(main).getNextStartedActivity();
        assertEquals(IrelandHomeRegionSelectionActivity.class.getName(), select.getComponent().getClassName());

        IrelandHomeRegionSelectionActivity selection = Robolectric.buildActivity(IrelandHomeRegionSelectionActivity.class, select).setup().get();
        // One click stores the region name in lower case and finishes the selection screen.
        selection.findViewById(R.id.selectbutton_cork).performClick();
        assertTrue(selection.isFinishing());
        assertEquals("cork", efaPrefs.getString("prefs_key_selected_home_region", null));

        // Going through pause, stop, restart, start and resume imitates returning from the
        // selection screen, and only after this does the main screen show Cork.
        controller.pause().stop().restart().start().resume();
        assertEquals("cork", main.getActiveHomeRegion().getHomeRegionName());
        assertEquals(567576, main.getMapView().getMapCenterOdv().getCoordX(), 0);
        assertEquals(428019, main.getMapView().getMapCenterOdv().getCoordY(), 0);
        // For Cork, the hire-cycle POI name with the region suffix gives the same image as the
        // plain name.
        assertTrue(ImageHelper.getBitmap(main, "poi_poicyclehire_cork").sameAs(ImageHelper.getBitmap(main, "poi_poicyclehire")));
        // The hire-cycle category customises MOT 107 with a region-specific name, here
        // hirecycle_cork.
        assertEquals("hirecycle_cork", main.getTripCategories().get(2).getMotCustomization(107));
    }

    @Test
    public void switchHomeRegionFromMenu() {
        IrelandCyclePlannerActivity main = startIn("dublin");
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_switch_home_region));
        // The switch opens a dialog rather than an activity, so getLatestDialog finds it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int white = main.getResources().getColor(R.color.white);
        // The current region's button is drawn in white and the other buttons are not.
        assertEquals(white, ((Button) dialog.findViewById(R.id.selectbutton_dublin)).getCurrentTextColor());
        assertFalse(white == ((Button) dialog.findViewById(R.id.selectbutton_galway)).getCurrentTextColor());

        // A pick in the dialog saves the region, closes the dialog and updates the running screen
        // at once, with none of the lifecycle steps that the first-run path needs.
        dialog.findViewById(R.id.selectbutton_galway).performClick();
        assertEquals("galway", efaPrefs.getString("prefs_key_selected_home_region", null));
        assertFalse(dialog.isShowing());
        assertEquals("galway", main.getActiveHomeRegion().getHomeRegionName());
        assertEquals(530094, main.getMapView().getMapCenterOdv().getCoordX(), 0);
        assertEquals("hirecycle_galway", main.getTripCategories().get(2).getMotCustomization(107));
    }

    @Test
    public void searchPlansATripPerChosenCategoryWithItsDescription() throws Exception {
        IrelandCyclePlannerActivity main = startIn("dublin");
        ProfileManager.getInstance().setEfaPreference("changeSpeed", "fast"); // a trip setting of the profile
        // Reset copies the saved value into the current set, which is why the trip query checked
        // at the end carries changeSpeed fast.
        ProfileManager.getInstance().resetCurrentPreferences();
        main.getTripCategories().get(1).getCheckBox().performClick();
        main.getTripCategories().get(2).getCheckBox().performClick();
        // After the clicks, the hire-cycle category is stored as an app preference.
        assertEquals("true", ProfileManager.getInstance().getAppPreference("Categories.HireCycle"));
        ViewGroup results = main.findViewById(R.id.routing_results);
        TextView message = main.findViewById(R.id.routing_message);

        ((EditText) main.findViewById(R.id.routing_destination)).setText("Pearse");
        main.findViewById(R.id.routing_search).performClick();
        // With only a destination, the search stops with the enter-origin message and adds no
        // results.
        assertEquals(main.getString(R.string.routing_enter_origin), message.getText().toString());
        assertEquals(0, results.getChildCount());

        ((EditText) main.findViewById(R.id.routing_origin)).setText("Jervis");
        main.findViewById(R.id.routing_search).performClick();
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper so that results
        // posted from the background search get shown; it stops once all three categories show a
        // trip.
        for (int i = 0; i < 200 && !(shown(results, 0) && shown(results, 1) && shown(results, 2)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each category container has another view at index 0 and its trip view at index 1.
        TripView cycleOnly = tripView(results, 0);
        TripView cycleOnPt = tripView(results, 1);
        TripView hireCycle = tripView(results, 2);
        assertTrue(cycleOnly instanceof ITTripView);
        assertEquals(1, cycleOnly.getTrip().getPartialTrips().size());
        // The cycle-only text begins with the climb taken from TotalUpwardMeters and ends with 0 g
        // of CO2 saved; the public-transport trip instead reports its TotalCO2Emission.
        assertTrue(cycleOnly.getDescription().startsWith("Climb: " + attr(cycleOnly.getTrip(), "TotalUpwardMeters") + " m<br>Energy: "));
        assertTrue(cycleOnly.getDescription().endsWith("CO2 saved: 0 g"));
        assertFalse(cycleOnPt instanceof ITTripView);
        assertTrue(cycleOnPt.getDescription().endsWith("CO2 saved: " + attr(cycleOnPt.getTrip(), "TotalCO2Emission") + " g"));
        // The hire-cycle trip appends bike and stand availability as coloured HTML lines.
        assertTrue(hireCycle.getDescription().endsWith(
                "<br/><font color=#ffbc2c>2 bikes available</font><br/><font color=#00b64e>18 free stands</font>"));
        // The second leg of the hire-cycle trip uses the icon of the active Dublin region.
        assertTrue(hireCycle.getLegIcon(hireCycle.getTrip().getPartialTrips().get(1)).sameAs(ImageHelper.getBitmap(main, "hirecycle_dublin")));
        assertEquals("fast", efa.getLastTripQuery().get("changeSpeed"));
        assertEquals("1", efa.getLastTripQuery().get("itOptionsActive"));
    }

    private static boolean shown(ViewGroup results, int category) {
        // True once the container has more than one child, that is, once a trip view has been
        // added after its first child.
        return ((ViewGroup) results.getChildAt(category)).getChildCount() > 1;
    }

    private static TripView tripView(ViewGroup results, int category) {
        return (TripView) ((ViewGroup) results.getChildAt(category)).getChildAt(1);
    }

    private static String attr(Trip trip, String name) {
        return trip.getGenericAttributes().get(name);
    }

    @Test
    public void infoPageShowsInfoAsset() throws Exception {
        IrelandCyclePlannerActivity main = startIn("dublin");
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The first menu item is visible once the menu has been created.
        assertTrue(menu.getItem(0).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_info));
        // The info item starts InfoPage through an intent; the page is built from that recorded
        // intent.
        InfoPage page = Robolectric.buildActivity(InfoPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The shadow WebView records the last URL passed to it.
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        assertEquals("file:///android_asset/info.html", url);
        // the page is in the app's assets
        String html = new String(page.getAssets().open(url.substring("file:///android_asset/".length())).readAllBytes(), "UTF-8");
        assertTrue(html.contains("<h1>Ireland Cycle Planner</h1>"));
    }
}
