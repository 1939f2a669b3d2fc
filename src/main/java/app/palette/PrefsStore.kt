package app.palette

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity

/**
 * Per-document preferences (night mode, bookmarks, last position). With no name there is no
 * store, and nothing is saved.
 */
class PrefsStore(activity: ComponentActivity, name: String?) {
    val prefs: SharedPreferences? = name?.let { activity.getSharedPreferences(it, Context.MODE_PRIVATE) }
}
