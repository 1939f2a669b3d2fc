/*
 * Robolectric tests that drive PdfActivity and its PdfReaderView/PdfView through real intents,
 * clicks, menus and dialogs. A PdfRenderer shadow makes every open fail, so a loaded viewer ends
 * on its error screen. Tests that need pages call ready(), which runs DocumentReadyTask directly
 * with a chosen page count. A PrintManager shadow records print jobs in a static list that is
 * cleared before each test. loaded() waits for the viewer's render executor to finish its first
 * task, and settle() advances the main looper so delayed posts run.
 */
package app.palette

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorradex.kaijubreach.AppTest
import com.lorradex.kaijubreach.PdfActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The PDF viewer: opened from the page, its document copied, its chrome, page grid, prefs and file actions. */
@Config(shadows = [PdfViewerTest.NoPdfRenderer::class, PdfViewerTest.RecordingPrintManager::class])
class PdfViewerTest : AppTest() {

    /** This host has no native PDF library: opening a document fails as on a device that cannot render it. */
    @Implements(PdfRenderer::class)
    class NoPdfRenderer {
        /**
         * Throwing here makes every PdfRenderer open fail, so loading always ends on the error
         * text unless a test calls ready().
         */
        @Implementation
        fun __constructor__(@Suppress("UNUSED_PARAMETER") fd: ParcelFileDescriptor): Unit = throw IOException("no PDF renderer in this host")
    }

