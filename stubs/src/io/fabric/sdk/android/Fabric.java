// Stand-in for the Fabric entry point: no crash reporting service here, so with() does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
