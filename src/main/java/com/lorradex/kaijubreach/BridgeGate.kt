package com.lorradex.kaijubreach

import android.util.Log

/**
 * Guards the JS bridge: a gated call is answered, and an event reaches the page, only while the
 * main frame shows one of the trusted origins.
 */
class BridgeGate(private val origins: TrustedOrigins) {

    /** Written on the UI thread by the page client, read on the JavaBridge thread. */
    @Volatile
    private var mainFrameUrl: String? = null

    fun onMainFrameUrl(url: String?) {
        mainFrameUrl = url
    }

    fun isTrustedPage(url: String?): Boolean = origins.matches(url)

    fun allows(method: String): Boolean {
        if (isTrustedPage(mainFrameUrl)) return true
        Log.w("BridgeGate", "$method refused: the page shown is not trusted")
        return false
    }

    // No page token is issued or checked in this app, so entering and leaving change nothing:
    // the shown page's origin alone decides.
    fun enter(token: String) = Unit

    fun exit() = Unit
}
