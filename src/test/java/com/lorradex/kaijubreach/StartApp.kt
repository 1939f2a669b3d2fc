/*
 * Runs the app's launch activity under Robolectric as a command-line host. It grants the
 * permissions named in -Dgrant, reports a Wi-Fi network with internet and puts -Duri on the launch
 * intent. It then performs each -Dcalls entry against the WebView's JavaScript interfaces or the
 * UI, and can save the top window as a PNG. After the launch and after each call, report drains
 * the main looper and prints new toasts, dialogs, notifications, alarms and started activities,
 * and playLoads plays every pending WebView load through the app's clients. Shadows replace the
 * WebView and the PDF renderer, printing scripts and drawing blank pages.
 */
package com.lorradex.kaijubreach

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * The start: runs the app under Robolectric, doing the host's part and no more.
 * mvn -q test -Dtest=StartApp [-Duri=...] [-Dgrant=CAMERA,...] [-Dcalls='getDeviceInfo(); vibrate(200)'] [-Dscreenshot=out.png]
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartApp.PrintingWebView::class, StartApp.PlainPdfRenderer::class, StartApp.PlainPdfPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /** Robolectric copies its fonts from the first fonts/ on the class path, which is the app's own package fonts: give it its jar's. */
    class JarFontsLoader : DefaultNativeRuntimeLoader() {
        /**
         * Only the lookup of "fonts/" is redirected, to the first fonts/ URL that lives inside a
         * jar; first throws NoSuchElementException if none does. The original context class loader
         * is restored in finally, so a failing load does not leave the override in place.
         */
        override fun ensureLoaded() {
            val thread = Thread.currentThread()
            val loader = thread.contextClassLoader
            val fonts = loader.getResources("fonts/").toList().first { it.protocol == "jar" }
            thread.contextClassLoader = object : ClassLoader(loader) {
                override fun getResource(name: String): URL? = if (name == "fonts/") fonts else super.getResource(name)
            }
            try { super.ensureLoaded() } finally { thread.contextClassLoader = loader }
        }
    }

    /**
     * Stands in for the native PDF library this host lacks: the page count and each page's size come from the
     * document's own page objects (their /MediaBox); a file with no page fails to open. Pages draw blank.
     */
    @Implements(PdfRenderer::class)
    class PlainPdfRenderer {
        /**
         * The real renderer this shadow belongs to, handed to each page's constructor in openPage
         * so the page can find its size in sizes.
         */
        @RealObject private lateinit var renderer: PdfRenderer
        /**
         * Width to height of each page object, in the order the objects appear in the file;
         * getPageCount is its size.
         */
        val sizes = ArrayList<Pair<Int, Int>>()

        @Implementation
        fun __constructor__(fd: ParcelFileDescriptor) {
            val channel = FileInputStream(fd.fileDescriptor).channel
            // The whole file is read as ISO-8859-1, which maps every byte to one char, so the
            // regexes can scan binary content without a decoding failure.
            val text = String(ByteBuffer.allocate(channel.size().toInt()).also { channel.read(it, 0) }.array(), Charsets.ISO_8859_1)
            val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)""")
            // Each match is the body of one object, from obj to the nearest endobj. The \b after
            // Page keeps /Type /Pages tree nodes out, since the s continues the word.
            for (obj in Regex("""\bobj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL).findAll(text)) {
                if (!Regex("""/Type\s*/Page\b""").containsMatchIn(obj.value)) continue
                // A page without its own box inherits its page tree's.
                val (x1, y1, x2, y2) = (box.find(obj.value) ?: box.find(text) ?: throw IOException("page without a MediaBox"))
                    .destructured.toList().map { it.toFloat() }
                // Sizes round to whole units: a box [0 0 595.28 841.89] gives 595 to 842.
                sizes += (x2 - x1).roundToInt() to (y2 - y1).roundToInt()
            }
            // A file without any page object fails here, so opening it throws IOException.
            if (sizes.isEmpty()) throw IOException("not a PDF document")
        }

        @Implementation
        fun getPageCount(): Int = sizes.size

        /**
         * Builds a real Page through its (renderer, index) constructor by reflection; Robolectric
         * routes that to PlainPdfPage's __constructor__, which reads the size from this shadow's
         * sizes, so an index past the last page fails there with IndexOutOfBoundsException.
         */
        @Implementation
        fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index))

        @Implementation
        fun close() {}
    }

    /** A page of [PlainPdfRenderer]: a white page with a thin grey frame. */
    @Implements(PdfRenderer.Page::class)
    class PlainPdfPage {
        /**
         * Width to height of this page, set once when the page is constructed.
         */
        private var size = 0 to 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<PlainPdfRenderer>(renderer).sizes[index]
        }

        @Implementation
        fun getWidth(): Int = size.first

        @Implementation
        fun getHeight(): Int = size.second

        @Implementation
        fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, @Suppress("UNUSED_PARAMETER") mode: Int) {
            val canvas = Canvas(bitmap)
            // A null clip makes the whole bitmap the destination.
            val dest = clip ?: Rect(0, 0, bitmap.width, bitmap.height)
            val page = RectF(0f, 0f, size.first.toFloat(), size.second.toFloat())
            canvas.clipRect(dest)
            // With no transform the page fills the destination, as on a device.
            canvas.concat(transform ?: Matrix().apply { setRectToRect(page, RectF(dest), Matrix.ScaleToFit.FILL) })
            // FILL scales each axis on its own: a 612 by 792 page into a 306 by 396 bitmap scales
            // by 0.5 both ways, so the white fill covers the whole destination.
            canvas.drawRect(page, Paint().apply { color = Color.WHITE })
            // A default Paint has stroke width 0, so the frame is a hairline at any scale.
            canvas.drawRect(page, Paint().apply { color = Color.GRAY; style = Paint.Style.STROKE })
        }

        @Implementation
        fun close() {}
    }

    /** Robolectric's WebView runs no page: every script the app evaluates in it is printed instead; loads wait for the launcher. */
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        /**
         * Set by every loadUrl and reload; playLoads clears it before playing a load and keeps
         * looping while a callback sets it again.
         */
        var loadPending = false

        @Implementation
        override fun loadUrl(url: String?) {
            loadPending = true
            super.loadUrl(url)
        }

        @Implementation
        override fun reload() {
            loadPending = true
            super.reload()
        }

        @Implementation
        override fun evaluateJavascript(script: String?, callback: android.webkit.ValueCallback<String>?) {
            // Scripts that carry an eventName and a payload print as events, the payload cut to
            // 300 chars; any other script prints with whitespace collapsed, cut to 120 chars.
            val event = script?.let { Regex("""var eventName = "(.*?)";\s*var payload = (.*?);\n""").find(it) }
            println(if (event != null) "  event ${event.groupValues[1]} ${event.groupValues[2].let { if (it.length > 300) it.take(300) + "…" else it }}"
                else "  page <- ${script?.replace(Regex("\\s+"), " ")?.take(120)}")
            // The script is still passed on, so Robolectric still records it.
            super.evaluateJavascript(script, callback)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Activities in start order: webView always looks in the first, topActivity in the last one
     * not finishing.
     */
    private val activities = ArrayList<Activity>()
    /**
     * toasts, dialogs and alarms count what printNews has already printed, so each pass prints
     * only the new ones.
     */
    private var toasts = 0
    private var dialogs = 0
    /**
     * Tag and id of each notification already printed; a notification posted again under the same
     * pair is not printed twice.
     */
    private val notifications = HashSet<Pair<String?, Int>>()
    private var alarms = 0
    /**
     * ShadowToast keeps a toast's text in a private field, read by reflection for each printed
     * toast.
     */
    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }

    @Test
    fun start() {
        // A bare name gets the android.permission. prefix, so CAMERA becomes
        // android.permission.CAMERA; a name containing a dot is granted as written.
        System.getProperty("grant")?.split(',')?.filter { it.isNotBlank() }?.forEach {
            shadowOf(app).grantPermissions(if ('.' in it) it.trim() else "android.permission.${it.trim()}")
        }
        // The host is online, on Wi-Fi, as a phone would be.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The capabilities are attached to the active network, so checks of that network see Wi-Fi
        // with internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The launcher intent of the app's own package; -Duri, when given, becomes its data as a
        // deep link would arrive.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("uri")?.let { launch.data = Uri.parse(it) }
        startActivity(launch)
        val web = webView()
        println("loaded: ${shadowOf(web).lastLoadedUrl}")
        // ShadowWebView keeps added interfaces in a private map; its keys are the names a page
        // could call.
        val interfaces = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
            .apply { isAccessible = true }.get(shadowOf(web)) as Map<*, *>
        println("javascript interfaces: ${interfaces.keys.sortedBy { it.toString() }}")
        // Each call is followed by report and playLoads, so its effects are printed and the loads
        // it caused played before the next call runs.
        for (call in splitCalls(System.getProperty("calls") ?: "")) {
            println("> $call")
            println("  = ${perform(call)}")
            report()
            playLoads()
        }
        System.getProperty("screenshot")?.let { path ->
            val root = topWindow()
            // Width and height are at least 1, since a bitmap of size 0 cannot be created when the
            // window measures 0.
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${File(path).absolutePath}")
        }
    }

    /**
     * Builds the activity named by the intent's component and takes it through setup (create,
     * start, resume, visible), records it, then prints what it did and plays the page load it
     * asked for. The intent must name a component.
     */
    private fun startActivity(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        activities += Robolectric.buildActivity(cls, intent).setup().get()
        report()
        playLoads()
    }

    /** What the WebView does with each page the app told it to load or reload: a page elsewhere is fetched, and fails as it would. */
    private fun playLoads() {
        // A load that a callback starts sets loadPending again and is played on the next round; a
        // null lastLoadedUrl ends the loop.
        val web = webView()
        val shadow = Shadow.extract<PrintingWebView>(web)
        while (shadow.loadPending) {
            shadow.loadPending = false
            val url = shadow.lastLoadedUrl ?: return
            shadow.webViewClient?.onPageStarted(web, url, null)
            report()
            // Only http and https pages off the local host are fetched; the local site and other
            // schemes go straight to the finish callbacks.
            if (Uri.parse(url).scheme in listOf("http", "https") && Uri.parse(url).host != TrustedOrigins.LOCAL_HOST) {
                val request = mainFrameRequest(url, hasGesture = false)
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    // The real request runs on the test thread. A status of 400 or more goes to
                    // onReceivedHttpError with the server's message, or Error when it sends none;
                    // a failure to connect goes to onReceivedError as ERROR_CONNECT.
                    val status = connection.responseCode
                    val message = connection.responseMessage?.takeIf { it.isNotEmpty() } ?: "Error"
                    connection.disconnect()
                    if (status >= 400) shadow.webViewClient?.onReceivedHttpError(web, request,
                        WebResourceResponse("text/html", "utf-8", status, message, emptyMap(), null))
                } catch (e: IOException) {
                    shadow.webViewClient?.onReceivedError(web, request, object : WebResourceError() {
                        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                        override fun getDescription() = e.message ?: e.toString()
                    })
                }
                report()
            }
            // The page finishes even after an error, with progress set to 100 first.
            shadow.webChromeClient?.onProgressChanged(web, 100)
            shadow.webViewClient?.onPageFinished(web, url)
            report()
        }
    }

    /**
     * The request the WebView passes for a top-level navigation: main frame, GET, no headers,
     * never a redirect; only the gesture flag varies.
     */
    private fun mainFrameRequest(url: String, hasGesture: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = hasGesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The first WebView found depth-first in the first activity's window; throws when there is
     * none.
     */
    private fun webView(): WebView = activities.first().window.decorView.findWebView()!!

    private fun View.findWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }

    /** The top activity that is not closing. */
    private fun topActivity(): Activity = activities.last { !it.isFinishing }

    /**
     * The window a tap would hit: the last dialog still showing, or else the top activity's
     * window.
     */
    private fun topWindow(): View =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: topActivity().window.decorView

    private fun perform(call: String): Any? {
        val name = call.substringBefore('(').trim()
        val args = JSONArray("[" + call.substringAfter('(').substringBeforeLast(')') + "]")
        val web = webView()
        when (name) {
            "back" -> return topActivity().onBackPressed()
            "open" -> {
                val url = args.getString(0)
                // As with a tapped link, the app's client decides first; only a URL it does not
                // handle is loaded, and playLoads then plays it.
                val handled = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mainFrameRequest(url, hasGesture = true))
                if (!handled) web.loadUrl(url)
                return handled
            }
            "click" -> {
                val text = args.getString(0)
                // An item of the popup menu that is showing, picked as a tap would.
                val popup = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }
                // Only visible, enabled items match, by title ignoring case; when the showing
                // popup has no such item, the views of the top window are searched instead.
                val item = popup?.menu?.let { menu -> (0 until menu.size()).map(menu::getItem) }
                    ?.firstOrNull { it.isVisible && it.isEnabled && it.title.toString().equals(text, ignoreCase = true) }
                if (popup != null && item != null) {
                    // The listener's result is returned and the popup dismissed, as a tap would
                    // close it.
                    return shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item).also { popup.dismiss() }
                }
                val view = findByText(topWindow(), text) ?: return "no view with that text"
                return view.performClick()
            }
        }
        val target = shadowOf(web).getJavascriptInterface(if ('.' in name) name.substringBefore('.') else AndroidAPI.INTERFACE_NAME)
            ?: return "no such interface"
        val method = target.javaClass.methods.firstOrNull {
            it.name == name.substringAfter('.') && it.parameterCount == args.length() &&
                it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return "no such method"
        // Arguments convert to each parameter's primitive type; anything else passes as its JSON
        // text, or null for a JSON null. For example, f("a", 2) against (String, Int) passes "a"
        // and 2.
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Int::class.javaPrimitiveType -> args.getInt(i)
                Long::class.javaPrimitiveType -> args.getLong(i)
                Double::class.javaPrimitiveType -> args.getDouble(i)
                Float::class.javaPrimitiveType -> args.getDouble(i).toFloat()
                Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                else -> if (args.isNull(i)) null else args.get(i).toString()
            }
        }
        return method.invoke(target, *values.toTypedArray())
    }

    /**
     * Depth-first, this finds the first shown view with a click listener whose text matches,
     * ignoring case; the text is a TextView's text, or the content description for any other view.
     */
    private fun findByText(view: View, text: String): View? = when {
        view.isShown && view.hasOnClickListeners() &&
            (((view as? TextView)?.text ?: view.contentDescription)?.toString().equals(text, ignoreCase = true)) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
        else -> null
    }

    /** Runs the main looper one task at a time, giving the app's background threads a moment to post, and prints what the app did. */
    private fun report() {
        val looper = shadowOf(Looper.getMainLooper())
        var ran = 0
        var quiet = 0
        // At most 1000 rounds, ending after 5 idle checks in a row, each followed by a 100 ms
        // sleep, so the app has stayed quiet for about half a second.
        while (ran++ < 1000 && quiet < 5) {
            printNews()
            if (looper.isIdle) {
                quiet++
                Thread.sleep(100)
            } else {
                quiet = 0
                // Running any task resets the quiet count.
                looper.runOneTask()
            }
        }
        printNews()
    }

    private fun printNews() {
        val shownToasts = shadowOf(app).shownToasts
        // drop skips what earlier passes printed; the counts then move up to the current totals.
        shownToasts.drop(toasts).forEach { println("  toast: ${toastText.get(shadowOf(it))}") }
        toasts = shownToasts.size
        val shownDialogs = ShadowDialog.getShownDialogs()
        shownDialogs.drop(dialogs).forEach { println("  dialog: ${texts(it).joinToString(" | ")}") }
        dialogs = shownDialogs.size
        for (posted in shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications) {
            if (!notifications.add(posted.tag to posted.id)) continue
            val extras = posted.notification.extras
            println("  notification on ${posted.notification.channelId}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
                "${extras.getCharSequence(Notification.EXTRA_TEXT)}${extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.let { " / $it" } ?: ""}")
        }
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        scheduled.drop(alarms).forEach { println("  alarm at ${it.triggerAtMs}${if (it.interval > 0) " every ${it.interval} ms" else ""}") }
        alarms = scheduled.size
        while (true) {
            // Started intents are drained from the application first, then from each activity.
            // Those aimed at the app's own package are started for real, and doing so prints their
            // own news in turn.
            val started = shadowOf(app).nextStartedActivity ?: activities.firstNotNullOfOrNull { shadowOf(it).nextStartedActivity } ?: break
            println("  activity started: action=${started.action} data=${started.data} component=${started.component?.className}")
            if (started.component?.packageName == app.packageName) startActivity(started)
        }
    }

    /**
     * Texts of the shown, non-empty TextViews in the dialog's window, in depth-first order.
     */
    private fun texts(dialog: Dialog): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView && view.isShown && view.text.isNotEmpty()) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        dialog.window?.decorView?.let(::walk)
        return out
    }

    /**
     * Splits on semicolons outside quotes and brackets, so a("x;y"); b({k:1}) gives a("x;y") and
     * b({k:1}). Inside a quote only the same quote char closes it. Each piece is trimmed and empty
     * pieces are dropped.
     */
    private fun splitCalls(calls: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        var quote: Char? = null
        val current = StringBuilder()
        for (c in calls) {
            when {
                quote != null -> if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c == '(' || c == '[' || c == '{' -> depth++
                c == ')' || c == ']' || c == '}' -> depth--
                c == ';' && depth == 0 -> { out += current.toString().trim(); current.clear(); continue }
            }
            current.append(c)
        }
        out += current.toString().trim()
        return out.filter { it.isNotEmpty() }
    }
}
