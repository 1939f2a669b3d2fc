/*
 * Shows a PDF in an in-app reader view. The companion's open checks the uri scheme and starts this
 * activity with accent, colour mode and secure flag as extras. onCreate reads those extras back,
 * picks light or dark system bars, builds the reader and queues the document load on the reader's
 * render executor. The instance open turns the uri into a byte stream from a content provider, the
 * bundled assets or HTTP. The HTTP connection is kept in a field so that failures and onDestroy
 * can disconnect it. Saving parks the file in pendingSave until the document picker returns a
 * target uri.
 */
package com.lorradex.kaijubreach

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.InsetsOrPrintCallback
import app.palette.PdfReaderView
import app.palette.ViewerOptions
import pdfreader.copyFileToUri
import pdfreader.suggestedName
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PdfActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_ACCENT = "pdf_accent"
        private const val EXTRA_COLOR_MODE = "pdf_color_mode"
        private const val EXTRA_SECURE = "pdf_secure"

        /**
         * True only when the uri path ends in .pdf in any letter case; a null uri or path gives
         * false, and since the query is not part of the path, "x.pdf?a=1" still matches.
         */
        fun isPdf(uri: Uri?): Boolean =
            uri?.path?.endsWith(".pdf", ignoreCase = true) == true

        /** Open the built-in reader for [uri]. Returns false if the scheme is not supported. */
        fun open(context: Context, uri: Uri, accent: Int = 0xFF2196F3.toInt(), colorMode: String = "auto", secure: Boolean = false): Boolean {
            // Only content, https and http are accepted; file and any other scheme return false
            // without starting anything.
            if (uri.scheme !in listOf("content", "https", "http")) return false
            val intent = Intent(context, PdfActivity::class.java)
                .setData(uri)
                .putExtra(EXTRA_ACCENT, accent)
                .putExtra(EXTRA_COLOR_MODE, colorMode)
                .putExtra(EXTRA_SECURE, secure)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a non-Activity context, such as an application context,
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        }
    }

    private lateinit var reader: PdfReaderView

    @Volatile
    private var connection: HttpURLConnection? = null
    private var pendingSave: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val uri = intent.data
        // lastPathSegment is decoded, so a segment such as "a%2Fb.pdf" holds a slash and
        // substringAfterLast keeps "b.pdf"; a missing or blank name falls back to the loading
        // string as the title.
        val fileName = uri?.lastPathSegment?.substringAfterLast('/')?.takeUnless { it.isBlank() }
            ?: getString(R.string.pdf_loading)
        val accent = intent.getIntExtra(EXTRA_ACCENT, 0xFF2196F3.toInt())
        val options = ViewerOptions(
            colorMode = intent.getStringExtra(EXTRA_COLOR_MODE) ?: "auto",
            allowSave = true,
            accentColor = accent,
            customTitle = fileName,
        )
        // An explicit colour mode overrides the system night mode
        val dark = when (options.colorMode) {
            "dark" -> true
            "light" -> false
            else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        // Transparent bars let the reader draw behind them; the dark style is chosen for a dark
        // background so the bar icons stay readable.
        val barStyle = if (dark) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        enableEdgeToEdge(barStyle, barStyle)
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and keeps the window out of recent-apps thumbnails.
        if (intent.getBooleanExtra(EXTRA_SECURE, false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        reader = PdfReaderView(this, options, showClose = true, includeSystemInsets = true)
        reader.onBack = PageSupplier(2, this)
        reader.document.setExportHandlers(this, InsetsOrPrintCallback(1, this, fileName))
        // Reads back what onSaveInstanceState wrote through saveDocumentState.
        reader.restoreDocumentState(savedInstanceState)
        setContentView(reader)

        onBackPressedDispatcher.addCallback(this) {
            closeIfReaderDone()
        }

        // The cookie for the document's own url is passed on to the load so that the HTTP request
        // in input can send it.
        val cookie = uri?.let { CookieManager.getInstance().getCookie(it.toString()) }
        val pdfView = reader.document
        val source = ValueSupplier(this, uri, cookie)
        val load = DeferredAction(2, pdfView, source)
        // The load may start only once; loaded is set before the work is queued, so a repeat call
        // fails here.
        check(!pdfView.loaded) { "Document is already open" }
        pdfView.loaded = true
        pdfView.renderExecutor.execute(androidx.camera.core.PdfLoadOrSplashRunnable(7, load, pdfView))
    }

    /** Resolve [uri] to a byte stream, dropping any open connection on failure. */
    fun open(uri: Uri?, cookie: String?): InputStream = try {
        // A missing data uri makes requireNotNull throw IllegalArgumentException, which the catch
        // rethrows like any other failure.
        requireNotNull(uri).let { input(it, cookie) }
    } catch (e: Exception) {
        // Only the HTTP branch sets connection, so for content and asset uris this usually does
        // nothing.
        connection?.disconnect()
        throw e
    }

    /**
     * Branch order matters: the local-asset https case must be tested before the generic https
     * branch, or bundled files would be fetched over the network.
     */
    private fun input(uri: Uri, cookie: String?): InputStream = when {
        uri.scheme == "content" ->
            contentResolver.openInputStream(uri) ?: error("Cannot open PDF")

        // https://appassets.androidplatform.net/assets/www/... is served from the bundled assets
        uri.scheme == "https" && uri.host == TrustedOrigins.LOCAL_HOST &&
            uri.path?.startsWith("/assets/www/") == true -> {
            // "/assets/www/doc.pdf" becomes "www/doc.pdf", a path relative to the assets root.
            val assetPath = uri.path!!.substringAfter("/assets/")
            // Any ".." segment is rejected so the path cannot climb out of the assets tree;
            // require throws IllegalArgumentException.
            require(assetPath.split('/').none { it == ".." })
            assets.open(assetPath)
        }

        uri.scheme in listOf("https", "http") -> {
            // Kept in the @Volatile field so that onDestroy and the failure path in open can
            // disconnect it.
            connection = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 15 s to connect, 20 s of silence between reads.
                connectTimeout = 15_000
                readTimeout = 20_000
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
            }
            // Reading inputStream performs the request; an error status throws IOException here,
            // and open's catch then disconnects.
            connection!!.inputStream
        }

        else -> error("Unsupported PDF address")
    }

    fun launchSave(title: String, file: File) {
        // Only one save can be pending, so a second call replaces the first file.
        pendingSave = file
        try {
            // launch can throw, for example when no app handles CreateDocument; the parked file is
            // then dropped and a toast is shown.
            saveLauncher.launch(suggestedName(title))
        } catch (_: Exception) {
            pendingSave = null
            Toast.makeText(this, R.string.pdf_save_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * finish runs only when resetZoomIfZoomed returns false, so back first undoes zoom and closes
     * only on a later press.
     */
    private fun closeIfReaderDone() {
        if (!reader.document.resetZoomIfZoomed()) finish()
    }

    /**
     * As a property initializer this registers during construction, before the activity starts,
     * which registerForActivityResult requires.
     */
    private val saveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { uri -> onSaveUriChosen(uri) }

    private fun onSaveUriChosen(uri: Uri?) {
        // With no file pending this returns at once; a null uri from a cancelled picker still
        // clears pendingSave without copying.
        val file = pendingSave ?: return
        pendingSave = null
        if (uri != null) copyFileToUri(this, file, uri)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        reader.saveDocumentState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Stops any HTTP transfer still running before the reader is released.
        connection?.disconnect()
        reader.release()
        super.onDestroy()
    }
}
