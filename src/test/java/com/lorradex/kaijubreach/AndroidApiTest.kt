/*
 * Tests the page-facing AndroidAPI bridge of a started WebViewActivity by calling its methods
 * directly and checking either return values or the events it sends back to the page. Each test
 * starts the activity with the inherited start(), calls the bridge, runs the main looper with
 * idle() so posted work happens, and then reads events(name). Those events are parsed from the
 * scripts the WebView was asked to evaluate. Results that arrive on a worker thread, as httpGet's
 * do, are polled for by httpResult. The recorded scripts are cleared only before each test, so a
 * second start() in the same test keeps the earlier events.
 */
package com.lorradex.kaijubreach

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.VibratorManager
import android.provider.Settings
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** The page's calls to the AndroidAPI bridge (jobs 1-18) and the Pro gate. */
class AndroidApiTest : AppTest() {

    /** httpGet answers on a worker thread; waits for its event. */
    private fun httpResult(callbackId: String): JSONObject {
        // Polls up to 400 times with a 25 ms sleep, about ten seconds in all. Each pass goes
        // through events(), which idles the main looper, so a result the worker thread posted
        // there gets flushed into the recorded scripts.
        repeat(400) {
            events("httpResult").firstOrNull { it.getString("callbackId") == callbackId }?.let { return it }
            Thread.sleep(25)
        }
        fail("no httpResult for $callbackId")
        // fail() is declared as returning Unit, so this throw makes the end unreachable and lets
        // the function keep its JSONObject return type.
        throw AssertionError()
    }

