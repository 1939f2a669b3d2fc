/*
 * Bundles three callback roles in one class, each reading host and payload through its own casts:
 * a surface-request resolver, a finished-file handler and a window-insets listener. The interface
 * the caller uses decides which role runs, and only the file handler looks at mode. The casts fail
 * at run time when host or payload do not match the role in use.
 */
package androidx.camera.core

import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.widget.LinearLayout

import androidx.activity.ComponentActivity
import androidx.concurrent.futures.CallbackToFutureAdapter

import com.lorradex.kaijubreach.PdfActivity

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import app.palette.DocumentActions
import app.palette.PdfReaderView

import kotlin.jvm.internal.Intrinsics

/**
 * Callback with three uses: a surface-request resolver, a window-insets listener for the PDF
 * reader, and a file handler that hands the file to [PdfActivity] ([mode] 1) or prints it
 * (any other [mode]).
 */
class InsetsOrPrintCallback(val mode: Int, val host: Any?, val payload: Any?) : CallbackToFutureAdapter.Resolver<Any?>, (Any?) -> Any?, OnApplyWindowInsetsListener {

    /**
     * Here payload is cast as a nullable String, while the print path below casts it as non-null.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? =
        SurfaceRequest.c(host as AtomicReference<*>, payload as String?, completer)

    override operator fun invoke(p1: Any?): Any? {
        when (mode) {
            // Returns whatever launchSave returns, not Unit.
            1 -> return (host as PdfActivity).launchSave(payload as String, p1 as File)
            else -> {
                val printActivity = host as ComponentActivity
                val title = payload as String
                val pdfFile = p1 as File
                try {
                    // Any failure from here to the print call goes to showError instead of
                    // propagating, including the PrintManager cast. The casts just above sit
                    // outside the try and are not covered.
                    val printManager = printActivity.getSystemService("print") as PrintManager
                    // Builds the job name from the display name; for example, a display name of
                    // "report" gives "report.pdf".
                    val jobName = Intrinsics.stringPlus(DocumentActions.displayName(title), ".pdf")
                    val adapter = DocumentActions.FilePrintAdapter(pdfFile, DocumentActions.displayName(title))
                    // The attributes builder is left empty, so the print dialog starts from
                    // defaults.
                    printManager.print(jobName, adapter, PrintAttributes.Builder().build())
                } catch (e: Exception) {
                    DocumentActions.showError(printActivity, e)
                }
                return Unit
            }
        }
    }

    /** Applies the window insets as padding: the toolbar takes the top inset, the content the rest. */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val toolbar = host as LinearLayout?
        val self = payload as PdfReaderView
        val root = self.contentRoot
        val bars = insets.getInsets(647)
        val bottomInset = bars.bottom
        val topInset = bars.top
        val rightInset = bars.right
        val leftInset = bars.left
        // The toolbar branch leaves the root's top padding at 0, so the top inset is not applied
        // twice.
        if (toolbar != null) {
            toolbar.setPadding(0, topInset, 0, 0)
            root.setPadding(leftInset, 0, rightInset, bottomInset)
        } else {
            root.setPadding(leftInset, topInset, rightInset, bottomInset)
        }
        if (toolbar != null) {
            // For example, with a 24 px left inset and 4 dp equal to 12 px, the first child's left
            // padding is 36 px.
            val page = toolbar.getChildAt(0)
            if (page != null) {
                page.setPadding(self.dpToPx(4) + leftInset, 0, rightInset + self.dpToPx(4), 0)
            }
        }
        // Returns CONSUMED, so views further down get no insets from this pass.
        return WindowInsetsCompat.CONSUMED
    }
}
