/*
 * Runs one start of the app whose output is printed lines and a PNG file. It binds the app to
 * local EfaStubServer and PushStubServer instances before any activity exists: startPushStandIn
 * rewrites the notification request classes' static URL fields, and run sets the server override
 * property, so the app's first requests already go to these servers. run then follows each
 * recorded intent in turn, drives the lifecycle by hand, and lets layout and background work
 * settle. Only after that does it read, print and draw the main screen. The property is cleared
 * and both servers are stopped at the end of run.
 */
package com.ixvatro.IrelandCyclePlanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.json.notification.NotificationDelaysAndCancellationRequest;
import com.ixvatro.efa.json.notification.NotificationDisordersRequest;
import com.ixvatro.efa.json.notification.NotificationStopReportsRequest;
import com.ixvatro.efa.json.notification.NotificationTimetableChangesRequest;
import com.ixvatro.stubs.EfaStubServer;
import com.ixvatro.stubs.PushStubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test: it asserts nothing): starts the app under Robolectric as
 * a user would, against the stand-in servers on loopback. StartupScreen is launched, its intent is
 * followed to the main screen, the first-run home region selection is answered with Dublin, and
 * the main screen is printed and saved as target/screenshot-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class RunApp {
    /** Starts the push stand-in and points every push URL field at its paths. */
    static PushStubServer startPushStandIn() throws Exception {
        PushStubServer push = new PushStubServer();
        push.start();
        // All push URLs share this base, and each field adds its own suffix; the disorders field,
        // for example, ends in /Subscribe/Service/tenant/Register.
        String tenant = push.getBaseUrl() + "/Subscribe/Service/tenant";
        // A subscribe URL and its unsubscribe URL differ only in the Subscribe or Unsubscribe path
        // segment.
        NotificationDelaysAndCancellationRequest.NOTIFICATION_DELAY_AND_CANCELLATION_SUBSCRIBE_URL = tenant + "/Subscribe/Service";
        NotificationDelaysAndCancellationRequest.NOTIFICATION_DELAY_AND_CANCELLATION_UNSUBSCRIBE_URL = tenant + "/Unsubscribe/Service";
        NotificationTimetableChangesRequest.NOTIFICATION_TIMETABLE_CHANGES_SUBSCRIBE_URL = tenant + "/Subscribe/Service";
        NotificationTimetableChangesRequest.NOTIFICATION_TIMETABLE_CHANGES_UNSUBSCRIBE_URL = tenant + "/Unsubscribe/Service";
        NotificationStopReportsRequest.NOTIFICATION_STOP_REPORTS_SUBSCRIBE_URL = tenant + "/Subscribe/Stop";
        NotificationStopReportsRequest.NOTIFICATION_STOP_REPORTS_UNSUBSCRIBE_URL = tenant + "/Unsubscribe/Stop";
        NotificationDisordersRequest.NOTIFICATION_DISORDERS_REGISTER_URL = tenant + "/Register";
        return push;
    }

    @Test
    public void run() throws Exception {
        EfaStubServer efa = new EfaStubServer();
        efa.start();
        PushStubServer push = startPushStandIn();
        // Set after the EFA server starts, because it needs that server's base URL, and before any
        // activity is built, so it is in place when the app installs its config.
        System.setProperty(AppConfig.SERVER_OVERRIDE_PROPERTY, efa.getBaseUrl());
        System.out.println("EFA stand-in at " + efa.getBaseUrl() + ", push stand-in at " + push.getBaseUrl());

        // setup drives the activity through create, start and resume; the intent StartupScreen
        // sends is recorded by Robolectric rather than started.
        StartupScreen startup = Robolectric.buildActivity(StartupScreen.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        System.out.println("StartupScreen opens " + next.getComponent().getClassName());
        // The main activity is built from the recorded intent so it receives whatever
        // StartupScreen put into it; the controller is kept for the lifecycle steps below.
        ActivityController<IrelandCyclePlannerActivity> controller = Robolectric.buildActivity(IrelandCyclePlannerActivity.class, next).setup();
        IrelandCyclePlannerActivity main = controller.get();

        Intent select = shadowOf(main).getNextStartedActivity();
        // A null intent means the main screen asked for no selection screen, and the region step
        // is skipped.
        if (select != null) {
            System.out.println("First run: the main screen opens " + select.getComponent().getClassName() + "; choosing Dublin");
            IrelandHomeRegionSelectionActivity selection = Robolectric.buildActivity(IrelandHomeRegionSelectionActivity.class, select).setup().get();
            selection.findViewById(R.id.selectbutton_dublin).performClick();
            // Cycling through pause to resume imitates returning from the selection screen, so the
            // main activity picks up the region that was just stored.
            controller.pause().stop().restart().start().resume();
        }
        View decor = main.getWindow().getDecorView();
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        // Forty passes, 50 ms apart (about 2 s), lay the decor view out at full display size and
        // idle the main looper, which gives work posted back to the UI thread time to arrive
        // before the screen is read.
        for (int i = 0; i < 40; i++) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        MapView map = main.getMapView();
        System.out.println("Main screen: " + main.getClass().getSimpleName() + ", home region "
                + (main.getActiveHomeRegion() == null ? "none" : main.getActiveHomeRegion().getHomeRegionName()));
        // The map's centre coordinates, zoom and layer and marker counts are read only after the
        // settling loop.
        System.out.println("Map: centre " + map.getMapCenterOdv().getCoordX() + ", " + map.getMapCenterOdv().getCoordY() + ", zoom "
                + map.getZoomLevel() + ", " + map.getLayers().size() + " layers, " + map.getMarkers().size() + " markers");
        System.out.println("Routing panel:");
        print(main.findViewById(R.id.routing_panel), "  ");

        // GraphicsMode NATIVE on the class makes drawing the decor view put real pixels into this
        // display-sized ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot-main.png");
        // mkdirs creates target when it is missing; try-with-resources closes the stream even if
        // compress throws.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + width + "x" + height + ")");

        System.clearProperty(AppConfig.SERVER_OVERRIDE_PROPERTY);
        efa.stop();
        push.stop();
    }

    /** Prints the texts (and hints of empty fields) of the visible views under view. */
    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped with its whole subtree, since the recursion
        // below is never reached for it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is also a TextView; an empty one prints its hint in
        // brackets instead of a blank line.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView) {
            // Check boxes are TextViews as well and get an [x] or [ ] prefix for their state;
            // other text views get none.
            String state = view instanceof android.widget.CheckBox ? (((android.widget.CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + state + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed with the same indent, so the output is a flat list rather
                // than a tree.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
