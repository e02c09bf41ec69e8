/*
 * Drives the map on the main screen under Robolectric against one EfaStubServer shared by all
 * tests, started in @BeforeClass and stopped, with its override property cleared, in @AfterClass.
 * Each test builds a fresh activity through mapAt, which places the map at a given centre and
 * zoom. Layers load their markers asynchronously, so await polls the map's markers by overlay
 * origin while running the main looper until the expected count is present. The tests check
 * minimum zoom levels, info window text and colours, context menu category toggles, disruption
 * notes and parking objects asked for after taps, drags and viewport changes.
 */
package com.ixvatro.IrelandCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stubs.EfaStubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.AddInfoOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.ParkingObjectOverlay;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map's layers on the main screen against the EFA stand-in: bike-share stations, POI categories, disruption notes and parking objects. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    /**
     * Static because one server serves every test of the class; the override property points the
     * activity's configuration at it.
     */
    private static EfaStubServer efa;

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

    /** The main screen (which installs the Ireland config) with its map at x, y and zoom. */
    private static IrelandCyclePlannerActivity mapAt(double x, double y, int zoom) {
        // setup() takes the activity through create, start and resume before the map is centred
        // and zoomed, so the layers see the final viewport as a change.
        IrelandCyclePlannerActivity activity = Robolectric.buildActivity(IrelandCyclePlannerActivity.class).setup().get();
        activity.getMapView().setMapCenter(new Odv(null, x, y));
        activity.getMapView().setZoomLevel(zoom);
        return activity;
    }

    /**
     * Calls equals on origin, so markers whose origin is null are skipped without error.
     */
    private static List<Marker> markers(MapView map, String origin) {
        List<Marker> found = new ArrayList<Marker>();
        for (Marker m : map.getMarkers()) {
            if (origin.equals(m.getOverlayOrigin())) found.add(m);
        }
        return found;
    }

    /** Waits (at most 5 s) until count markers of origin are on map, and returns them. */
    private static List<Marker> await(MapView map, String origin, int count) throws InterruptedException {
        // Each round sleeps 10 ms for the background request and then idles the main looper so
        // results posted to it reach the map; after about 5 s it returns what is there, letting
        // the caller's assertions report a shortfall.
        for (int i = 0; i < 500 && markers(map, origin).size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return markers(map, origin);
    }

    @Test
    public void bikeStationsInViewShowColouredAvailability() throws Exception {
        IrelandCyclePlannerActivity activity = mapAt(715800, 265700, 9);
        MapView map = activity.getMapView();
        // The 300 ms give a request time to arrive if one were made at zoom 9, so the empty check
        // below means something.
        Thread.sleep(300);
        assertTrue(markers(map, "VehicleSharingLayer").isEmpty()); // below Map_VehicleSharing_MinZoomlevel 10

        map.setZoomLevel(10); // 640 x 828 m shown: Princes Street and Golden Lane are within 414 m
        List<Marker> stations = await(map, "VehicleSharingLayer", 2);
        assertEquals(2, stations.size());
        // Markers are in the order the layer added them; the second one is Golden Lane.
        Marker golden = stations.get(1);
        assertEquals("Golden Lane", golden.odv.getName());
        assertSame(ImageHelper.getBitmap(activity, "poi_poicyclehire"), golden.odv.getIcon());

        // The click listener opens the info window, whose text holds three lines with colour spans
        // on the counts.
        golden.getOnMarkerClickListener().onMarkerClick(golden, map);
        TextView info = (TextView) golden.getInfoView();
        assertTrue(golden.isInfoWindowShown());
        assertEquals("Golden Lane\n0 bikes available\n20 free stands", info.getText().toString());
        Spanned text = (Spanned) info.getText();
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(0xffff0000, colours[0].getForegroundColor());
        // The first colour span covers exactly the "0 bikes available" line; the second span's
        // colour is checked on the next line.
        assertEquals("0 bikes available", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());
        assertEquals(0xff00b64e, colours[1].getForegroundColor());
        assertEquals(14 * activity.getResources().getDisplayMetrics().scaledDensity, info.getTextSize(), 0.01); // TooltipView
    }

    @Test
    public void contextMenuTogglesCategoriesAndRepaintsStations() throws Exception {
        // At zoom 10 both the POI layer and the bike-share layer show a marker at this centre.
        IrelandCyclePlannerActivity activity = mapAt(716500, 265800, 10);
        MapView map = activity.getMapView();
        assertEquals("Pearse Street Bike Repair", await(map, "POILayer", 1).get(0).odv.getName()); // draw class 22
        Marker station = await(map, "VehicleSharingLayer", 1).get(0);

        // ContextMenuBuilder collects the items the map adds to its context menu, so they can be
        // read and performed like a real menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        map.createContextMenu(menu);
        assertEquals("Bike shops and repairs", menu.getItem(0).getTitle());
        assertTrue(menu.getItem(0).isChecked());
        assertFalse(menu.getItem(1).isChecked());
        // Performing the first item unchecks "Bike shops and repairs": its category becomes
        // invisible and its POI markers go.
        menu.performItemAction(menu.getItem(0), 0);

        assertFalse(activity.getPoiCategories().get(0).isVisible());
        assertTrue(markers(map, "POILayer").isEmpty());
        assertFalse(map.getMarkers().contains(station)); // the stations are asked again
        // The station marker is a new object after the stations are asked again, but it is the
        // same station by name.
        assertEquals(station.odv.getName(), await(map, "VehicleSharingLayer", 1).get(0).odv.getName());

        menu.performItemAction(menu.getItem(1), 0); // "Repair stands and pumps", draw classes 23 and 24
        assertEquals("Westland Row Repair Stand", await(map, "POILayer", 1).get(0).odv.getName());
        menu.performItemAction(menu.getItem(2), 0); // "Bike parking", draw class 25
        // The parking POI is the second of two markers, so the repair stand from the previous
        // toggle is still shown.
        assertEquals("Trinity Bike Parking", await(map, "POILayer", 2).get(1).odv.getName());
    }

    @Test
    public void addInfoOverlayShowsNotesWithPlaceAndValidity() throws Exception {
        IrelandCyclePlannerActivity activity = mapAt(715800, 265700, 10);
        MapView map = activity.getMapView();
        // The AddInfoOverlay is added by hand; the activity does not add it itself.
        map.getLayers().add(new AddInfoOverlay(activity, activity.getMapConfig(), map));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first heartbeat asks

        List<Marker> notes = await(map, "AddInfoOverlay", 4); // N-4 has ended and has no place
        assertEquals(4, notes.size());
        Marker closed = notes.get(2);
        assertEquals("Cycle lane closed", closed.odv.getName());
        // The description is the note text followed by a line naming the validity, with a start
        // before "until" and an end after it.
        assertTrue(closed.odv.getDescription().matches("The quays cycle lane is closed at O'Connell Bridge\\.\n\\S.* until \\S.*"));
        // "roadworks" has no icon of its own
        assertSame(ImageHelper.getBitmap(activity, "map_disruption_information"), closed.odv.getIcon());
        assertSame(ImageHelper.getBitmap(activity, "map_disruption_information"), notes.get(3).odv.getIcon()); // no symbol type
    }

    @Test
    public void parkingObjectsFromZoom13WithOccupancyIconAndDetailsOnTap() throws Exception {
        IrelandCyclePlannerActivity activity = mapAt(715550, 265350, 12); // on Jervis Street Car Park
        MapView map = activity.getMapView();
        map.getLayers().add(new ParkingObjectOverlay(activity, activity.getMapConfig(), map));
        Thread.sleep(300);
        assertTrue(markers(map, "ParkingObjectOverlay").isEmpty()); // 18 levels - 5 = 13

        // The count is read before zooming in, so the final assertion counts only the requests
        // made from here on.
        int asked = efa.getRequestCount("XML_PARKOBJECT_REQUEST");
        map.setZoomLevel(13);
        Marker park = await(map, "ParkingObjectOverlay", 1).get(0);
        int occ = Integer.parseInt(park.odv.getAttribute("PARKING_RT_OCC"));
        int free = Integer.parseInt(park.odv.getAttribute("PARKING_RT_FREE"));
        // The same rule the icon follows: with occupancy 50 and 20 free it is "_low", with 95 and
        // 20 free "_high", and with 95 and 5 free "_full".
        String level = occ < 90 && free > 10 ? "_low" : occ < 100 && free > 10 ? "_high" : "_full";
        assertSame(ImageHelper.getBitmap(activity, "parking_house" + level), park.odv.getIcon());

        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the centre of the map, where the car park lies, form a
        // tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // past the double-tap timeout
        // The sub-description reads "Please wait" until the object's details arrive from the
        // second request; polls up to about 5 s.
        for (int i = 0; i < 500 && park.getSubDescription().startsWith("Please wait"); i++) Thread.sleep(10);
        // The trend text varies, so everything after "Trend: " is cut off before comparing.
        assertEquals("Parking spaces: 680\nFree spaces: " + free + "\nOccupancy: " + occ + "%\nTrend:\n", park.getSubDescription().replaceAll("Trend: .*", "Trend:"));
        assertTrue(park.isInfoWindowShown());
        assertEquals(asked + 2, efa.getRequestCount("XML_PARKOBJECT_REQUEST")); // the area once, then the tapped object
    }

    @Test
    public void parkingObjectsAreAskedForWhenADragEndsOrTheViewportIsSet() throws Exception {
        IrelandCyclePlannerActivity activity = mapAt(715490, 265350, 13); // 60 m west of the car park, 4 px a metre
        MapView map = activity.getMapView();
        map.getLayers().add(new ParkingObjectOverlay(activity, activity.getMapConfig(), map));
        Thread.sleep(300);
        assertTrue(markers(map, "ParkingObjectOverlay").isEmpty()); // 51 m around the centre are asked

        long t = SystemClock.uptimeMillis();
        // Dragging 240 px to the left at 4 px a metre moves the centre 60 m east, from 715490 to
        // 715550, onto the car park.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 200, 0));
        assertEquals(715550, map.getMapCenterOdv().getCoordX(), 0.01);
        // The request is made when the drag ends, not during the move; before the up event no
        // marker appears.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 200, 0));
        assertEquals("Jervis Street Car Park", await(map, "ParkingObjectOverlay", 1).get(0).odv.getName());

        map.setMapCenter(new Odv(null, 715800, 266050)); // from code, at the same zoom
        Marker drury = await(map, "ParkingObjectOverlay", 2).get(1);
        assertEquals("Drury Street Car Park", drury.odv.getName());
        map.setZoomLevel(14);
        map.setZoomLevel(13); // back out: the markers go and are asked for anew
        // The zoom change removed the earlier markers, so the Drury Street marker found afterwards
        // is a new object.
        assertFalse(map.getMarkers().contains(drury));
        assertEquals("Drury Street Car Park", await(map, "ParkingObjectOverlay", 1).get(0).odv.getName());
    }
}
