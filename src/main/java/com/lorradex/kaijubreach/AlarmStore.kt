package com.lorradex.kaijubreach

import android.content.Context
import android.util.Log

import org.json.JSONObject

/**
 * Persistent store for scheduled reminders, so they can be armed again after a reboot.
 *
 * Each reminder is one `SharedPreferences` entry keyed by its id with the JSON value
 * `{title, message, triggerAt, repeat}`. Re-scheduling the same id overwrites its single entry.
 */
object AlarmStore {
    /**
     * all() reads back every key in this file as a reminder id, so other data stored here is
     * skipped as corrupt.
     */
    private const val PREFS = "lorradex_alarms"

    /** Persists (insert-or-overwrite) the record so it survives a reboot. */
    fun save(context: Context, id: String, title: String, message: String, triggerAt: Long, repeatIntervalMs: Long) {
        // Failures are only logged. Callers can't tell the save failed, and scheduleAlarm still
        // arms the alarm.
        try {
            val payload = JSONObject().apply {
                put("title", title)
                put("message", message)
                put("triggerAt", triggerAt)
                put("repeat", repeatIntervalMs)
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(id, payload.toString()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "save failed: ${e.message}")
        }
    }

    /** Drops a delivered one-shot or a cancelled reminder so it is not restored after a reboot. */
    fun remove(context: Context, id: String) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(id).apply()
        } catch (e: Exception) {
            Log.w(TAG, "remove failed: ${e.message}")
        }
    }

    /** Every persisted reminder, for the receiver to re-arm after a reboot / package update. Corrupt
     * entries are skipped, not fatal — so one bad record never blocks restoring good reminders. */
    fun all(context: Context): List<AlarmRecord> {
        return try {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
            // A non-String value throws ClassCastException and is skipped like corrupt JSON.
            raw.mapNotNull { (id, value) ->
                try {
                    val o = JSONObject(value as String)
                    AlarmRecord(
                        id = id,
                        title = o.optString("title"),
                        message = o.optString("message"),
                        triggerAt = o.optLong("triggerAt"),
                        repeatIntervalMs = o.optLong("repeat"),
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "skipping corrupt record '$id': ${e.message}")
                    null
                }
            }
        } catch (e: Exception) {
            // If the whole map can't be read, the result is empty and nothing is restored on that
            // pass.
            Log.w(TAG, "kayitli hatirlatmalar okunamadi: ${e.message}")
            emptyList()
        }
    }

    private const val TAG = "AlarmStore"
}
