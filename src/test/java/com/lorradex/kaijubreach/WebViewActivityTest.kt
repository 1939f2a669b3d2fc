/*
 * Robolectric tests of WebViewActivity. Each test starts the activity and then drives the
 * WebView's client callbacks, its JavaScript bridges and the activity's lifecycle directly,
 * checking loaded URLs, evaluated scripts, dialogs, started intents and page events. URL-mode
 * tests install the Settings shadow so the shell config comes from Settings.json, which startWith
 * sets before starting. Time passes only through the main looper's clock in idleFor, network state
 * changes through the ConnectivityManager shadow in online, and touch comes from synthetic motion
 * events in pull. The companion builds the requests and errors the WebView would pass.
 */
package com.lorradex.kaijubreach

import android.app.DownloadManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

class WebViewActivityTest : AppTest() {

    /** Plays the settings file in the URL-mode tests: the app reads [json] as its shell config. */
    @Implements(className = "com.lorradex.kaijubreach.ShellConfigKt")
    class Settings {
        companion object {
            /**
             * An empty object until startWith overwrites it.
             */
            var json = "{}"

            @JvmStatic
            @Implementation
            fun readShellConfigJson(context: Context): String = json
        }
    }

    /**
     * json is set first because the activity reads its config while it starts.
     */
    private fun startWith(json: String): WebViewActivity {
        Settings.json = json
        return start()
    }

    @Test
    fun startsOnTheLocalSiteWithTheBridge() {
        val activity = start()
        val web = shadowOf(activity.webView)
        assertEquals(LOCAL, web.lastLoadedUrl)
        // All three bridges are added at start, on the local site too.
        for (name in listOf(AndroidAPI.INTERFACE_NAME, "LorraDexPullRefresh", "LorraDexWebCompat")) {
            assertNotNull(web.getJavascriptInterface(name))
        }
        // The page gets its features; the URL-mode pull guard and the audio pause stay off.
        assertTrue(scripts.containsAll(listOf(CLEARTEXT_INTERCEPTOR_SCRIPT, DOWNLOAD_INTERCEPTOR_SCRIPT, WEB_API_SHIM_SCRIPT)))
        assertTrue("window.print = function() { AndroidAPI.printPage(); };" in scripts)
        assertFalse(PULL_REFRESH_GUARD_SCRIPT in scripts || BACKGROUND_AUDIO_SCRIPT in scripts)
        assertFalse(activity.swipeRefreshLayout.isEnabled)
        // With no deep link on the launch intent, the bridge reports an empty string and no
        // deepLink event goes out.
        assertEquals("", activity.androidApi.getLaunchDeepLink())
        assertTrue(events("deepLink").isEmpty())
        // The page finished, so the page-load timeout never fires.
        idleFor(25)
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Both classes are instrumented so that the splash's start time follows Robolectric's clock. */
    @Test
    @Config(
        shadows = [Settings::class],
        instrumentedPackages = ["com.lorradex.kaijubreach.WebViewActivity", "com.lorradex.kaijubreach.WebViewPageClient"],
    )
    fun startsOnTheConfiguredUrlWithItsPageChrome() {
        val activity = startWith(
            """{"url":" https://game.example/play ","hasSplash":true,"splashDuration":5,
                "loadingIndicator":true,"pullToRefresh":true,"pauseAudioInBackground":true}""",
        )
        val web = activity.webView
        // The configured URL loads with its surrounding spaces trimmed.
        assertEquals("https://game.example/play", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.swipeRefreshLayout.isEnabled)
        assertTrue(PULL_REFRESH_GUARD_SCRIPT in scripts && BACKGROUND_AUDIO_SCRIPT in scripts)
        // The splash holds 5 s from its start, then fades out.
        val splash = activity.findViewById<View>(R.id.splash_view)
        // At 2 s the splash still shows; 4 s more makes 6 s, past its 5 s, and by then it is gone.
        idleFor(2)
        assertEquals(View.VISIBLE, splash.visibility)
        idleFor(4)
        assertEquals(View.GONE, splash.visibility)
        // The loading indicator follows the next page.
        shadowOf(web).webViewClient.onPageStarted(web, "https://game.example/next", null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 60)
        // Progress 60 shows the bar at 60, and onPageFinished then hides it.
        assertEquals(View.VISIBLE to 60, activity.progressBar.let { it.visibility to it.progress })
        shadowOf(web).webViewClient.onPageFinished(web, "https://game.example/next")
        assertEquals(View.GONE, activity.progressBar.visibility)
        // Page audio pauses while the app is in the background.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity)
        // Pausing evaluates a script calling __lorraDexBgAudio(true) and resuming one with false;
        // scripts.last() is the newest script.
        assertTrue("__lorraDexBgAudio(true)" in scripts.last())
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity)
        assertTrue("__lorraDexBgAudio(false)" in scripts.last())
    }

