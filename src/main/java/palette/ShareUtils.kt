package palette

import android.os.Handler
import android.os.Looper
import app.palette.DocumentActions

/** Helpers for sharing a document file. */
object ShareUtils {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** The file name a shared copy gets: the display name plus ".pdf". */
    @JvmStatic
    fun toFileName(name: String): String = DocumentActions.displayName(name) + ".pdf"
}
