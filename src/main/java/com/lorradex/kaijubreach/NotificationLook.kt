/*
 * Decorates notification builders with a large icon decoded from the shell config and a tap action
 * that reopens the app. The icon is read and decoded on the first apply call and cached in
 * volatile fields for later notifications. The tap action is rebuilt from the launch intent on
 * every call.
 */
package com.lorradex.kaijubreach

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONObject

/**
 * Branded look for the app's notifications: a custom icon
 * (webViewSettings.notificationIcon, base64-encoded) and a tap action that
 * brings the app back to the foreground.
 */
internal object NotificationLook {

    @Volatile
    private var loaded = false
    @Volatile
    private var customIcon: Bitmap? = null

    private fun icon(context: Context): Bitmap? {
        // The result is cached by setting loaded, including null after a missing, empty or
        // undecodable icon, so a failed decode is not retried.
        if (!loaded) {
            customIcon = try {
                val config = JSONObject(readShellConfigJson(context))
                val b64 = config.optJSONObject("webViewSettings")
                    ?.optString("notificationIcon").orEmpty()
                if (b64.isEmpty()) {
                    null
                } else {
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    // BitmapFactory returns null for bytes that are not a decodable image, while
                    // invalid base64 throws and is caught below.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } catch (e: Exception) {
                null
            }
            loaded = true
        }
        return customIcon
    }

    private fun openAppIntent(context: Context): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and recent Android versions require FLAG_IMMUTABLE.
        return PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Brands a notification builder: custom icon + open-app tap action. */
    fun apply(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        val bmp = icon(context)
        if (bmp != null) {
            val compat = IconCompat(Icon.TYPE_BITMAP).also { it.bitmap = bmp }
            builder.largeIcon = compat.toIcon(builder.context)
        }
        // The small icon is set in both cases: Android refuses a notification without one.
        builder.notification.icon = android.R.drawable.ic_dialog_info
        openAppIntent(context)?.let { builder.contentIntent = it }
        return builder
    }
}
