// Stand-in for the Crashlytics kit: no crash reporting service here, so it does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
