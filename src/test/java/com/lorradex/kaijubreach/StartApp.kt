package com.lorradex.kaijubreach

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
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
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * The start: runs the app under Robolectric, doing the host's part and no more.
 * mvn -q test -Dtest=StartApp [-Duri=...] [-Dgrant=CAMERA,...] [-Dcalls='getDeviceInfo(); vibrate(200)'] [-Dscreenshot=out.png]
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartApp.PrintingWebView::class, StartApp.NoPdfRenderer::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /** Robolectric copies its fonts from the first fonts/ on the class path, which is the app's own package fonts: give it its jar's. */
    class JarFontsLoader : DefaultNativeRuntimeLoader() {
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

    /** This host has no native PDF library: opening a document fails as on a device that cannot render it. */
    @Implements(PdfRenderer::class)
    class NoPdfRenderer {
        @Implementation
        fun __constructor__(@Suppress("UNUSED_PARAMETER") fd: ParcelFileDescriptor): Unit = throw IOException("no PDF renderer in this host")
    }

    /** Robolectric's WebView runs no page: every script the app evaluates in it is printed instead. */
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String?, callback: android.webkit.ValueCallback<String>?) {
            val event = script?.let { Regex("""var eventName = "(.*?)";\s*var payload = (.*?);\n""").find(it) }
            println(if (event != null) "  event ${event.groupValues[1]} ${event.groupValues[2].let { if (it.length > 300) it.take(300) + "…" else it }}"
                else "  page <- ${script?.replace(Regex("\\s+"), " ")?.take(120)}")
            super.evaluateJavascript(script, callback)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<Activity>()
    private var toasts = 0
    private var dialogs = 0
    private var notifications = 0
    private var alarms = 0
    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }

    @Test
    fun start() {
        System.getProperty("grant")?.split(',')?.filter { it.isNotBlank() }?.forEach {
            shadowOf(app).grantPermissions(if ('.' in it) it.trim() else "android.permission.${it.trim()}")
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("uri")?.let { launch.data = Uri.parse(it) }
        startActivity(launch)
        val web = webView()
        println("loaded: ${shadowOf(web).lastLoadedUrl}")
        val interfaces = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
            .apply { isAccessible = true }.get(shadowOf(web)) as Map<*, *>
        println("javascript interfaces: ${interfaces.keys.sortedBy { it.toString() }}")
        for (call in splitCalls(System.getProperty("calls") ?: "")) {
            println("> $call")
            println("  = ${perform(call)}")
            report()
        }
        System.getProperty("screenshot")?.let { path ->
            val root = topWindow()
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${File(path).absolutePath}")
        }
    }

    private fun startActivity(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        activities += Robolectric.buildActivity(cls, intent).setup().get()
        report()
        // As the WebView would, the page reports its start page as loaded.
        activities.last().window.decorView.findWebView()?.let(::pageLoaded)
    }

    /** What the WebView does once the page it was told to load has loaded. */
    private fun pageLoaded(web: WebView) {
        report()
        val url = shadowOf(web).lastLoadedUrl ?: return
        shadowOf(web).webViewClient?.onPageStarted(web, url, null)
        report()
        shadowOf(web).webChromeClient?.onProgressChanged(web, 100)
        shadowOf(web).webViewClient?.onPageFinished(web, url)
        report()
    }

    private fun webView(): WebView = activities.first().window.decorView.findWebView()!!

    private fun View.findWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }

    private fun topWindow(): View =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: activities.last().window.decorView

    private fun perform(call: String): Any? {
        val name = call.substringBefore('(').trim()
        val args = JSONArray("[" + call.substringAfter('(').substringBeforeLast(')') + "]")
        val web = webView()
        when (name) {
            "back" -> return activities.last().onBackPressed()
            "open" -> {
                val url = args.getString(0)
                val request = object : WebResourceRequest {
                    override fun getUrl() = Uri.parse(url)
                    override fun isForMainFrame() = true
                    override fun isRedirect() = false
                    override fun hasGesture() = true
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                val handled = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request)
                if (!handled) {
                    web.loadUrl(url)
                    pageLoaded(web)
                }
                return handled
            }
            "click" -> {
                val view = findByText(topWindow(), args.getString(0)) ?: return "no view with that text"
                return view.performClick()
            }
        }
        val target = shadowOf(web).getJavascriptInterface(if ('.' in name) name.substringBefore('.') else AndroidAPI.INTERFACE_NAME)
            ?: return "no such interface"
        val method = target.javaClass.methods.firstOrNull {
            it.name == name.substringAfter('.') && it.parameterCount == args.length() &&
                it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return "no such method"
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
        while (ran++ < 1000 && quiet < 5) {
            printNews()
            if (looper.isIdle) {
                quiet++
                Thread.sleep(100)
            } else {
                quiet = 0
                looper.runOneTask()
            }
        }
        printNews()
    }

    private fun printNews() {
        val shownToasts = shadowOf(app).shownToasts
        shownToasts.drop(toasts).forEach { println("  toast: ${toastText.get(shadowOf(it))}") }
        toasts = shownToasts.size
        val shownDialogs = ShadowDialog.getShownDialogs()
        shownDialogs.drop(dialogs).forEach { println("  dialog: ${texts(it).joinToString(" | ")}") }
        dialogs = shownDialogs.size
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        posted.drop(notifications).forEach {
            println("  notification on ${it.channelId}: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}")
        }
        notifications = posted.size
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        scheduled.drop(alarms).forEach { println("  alarm at ${it.triggerAtMs}${if (it.interval > 0) " every ${it.interval} ms" else ""}") }
        alarms = scheduled.size
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: activities.firstNotNullOfOrNull { shadowOf(it).nextStartedActivity } ?: break
            println("  activity started: action=${started.action} data=${started.data} component=${started.component?.className}")
            if (started.component?.packageName == app.packageName) startActivity(started)
        }
    }

    private fun texts(dialog: Dialog): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView && view.isShown && view.text.isNotEmpty()) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        dialog.window?.decorView?.let(::walk)
        return out
    }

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
