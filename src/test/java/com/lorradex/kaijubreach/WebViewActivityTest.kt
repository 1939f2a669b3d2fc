package com.lorradex.kaijubreach

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewActivityTest : AppTest() {

    @Test
    fun startsOnTheLocalSiteWithTheBridge() {
        val activity = start()
        val web = shadowOf(activity.webView)
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface(AndroidAPI.INTERFACE_NAME))
    }
}
