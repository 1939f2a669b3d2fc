package com.lorradex.kaijubreach

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Starts the app as the host does and records what it says to the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.RecordingWebView::class])
abstract class AppTest {

    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            scripts += script.orEmpty()
            super.evaluateJavascript(script, callback)
        }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearScripts() = scripts.clear()

    /** Starts WebViewActivity from its launch intent and lets the WebView report the start page as loaded. */
    fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): WebViewActivity {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        idle()
        val web = activity.webView
        val url = shadowOf(web).lastLoadedUrl
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The payloads of the events the app emitted to the page under [name]. */
    fun events(name: String): List<JSONObject> {
        idle()
        return scripts.mapNotNull { Regex("""var eventName = "(.*?)";\s*var payload = (.*?);\n""").find(it) }
            .filter { it.groupValues[1] == name }
            .map { JSONObject(it.groupValues[2]) }
    }

    companion object {
        val scripts = ArrayList<String>()
    }
}