    /** The host's print service: records the jobs handed to it. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, @Suppress("UNUSED_PARAMETER") attributes: PrintAttributes?): PrintJob? {
            // Stores the job name and its adapter so tests can lay out and write the document
            // themselves. Returning null hands back no PrintJob.
            jobs += name to adapter
            return null
        }
    }

    companion object {
        /**
         * Static because Robolectric creates the shadow instances itself, not the test.
         * serveDocument clears the list before each test.
         */
        val jobs = ArrayList<Pair<String, PrintDocumentAdapter>>()
    }

    /**
     * The test document is read once per test instance from the resources next to this class.
     */
    private val doc = javaClass.getResourceAsStream("tiny.pdf")!!.readBytes()
    private val content = Uri.parse("content://docs.test/tiny.pdf")

    @Before
    fun serveDocument() {
        jobs.clear()
        // Each read gets a fresh stream over the same bytes, so every viewer in a test can copy
        // the whole document.
        shadowOf(app.contentResolver).registerInputStreamSupplier(content) { ByteArrayInputStream(doc) }
    }

    /**
     * setup() takes the activity through create, start and resume, so the loader has started when
     * this returns.
     */
    private fun viewer(uri: Uri? = content, intent: Intent = Intent(app, PdfActivity::class.java).setData(uri)): ActivityController<PdfActivity> =
        Robolectric.buildActivity(PdfActivity::class.java, intent).setup()

    /**
     * Relies on the activity's content view having the reader as its first child.
     */
    private val PdfActivity.reader get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PdfReaderView

    /** Waits for the loader thread, then runs what it posted. */
    private fun loaded(activity: PdfActivity): PdfView {
        val view = activity.reader.document
        val end = System.currentTimeMillis() + 10_000
        // completedTaskCount stays 0 while the loader task is still running. The wait is capped at
        // ten seconds, and idle() then runs what the loader posted.
        while (view.renderExecutor.completedTaskCount == 0L && System.currentTimeMillis() < end) Thread.sleep(10)
        idle()
        return view
    }

    /** What the loader posts once a renderer has opened the copy: [pages] pages, A4-shaped. */
    private fun ready(view: PdfView, file: File = view.renderFile!!, pages: Int = 12): PdfView {
        // Runs the task on the test thread with an empty SparseArray. The default of 12 pages is
        // what the page-turn and grid assertions count on.
        DocumentReadyTask(view, file, pages, SparseArray()).run()
        settle()
        return view
    }

    /**
     * Advancing the looper clock by 600 ms lets delayed work posted after page jumps and clicks
     * run before assertions.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Depth-first list of this view, then each child subtree in order.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * first throws if no view has the description, which fails the test.
     */
    private fun View.described(res: Int): View = all().first { it.contentDescription == context.getString(res) }

    /**
     * Only shown views count, so texts of hidden chrome are left out.
     */
    private fun View.texts(): List<String> = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun View.withText(text: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    private fun request(url: Uri) = object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pdfLinkInThePageOpensTheViewerWhichShowsItsErrorScreen() {
        val activity = start()
        val web = activity.webView
        val link = Uri.parse("https://appassets.androidplatform.net/assets/www/x.pdf")
        // true means the WebView does not load the link itself; the app started the viewer
        // instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(link)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PdfActivity::class.java.name, intent.component!!.className)
        assertEquals(link, intent.data)
        assertEquals("auto", intent.getStringExtra("pdf_color_mode"))
        // The read grant lets the viewer open the link's data.
        assertNotEquals(0, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val pdf = viewer(intent = intent).get()
        val view = loaded(pdf)
        assertTrue("x.pdf" in pdf.reader.texts())
        // The bundle holds no x.pdf: the copy stays empty and the spinner gives way to the error.
        assertEquals(0L, view.renderFile!!.length())
        assertEquals(View.GONE, view.loadingProgressBar.visibility)
        assertEquals(pdf.getString(R.string.kpv_load_failed), view.tvProgress.text.toString())
        // On the error screen, back has no zoom to undo, so it finishes the activity.
        pdf.onBackPressed()
        assertTrue(pdf.isFinishing)
    }

    @Test
    fun onlyPdfPathsOfSupportedSchemesOpenTheViewer() {
        // The check ignores case and the query, but a name ending in another extension after .pdf
        // is rejected.
        assertTrue(PdfActivity.isPdf(Uri.parse("https://example.test/docs/Report.PDF?session=1")))
        assertFalse(PdfActivity.isPdf(Uri.parse("https://example.test/docs/report.pdf.html")))
        assertFalse(PdfActivity.isPdf(null))
        // The file scheme is refused, and nothing is started.
        assertFalse(PdfActivity.open(app, Uri.parse("file:///sdcard/a.pdf")))
        assertNull(shadowOf(app).nextStartedActivity)

        // Opening from a non-activity context adds NEW_TASK. secure maps to FLAG_SECURE, and
        // colorMode "dark" gives dark chrome.
        assertTrue(PdfActivity.open(app, content, colorMode = "dark", secure = true))
        val intent = shadowOf(app).nextStartedActivity
        assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val pdf = viewer(intent = intent).get()
        assertNotEquals(0, pdf.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertTrue(loaded(pdf).darkChrome)
    }

    @Test
    fun eachSourceIsCopiedToACacheFileThatClosingDeletes() {
        val controller = viewer()
        val view = loaded(controller.get())
        val copy = view.renderFile!!
        assertEquals(app.cacheDir, copy.parentFile)
        assertTrue(copy.name.startsWith("pdf_document_") && copy.name.endsWith(".pdf"))
        assertArrayEquals(doc, copy.readBytes())
        // The copy is byte-identical, yet loading still fails, because no renderer can open it
        // here.
        assertEquals(app.getString(R.string.kpv_load_failed), view.tvProgress.text.toString())
        controller.pause().stop().destroy()
        // Destroy shuts the executor down. Waiting for it ensures the deleting work has run before
        // the file is checked.
        assertTrue(view.renderExecutor.awaitTermination(5, TimeUnit.SECONDS))
        assertFalse(copy.exists())

        fun copied(url: String): ByteArray {
            val c = viewer(Uri.parse(url))
            // The bytes are read before the viewer is destroyed, because destroying deletes the
            // copy.
            return loaded(c.get()).renderFile!!.readBytes().also { c.pause().stop().destroy() }
        }
        val assets = "https://appassets.androidplatform.net/assets/www/"
        assertArrayEquals(app.assets.open("www/index.html").readBytes(), copied(assets + "index.html"))
        // A path that climbs out of www with ../ yields an empty copy instead of the asset.
        assertEquals(0, copied(assets + "../www/index.html").size)

        val cookies = ArrayList<String?>()
        // Port 0 picks a free port. The handler records each request's Cookie header and serves
        // the document only at /doc.pdf, with a 404 for anything else.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                cookies += ex.requestHeaders.getFirst("Cookie")
                val body = doc.takeIf { ex.requestURI.path == "/doc.pdf" }
                ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The download must carry the WebView's cookie for this origin.
            CookieManager.getInstance().setCookie(base, "session=abc")
            assertArrayEquals(doc, copied("$base/doc.pdf"))
            // single() also shows that exactly one request reached the server so far.
            assertEquals("session=abc", cookies.single())
            // A 404 response leaves an empty copy.
            assertEquals(0, copied("$base/gone.pdf").size)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun backUndoesTheZoomFirstAndTheCloseButtonCloses() {
        val pdf = viewer().get()
        val view = ready(loaded(pdf))
        val list = view.recyclerView
        val t = SystemClock.uptimeMillis()
        // Two tap pairs 150 ms apart at the same point make a double tap, which zooms the list to
        // 2.5.
        for ((at, action) in listOf(0 to MotionEvent.ACTION_DOWN, 50 to MotionEvent.ACTION_UP, 150 to MotionEvent.ACTION_DOWN, 200 to MotionEvent.ACTION_UP)) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 100f, 100f, 0))
        }
        assertTrue(list.isZoomed())
        // The first back press undoes the zoom and keeps the activity open; the second one
        // finishes.
        pdf.onBackPressed()
        assertFalse(list.isZoomed())
        assertFalse(pdf.isFinishing)
        pdf.onBackPressed()
        assertTrue(pdf.isFinishing)

        val other = viewer().get()
        // The skip button closes the viewer without waiting for a load.
        other.reader.described(R.string.pdf_reader_skip).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun pageTurnsStayWithinTheDocument() {
        val pdf = viewer().get()
        val view = ready(loaded(pdf))
        val reader = pdf.reader
        val previous = reader.described(R.string.pdf_prev_page)
        val next = reader.described(R.string.pdf_next_page)
        assertEquals(0, view.currentPage)
        // The indicator is one-based, and previous is disabled on the first page.
        assertTrue("1 / 12" in reader.texts())
        assertFalse(previous.isEnabled)

        next.performClick(); settle()
        assertEquals(1, view.currentPage)
        assertTrue("2 / 12" in reader.texts() && previous.isEnabled)
        // turnPage is relative and goToPage is absolute. Both clamp to 0..11 for 12 pages.
        view.turnPage(4); settle()
        assertEquals(5, view.currentPage)
        view.goToPage(40); settle()
        assertEquals(11, view.currentPage)
        assertFalse(next.isEnabled)
        view.turnPage(1); settle()
        assertEquals(11, view.currentPage)
        view.goToPage(-3); settle()
        assertEquals(0, view.currentPage)
        view.turnPage(-1); settle()
        assertEquals(0, view.currentPage)
    }

    @Test
    fun pageGridFiltersBookmarksAndJumpsToTheTappedPage() {
        val pdf = viewer().get()
        val view = ready(loaded(pdf))
        val reader = pdf.reader
        // Zero-based pages 4 and 8 are bookmarked; the grid labels them 5 and 9.
        for (page in listOf(4, 8)) {
            view.goToPage(page); settle()
            reader.described(R.string.pdf_bookmark_add).performClick()
        }
        view.goToPage(2); settle()

        reader.described(R.string.select_page_hint).performClick(); settle()
        val dialog = ShadowDialog.getLatestDialog() as PaletteDialog
        val root = dialog.window!!.decorView
        val grid = root.all().filterIsInstance<RecyclerView>().single()
        fun labels() = grid.all().filterIsInstance<TextView>().map { it.text.toString() }
        // The grid's summary line starts with the page count.
        assertTrue(root.texts().any { it.startsWith("12 pages · ") })
        assertEquals(listOf("1", "2", "3"), labels().take(3))
        // The current page (index 2, label "3") is shown in bold.
        assertEquals(Typeface.BOLD, grid.withText("3").typeface.style)

        root.withText("Bookmarks (2)").performClick(); settle()
        assertEquals(listOf("5", "9"), labels())
        (grid.withText("9").parent as View).performClick(); settle()
        assertFalse(dialog.isShowing)
        assertEquals(8, view.currentPage)

        // The page is bookmarked: the button now removes it, and the grid's filter shows its empty state.
        reader.described(R.string.pdf_bookmark_remove).performClick()
        // Removing a bookmark confirms it with a toast.
        assertEquals(app.getString(R.string.kpv_bookmark_removed), lastToast())
        view.goToPage(4); settle()
        reader.described(R.string.pdf_bookmark_remove).performClick()
        reader.described(R.string.select_page_hint).performClick(); settle()
        val again = ShadowDialog.getLatestDialog().window!!.decorView
        again.withText("Bookmarks (0)").performClick(); settle()
        // With both bookmarks removed, the bookmark filter shows the empty-state text.
        assertTrue(app.getString(R.string.pdf_grid_empty) in again.texts())
    }

    @Test
    fun bookmarksNightAndPositionAreKeptInTheDocumentsPrefs() {
        val pdf = viewer().get()
        val file = loaded(pdf).renderFile!!
        val prefs = app.getSharedPreferences("doc", Context.MODE_PRIVATE)
        // The stored list contains spaces, a non-number and a page beyond 12. The reader keeps
        // only 2 and 7, sorted. The stored night=false wins over the nightMode "on" option.
        prefs.edit().putString("bookmarks", "7, 2,x,40").putBoolean("night", false).putInt("page", 5).commit()

        val reader = PdfReaderView(pdf, ViewerOptions(nightMode = "on"), "doc")
        pdf.setContentView(reader)
        val view = ready(reader.document, file)
        assertEquals(listOf(2, 7), view.bookmarkedPages)
        assertFalse(view.isNightModeState)
        assertEquals(5, view.currentPage)

        reader.described(R.string.pdf_bookmark_add).performClick()
        // Adding zero-based page 5 writes the sorted list, comma-joined. The toast shows it
        // one-based, as 6.
        assertEquals("2,5,7", prefs.getString("bookmarks", null))
        assertEquals(app.getString(R.string.kpv_bookmark_added, 6), lastToast())
        // The display-mode button toggles night mode and writes it to the prefs.
        reader.described(R.string.pdf_reader_display_mode).performClick()
        assertTrue(prefs.getBoolean("night", false))
        view.goToPage(3); settle()
        view.savePosition()
        // savePosition stores the zero-based current page.
        assertEquals(3, prefs.getInt("page", -1))

        // Restored instance state beats the stored position.
        val state = Bundle().apply { putInt("pdf_document_page", 9); putBoolean("pdf_document_night", false); putBoolean("pdf_reader_layout_chrome", false) }
        // State is restored before ready() runs, so page 9 and the hidden chrome come from the
        // bundle.
        val restored = PdfReaderView(pdf, ViewerOptions(), "doc").apply { restoreDocumentState(state) }
        pdf.setContentView(restored)
        ready(restored.document, file)
        assertEquals(9, restored.document.currentPage)
        assertFalse(restored.document.isNightModeState)
        // With the chrome off, the container of the navigation buttons is invisible.
        assertEquals(View.INVISIBLE, restored.described(R.string.pdf_next_page).parent.let { it as View }.visibility)
        val saved = Bundle().also { restored.saveDocumentState(it) }
        assertEquals(9, saved.getInt("pdf_document_page"))
        assertFalse(saved.getBoolean("pdf_reader_layout_chrome"))

        // Without rememberPosition the stored page (now the restored reader's 9) is neither used nor overwritten.
        assertEquals(9, prefs.getInt("page", -1))
        val forgetful = PdfReaderView(pdf, ViewerOptions(rememberPosition = false), "doc")
        pdf.setContentView(forgetful)
        ready(forgetful.document, file)
        // Without rememberPosition the reader starts on the first page.
        assertEquals(0, forgetful.document.currentPage)
        forgetful.document.savePosition()
        assertEquals(9, prefs.getInt("page", -1))
    }

    @Test
    fun overflowMenuSavesSharesAndPrintsTheDocument() {
        val pdf = viewer().get()
        ready(loaded(pdf))
        assertEquals(View.VISIBLE, pdf.reader.described(R.string.pdf_more_options).visibility)
        fun choose(id: Int) {
            pdf.reader.described(R.string.pdf_more_options).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            // Exactly four menu items appear. The test uses 5 to save, 4 to share and 6 to print.
            assertEquals(listOf(1, 4, 5, 6), (0 until menu.menu.size()).map { menu.menu.getItem(it).itemId })
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
        }

        choose(5)
        val create = shadowOf(pdf).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("application/pdf", create.type)
        // The suggested title comes from the document's name.
        assertEquals("tiny.pdf", create.getStringExtra(Intent.EXTRA_TITLE))
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://docs.test/saved.pdf")
        shadowOf(app.contentResolver).registerOutputStream(target, out)
        // Returning the picked uri makes the viewer copy its file there.
        shadowOf(pdf).receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        assertArrayEquals(doc, out.toByteArray())
        // Discards any activity started so far, so the later poll finds the share chooser.
        shadowOf(pdf).nextStartedActivity

        choose(4)
        var chooser: Intent? = null
        val end = System.currentTimeMillis() + 10_000
        // The share copy is prepared off the main thread, so the test polls and idles until the
        // chooser is started.
        while (chooser == null && System.currentTimeMillis() < end) { Thread.sleep(10); idle(); chooser = shadowOf(pdf).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", stream.authority)
        // The shared copy lives in cacheDir/pdf_share under the document's name and is offered
        // through the app's FileProvider authority.
        assertArrayEquals(doc, File(app.cacheDir, "pdf_share/tiny.pdf").readBytes())

        choose(6)
        val (job, adapter) = jobs.single()
        assertEquals("tiny.pdf", job)
        var info: PrintDocumentInfo? = null
        // Lays out with no previous attributes and captures the document info the adapter reports.
        adapter.onLayout(null, PrintAttributes.Builder().build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, null)
        assertEquals("tiny.pdf", info!!.name)
        val printed = File.createTempFile("printed", ".pdf", app.cacheDir)
        var written = false
        ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_WRITE_ONLY).use { fd ->
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { written = true }
            })
            val stop = System.currentTimeMillis() + 10_000
            // onWrite may finish on another thread, so the test polls and idles for up to ten
            // seconds while the descriptor is open.
            while (!written && System.currentTimeMillis() < stop) { Thread.sleep(10); idle() }
        }
        // The printed output is exactly the original bytes.
        assertArrayEquals(doc, printed.readBytes())
    }
}
