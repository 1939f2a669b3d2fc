// Stand-in for a minified Google Mobile Ads helper that AlarmReceiver calls before creating its notification channel; it does nothing.
package com.google.android.gms.ads.internal.util;

public final class p_2 {
    public static void d() {
    }
}
