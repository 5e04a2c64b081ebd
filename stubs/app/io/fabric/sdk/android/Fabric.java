package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK, which no registry serves: with() only logs the kits it is given.
 */
public final class Fabric {

    private Fabric() {}

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "Stand-in started with " + kits.length + " kit(s)");
    }
}
