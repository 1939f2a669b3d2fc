package notification

import android.app.NotificationChannel
import android.app.NotificationManager

/** The channel that AlarmReceiver posts scheduled reminders on. */
object ScheduledChannel {
    fun create(): NotificationChannel = NotificationChannel(
        "lorradex_scheduled_channel",
        "Scheduled notifications",
        NotificationManager.IMPORTANCE_DEFAULT,
    )
}
