// Stand-in for an internal Google Mobile Ads helper that AlarmReceiver calls before creating its notification channel; it does nothing.
package com.google.android.gms.ads.internal.util;

public final class NotificationChannelHelper {
    public static void prepare() {
    }
}
