// Stand-in for the Play services banner size: names a size only, since no banner is ever shown here.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
