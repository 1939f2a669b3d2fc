package androidx.camera.core

import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.widget.LinearLayout

import androidx.activity.ComponentActivity

import com.lorradex.kaijubreach.PdfActivity

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import u0.r_2
import u0.s0_2

import app.palette.DocumentActions
import app.palette.PdfReaderView

import x5.n_2

import y.b_2

/**
 * Callback with three uses: a surface-request resolver, a window-insets listener for the PDF
 * reader, and a file handler that hands the file to [PdfActivity] ([mode] 1) or prints it
 * (any other [mode]).
 */
class InsetsOrPrintCallback(val mode: Int, val host: Any?, val payload: Any?) : b_2.c_2, (Any?) -> Any?, r_2 {

    override fun attachCompleter(completer: b_2.a_2): Any? =
        SurfaceRequest.c(host as AtomicReference<*>, payload as String?, completer)

    /**
     * Mode 1 returns the result of launchSave. Every other mode always returns Unit.
     */
    override operator fun invoke(p1: Any?): Any? {
        when (mode) {
            1 -> return PdfActivity.launchSave(host as PdfActivity, payload as String, p1 as File)
            else -> {
                val printActivity = host as ComponentActivity
                val title = payload as String
                val pdfFile = p1 as File
                // A failure getting the print service or starting the job is shown to the user
                // instead of thrown.
                try {
                    val printManager = printActivity.getSystemService("print") as PrintManager
                    val jobName = n_2.A(DocumentActions.displayName(title), ".pdf")
                    val adapter = DocumentActions.FilePrintAdapter(pdfFile, DocumentActions.displayName(title))
                    printManager.print(jobName, adapter, PrintAttributes.Builder().build())
                } catch (e: Exception) {
                    DocumentActions.showError(printActivity, e)
                }
                return Unit
            }
        }
    }

    /** Applies the window insets as padding: the toolbar takes the top inset, the content the rest. */
    override fun d(v: View, insets: s0_2): s0_2 {
        val toolbar = host as LinearLayout?
        val self = payload as PdfReaderView
        val root = self.contentFrame
        // Per the padding calls below, a is left, b is top, c is right and d is bottom.
        val bars = insets.a.f(647)
        val bottomInset = bars.d
        val topInset = bars.b
        val rightInset = bars.c
        val leftInset = bars.a
        // With a toolbar, only the toolbar takes the top inset, so it isn't applied twice. The
        // content frame keeps the other three sides.
        if (toolbar != null) {
            toolbar.setPadding(0, topInset, 0, 0)
            root.setPadding(leftInset, 0, rightInset, bottomInset)
        } else {
            root.setPadding(leftInset, topInset, rightInset, bottomInset)
        }
        if (toolbar != null) {
            // At density 2 with a 24px left inset, the first child gets 8 + 24 = 32px of left
            // padding.
            val page = toolbar.getChildAt(0)
            if (page != null) {
                page.setPadding(self.dpToPx(4) + leftInset, 0, rightInset + self.dpToPx(4), 0)
            }
        }
        return s0_2.b
    }
}
