/*
 * Robolectric tests of the WebView and chrome clients that the started activity installs, read
 * back through the WebView's shadow. They cover request interception (bundled assets served with
 * scripts injected after the head tag, cleartext HTTP fetched directly or through a proxy path),
 * permission prompts for camera, microphone and location, fullscreen custom views, the file
 * chooser, and origin matching. The permission tests follow a fixed order: the page asks, the
 * system request is read from the activity's shadow, the grant is set on the shadow application,
 * and answer feeds the result back. Holding a grant this way is what lets a later request be
 * answered at once. File-chooser results return through receiveResult on the intent the activity
 * last started for a result.
 */
package com.lorradex.kaijubreach

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.lorradex.kaijubreach.WebViewActivityTest.Companion.HOST
import com.lorradex.kaijubreach.WebViewActivityTest.Companion.LOCAL
import com.lorradex.kaijubreach.WebViewActivityTest.Companion.request
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.InputStream
import java.net.InetSocketAddress

class WebViewClientsTest : AppTest() {

    @Test
    fun servesTheLocalSiteWithTheScriptsInjected() {
        val web = start().webView
        val client = shadowOf(web).webViewClient
        // The main page must be intercepted, so the response is asserted non-null.
        val page = client.shouldInterceptRequest(web, request(LOCAL))!!
        assertEquals("text/html", page.mimeType)
        assertEquals("no-cache, no-store, must-revalidate", page.responseHeaders["Cache-Control"])
        val html = page.data.reader().readText()
        val original = app.assets.open("www/index.html").reader().readText()
        // cut is the index just past the first "<head>". For a page starting "<html><head>",
        // indexOf gives 6 and cut is 12, so the expected output is those 12 characters, then a
        // newline, then a single script element that opens with the cleartext script.
        val cut = original.indexOf("<head>") + "<head>".length
        assertTrue(html.startsWith(original.substring(0, cut) + "\n<script>\n" + CLEARTEXT_INTERCEPTOR_SCRIPT))
        // The other two scripts sit in the same element, somewhere after the cleartext one.
        assertTrue(DOWNLOAD_INTERCEPTOR_SCRIPT in html && WEB_API_SHIM_SCRIPT in html)
        assertTrue(html.endsWith("</script>\n" + original.substring(cut)))
        // Other files are served as they are; other hosts are left to the WebView.
        val config = client.shouldInterceptRequest(web, request("$HOST/assets/www/config.json", false))!!
        // The MIME type follows the file's extension.
        assertEquals("application/json", config.mimeType)
        assertEquals(app.assets.open("www/config.json").reader().readText(), config.data.reader().readText())
        assertNull(client.shouldInterceptRequest(web, request("https://game.example/index.html")))
    }

    @Test
    fun theScriptGoesRightAfterTheHeadTag() {
        // The injected stream is read to its end and decoded as UTF-8 so it can be compared as
        // text.
        fun inject(input: InputStream) = HtmlScriptInjector.inject(input, "<S>").readBytes().toString(Charsets.UTF_8)
        fun inject(html: String) = inject(html.byteInputStream())
        // Attributes on the head tag are skipped, and the script goes after the tag's closing
        // bracket.
        assertEquals("<html><head lang=\"en\"><S><title>", inject("<html><head lang=\"en\"><title>"))
        // Neither "<header>" nor the upper-case "<HEAD>" counts as the head tag here, so the
        // script is put at the very start.
        assertEquals("<S><header><HEAD>x", inject("<header><HEAD>x"))
        // With no head tag, the script still goes after a leading byte-order mark, not before it.
        assertEquals("\uFEFF<S><p>", inject("\uFEFF<p>"))
        // A head tag that first appears after 70,000 characters is not found, so the script goes
        // in front of everything.
        val late = "x".repeat(70_000) + "<head>"
        assertEquals("<S>$late", inject(late))
        // A stream that gives one byte at a time, with empty reads between, is read through.
        val bytes = "<html><head></head><body>".toByteArray()
        var pos = 0
        val trickle = object : InputStream() {
            override fun read() = if (pos < bytes.size) bytes[pos++].toInt() else -1
            override fun read(b: ByteArray, off: Int, len: Int) = when {
                pos >= bytes.size -> -1
                // At an even position, a read of more than one byte returns 0 and does not
                // advance. The injector only gets past it by asking for a single byte. At odd
                // positions, one byte comes per call.
                pos % 2 == 0 && len > 1 -> 0
                else -> 1.also { b[off] = bytes[pos++] }
            }
        }
        assertEquals("<html><head><S></head><body>", inject(trickle))
    }

