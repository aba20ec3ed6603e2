// Stand-in for the GCM client registrar: no push service here, so the device is never registered
// and there is nothing to record.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** The registration id: always "", as for a device that is not registered. */
    public static String getRegistrationId(Context context) {
        return "";
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
    }
}
