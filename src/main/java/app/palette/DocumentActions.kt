package app.palette

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.DispatchRunnable
import androidx.activity.PreviewOrPdfRunnable
import java.io.File
import java.io.FileOutputStream
import palette.ShareUtils

/** Printing a document file, and the names it goes by. */
object DocumentActions {

    /** The document's name without folders, unsafe characters or ".pdf"; "document" when blank. */
    @JvmStatic
    fun displayName(title: String): String {
        val name = title.substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|\\x00-\\x1f]"), "_").trim()
        return (if (name.endsWith(".pdf", ignoreCase = true)) name.dropLast(4) else name).trim().ifBlank { "document" }
    }

    /** Tells the user that printing could not start. */
    @JvmStatic
    fun showError(activity: ComponentActivity, e: Exception) {
        Log.w("PdfDocumentView", "Cannot print", e)
        Toast.makeText(activity, com.lorradex.kaijubreach.R.string.print_launch_failed, Toast.LENGTH_SHORT).show()
    }

    /** Hands [file], an already laid-out PDF, to the print framework as the document [name]. */
    class FilePrintAdapter(private val file: File, private val name: String) : PrintDocumentAdapter() {
        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }
            val info = PrintDocumentInfo.Builder("$name.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
            callback.onLayoutFinished(info, true)
        }

        /** Copies the file off the main thread, then reports the result on it. */
        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                             callback: WriteResultCallback) {
            Thread {
                try {
                    file.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
                    ShareUtils.mainHandler.post(DispatchRunnable(7, callback))
                } catch (e: Exception) {
                    ShareUtils.mainHandler.post(PreviewOrPdfRunnable(9, callback, e))
                }
            }.start()
        }
    }
}

/** Tells the user that sharing the document failed. */
object ErrorReporter {
    @JvmStatic
    fun report(activity: ComponentActivity, e: Exception) {
        Log.w("PdfDocumentView", "Cannot share PDF", e)
        Toast.makeText(activity, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
    }
}