    @Test
    fun cleartextGoesThroughTheProxy() {
        // Port 0 lets the system pick a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val missing = exchange.requestURI.path == "/missing"
            val body = (if (missing) "nope" else "hi ${exchange.requestHeaders.getFirst("X-Game")}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(if (missing) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val web = start().webView
        val client = shadowOf(web).webViewClient
        try {
            val direct = client.shouldInterceptRequest(web, request("$base/data", false, mapOf("X-Game" to "kaiju")))!!
            // The Content-Type "text/plain; charset=utf-8" is split into MIME type and encoding.
            assertEquals(listOf(200, "text/plain", "utf-8"), listOf(direct.statusCode, direct.mimeType, direct.encoding))
            // The response is opened to every origin for the page's scripts.
            assertEquals("*", direct.responseHeaders["Access-Control-Allow-Origin"])
            assertEquals("hi kaiju", direct.data.reader().readText())
            // The target address goes percent-encoded in the url query parameter.
            val proxyPath = "$HOST/__cleartext_proxy__/?url="
            val proxied = client.shouldInterceptRequest(web, request(proxyPath + Uri.encode("$base/missing"), false))!!
            // An upstream error is passed through with its status and body rather than dropped.
            assertEquals(404 to "nope", proxied.statusCode to proxied.data.reader().readText())
            // A proxy request with an empty url is not answered.
            assertNull(client.shouldInterceptRequest(web, request(proxyPath, false)))
        } finally {
            // Stopping in finally frees the port even when an assertion fails, and 0 means no
            // grace delay.
            server.stop(0)
        }
        // When the fetch fails, the WebView loads the resource itself.
        assertNull(client.shouldInterceptRequest(web, request("$base/data", false)))
    }

    @Test
    fun thePagesCameraAndLocationWaitForTheGrant() {
        val activity = start()
        val chrome = shadowOf(activity.webView).webChromeClient
        // The fake records the page's answer: null until answered, the granted resources, or an
        // empty list on deny.
        val camera = WebRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        assertEquals(listOf(Manifest.permission.CAMERA), asked(activity))
        // Nothing is answered until the system result arrives.
        assertNull(camera.answer)
        // The grant is set on the shadow application before the result is delivered, so the
        // permission also counts as held for the later request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        answer(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.answer)
        // A refused microphone denies the request; a held permission is granted at once.
        val mic = WebRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        answer(activity, PackageManager.PERMISSION_DENIED)
        assertEquals(emptyList<String>(), mic.answer)
        val again = WebRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(again)
        // Camera is already held, so this request is granted with no new system request and no
        // answer call.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), again.answer)
        // Location: the declared permissions are asked for; the answer is never remembered.
        val answers = ArrayList<Triple<String?, Boolean, Boolean>>()
        // Each prompt answer is recorded as origin, allow and retain.
        val prompt = GeolocationPermissions.Callback { origin, allow, retain -> answers += Triple(origin, allow, retain) }
        chrome.onGeolocationPermissionsShowPrompt(LOCAL, prompt)
        // Kept to show that the second origin below causes no new system request.
        val location = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked(activity))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Results follow the requested order: fine location refused, coarse granted. One granted
        // location permission is enough to allow the page.
        answer(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        // Coarse location is already held, so this origin is answered at once.
        chrome.onGeolocationPermissionsShowPrompt("https://other.test", prompt)
        assertEquals(listOf(Triple(LOCAL, true, false), Triple("https://other.test", true, false)), answers)
        assertSame(location, shadowOf(activity).lastRequestedPermission)
        // With the setting off the page is denied, though the permission is held.
        WebViewChromeClient(activity, false, WebViewActivity.WebViewSettings()).onGeolocationPermissionsShowPrompt(LOCAL, prompt)
        assertEquals(Triple(LOCAL, false, false), answers.last())
    }

    @Test
    fun fullscreenVideoCoversThePageUntilBack() {
        val activity = start()
        val chrome = shadowOf(activity.webView).webChromeClient
        val video = View(activity)
        var hidden = 0
        // hidden counts the calls to the video's hide callback.
        chrome.onShowCustomView(video) { hidden++ }
        val content = activity.findViewById<View>(R.id.main_content_container)
        assertSame(activity.findViewById<ViewGroup>(R.id.root_layout), video.parent)
        // The page is made invisible, not gone, while the video covers it.
        assertEquals(View.INVISIBLE, content.visibility)
        // A second video while one shows is turned away at once.
        chrome.onShowCustomView(View(activity)) { hidden += 10 }
        // Only the second video's callback ran (+10). The first video stays.
        assertEquals(10, hidden)
        activity.onBackPressed()
        // The elvis check passes only if the video is detached and no dialog was shown.
        assertNull(video.parent ?: ShadowDialog.getLatestDialog())
        // The first video's callback ran exactly once on back, giving 10 + 1 = 11.
        assertEquals(View.VISIBLE to 11, content.visibility to hidden)
    }

    @Test
    fun theFileChooserAnswersWithThePickOrTheCameraPhoto() {
        val activity = start()
        val web = activity.webView
        val chrome = shadowOf(web).webChromeClient
        val answers = ArrayList<List<Uri?>?>()
        val callback = ValueCallback<Array<Uri?>> { answers += it?.toList() }
        // Returning true means the client takes charge of answering the callback.
        assertTrue(chrome.onShowFileChooser(web, callback, Params("image/*")))
        var started = shadowOf(activity).nextStartedActivityForResult.intent
        val get = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", get.action to get.type)
        // The camera is offered as the chooser's only extra entry.
        val capture = started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Nothing picked: the photo taken is the answer.
        activity.pendingWebCaptureFile!!.writeText("jpeg")
        // RESULT_OK with no data means nothing was picked.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(listOf(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)), answers.last())
        // A picked file wins, and the unused photo file is removed.
        chrome.onShowFileChooser(web, callback, Params("image/png", "image/jpeg"))
        started = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = activity.pendingWebCaptureFile!!
        val picked = Uri.parse("content://docs/7")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.last())
        assertFalse(photo.exists())
        // Documents only: no camera entry; a cancel answers null.
        chrome.onShowFileChooser(web, callback, Params("application/pdf", ".json"))
        started = shadowOf(activity).nextStartedActivityForResult.intent
        assertNull(started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val types = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)
        // The ".json" extension is turned into its MIME type.
        assertEquals(listOf("application/pdf", "application/json"), types!!.toList())
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        // One answer per chooser, so the cancel answered exactly once.
        assertEquals(3, answers.size)
        assertNull(answers.last())
    }

