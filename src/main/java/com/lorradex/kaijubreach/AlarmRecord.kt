package com.lorradex.kaijubreach

/** The full scheduling data of one reminder, replayed into the AlarmManager on restore. */
data class AlarmRecord(
    val id: String,
    val title: String,
    val message: String,
    val triggerAt: Long,
    val repeatIntervalMs: Long,
)
