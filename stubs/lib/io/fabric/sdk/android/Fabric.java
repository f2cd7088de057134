package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/** Stand-in for Fabric: with() records the kits it starts in android.util.Log. */
public class Fabric {
    private static Fabric singleton;

    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) { this.kits = kits; }

    public static Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            // Logs each kit instead of starting it as Fabric does.
            for (Crashlytics kit : kits)
                Log.i("Fabric", "Initializing Crashlytics" + (kit.getCore().isDisabled() ? " (disabled)" : "") + " for " + context.getPackageName());
        }
        return singleton;
    }
}
