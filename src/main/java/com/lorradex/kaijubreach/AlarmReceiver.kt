package com.lorradex.kaijubreach

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.google.android.gms.ads.internal.util.NotificationChannelHelper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import notification.ScheduledChannel

/**
 * Fires scheduled reminders: posts the notification, re-arms a repeating reminder for its next
 * occurrence and drops a one-shot from `AlarmStore`. On boot, package replacement or
 * [ACTION_RESTORE] every reminder saved in `AlarmStore` is armed again, since `AlarmManager`
 * alarms do not survive a reboot.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (Intent.ACTION_BOOT_COMPLETED == action
            || Intent.ACTION_MY_PACKAGE_REPLACED == action
            || ACTION_RESTORE == action
        ) {
            rescheduleAll(context)
            return
        }

        // A broadcast without an id is ignored: no notification and no store change.
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: ""
        // A missing extra reads as 0, which means one-shot. Only a positive interval repeats.
        val repeatMs = intent.getLongExtra(EXTRA_REPEAT_INTERVAL_MS, 0L)

        showNotification(context, id, title, message)

        if (repeatMs > 0L) {
            // Recurring: re-arm the next occurrence and keep the store current so a later
            // reboot restores it.
            val nextTrigger = System.currentTimeMillis() + repeatMs
            // The next trigger counts from delivery time, not the scheduled time.
            AlarmStore.save(context, id, title, message, nextTrigger, repeatMs)
            scheduleAlarm(context, id, title, message, nextTrigger, repeatMs)
        } else {
            // One-shot: gone once fired — drop it so it is not redelivered after a reboot.
            AlarmStore.remove(context, id)
        }
    }

    private fun showNotification(context: Context, id: String, title: String, message: String) {
        // API 33+ needs the runtime notification permission; without it the notification is
        // dropped with a logged reason.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.w(TAG, "Notification '$id' dropped: POST_NOTIFICATIONS not granted")
                return
            }
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            // Creating a channel that already exists is allowed, so this runs before every
            // notification.
            nm.createNotificationChannel(ScheduledChannel.create())
        }
        val builder = NotificationLook.apply(NotificationCompat.Builder(context, CHANNEL_ID), context)
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setAutoCancel(true)
        val notif = builder.build()
        // The notification id is the reminder id's hash, so a later firing of the same reminder
        // replaces its earlier notification.
        nm.notify(id.hashCode(), notif)
    }

    companion object {
        /**
         * Senders of the restore broadcast must use this exact string.
         */
        const val ACTION_RESTORE = "com.lorradex.template.RESTORE_ALARMS"

        private const val CHANNEL_ID = "lorradex_scheduled_channel"
        private const val TAG = "AlarmReceiver"
        private const val EXTRA_ID = "id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_REPEAT_INTERVAL_MS = "repeatIntervalMs"

        /** Outcome of [scheduleAlarm] so the scheduling contract can return true/false + warning. */
        data class ScheduleOutcome(val success: Boolean, val exact: Boolean) {
            /** Non-fatal warning to surface ('' when none). */
            val warning: String
                get() = when {
                    // Failure takes precedence, so a failed alarm never reports "inexact_alarm".
                    !success -> "alarm_failed"
                    !exact -> "inexact_alarm"
                    else -> ""
                }
        }

        /** Whether exact alarms are allowed on API 31+ (always true below 31 — no permission). */
        fun canScheduleExactAlarms(context: Context): Boolean {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // If the check throws, exact alarms count as not allowed and scheduling falls back
                // to inexact.
                try { am.canScheduleExactAlarms() } catch (e: Exception) { false }
            } else true
        }

        /**
         * Re-arms every persisted reminder against the live scheduler. Called on
         * boot/package-replace and the restore action. A past one-shot whose trigger has
         * already elapsed is dropped rather than fired late; a past repeating reminder advances
         * to its next occurrence after now and is re-persisted.
         */
        fun rescheduleAll(context: Context) {
            // Now is read once, so every record is compared against the same instant.
            val now = System.currentTimeMillis()
            for (record in AlarmStore.all(context)) {
                val nextTrigger = nextTriggerAt(record.triggerAt, record.repeatIntervalMs, now)
                if (nextTrigger == null) {
                    // Expired with no future occurrence: nothing left to deliver.
                    AlarmStore.remove(context, record.id)
                    continue
                }
                // The store is rewritten only when the trigger moved, which means only for past
                // repeating reminders.
                if (nextTrigger != record.triggerAt) {
                    // Persist the advanced repeat cadence so the next reboot restores it.
                    AlarmStore.save(
                        context, record.id, record.title, record.message,
                        nextTrigger, record.repeatIntervalMs,
                    )
                }
                // The outcome is ignored here, so a failed re-arm leaves the record stored for the
                // next restore.
                armAlarm(context, record.id, record.title, record.message,
                    nextTrigger, record.repeatIntervalMs)
            }
        }

        /**
         * The time to arm for a stored reminder at restart, or null when there is nothing left to
         * deliver. A future trigger is kept as-is; a past repeating trigger advances to the first
         * occurrence strictly after [now].
         */
        internal fun nextTriggerAt(triggerAt: Long, repeatMs: Long, now: Long): Long? {
            // For a one-shot, a trigger equal to now counts as past and yields null.
            if (repeatMs <= 0L) return if (triggerAt > now) triggerAt else null
            if (triggerAt > now) return triggerAt
            val elapsed = now - triggerAt
            // With triggerAt 1000, repeat 300 and now 1600, elapsed is 600. 600 / 300 = 2, plus 1
            // gives 1000 + 900 = 1900. 1600 itself is skipped because the result must be strictly
            // after now.
            return triggerAt + (elapsed / repeatMs + 1L) * repeatMs
        }

        fun scheduleAlarm(
            context: Context,
            id: String,
            title: String,
            message: String,
            triggerAt: Long,
            repeatIntervalMs: Long = 0L,
        ): ScheduleOutcome {
            // Persist the reminder before handing it to the system, so it can be restored from
            // AlarmStore. Re-scheduling an existing id simply overwrites this single record.
            AlarmStore.save(context, id, title, message, triggerAt, repeatIntervalMs)
            return armAlarm(context, id, title, message, triggerAt, repeatIntervalMs)
        }

        /** Registers with the system scheduler: exact when allowed, else inexact. */
        private fun armAlarm(
            context: Context,
            id: String,
            title: String,
            message: String,
            triggerAt: Long,
            repeatIntervalMs: Long,
        ): ScheduleOutcome {
            return try {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java).apply {
                    putExtra(EXTRA_ID, id)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_MESSAGE, message)
                    putExtra(EXTRA_REPEAT_INTERVAL_MS, repeatIntervalMs)
                }
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code. FLAG_IMMUTABLE satisfies the API 31+ mutability requirement.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pendingIntent = PendingIntent.getBroadcast(
                    context, id.hashCode(), intent, flags,
                )

                // Below API 31 there is no exact-alarm permission to check.
                val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || canScheduleExactAlarms(context)
                if (canExact) {
                    try {
                        // This fires at triggerAt even in Doze, unlike a plain set.
                        am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerAt,
                            pendingIntent,
                        )
                        ScheduleOutcome(true, true)
                    } catch (se: SecurityException) {
                        // Exact alarm denied — fall back to the inexact setAndAllowWhileIdle
                        // path rather than drop the reminder.
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                        ScheduleOutcome(true, false)
                    }
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                    ScheduleOutcome(true, false)
                }
            } catch (e: Exception) {
                // Any failure yields (false, false). With scheduleAlarm, the record was already
                // saved, so a later restore retries it.
                Log.e(TAG, "Failed to schedule alarm", e)
                ScheduleOutcome(false, false)
            }
        }

        /** Cancels the scheduled reminder and drops it from `AlarmStore` so it is not restored. */
        fun cancelAlarm(context: Context, id: String) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // PendingIntent matching ignores extras, so this bare intent matches the armed one.
            // The request code must stay id.hashCode(), the same as in armAlarm.
            val intent = Intent(context, AlarmReceiver::class.java)

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), intent, flags)

            am.cancel(pendingIntent)
            pendingIntent.cancel()
            // The store entry is dropped even if no alarm was armed for this id.
            AlarmStore.remove(context, id)
        }
    }
}
