/*
 * Checks the reminder path end to end: AlarmReceiver.scheduleAlarm arms AlarmManager and records
 * each reminder in AlarmStore, firing an alarm posts a notification on the scheduled channel, and
 * a boot broadcast re-arms what the store still holds. Alarms are fired and inspected through
 * Robolectric shadows, and idle lets the receiver's work finish before the store and notifications
 * are read. The last test points readShellConfigJson and the receiver at a context whose assets
 * come from a temporary APK, so a branded notification icon can be checked. NotificationLook's
 * loaded flag is cleared around every test so each one reads the config afresh.
 */
package com.lorradex.kaijubreach

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.drawable.Icon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AlarmTest : AppTest() {

    /**
     * Getters, so each use wraps the current system service.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** NotificationLook reads the config once per process; each test starts, and leaves, with it unread. */
    @Before
    @After
    fun forgetIcon() {
        // Resets NotificationLook's loaded field by reflection; setBoolean with a null receiver
        // only works because the field is static.
        NotificationLook::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun scheduledReminderIsDeliveredOnItsChannelAndOpensTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // The id's hashCode becomes the notification id, as the lookups below show; the two alarms
        // trigger 5 and 9 seconds from now.
        AlarmReceiver.scheduleAlarm(app, "once", "Title", "Body", now + 5_000)
        // The last argument, 60_000, makes this reminder repeat every minute.
        AlarmReceiver.scheduleAlarm(app, "daily", "Again", "Body 2", now + 9_000, 60_000)
        assertEquals(listOf(now + 5_000, now + 9_000), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())

        // Time is sampled on both sides of firing because the repeat is re-armed from the delivery
        // time, not from its original trigger.
        val firedFrom = System.currentTimeMillis()
        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        idle()
        val firedTo = System.currentTimeMillis()

        val posted = notifications.getNotification("once".hashCode())
        assertEquals("lorradex_scheduled_channel", posted.channelId)
        assertEquals("Title", posted.extras.getCharSequence("android.title").toString())
        assertEquals("Body", posted.extras.getCharSequence("android.text").toString())
        val tap = shadowOf(posted.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(WebViewActivity::class.java.name, tap.savedIntent.component!!.className)
        assertNull(posted.getLargeIcon())
        assertNotNull(notifications.getNotification("daily".hashCode()))
        assertEquals("lorradex_scheduled_channel", (app.getSystemService(NotificationManager::class.java)).getNotificationChannel("lorradex_scheduled_channel").id)

        // The one-shot is gone; the repeating one is re-armed one interval after delivery and kept.
        val stored = AlarmStore.all(app)
        assertEquals(listOf("daily"), stored.map { it.id })
        val next = stored.single().triggerAt
        // If delivery happened at t, the next trigger is t + 60_000, so it must fall in the
        // sampled window shifted by one interval.
        assertTrue(next in firedFrom + 60_000..firedTo + 60_000)
        assertEquals(listOf(next), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun withoutNotificationPermissionTheReminderIsDroppedButStillConsumed() {
        // POST_NOTIFICATIONS is not granted here, so nothing is posted, yet the stored entry is
        // still removed.
        AlarmReceiver.scheduleAlarm(app, "once", "Title", "Body", System.currentTimeMillis() + 1_000)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        assertEquals(0, notifications.allNotifications.size)
        assertTrue(AlarmStore.all(app).isEmpty())
        // A broadcast without an id does nothing.
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun bootReArmsStoredRemindersDroppingExpiredOnesAndAdvancingRepeats() {
        val now = System.currentTimeMillis()
        // The expired one-shot (interval 0) is dropped and the future one kept; the repeat, 25 s
        // late with a 10 s interval, moves forward by whole intervals: -25_000 + 3 × 10_000 gives
        // now + 5_000.
        AlarmStore.save(app, "expired", "t", "m", now - 1_000, 0)
        AlarmStore.save(app, "future", "t", "m", now + 40_000, 0)
        AlarmStore.save(app, "repeat", "t", "m", now - 25_000, 10_000)
        // A malformed JSON value in the store's preferences must be skipped without stopping the
        // boot scan; it is absent from the result.
        app.getSharedPreferences("lorradex_alarms", Context.MODE_PRIVATE).edit().putString("corrupt", "{").commit()

        // The implicit boot broadcast goes to whichever registered receiver handles it; idle lets
        // it finish.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()

        val stored = AlarmStore.all(app).associate { it.id to it.triggerAt }
        assertEquals(mapOf("future" to now + 40_000, "repeat" to now + 5_000), stored)
        assertEquals(listOf(now + 5_000, now + 40_000), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
        // The earliest alarm's intent carries the repeat's id as its id extra.
        assertEquals("repeat", shadowOf(alarms.scheduledAlarms.minBy { it.triggerAtTime }.operation).savedIntent.getStringExtra("id"))
    }

    @Test
    fun configIsReadFromConfigJsonAndBrandsNotificationsWithItsIcon() {
        // The shipped app has no runtime.cache: the plain config.json is read.
        assertEquals(app.assets.open("www/config.json").reader().readText(), readShellConfigJson(app))

        // An undecodable runtime.cache also falls back to config.json, whose icon becomes the large icon.
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        val config = """{"webViewSettings":{"notificationIcon":"$png"}}"""
        val site = siteWith("www/runtime.cache" to "not a config", "www/config.json" to config)
        // readShellConfigJson returns the config.json text unchanged when runtime.cache cannot be
        // used.
        assertEquals(config, readShellConfigJson(site))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The site context is passed so the receiver reads the branded config; the grant made on
        // app covers it, since site wraps app, and an intent with only id and title is enough to
        // post.
        AlarmReceiver().onReceive(site, Intent().putExtra("id", "branded").putExtra("title", "T"))
        val posted = notifications.getNotification("branded".hashCode())
        assertEquals(Icon.TYPE_BITMAP, posted.getLargeIcon().type)
        // The small icon stays the platform info drawable even when a large icon comes from the
        // config.
        assertEquals(android.R.drawable.ic_dialog_info, posted.smallIcon.resId)
    }

    /** A context whose assets are the given files, as a build with another config would ship. */
    private fun siteWith(vararg files: Pair<String, String>): Context {
        // Entries go under assets/ in a zip so AssetManager reads the temporary file like an APK's
        // assets.
        val apk = File.createTempFile("site", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((name, text) in files) {
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(text.toByteArray())
            }
        }
        // AssetManager's constructor and addAssetPath are reached by reflection to load that file.
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Only getAssets is overridden; every other call goes through to app.
        return object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
    }
}