    @Test
    fun handsTheDeepLinkToThePageOnce() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The deep link rides on the launch intent's data, as when a tapped link starts the app.
        val activity = start(launch.setData(Uri.parse("kaiju://level?id=3")))
        assertEquals("kaiju://level?id=3", activity.androidApi.getLaunchDeepLink())
        // The link is handed to the page only once it finishes, and only once.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, LOCAL)
        assertEquals(listOf("kaiju://level?id=3"), events("deepLink").map { it.getString("url") })
        // A link that arrives while the page shows is handed on at once.
        val next = Intent(Intent.ACTION_VIEW, Uri.parse("kaiju://boss"))
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, next)
        assertEquals(listOf("kaiju://level?id=3", "kaiju://boss"), events("deepLink").map { it.getString("url") })
    }

    @Test
    fun backGoesBackThenAsksBeforeExiting() {
        val activity = start()
        val web = shadowOf(activity.webView)
        // Two history entries let the WebView go back once, so the first back press uses that
        // instead of asking.
        web.pushEntryToHistory(LOCAL)
        web.pushEntryToHistory("$HOST/assets/www/two.html")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())
        // With nothing left behind, the next back press shows the exit dialog.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Do you want to close the app?", text(dialog, R.id.ios_dialog_message))
        // Cancel closes the dialog and keeps the activity; confirm on a fresh dialog finishes it.
        dialog.findViewById<View>(R.id.ios_button_cancel).performClick()
        assertFalse(dialog.isShowing || activity.isFinishing)
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_button_confirm).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsLandInDownloads() {
        val activity = start()
        val listener = shadowOf(activity.webView).downloadListener
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // Robolectric numbers inserted rows from 1.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        // The data URI's bytes go to the first MediaStore row, captured in saved; the name notes
        // with type text/plain becomes notes.txt.
        listener.onDownloadStart("data:text/plain;base64,aGk=", "UA", "attachment; filename=\"notes\"", "text/plain", 2)
        assertEquals("Downloading notes.txt", ShadowToast.getTextOfLatestToast())
        // The result is reported from a worker thread, hence the wait.
        val done = awaitEvents("downloadResult", 1).single()
        assertEquals("notes.txt" to true, done.getString("fileName") to done.getBoolean("success"))
        assertEquals("hi", saved.toString())
        val values = resolver.insertStatements.single().contentValues
        // The row is placed under the Download relative path.
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // A broken data: URI is reported, not saved.
        listener.onDownloadStart("data:nothing", null, null, "text/plain", 0)
        assertEquals("invalid_data_uri", awaitEvents("downloadResult", 2).last().getString("error"))
        // http(s) goes to the DownloadManager; a proxied cleartext file from its own address.
        val proxied = "$HOST/__cleartext_proxy__/?url=" + Uri.encode("http://files.test/r?id=1")
        // DownloadManager gets the URL from the proxy's url parameter, not the proxy address, and
        // the file name comes from Content-Disposition.
        listener.onDownloadStart(proxied, "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("http://files.test/r?id=1", request.uri.toString())
        assertEquals("report.pdf", request.destination.lastPathSegment)
        // A blob: is read by the page and handed back to the bridge.
        listener.onDownloadStart("blob:$HOST/9", null, null, "", 0)
        // The blob is read by a script in the page that carries the quoted blob URL and the quoted
        // name of the bridge it reports back to.
        assertTrue(JSONObject.quote("blob:$HOST/9") in scripts.last() && "\"AndroidAPI\"" in scripts.last())
    }

    @Test
    fun popupsGetTheDownloadBridgeAndCloseOnBack() {
        val activity = start()
        val popup = openPopup(activity)
        // The popup gets only the download bridge; the main bridge stays off it.
        val bridge = shadowOf(popup).getJavascriptInterface(PopupDownloadBridge.NAME) as PopupDownloadBridge
        assertNull(shadowOf(popup).getJavascriptInterface(AndroidAPI.INTERFACE_NAME))
        // A blob: navigation in the popup is read there and handed to its bridge.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("blob:https://x.test/1")))
        // idle lets the work posted for the blob run, so the popup's last script is the one that
        // reads the blob.
        idle()
        val script = shadowOf(popup).lastEvaluatedJavascript
        assertTrue(JSONObject.quote("blob:https://x.test/1") in script && "\"LorraDexDownloads\"" in script)
        // What the bridge reports reaches the main page.
        bridge.onBlobDownloadError("Failed to fetch blob")
        // Bridge errors reach the main page as blobDownloadError events.
        assertEquals("Failed to fetch blob", events("blobDownloadError").single().getString("message"))
        bridge.onBlobDownloaded("data:text/plain;base64,aGk=", "notes", "text/plain")
        assertEquals("notes.txt", awaitEvents("downloadResult", 1).single().getString("fileName"))
        // Back closes the popup first; so does the page's window.close().
        activity.onBackPressed()
        // One check covers three conditions, since ?: yields the first non-null value: no popup
        // field, no parent view and no dialog.
        assertNull(activity.popupWebView ?: popup.parent ?: ShadowDialog.getLatestDialog())
        val second = openPopup(activity)
        shadowOf(second).webChromeClient.onCloseWindow(second)
        idle()
        assertNull(activity.popupWebView)
    }

    @Test
    fun pdfLinksOpenTheViewerAndOtherSchemesTheirApps() {
        val activity = start()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        // Each call takes the next intent the activity started, or null when there is none.
        fun started() = shadowOf(activity).nextStartedActivity
        // The .PDF match ignores case, and the viewer gets the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://docs.example/manual.PDF")))
        val pdf = started()
        assertEquals(PdfActivity::class.java.name to "https://docs.example/manual.PDF", pdf.component?.className to pdf.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:team@example.com")))
        assertEquals(Intent.ACTION_VIEW to "mailto:team@example.com", started().let { it.action to it.dataString })
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end")))
        assertEquals("zxing://scan/" to "com.example.scan", started().let { it.dataString to it.`package` })
        // A page of the local site stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$HOST/assets/www/two.html")))
        assertNull(started())
        // A popup whose first navigation leaves the app has nothing to show and closes.
        val popup = openPopup(activity)
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("tel:123")))
        idle()
        // The popup passes tel: on to its app, then closes since it has nothing to show.
        assertEquals("tel:123", started().dataString)
        assertNull(activity.popupWebView)
    }

    @Test
    fun aFailedPageShowsItsErrorAndASlowOneTimesOut() {
        val activity = start()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
        // An error on a subresource (mainFrame false) shows nothing; only a main-frame error does.
        client.onReceivedError(web, request("$HOST/assets/www/a.png", false), error("net::ERR_FAILED"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        client.onReceivedError(web, request(LOCAL), error("net::ERR_FAILED"))
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("The page could not be loaded: net::ERR_FAILED", alert())
        client.onReceivedHttpError(web, request(LOCAL), WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null))
        // The HTTP error replaces the first dialog rather than stacking on it.
        assertFalse(first.isShowing)
        assertEquals("The server answered with an error: 404", alert())
        // A page that does not finish within 20 s is reported.
        client.onPageStarted(web, LOCAL, null)
        // At 19 s the earlier message is still the latest; at 21 s the 20 s timeout has fired.
        idleFor(19)
        assertEquals("The server answered with an error: 404", alert())
        idleFor(2)
        assertEquals("The page took too long to load.", alert())
    }

    @Test
    @Config(shadows = [Settings::class])
    fun offlineTheSiteOffersARetry() {
        val activity = startWith("""{"url":"https://game.example/","noInternetDialog":true}""")
        val web = activity.webView
        // Offline, a main-frame error shows the no-internet dialog rather than the error alert.
        online(false)
        shadowOf(web).webViewClient.onReceivedError(web, request("https://game.example/"), error("net::ERR_INTERNET_DISCONNECTED"))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("No internet connection", text(dialog, R.id.ios_dialog_title))
        val retry = dialog.findViewById<View>(R.id.ios_button_single)
        retry.performClick()
        // Retry while still offline keeps the dialog open and does not reload.
        assertTrue(dialog.isShowing)
        online(true)
        retry.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A page that never finishes while offline ends in the same dialog.
        online(false)
        shadowOf(web).webViewClient.onPageStarted(web, "https://game.example/", null)
        idleFor(21)
        // The timeout brings a new no-internet dialog, not the first one, and no alert dialog at
        // all.
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals("No internet connection", text(ShadowDialog.getLatestDialog(), R.id.ios_dialog_title))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    @Config(shadows = [Settings::class])
    fun pullToRefreshReloadsUnlessThePageBlocksIt() {
        val activity = startWith("""{"url":"https://game.example/","pullToRefresh":true,"noInternetDialog":true}""")
        val web = shadowOf(activity.webView)
        val layout = activity.swipeRefreshLayout
        online(true)
        val guard = web.getJavascriptInterface("LorraDexPullRefresh")
        // The guard is driven through reflection, as the page would call it over the bridge.
        val setBlocked = guard.javaClass.getMethod("setBlocked", Boolean::class.java).apply { isAccessible = true }
        assertTrue(pull(layout))
        // A pull while online reloads once; onPageFinished then ends the spinner.
        assertEquals(1, web.reloadInvocations)
        web.webViewClient.onPageFinished(activity.webView, "https://game.example/")
        assertFalse(layout.isRefreshing)
        setBlocked.invoke(guard, true)
        // While the page blocks pulls, the layout does not take the gesture.
        assertFalse(pull(layout))
        setBlocked.invoke(guard, false)
        // Offline, a pull shows the no-internet dialog instead of reloading.
        online(false)
        assertTrue(pull(layout))
        // Offline the pull is still taken, but the reload count stays at 1 and the spinner stops.
        assertEquals(1, web.reloadInvocations)
        assertFalse(layout.isRefreshing)
        assertEquals("No internet connection", text(ShadowDialog.getLatestDialog(), R.id.ios_dialog_title))
    }

    @Test
    fun thePageLocksAndUnlocksTheOrientation() {
        val activity = start()
        val compat = shadowOf(activity.webView).getJavascriptInterface("LorraDexWebCompat") as WebViewActivity.WebCompatBridge
        // The value is trimmed and matched ignoring case, and null means success; a bad value
        // returns invalid_orientation and keeps the last lock.
        assertNull(compat.lockOrientation(" Landscape "))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals("invalid_orientation", compat.lockOrientation("sideways"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        compat.unlockOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun downloadNamesAreSafeAndFollowTheirType() {
        // A UTF-8 filename* wins and is percent-decoded with + kept literal; a filename* with an
        // unknown charset falls back to filename; path parts before / or \ are dropped.
        val names = mapOf(
            "attachment; filename*=UTF-8''na%C3%AFve%20a+b.txt; filename=\"x.txt\"" to "naïve a+b.txt",
            "attachment; filename*=nope''a%20b.txt; filename=\"plain.txt\"" to "plain.txt",
            "attachment; filename=\"../../etc/passwd\"" to "passwd",
            "inline; filename=C:\\dir\\a.pdf" to "a.pdf",
        )
        for ((header, name) in names) assertEquals(name, contentDispositionFileName(header))
        // Blank headers, no filename, .., a trailing slash and an empty name all give null; the
        // bad header doubles as the failure message.
        for (bad in listOf(" ", "attachment", "filename=\"..\"", "filename=\"dir/\"", "filename=\"\"")) {
            assertNull(bad, contentDispositionFileName(bad))
        }
        // / : and ? become _; no extension and no type gives .bin; octet-stream and a matching
        // extension keep the name, case included; a known type with another extension swaps it,
        // ignoring parameters and case; clip.backup stays as it is under video/mp4.
        val typed = mapOf(
            ("a/b:c?.txt" to "text/plain") to "a_b_c_.txt",
            ("report" to null) to "report.bin",
            ("data.csv" to "application/octet-stream") to "data.csv",
            ("photo.JPG" to "image/jpeg") to "photo.JPG",
            ("data.txt" to "Application/JSON; charset=utf-8") to "data.json",
            ("clip.backup" to "video/mp4") to "clip.backup",
        )
        for ((input, name) in typed) assertEquals(name, resolveDownloadName(input.first, input.second))
        // A blank name becomes export_ with digits and the type's extension.
        assertTrue(Regex("export_\\d+\\.csv").matches(resolveDownloadName("  ", "text/csv")))
    }

    /**
     * Advances Robolectric's clock on the main looper, running every task that falls due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    /** Waits for the app's worker threads to report [count] events named [name]. */
    private fun awaitEvents(name: String, count: Int): List<JSONObject> {
        // 250 tries 20 ms apart, about 5 s before the test fails.
        repeat(250) {
            val found = events(name)
            if (found.size >= count) return found
            Thread.sleep(20)
        }
        throw AssertionError("fewer than $count $name events")
    }

    private fun openPopup(activity: WebViewActivity): WebView {
        val web = activity.webView
        val transport = web.WebViewTransport()
        // The transport rides in the message, as the WebView passes it to onCreateWindow; the
        // client fills it with the popup.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        assertSame(activity.popupWebView, transport.webView)
        return transport.webView
    }

    /**
     * The network info first reported by the shadow, kept so online(true) can restore it after
     * online(false) has cleared it.
     */
    private var networkInfo: NetworkInfo? = null

    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        networkInfo = networkInfo ?: cm.activeNetworkInfo
        // Going offline only clears the active network info and leaves the last capabilities as
        // they were; going online also sets a capability set with internet.
        shadowOf(cm).setActiveNetworkInfo(if (on) networkInfo else null)
        if (!on) return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A downward pull on the layout, as a finger makes it; false when the layout does not take it. */
    private fun pull(layout: SwipeRefreshLayout): Boolean {
        // All events sit at x 50: a down at y 0, then moves and an up 600 pixels lower.
        fun event(action: Int, y: Float) = MotionEvent.obtain(0L, 0L, action, 50f, y, 0)
        layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 0f))
        // If the layout does not intercept the move, as when the pull is blocked, nothing more is
        // sent and false comes back.
        if (!layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 600f))) return false
        layout.onTouchEvent(event(MotionEvent.ACTION_MOVE, 600f))
        layout.onTouchEvent(event(MotionEvent.ACTION_UP, 600f))
        return true
    }

    companion object {
        /**
         * Origin of the app's local site; LOCAL is its start page.
         */
        const val HOST = "https://appassets.androidplatform.net"
        const val LOCAL = "$HOST/assets/www/index.html"

        /**
         * Requests always report a user gesture and no redirect; mainFrame false makes a
         * subresource request.
         */
        fun request(url: String, mainFrame: Boolean = true, headers: Map<String, String> = emptyMap()) =
            object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = headers
            }

        /**
         * An error with code ERROR_HOST_LOOKUP and the given description, which the error dialogs
         * quote.
         */
        fun error(description: String) = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = description
        }
    }
}