    @Test
    fun onlyTheStartOriginIsTrusted() {
        val site = TrustedOrigins.forUrl("https://www.Game.example/play")
        // Port 443 matches the https default, and user info before the host is ignored.
        val trusted = listOf("https://game.example/", "https://www.game.example/a", "https://cdn.game.example:443/", "https://u@game.example/")
        for (url in trusted) assertTrue(url, site.matches(url))
        // Rejected: plain http, another port, a name that merely ends in the domain, and a host
        // that only appears as user info.
        val others = listOf("http://game.example/", "https://game.example:8443/", "https://evilgame.example/", "https://game.example@evil.example/")
        for (url in others + listOf("javascript:1", null)) assertFalse(url, site.matches(url))
        val address = TrustedOrigins.forUrl("http://127.0.0.1:8080/")
        // For an address, the same host over https on its default port is trusted too.
        assertTrue(address.matches("http://127.0.0.1:8080/x") && address.matches("https://127.0.0.1/"))
        // An address allows no subdomains, and plain http on the default port 80 differs from
        // 8080.
        assertFalse(address.matches("http://127.0.0.1/") || address.matches("http://a.127.0.0.1:8080/"))
        // A Unicode host matches its ASCII-encoded form.
        assertTrue(TrustedOrigins.forUrl("https://bücher.example").matches("https://xn--bcher-kva.example/"))
        // Text that does not parse as a URL gives no origins.
        assertTrue(TrustedOrigins.forUrl("not a url").isEmpty())
        assertTrue(TrustedOrigins.local().matches(LOCAL))
        assertFalse(TrustedOrigins.local().matches("http://appassets.androidplatform.net/"))
    }

    /**
     * Permission names of the activity's most recent system request, in the order asked.
     */
    private fun asked(activity: Activity) = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()

    /** The system's answer to the last permission request, delivered as the framework delivers it. */
    private fun answer(activity: Activity, vararg grants: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // grants must line up with the requested names, one result per name.
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants)
        // The result is dispatched under the framework's permission-request key with the request's
        // own code; -1 is Activity.RESULT_OK.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1, data)
    }

    private class WebRequest(private vararg val wanted: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(LOCAL)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) = run { answer = resources.toList() }
        override fun deny() = run { answer = emptyList() }
    }

    /**
     * Minimal chooser parameters: only the accept types vary between calls, and capture stays off.
     */
    private class Params(private vararg val types: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }
}
