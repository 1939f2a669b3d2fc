package pdfreader

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.lorradex.kaijubreach.R
import palette.ShareUtils
import java.io.File

/** The name offered in the save dialog for a document titled [title]. */
fun suggestedName(title: String): String = ShareUtils.toFileName(title)

/** Writes [file] to the document the user picked; a failure is shown as a toast. */
fun copyFileToUri(context: Context, file: File, uri: Uri): Boolean = try {
    val out = context.contentResolver.openOutputStream(uri) ?: error("Cannot open $uri")
    out.use { stream -> file.inputStream().use { it.copyTo(stream) } }
    true
} catch (e: Exception) {
    Toast.makeText(context, R.string.pdf_save_failed, Toast.LENGTH_SHORT).show()
    false
}
