package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK, which is not served as a plain jar: it only keeps
 * the kits it is handed, so that the app's set-up runs. Nothing is reported anywhere.
 */
public class Fabric {
    private static Fabric singleton;
    private final Context context;
    private final Object[] kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        singleton = new Fabric(context, kits);
        return singleton;
    }
}