    @Test
    fun httpGetFollowsRedirectsAndReportsStatusAndErrors() {
        val activity = start()
        val api = activity.androidApi
        val userAgent = AtomicReference<String>()
        val loopHits = AtomicInteger()
        // Port 0 makes the OS pick a free port, which is read back from server.address when
        // building the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/ok") { ex ->
                userAgent.set(ex.requestHeaders.getFirst("User-Agent"))
                val body = "hello".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            createContext("/hop") { ex ->
                ex.responseHeaders.add("Location", "/ok"); ex.sendResponseHeaders(302, -1); ex.close()
            }
            createContext("/loop") { ex ->
                loopHits.incrementAndGet()
                // Redirects to itself, so the client never reaches a final answer and the counter
                // shows how many requests it made.
                ex.responseHeaders.add("Location", "/loop"); ex.sendResponseHeaders(307, -1); ex.close()
            }
            createContext("/missing") { ex ->
                val body = "gone".toByteArray()
                ex.sendResponseHeaders(404, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // /hop redirects to /ok, so status 200 with body "hello" shows the redirect was
            // followed instead of the 302 being returned.
            api.httpGet("$base/hop", "a")
            val ok = httpResult("a")
            assertEquals(200, ok.getInt("status"))
            assertEquals("hello", ok.getString("body"))
            assertTrue(ok.getBoolean("success"))
            assertEquals(activity.webView.settings.userAgentString, userAgent.get())

            api.httpGet("$base/missing", "b")
            val missing = httpResult("b")
            assertEquals(404, missing.getInt("status"))
            assertEquals("gone", missing.getString("body"))
            // The 404 body still reaches the page, but success is false, unlike the 200 case.
            assertFalse(missing.getBoolean("success"))

            // At most five hops are followed; the sixth answer is handed back as it is.
            api.httpGet("$base/loop", "c")
            val loop = httpResult("c")
            assertEquals(307, loop.getInt("status"))
            assertFalse(loop.getBoolean("success"))
            // Six hits are the first request plus five followed hops, and the 307 from the sixth
            // request is what comes back to the page.
            assertEquals(6, loopHits.get())
        } finally {
            // Stopping in finally frees the server's thread and port even when an assertion above
            // has already failed.
            server.stop(0)
        }

        // Runs after the server is gone; an unknown scheme must still produce an httpResult, with
        // the scheme named in the error text.
        api.httpGet("nope://x", "d")
        val bad = httpResult("d")
        assertFalse(bad.getBoolean("success"))
        assertTrue(bad.getString("error").contains("nope"))
    }

    @Test
    fun deviceAndAppInfo() {
        val api = start().androidApi
        val device = JSONObject(api.getDeviceInfo())
        assertEquals(Build.MODEL, device.getString("model"))
        assertEquals(Build.VERSION.SDK_INT, device.getInt("sdk"))
        val info = JSONObject(api.getAppInfo())
        assertEquals(app.packageName, info.getString("packageName"))
        assertEquals(app.getString(R.string.app_name), info.getString("appName"))
        // A plain start() gives a bridge without Pro, and a good answer carries no error key.
        assertFalse(info.getBoolean("isPro"))
        assertFalse(info.has("error"))
    }

    @Test
    fun networkStatusFollowsTheActiveNetwork() {
        val activity = start()
        val api = activity.androidApi
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // Builds capabilities marked as Wi-Fi with internet and attaches them to the shadow's
        // active network.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertTrue(api.isOnline())
        assertEquals("wifi", api.getNetworkType())

        // Clears both the default-network flag and the active network info before expecting
        // offline with type "none".
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(api.isOnline())
        assertEquals("none", api.getNetworkType())
    }

    @Test
    fun batteryLevelIsAPercentOfTheScale() {
        val activity = start()
        // No battery broadcast has been sent yet, so the bridge reports -1.
        assertEquals(-1, activity.androidApi.getBatteryLevel())
        // Level 50 on a scale of 200 is 50 * 100 / 200 = 25, so the result must be a percent and
        // not the raw level.
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200))
        assertEquals(25, activity.androidApi.getBatteryLevel())
    }

    @Test
    fun brightnessAndKeepScreenOnChangeTheWindow() {
        val activity = start()
        val api = activity.androidApi
        // The system setting uses the 0..255 range, and getScreenBrightness returns it unchanged.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        assertEquals(128, api.getScreenBrightness())

        // The page may hand back the 0..255 value it read; the window takes 0..1.
        api.setScreenBrightness(128f)
        // The window change is posted to the main thread, so the looper must run before the
        // attributes are read.
        idle()
        // 128 / 255 is about 0.502.
        assertEquals(128 / 255f, activity.window.attributes.screenBrightness, 0.001f)
        // A negative value clears the override and hands brightness back to the system setting.
        api.setScreenBrightness(-1f)
        idle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        // The first result reports the converted 0..1 value, not the 128 the page passed in.
        val brightness = events("screenSettingResult")
        assertEquals("brightness", brightness[0].getString("setting"))
        assertEquals(128 / 255.0, brightness[0].getDouble("value"), 0.001)
        assertTrue(brightness[0].getBoolean("success"))

        api.keepScreenOn(true)
        idle()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        api.keepScreenOn(false)
        idle()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        val keep = events("screenSettingResult").filter { it.getString("setting") == "keepScreenOn" }
        // The two keepScreenOn results report their on and off state as the integers 1 and 0.
        assertEquals(listOf(1, 0), keep.map { it.getInt("value") })
    }

    @Test
    fun launchDeepLinkReachesThePage() {
        val link = "kaijubreach://promo/7"
        // A launch intent carrying data, as the system builds when a link opens the app.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(Uri.parse(link))
        val api = start(intent).androidApi
        assertEquals(link, api.getLaunchDeepLink())
        assertEquals(listOf(link), events("deepLink").map { it.getString("url") })
        // A second activity started without data returns an empty string.
        assertEquals("", start().androidApi.getLaunchDeepLink())
    }

    @Test
    fun bridgeAnswersOnlyTheTrustedPage() {
        val activity = start()
        val api = activity.androidApi
        assertEquals(Build.MODEL, JSONObject(api.getDeviceInfo()).getString("model"))

        val web = activity.webView
        val other = "https://other.example/"
        web.loadUrl(other)
        // Robolectric's WebView does not run client callbacks on loadUrl, so onPageStarted is
        // called by hand to put another site in front.
        shadowOf(web).webViewClient.onPageStarted(web, other, null)
        // While that site is shown, calls answer with neutral values ("{}", false) and the toast
        // never appears.
        assertEquals("{}", api.getDeviceInfo())
        assertFalse(api.isOnline())
        api.showToast("hidden")
        idle()
        assertNull(ShadowToast.getLatestToast())
        // Events are dropped too while another site is shown.
        api.onPermissionResult("p", Manifest.permission.CAMERA, true)
        assertTrue(events("permissionResult").isEmpty())
    }

    @Test
    fun trustedOriginsOfASite() {
        // Built from a www URL, the set also accepts the bare domain and its subdomains, with host
        // case and a trailing dot ignored. It still requires https on the default port and an
        // exact domain suffix, so example.com.evil.io, userinfo before @ and notexample.com are
        // all rejected.
        val site = TrustedOrigins.forUrl("https://www.example.com/app")
        assertTrue(site.matches("https://example.com/x"))
        assertTrue(site.matches("https://shop.EXAMPLE.com./"))
        assertFalse(site.matches("http://example.com/"))
        assertFalse(site.matches("https://example.com:8443/"))
        assertFalse(site.matches("https://example.com.evil.io/"))
        assertFalse(site.matches("https://example.com@evil.io/"))
        assertFalse(site.matches("https://notexample.com/"))
        // For a localhost origin, the exact scheme and port match, and so does https on the
        // default port. Plain http on the default port does not, and subdomains of localhost do
        // not either.
        val dev = TrustedOrigins.forUrl("http://localhost:8080/")
        assertTrue(dev.matches("http://localhost:8080/a"))
        assertTrue(dev.matches("https://localhost/"))
        assertFalse(dev.matches("http://localhost/"))
        assertFalse(dev.matches("https://sub.localhost/"))
        // The local origin set does not accept plain http on its own LOCAL_HOST.
        assertFalse(TrustedOrigins.local().matches("http://${TrustedOrigins.LOCAL_HOST}/"))
    }

    @Test
    fun vibrationAndPatterns() {
        val activity = start()
        val api = activity.androidApi
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java).defaultVibrator)
        // A zero duration is raised to 1 ms before the vibrator is driven.
        api.vibrate(0)
        assertEquals(1L, vibrator.milliseconds)
        // -1 as the repeat index plays the pattern once.
        api.vibratePattern("[100,50,100]", -1)
        assertArrayEquals(longArrayOf(100, 50, 100), vibrator.pattern)
        api.cancelVibrate()
        assertTrue(vibrator.isCancelled)

        // Each input fails differently: a non-number element, an empty array, a negative duration,
        // and a value that is not an array at all. Each must answer with invalid_pattern instead
        // of vibrating.
        for (bad in listOf("[1,\"a\"]", "[]", "[-5]", "100")) api.vibratePattern(bad, 0)
        val results = events("vibrateResult")
        assertTrue(results[0].getBoolean("success"))
        // The first result describes the valid three-step pattern.
        assertEquals(3, results[0].getInt("steps"))
        assertEquals(-1, results[0].getInt("repeat"))
        assertEquals(listOf("[1,\"a\"]", "[]", "[-5]", "100"), results.drop(1).map { it.getString("pattern") })
        assertTrue(results.drop(1).all { it.getString("error") == "invalid_pattern" && !it.getBoolean("success") })
    }

    /** Answers the permission dialog the activity opened, as the system's permission screen does. */
    private fun answer(activity: WebViewActivity, vararg grants: Int): List<String> {
        // The activity started the platform's permission-request screen for a result; its intent
        // carries the requested names.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Sends back the names with one grant code per name, in the same order, as the permission
        // screen does, so the activity's result callback runs.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants))
        return names.toList()
    }

    @Test
    fun permissionRequestsAnswerThePage() {
        val activity = start()
        val api = activity.androidApi
        val camera = Manifest.permission.CAMERA
        val mic = Manifest.permission.RECORD_AUDIO
        assertFalse(api.hasPermission(camera))
        assertFalse(api.shouldShowRequestPermissionRationale(camera))

        // Each request opens one dialog, which answer() resolves before the next request is made.
        api.requestPermission(camera, "p1")
        idle()
        assertEquals(listOf(camera), answer(activity, PackageManager.PERMISSION_DENIED))
        api.requestPermissions("[\"$camera\",\"$mic\"]", "p2")
        idle()
        // Grants the camera and denies the microphone, in the order they were asked.
        assertEquals(listOf(camera, mic), answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        api.requestNotificationPermission("p3")
        idle()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answer(activity, PackageManager.PERMISSION_GRANTED))

        // A permission already held is answered at once.
        shadowOf(app).grantPermissions(camera)
        assertTrue(api.hasPermission(camera))
        api.requestPermission(camera, "p4")
        idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        val single = events("permissionResult")
        // p2 is missing here because a multi-permission request reports a single permissionsResult
        // with a result per name.
        assertEquals(listOf("p1", "p3", "p4"), single.map { it.getString("callbackId") })
        assertEquals(listOf(camera, Manifest.permission.POST_NOTIFICATIONS, camera), single.map { it.getString("permission") })
        assertEquals(listOf(false, true, true), single.map { it.getBoolean("granted") })
        val multi = events("permissionsResult").single()
        assertEquals("p2", multi.getString("callbackId"))
        assertTrue(multi.getJSONObject("results").getBoolean(camera))
        assertFalse(multi.getJSONObject("results").getBoolean(mic))
    }

    @Test
    fun toastShowsTheMessage() {
        start().androidApi.showToast("Saved")
        idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clipboardCopyAndPaste() {
        val api = start().androidApi
        assertEquals("", api.pasteFromClipboard())
        api.copyToClipboard("kaiju")
        idle()
        assertEquals("kaiju", api.pasteFromClipboard())
    }

    @Test
    fun settingsScreensOpenAndReport() {
        val activity = start()
        val api = activity.androidApi
        val pkg = Uri.fromParts("package", app.packageName, null)
        val started = shadowOf(app)
        api.openAppSettings()
        idle()
        // nextStartedActivity takes the oldest started intent off the queue, so each check sees
        // the screen opened just before it.
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals(pkg, it.data)
        }
        api.openNotificationSettings()
        idle()
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        api.openExactAlarmSettings()
        idle()
        started.nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, it.action)
            assertEquals(pkg, it.data)
        }
        // A device without the screen answers with an error.
        started.checkActivities(true)
        api.openAppSettings()
        idle()
        val results = events("appSettingsResult")
        assertEquals(listOf("app", "notifications", "exact_alarm", "app"), results.map { it.getString("screen") })
        assertEquals(listOf(true, true, true, false), results.map { it.getBoolean("success") })
        assertTrue(results[3].getString("error").isNotEmpty())

        // The flag is static on the shadow, so canScheduleExactAlarms follows each change
        // immediately.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(api.canScheduleExactAlarms())
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(api.canScheduleExactAlarms())
    }

    @Test
    fun adCallsWithAdsOffAnswerDisabled() {
        val api = start().androidApi
        // With no ad setup, every ad query answers ads_disabled or false.
        val status = JSONObject(api.adsGetConsentStatus())
        assertEquals("ads_disabled", status.getString("error"))
        assertFalse(status.getBoolean("canRequestAds"))
        assertFalse(api.adsCanRequestAds() || api.adsIsPrivacyOptionsRequired())
        assertFalse(api.isBannerAdLoaded() || api.isInterstitialAdLoaded() || api.isRewardedAdLoaded())

        api.adsInitialize()
        api.adsShowPrivacyOptionsForm()
        api.adsResetConsent()
        for (name in listOf("adResult", "privacyOptionsResult", "consentResetResult")) {
            // The event name is passed as the assertion message so a failure shows which event was
            // wrong.
            assertEquals(name, "ads_disabled", events(name).single().getString("error"))
        }
        assertFalse(events("adResult").single().getBoolean("initialized"))

        api.loadBannerAd()
        api.adsLoadInterstitial()
        api.loadRewardedAd()
        // Each load call emits one adFailedToLoad naming its ad kind, in call order.
        assertEquals(listOf("Banner", "Interstitial", "Rewarded").map { "$it Ad Unit ID not configured" },
            events("adFailedToLoad").map { it.getString("message") })
        api.adsShowInterstitial()
        api.showRewardedAd()
        assertEquals(listOf("AdMob not configured", "AdMob not configured"),
            events("adFailedToShow").map { it.getString("message") })
    }

    @Test
    fun proOnlyCallsAskForPro() {
        val activity = start()
        val api = activity.androidApi
        api.getLocation("l1")
        api.writeFile("a.txt", "x", "text/plain", "w1")
        api.startCameraPreview()
        // Each of the three calls emits proRequired; location and camera preview also answer their
        // own result event with pro_required.
        assertEquals(3, events("proRequired").size)
        assertEquals("This API requires Pro", events("proRequired")[0].getString("error"))
        assertEquals("pro_required", events("locationResult").single().getString("error"))
        assertEquals("pro_required", events("cameraPreviewResult").single().getString("error"))

        // With Pro the same call goes on to its own checks.
        AndroidAPI(activity, isPro = true, gate = activity.bridgeGate).getLocation("l2")
        assertEquals(3, events("proRequired").size)
        assertEquals("permission_denied", events("locationResult")[1].getString("error"))
    }
}
