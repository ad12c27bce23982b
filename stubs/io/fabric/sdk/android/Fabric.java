// Stand-in for Fabric, the crash-reporting SDK's host, which no registry serves: the kits it is
// given (the Crashlytics stand-in) keep what they get on this device, so there is nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Does nothing here, where Fabric.with initializes each kit it is given.
     */
    public static void with(Context context, Object... kits) {
    }
}
