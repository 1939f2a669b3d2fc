/*
 * Lets page JavaScript in a WebView reach device features: HTTP, device and app info, screen,
 * vibration, permissions, clipboard, settings screens, ads, camera, audio, location, geocoding,
 * sensors, notifications, sharing, app files, images and downloads. Most bridge methods first call
 * gate.allows with their own name and return a neutral value ("", -1, false, "{}" or nothing) when
 * it is refused. Quick queries return their answer directly. Slow or UI work runs on a new Thread
 * or is posted to the main looper, and the answer comes back later through emit as a named event
 * carrying the caller's callbackId. The activity reports results of its own flows back through the
 * on… methods. Fields keep the state that outlives one call: the recorder, location requests,
 * sensor listeners, and torch or notification requests waiting on a permission answer.
 */
package com.lorradex.kaijubreach

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import org.json.JSONArray
import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale

class AndroidAPI(
  private val activity: WebViewActivity,
  private val isPro: Boolean = false,
  private val adMobBridge: AdMobBridge? = null,
  private val gate: BridgeGate
) {
  /**
   * A getter rather than a stored value, so every use reads the activity itself. All system
   * services, packageName, filesDir and cacheDir come from it.
   */
  private val context: Context get() = activity
  /**
   * Every post to the main thread goes through this one handler: runOnUiThread, emit, printPage
   * and the location timeout. Work posted through it therefore runs in the order it was posted.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Each service is looked up on first use and then kept for the life of this object, so a bridge
   * method that is never called never touches its service.
   */
  val sensorManager by lazy { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
  val locationManager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
  val notificationManager by lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
  val clipboard by lazy { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
  /**
   * Built lazily. getAddress only reaches it after Geocoder.isPresent() has returned true.
   */
  val geocoder by lazy { Geocoder(context) }

  /**
   * Keyed by the sensorType string exactly as the page passed it. sensorTypeToInt lowercases the
   * name but the key is not lowercased, so "Light" and "light" are separate entries for the same
   * hardware sensor.
   */
  private val activeSensors = mutableMapOf<String, SensorHolder>()
  /**
   * Non-null while startLocationUpdates has a continuous listener registered. stopLocationUpdates
   * removes that listener and sets the field back to null.
   */
  private var locationListener: LocationListener? = null
  /**
   * This field, pendingLocationCallbackId and locationTimeoutRunnable describe the one outstanding
   * getLocation request. finishSingleLocation clears all three together.
   */
  private var singleLocationListener: LocationListener? = null
  /**
   * Non-null means a getLocation answer is still owed to this id. finishSingleLocation returns
   * early when it is null, so only the first outcome of a request is ever reported.
   */
  private var pendingLocationCallbackId: String? = null
  private var locationTimeoutRunnable: Runnable? = null
  /**
   * Holds title, message and bigText while the POST_NOTIFICATIONS request is open.
   * onPermissionResult consumes it for the id "notification". A second showNotification made
   * before the answer overwrites the first.
   */
  private var pendingNotification: Triple<String, String, String>? = null
  /**
   * The torch state asked for while the CAMERA permission request is open. onPermissionResult
   * consumes it for the id "torch".
   */
  private var pendingTorchEnabled: Boolean? = null
  /**
   * Set only after start() has succeeded, so a null value means no recording is running.
   * stopAudioRecording and releaseRecorderQuietly clear it together with audioRecordingFile.
   */
  private var mediaRecorder: MediaRecorder? = null
  /**
   * Set before the recorder is prepared and cleared on every failure path, so stopAudioRecording
   * can report the output file's name and size.
   */
  private var audioRecordingFile: File? = null

  /**
   * Keeps the registered listener so that stopSensor and stopAllSensors can unregister exactly
   * that listener later.
   */
  data class SensorHolder(
    val type: Int,
    val listener: SensorEventListener,
    val callbackId: String
  )

  // ==================== HTTP & Device Info ====================

  @JavascriptInterface
  fun httpGet(url: String, callbackId: String) {
    /**
     * The request runs on a new Thread because a bridge call must not wait on the network. Every
     * outcome, success or exception, arrives as an httpResult event tagged with callbackId.
     */
    if (!gate.allows("httpGet")) return
    Thread {
      try {
        // Redirect trace: a 302 whose Location is "/next" is resolved against currentUrl with
        // URL(context, spec), so relative locations work. After five followed hops, a sixth 3xx
        // response is kept and reported with its own status.
        var currentUrl = URL(url)
        var conn = currentUrl.openConnection() as HttpURLConnection
        var redirects = 0
        // Redirects are followed by hand, at most five hops.
        while (true) {
          // Set again on every loop pass because each hop gets a fresh HttpURLConnection. With
          // automatic following off, the loop itself counts the hops.
          conn.instanceFollowRedirects = false
          conn.connectTimeout = 15000
          conn.readTimeout = 30000
          // Any failure to read the default user agent only leaves the header unset. The request
          // still goes out.
          try {
            conn.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(context))
          } catch (_: Throwable) {}
          conn.connect()
          val status = conn.responseCode
          // Only 301, 302, 303, 307 and 308 are followed. A 304, or any other 3xx status, is
          // reported as the final response.
          val isRedirect = status in 301..303 || status == 307 || status == 308
          if (!isRedirect || redirects >= 5) break
          val loc = conn.getHeaderField("Location")
          // A redirect status without a Location header ends the loop, and that 3xx response is
          // reported as it stands.
          if (loc.isNullOrBlank()) break
          loc?.let { currentUrl = URL(currentUrl, it) }
          redirects++
          conn.disconnect()
          conn = currentUrl.openConnection() as HttpURLConnection
        }
        // For statuses outside 200..299 the error stream is read, so the body of an error page
        // still reaches the page. If there is no error stream, inputStream is tried, and an
        // exception there is reported through the catch block.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        val payload = JSONObject().apply {
          put("callbackId", callbackId)
          put("status", conn.responseCode)
          put("body", body)
          // Success reflects only the final status. For example, a 404 arrives with its body,
          // status 404 and success false.
          put("success", conn.responseCode in 200..299)
        }
        emit("httpResult", payload)
      } catch (e: Exception) {
        // This exception payload has no status field. The page can tell a transport failure from
        // an HTTP error by whether status is present.
        val payload = JSONObject().apply {
          put("callbackId", callbackId)
          put("success", false)
          put("error", e.message ?: "Network error")
        }
        emit("httpResult", payload)
      }
    }.start()
  }

  /**
   * The payload reported when adMobBridge is null. It carries the same keys as a consent status,
   * so page code can read either one the same way. Callers copy it and add fields such as
   * initialized.
   */
  private fun disabledConsentResult() = JSONObject().apply {
    put("success", false)
    put("error", "ads_disabled")
    put("canRequestAds", false)
    put("consentStatus", "UNKNOWN")
    put("privacyOptionsRequired", false)
    put("privacyOptionsStatus", "UNKNOWN")
    put("inProgress", false)
    put("debugEnabled", false)
  }

  @JavascriptInterface
  fun getDeviceInfo(): String {
    // Answers synchronously with fixed build fields. "{}" when the gate refuses.
    if (!gate.allows("getDeviceInfo")) return "{}"
    return JSONObject().apply {
      put("model", Build.MODEL)
      put("manufacturer", Build.MANUFACTURER)
      put("androidVersion", Build.VERSION.RELEASE)
      put("sdk", Build.VERSION.SDK_INT)
    }.toString()
  }

  @JavascriptInterface
  fun getAppInfo(): String {
    if (!gate.allows("getAppInfo")) return "{}"
    // A failed package lookup leaves out the package fields and adds an error key. isPro,
    // deviceSdk and targetSdk are added in every case.
    val result = JSONObject()
    try {
      val pm = context.packageManager
      val pkg = context.packageName
      val info = pm.getPackageInfo(pkg, 0)
      result.put("packageName", pkg)
      result.put("versionName", info.versionName ?: "")
      // Uses longVersionCode on API 28 and up. Older devices give the deprecated int widened to
      // Long, so the JSON value has the same type on every API level.
      result.put(
        "versionCode",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
      )
      result.put("appName", context.applicationInfo.loadLabel(pm).toString())
    } catch (e: Exception) {
      result.put("error", e.message ?: "package_info_failed")
    }
    result.put("isPro", isPro)
    result.put("deviceSdk", Build.VERSION.SDK_INT)
    result.put("targetSdk", context.applicationInfo.targetSdkVersion)
    return result.toString()
  }

  @JavascriptInterface
  fun isOnline(): Boolean {
    if (!gate.allows("isOnline")) return false
    // The early returns inside the try decide the answer: no ConnectivityManager, or any
    // exception, counts as online; no active network, or no capabilities for it, counts as
    // offline.
    return try {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return true
      val network = cm.activeNetwork ?: return false
      val caps = cm.getNetworkCapabilities(network) ?: return false
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) { true }
  }

  @JavascriptInterface
  fun getNetworkType(): String {
    if (!gate.allows("getNetworkType")) return ""
    // Checks run in order, so a network with both Wi-Fi and cellular transports reports "wifi". An
    // internet-capable network with none of the three listed transports reports "other".
    return try {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return "unknown"
      val network = cm.activeNetwork ?: return "none"
      val caps = cm.getNetworkCapabilities(network) ?: return "none"
      when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "other"
        else -> "none"
      }
    } catch (_: Exception) { "unknown" }
  }

  // ==================== Device Settings ====================

  @JavascriptInterface
  fun getBatteryLevel(): Int {
    if (!gate.allows("getBatteryLevel")) return -1
    // registerReceiver with a null receiver registers nothing. It only returns the last sticky
    // ACTION_BATTERY_CHANGED intent, or null.
    val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    val batteryStatus = context.registerReceiver(null, ifilter)
    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    // Integer percentage, truncated. For example level 37 with scale 50 gives 37*100/50 = 74. A
    // missing extra or a zero scale gives -1.
    return if (level >= 0 && scale > 0) (level * 100 / scale) else -1
  }

  @JavascriptInterface
  fun getScreenBrightness(): Int {
    if (!gate.allows("getScreenBrightness")) return -1
    return try {
      // Reads the system-wide setting, not the window override that setScreenBrightness applies.
      // Any failure to read it gives -1.
      Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (_: Exception) { -1 }
  }

  @JavascriptInterface
  fun setScreenBrightness(brightness: Float) {
    if (!gate.allows("setScreenBrightness")) return
    // Normalized before posting, so the value reported in screenSettingResult is the one applied.
    // For example 0.5 stays 0.5, 128 becomes about 0.502, 300 becomes 1, and -3 becomes
    // BRIGHTNESS_OVERRIDE_NONE.
    val normalized = normalizeScreenBrightness(brightness)
    runOnUiThread {
      try {
        // Window attributes are copied, changed and assigned back so the window picks up the
        // change. Only this activity's window changes; the system setting does not.
        val params = activity.window.attributes
        params.screenBrightness = normalized
        activity.window.attributes = params
        emitScreenSetting("brightness", normalized, true, null)
      } catch (e: Exception) {
        Log.w(TAG, "setScreenBrightness failed: ${e.message}")
        emitScreenSetting("brightness", normalized, false, e.message ?: "brightness_failed")
      }
    }
  }

  @JavascriptInterface
  fun keepScreenOn(keep: Boolean) {
    if (!gate.allows("keepScreenOn")) return
    runOnUiThread {
      try {
        if (keep) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The flag is reported as 1 or 0 so that keepScreenOn uses the same screenSettingResult
        // shape as brightness.
        emitScreenSetting("keepScreenOn", if (keep) 1f else 0f, true, null)
      } catch (e: Exception) {
        Log.w(TAG, "keepScreenOn failed: ${e.message}")
        emitScreenSetting("keepScreenOn", if (keep) 1f else 0f, false, e.message ?: "keep_screen_on_failed")
      }
    }
  }

  /**
   * Returns an empty string both when the gate refuses and when the activity has no launch deep
   * link.
   */
  @JavascriptInterface fun getLaunchDeepLink(): String =
    if (gate.allows("getLaunchDeepLink")) activity.launchDeepLink ?: "" else ""

  @JavascriptInterface
  fun lorraDexGateEnter(token: String) {
    // Neither gate method is gated itself. The token is handed to gate unchanged.
    gate.enter(token)
  }

  @JavascriptInterface
  fun lorraDexGateExit() {
    gate.exit()
  }

  @JavascriptInterface
  fun vibrate(durationMs: Int) {
    if (!gate.allows("vibrate")) return
    try {
    // Nothing is emitted back to the page. A missing vibrator does nothing, and failures are only
    // logged.
    val vibrator = defaultVibrator()
      if (vibrator != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Durations below 1 are raised to 1 because createOneShot requires a positive duration.
          // For example 0 or -20 both become a 1 ms pulse.
          val duration = if (durationMs < 1) 1 else durationMs
          vibrator.vibrate(VibrationEffect.createOneShot(duration.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
          @Suppress("DEPRECATION")
          vibrator.vibrate((if (durationMs < 1) 1 else durationMs).toLong())
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "vibrate failed: ${e.message}")
    }
  }

  @JavascriptInterface
  fun vibratePattern(patternJson: String, repeat: Int) {
    if (!gate.allows("vibratePattern")) return
    // The pattern is checked before any vibrator lookup. Null (malformed JSON, a negative value, a
    // non-number) and an empty array both give invalid_pattern, and the payload echoes the raw
    // input back.
    val pattern = parseVibratePattern(patternJson)
    if (pattern == null || pattern.isEmpty()) {
      emit("vibrateResult", JSONObject().apply {
        put("success", false)
        put("error", "invalid_pattern")
        put("pattern", patternJson)
      })
      return
    }
    try {
      val vibrator = defaultVibrator()
      if (vibrator == null) {
        emit("vibrateResult", JSONObject().apply {
          put("success", false)
          put("error", "no_vibrator")
        })
        return
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // repeat is the index in the pattern to loop from, and -1 plays the pattern once. An index
        // outside the pattern makes the call throw, which is reported as vibrate_failed or the
        // exception message.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat))
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(pattern, repeat)
      }
      emit("vibrateResult", JSONObject().apply {
        put("success", true)
        // steps is the number of timings played. For example "[0,200,100,200]" reports 4.
        put("steps", pattern.size)
        put("repeat", repeat)
        put("error", "")
      })
    } catch (e: Exception) {
      emit("vibrateResult", JSONObject().apply {
        put("success", false)
        put("error", e.message ?: "vibrate_failed")
      })
    }
  }

  @JavascriptInterface
  fun cancelVibrate() {
    if (!gate.allows("cancelVibrate")) return
    try {
      // Fails quietly. No event is emitted and errors are only logged.
      defaultVibrator()?.cancel()
    } catch (e: Exception) {
      Log.w(TAG, "cancelVibrate failed: ${e.message}")
    }
  }

  @JavascriptInterface
  fun hasPermission(permission: String): Boolean {
    if (!gate.allows("hasPermission")) return false
    // Startup code inside this class also calls this method, so those calls pass through the gate
    // under "hasPermission". If the gate refuses "hasPermission", audio, location and step-counter
    // requests see false and report permission_denied.
    return ContextCompat.checkSelfPermission(context, permission) ==
      PackageManager.PERMISSION_GRANTED
  }

  @JavascriptInterface
  fun requestPermission(permission: String, callbackId: String) {
    if (!gate.allows("requestPermission")) return
    // Nothing is emitted here. The request itself runs on the main thread inside the activity.
    runOnUiThread { activity.requestPermission(permission, callbackId) }
  }

  @JavascriptInterface
  fun requestPermissions(permissionsJson: String, callbackId: String) {
    if (!gate.allows("requestPermissions")) return
    // An unparsable string becomes an empty list, which is still passed on to the activity. Each
    // entry is read with optString.
    val arr = try { JSONArray(permissionsJson) } catch (_: Exception) { JSONArray() }
    val list = mutableListOf<String>()
    for (i in 0 until arr.length()) list.add(arr.optString(i))
    // Goes through the companion helper, which turns the list into the array that the activity's
    // requestPermissions takes.
    runOnUiThread { requestPermissionsAction(this, list, callbackId) }
  }

  @JavascriptInterface
  fun requestNotificationPermission(callbackId: String) {
    if (!gate.allows("requestNotificationPermission")) return
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older devices get an
    // immediate permissionResult with granted true, in the same shape as a real answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      runOnUiThread { activity.requestPermission(Manifest.permission.POST_NOTIFICATIONS, callbackId) }
      return
    }
    emit("permissionResult", JSONObject().apply {
      put("callbackId", callbackId)
      put("permission", Manifest.permission.POST_NOTIFICATIONS)
      put("granted", true)
    })
  }

  @JavascriptInterface
  fun shouldShowRequestPermissionRationale(permission: String): Boolean {
    if (!gate.allows("shouldShowRequestPermissionRationale")) return false
    return try {
      // Any exception is reported as false.
      ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    } catch (_: Exception) {
      false
    }
  }

  @JavascriptInterface
  fun showToast(message: String) {
    if (!gate.allows("showToast")) return
    // Toasts must be shown from the main thread, hence the post.
    runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
  }

  @JavascriptInterface
  fun copyToClipboard(text: String) {
    if (!gate.allows("copyToClipboard")) return
    runOnUiThread {
      try {
        // The clip label is "text". Errors are ignored and nothing is reported back.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
      } catch (_: Exception) {}
    }
  }

  @JavascriptInterface
  fun pasteFromClipboard(): String {
    if (!gate.allows("pasteFromClipboard")) return ""
    return try {
      if (clipboard.hasPrimaryClip()) {
        // Only the first item of the primary clip is read. An item without text gives an empty
        // string.
        clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
      } else ""
    } catch (_: Exception) { "" }
  }

  @JavascriptInterface
  fun openAppSettings() {
    if (!gate.allows("openAppSettings")) return
    runOnUiThread {
      try {
        // FLAG_ACTIVITY_NEW_TASK lets the screen start through context. Success here means only
        // that startActivity did not throw, not anything the user did on that screen.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = Uri.fromParts("package", context.packageName, null)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        emit("appSettingsResult", JSONObject().apply {
          put("screen", "app")
          put("success", true)
          put("error", "")
        })
      } catch (e: Exception) {
        emit("appSettingsResult", JSONObject().apply {
          put("screen", "app")
          put("success", false)
          put("error", e.message ?: "settings_unavailable")
        })
      }
    }
  }

  @JavascriptInterface
  fun openNotificationSettings() {
    if (!gate.allows("openNotificationSettings")) return
    runOnUiThread {
      try {
        // The per-app notification settings screen exists from API 26 (O). Older devices fall back
        // to the app details screen but still report screen "notifications".
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
          }
        } else {
          Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
          }
        }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
        emit("appSettingsResult", JSONObject().apply {
          put("screen", "notifications")
          put("success", true)
          put("error", "")
        })
      } catch (e: Exception) {
        emit("appSettingsResult", JSONObject().apply {
          put("screen", "notifications")
          put("success", false)
          put("error", e.message ?: "settings_unavailable")
        })
      }
    }
  }

  @JavascriptInterface
  fun openExactAlarmSettings() {
    if (!gate.allows("openExactAlarmSettings")) return
    runOnUiThread {
      try {
        // The exact-alarm request screen exists from API 31 (S). Older devices open app details
        // instead, while the event still says "exact_alarm".
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.fromParts("package", context.packageName, null)
          }
        } else {
          Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
          }
        }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
        emit("appSettingsResult", JSONObject().apply {
          put("screen", "exact_alarm")
          put("success", true)
          put("error", "")
        })
      } catch (e: Exception) {
        emit("appSettingsResult", JSONObject().apply {
          put("screen", "exact_alarm")
          put("success", false)
          put("error", e.message ?: "settings_unavailable")
        })
      }
    }
  }

  @JavascriptInterface
  fun canScheduleExactAlarms(): Boolean {
    if (!gate.allows("canScheduleExactAlarms")) return false
    // The answer is whatever AlarmReceiver.canScheduleExactAlarms returns.
    return AlarmReceiver.canScheduleExactAlarms(context)
  }

  @JavascriptInterface
  fun showBannerAd() {
    // Does nothing, and emits nothing, when adMobBridge is null. The ads show methods below emit
    // adFailedToShow in that case.
    if (gate.allows("showBannerAd")) adMobBridge?.showBanner()
  }

  @JavascriptInterface
  fun showBannerAd(position: String) {
    // The position is set before showBanner so the banner appears in the new place.
    if (gate.allows("showBannerAd")) adMobBridge?.apply {
      setBannerPosition(position)
      showBanner()
    }
  }

  @JavascriptInterface
  fun hideBannerAd() {
    // These wrappers call the ads… methods, which check the gate again under their own names. For
    // example hideBannerAd acts only if both "hideBannerAd" and "adsHideBanner" are allowed.
    if (gate.allows("hideBannerAd")) adsHideBanner()
  }

  @JavascriptInterface fun loadBannerAd() {
    if (gate.allows("loadBannerAd")) adsLoadBanner()
  }

  @JavascriptInterface fun loadBannerAd(adUnitId: String) {
    if (gate.allows("loadBannerAd")) adsLoadBanner(adUnitId)
  }

  @JavascriptInterface fun loadBannerAd(adUnitId: String, position: String) {
    if (gate.allows("loadBannerAd")) adsLoadBanner(adUnitId, position)
  }

  @JavascriptInterface fun loadInterstitialAd() {
    // An empty id makes adsLoadInterstitial fall back to adMobBridge.interstitialId.
    if (gate.allows("loadInterstitialAd")) adsLoadInterstitial("")
  }

  @JavascriptInterface fun loadInterstitialAd(adUnitId: String) {
    if (gate.allows("loadInterstitialAd")) adsLoadInterstitial(adUnitId)
  }

  @JavascriptInterface fun loadRewardedAd() {
    if (gate.allows("loadRewardedAd")) adsLoadRewarded("")
  }

  @JavascriptInterface fun loadRewardedAd(adUnitId: String) {
    if (gate.allows("loadRewardedAd")) adsLoadRewarded(adUnitId)
  }

  @JavascriptInterface fun showInterstitialAd() {
    if (gate.allows("showInterstitialAd")) adsShowInterstitial()
  }

  @JavascriptInterface fun showRewardedAd() {
    if (gate.allows("showRewardedAd")) adsShowRewarded("")
  }

  @JavascriptInterface fun showRewardedAd(callbackName: String) {
    if (!gate.allows("showRewardedAd")) return
    adMobBridge?.let {
      // A blank or whitespace-only callbackName is passed on as null.
      it.showRewarded(callbackName.trim().ifBlank { null })
    } ?: emit("adFailedToShow", JSONObject().apply { put("message", "AdMob not configured") })
  }

  /**
   * The "== true" comparison turns a null bridge into false.
   */
  @JavascriptInterface fun isBannerAdLoaded(): Boolean =
    if (gate.allows("isBannerAdLoaded")) adMobBridge?.isBannerLoaded == true else false

  @JavascriptInterface fun isInterstitialAdLoaded(): Boolean =
    if (gate.allows("isInterstitialAdLoaded")) adMobBridge?.isInterstitialLoaded == true else false

  @JavascriptInterface fun isRewardedAdLoaded(): Boolean =
    if (gate.allows("isRewardedAdLoaded")) adMobBridge?.isRewardedLoaded == true else false

  @JavascriptInterface
  fun adsInitialize() {
    if (!gate.allows("adsInitialize")) return
    // With no bridge, the page gets an adResult in the disabled-consent shape plus initialized
    // false.
    adMobBridge?.initializeFromJs() ?: emit("adResult", disabledConsentResult().apply {
      put("initialized", false)
    })
  }

  @JavascriptInterface
  fun adsGetConsentStatus(): String {
    if (!gate.allows("adsGetConsentStatus")) return "{}"
    // Always a JSON string, either the bridge's consent status or the disabled shape.
    return (adMobBridge?.consentStatusJson() ?: disabledConsentResult()).toString()
  }

  @JavascriptInterface
  fun adsLoadBanner(adUnitId: String, position: String) {
    if (!gate.allows("adsLoadBanner")) return
    // The unit id comes from the trimmed argument, or else the configured bannerId. If both are
    // blank, adFailedToLoad is emitted. When the bridge is null and the argument is non-blank, the
    // load is skipped without any event.
    val unit = adUnitId.trim().ifBlank { adMobBridge?.bannerId.orEmpty() }
    if (unit.isBlank()) {
      emit("adFailedToLoad", JSONObject().apply {
        put("message", "Banner Ad Unit ID not configured")
      })
      return
    }
    adMobBridge?.loadBanner(unit, position)
  }

  @JavascriptInterface
  fun adsLoadBanner(adUnitId: String) {
    if (!gate.allows("adsLoadBanner")) return
    // The default position is "bottom".
    adsLoadBanner(adUnitId, "bottom")
  }

  @JavascriptInterface
  fun adsShowBanner() {
    if (!gate.allows("adsShowBanner")) return
    // Delegates to showBannerAd, which also needs "showBannerAd" to be allowed.
    showBannerAd()
  }

  @JavascriptInterface
  fun adsShowBanner(position: String) {
    if (!gate.allows("adsShowBanner")) return
    showBannerAd(position)
  }

  @JavascriptInterface fun adsHideBanner() {
    if (gate.allows("adsHideBanner")) adMobBridge?.hideBanner()
  }
  @JavascriptInterface fun adsLoadBanner() {
    // An empty id resolves to the configured banner id, with position "bottom".
    if (gate.allows("adsLoadBanner")) adsLoadBanner("", "bottom")
  }

  @JavascriptInterface
  fun adsLoadInterstitial(adUnitId: String) {
    if (!gate.allows("adsLoadInterstitial")) return
    // Same id resolution as banners, using interstitialId.
    val unit = adUnitId.trim().ifBlank { adMobBridge?.interstitialId.orEmpty() }
    if (unit.isBlank()) {
      emit("adFailedToLoad", JSONObject().apply {
        put("message", "Interstitial Ad Unit ID not configured")
      })
      return
    }
    adMobBridge?.loadInterstitial(unit)
  }

  @JavascriptInterface fun adsLoadInterstitial() {
    if (gate.allows("adsLoadInterstitial")) adsLoadInterstitial("")
  }
  @JavascriptInterface fun adsShowInterstitial() {
    if (!gate.allows("adsShowInterstitial")) return
    // adFailedToShow is emitted when there is no bridge.
    adMobBridge?.showInterstitial()
      ?: emit("adFailedToShow", JSONObject().apply { put("message", "AdMob not configured") })
  }

  @JavascriptInterface
  fun adsLoadRewarded(adUnitId: String) {
    if (!gate.allows("adsLoadRewarded")) return
    // Same id resolution, using rewardedId.
    val unit = adUnitId.trim().ifBlank { adMobBridge?.rewardedId.orEmpty() }
    if (unit.isBlank()) {
      emit("adFailedToLoad", JSONObject().apply {
        put("message", "Rewarded Ad Unit ID not configured")
      })
      return
    }
    adMobBridge?.loadRewarded(unit)
  }

  @JavascriptInterface
  fun adsShowRewarded(callbackName: String) {
    if (!gate.allows("adsShowRewarded")) return
    // Delegates to showRewardedAd, so both "adsShowRewarded" and "showRewardedAd" must be allowed.
    showRewardedAd(callbackName)
  }

  @JavascriptInterface fun adsLoadRewarded() {
    if (gate.allows("adsLoadRewarded")) adsLoadRewarded("")
  }
  @JavascriptInterface fun adsShowRewarded() {
    if (gate.allows("adsShowRewarded")) adsShowRewarded("")
  }

  @JavascriptInterface
  fun adsCanRequestAds(): Boolean =
    if (gate.allows("adsCanRequestAds")) adMobBridge?.canRequestAds() == true else false

  @JavascriptInterface
  fun adsShowPrivacyOptionsForm() {
    if (!gate.allows("adsShowPrivacyOptionsForm")) return
    // With no bridge, the page gets privacyOptionsResult in the disabled shape.
    adMobBridge?.showPrivacyOptions()
      ?: emit("privacyOptionsResult", disabledConsentResult())
  }

  @JavascriptInterface
  fun adsResetConsent() {
    if (!gate.allows("adsResetConsent")) return
    // With no bridge, the page gets consentResetResult in the disabled shape.
    adMobBridge?.resetConsent() ?: emit("consentResetResult", disabledConsentResult())
  }

  @JavascriptInterface
  fun adsIsPrivacyOptionsRequired(): Boolean =
    if (gate.allows("adsIsPrivacyOptionsRequired")) {
      adMobBridge?.isPrivacyOptionsRequired == true
    } else {
      false
    }

  @JavascriptInterface
  fun capturePhoto(callbackId: String) {
    if (!gate.allows("capturePhoto")) return
    // The one-argument form asks for the non-front camera.
    runOnUiThread { activity.capturePhoto(callbackId, false) }
  }

  @JavascriptInterface
  fun capturePhoto(callbackId: String, facing: String) {
    if (!gate.allows("capturePhoto")) return
    // Only "front", in any letter case, selects the front camera. Any other value, including
    // "back" or "", gives false.
    runOnUiThread { activity.capturePhoto(callbackId, facing.equals("front", ignoreCase = true)) }
  }

  @JavascriptInterface
  fun startAudioRecording(fileName: String) {
    if (!gate.allows("startAudioRecording")) return
    // Checks run in order: Pro, file name, microphone permission. Each failure emits
    // audioRecordingStartResult with its own error code and starts nothing.
    if (!ensurePro()) {
      emitAudioStart(fileName, false, "pro_required", null)
      return
    }
    // Names are relative to cacheDir. For example "clips/a.m4a" passes, while "../a.m4a" or
    // "/a.m4a" gives invalid_file_name.
    if (!fileName.isSafeAppFileName()) {
      emitAudioStart(fileName, false, "invalid_file_name", null)
      return
    }
    if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
      emitAudioStart(fileName, false, "permission_denied", null)
      return
    }
    runOnUiThread {
      try {
        // A recording still running is stopped and dropped first, and the start event then carries
        // the warning previous_recording_discarded. The file of that earlier recording is not
        // deleted.
        val discardedPrevious = releaseRecorderQuietly()
        val outFile = File(context.cacheDir, fileName)
        // Creates the folders that a nested name such as "clips/a.m4a" needs.
        outFile.parentFile?.mkdirs()
        audioRecordingFile = outFile
        // MediaRecorder(Context) exists from API 31. Older devices use the deprecated no-argument
        // constructor.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          MediaRecorder(context)
        } else {
          @Suppress("DEPRECATION") MediaRecorder()
        }
        try {
          // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
          // A call out of order throws and lands in the catch below.
          recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
          recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
          recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
          recorder.setOutputFile(outFile.absolutePath)
          recorder.prepare()
          recorder.start()
          // Assigned only after start() succeeds, so a failed start leaves no recorder for
          // stopAudioRecording to find.
          mediaRecorder = recorder
          emitAudioStart(fileName, true, null, if (discardedPrevious) "previous_recording_discarded" else null)
        } catch (e: Exception) {
          // Releasing on failure frees the microphone. Clearing the file field keeps a later stop
          // from reporting a file that was never written.
          try { recorder.release() } catch (_: Exception) {}
          audioRecordingFile = null
          Log.e(TAG, "startAudioRecording failed", e)
          emitAudioStart(fileName, false, "start_failed", null)
        }
      } catch (e: Exception) {
        // Covers failures before the recorder exists, such as creating folders or constructing it.
        // The exception message becomes the error.
        audioRecordingFile = null
        Log.e(TAG, "startAudioRecording setup failed", e)
        emitAudioStart(fileName, false, e.message ?: "start_failed", null)
      }
    }
  }

  @JavascriptInterface
  fun stopAudioRecording(callbackId: String) {
    if (!gate.allows("stopAudioRecording")) return
    if (!ensurePro()) {
      emitAudioStop(callbackId, null, "pro_required")
      return
    }
    runOnUiThread {
      // Both fields are read and cleared before stopping. A stop that throws therefore still
      // leaves the object ready for a new recording.
      val recorder = mediaRecorder
      val outFile = audioRecordingFile
      mediaRecorder = null
      audioRecordingFile = null
      if (recorder == null) {
        emitAudioStop(callbackId, null, "no_active_recording")
        return@runOnUiThread
      }
      var stopError: String? = null
      try {
        // stop() throws if no valid audio was captured, for example when it comes right after
        // start. The partial file is then deleted, and the result reports stop_failed with size 0.
        recorder.stop()
      } catch (e: Exception) {
        Log.e(TAG, "stopAudioRecording failed", e)
        stopError = "stop_failed"
      } finally {
        try { recorder.release() } catch (_: Exception) {}
      }
      if (stopError != null && outFile != null) {
        try { outFile.delete() } catch (_: Throwable) {}
      }
      emitAudioStop(callbackId, outFile, stopError)
    }
  }

  @JavascriptInterface
  fun getAudioFileBase64(fileName: String, callbackId: String) {
    if (!gate.allows("getAudioFileBase64")) return
    // Reads from cacheDir, where startAudioRecording writes.
    if (!fileName.isSafeAppFileName()) {
      emitAudioFileResult(callbackId, fileName, "", 0L, "invalid_file_name")
      return
    }
    Thread {
      val file = File(context.cacheDir, fileName)
      if (!file.exists()) {
        emitAudioFileResult(callbackId, fileName, "", 0L, "not_found")
        return@Thread
      }
      // Files over MAX_BASE64_FILE_BYTES (16,777,216 bytes) are refused before they are read, and
      // the result reports their real size.
      if (file.length() > MAX_BASE64_FILE_BYTES) {
        emitAudioFileResult(callbackId, fileName, "", file.length(), "file_too_large")
        return@Thread
      }
      try {
        // NO_WRAP keeps the Base64 text on a single line.
        val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        emitAudioFileResult(callbackId, fileName, base64, file.length(), null)
      } catch (e: Exception) {
        emitAudioFileResult(callbackId, fileName, "", file.length(), e.message ?: "read_failed")
      }
    }.start()
  }

  @JavascriptInterface
  fun deleteAppFile(fileName: String): Boolean {
    if (!gate.allows("deleteAppFile")) return false
    if (!fileName.isSafeAppFileName()) return false
    return try {
      // Resolves against filesDir, not cacheDir. delete() returns false for a missing file or a
      // non-empty directory.
      File(context.filesDir, fileName).delete()
    } catch (_: Exception) { false }
  }

  @JavascriptInterface
  fun startCameraPreview() {
    if (!gate.allows("startCameraPreview")) return
    if (!ensurePro()) {
      // A Pro refusal is reported as cameraPreviewResult with success false and active false.
      onCameraPreviewResult(false, false, "pro_required")
      return
    }
    runOnUiThread { activity.startCameraPreview() }
  }

  @JavascriptInterface
  fun stopCameraPreview() {
    if (!gate.allows("stopCameraPreview")) return
    if (!ensurePro()) {
      onCameraPreviewResult(false, false, "pro_required")
      return
    }
    runOnUiThread { activity.stopCameraPreview() }
  }

  @JavascriptInterface
  fun startLocationUpdates(callbackId: String) {
    if (!gate.allows("startLocationUpdates")) return
    if (!ensurePro()) {
      emitLocationUpdate(callbackId, null, "pro_required", null)
      return
    }
    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
      !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    ) {
      emitLocationUpdate(callbackId, null, "permission_denied", null)
      return
    }
    runOnUiThread {
      try {
        // Called first so a repeated start replaces the previous listener instead of adding a
        // second stream.
        stopLocationUpdates()
        // GPS is preferred over the network provider. If neither is enabled, the page gets
        // provider_disabled.
        val provider = enabledLocationProvider()
        if (provider == null) {
          emitLocationUpdate(callbackId, null, "provider_disabled", null)
          return@runOnUiThread
        }
        val listener = LocationUpdateListener(callbackId)
        locationListener = listener
        // At most one update per 1000 ms and per 1 m of movement. Without a looper argument,
        // updates come on the calling thread's looper, which is the main looper here.
        locationManager.requestLocationUpdates(provider, 1000L, 1f, listener)
        // This acknowledgement has success true, no location and status "started:" plus the
        // provider name, for example "started:gps".
        emitLocationUpdate(callbackId, null, null, "started:$provider")
      } catch (_: SecurityException) {
        // Thrown when the permission is withdrawn between the check above and this request.
        emitLocationUpdate(callbackId, null, "permission_revoked", null)
      } catch (e: Exception) {
        emitLocationUpdate(callbackId, null, e.message ?: "updates_failed", null)
      }
    }
  }

  @JavascriptInterface
  fun stopLocationUpdates() {
    if (!gate.allows("stopLocationUpdates")) return
    if (!ensurePro()) return
    // Does nothing when no continuous listener is registered.
    locationListener?.let {
      try { locationManager.removeUpdates(it) } catch (_: Exception) {}
      locationListener = null
    }
  }

  @JavascriptInterface
  fun getLocation(callbackId: String) {
    if (!gate.allows("getLocation")) return
    if (!ensurePro()) {
      emitLocationResult(callbackId, null, "pro_required")
      return
    }
    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
      !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    ) {
      emitLocationResult(callbackId, null, "permission_denied")
      return
    }
    runOnUiThread {
      // Ends the earlier request, with "superseded" on its own callbackId, before the new id is
      // stored. The order matters because finishSingleLocation reads pendingLocationCallbackId.
      if (pendingLocationCallbackId != null) finishSingleLocation(null, "superseded")
      // Stored before the try so that every path below can answer through finishSingleLocation.
      pendingLocationCallbackId = callbackId
      try {
        val provider = enabledLocationProvider()
        if (provider == null) {
          finishSingleLocation(null, "provider_disabled")
          return@runOnUiThread
        }
        // A cached fix up to 60 s old answers at once with fromLastKnown true, and no request is
        // made.
        val lastKnown = lastKnownLocation()
        if (lastKnown != null) {
          finishSingleLocation(lastKnown, null, fromLastKnown = true)
          return@runOnUiThread
        }
        val listener = SingleLocationListener()
        singleLocationListener = listener
        @Suppress("DEPRECATION")
        locationManager.requestSingleUpdate(provider, listener, null)
        // After 15,000 ms the request ends with "timeout". The first of fix, provider disabled and
        // timeout wins, because finishSingleLocation clears the pending id and later calls return
        // early.
        val timeout = Runnable { finishSingleLocation(null, "timeout") }
        locationTimeoutRunnable = timeout
        mainHandler.postDelayed(timeout, LOCATION_TIMEOUT_MS)
      } catch (_: SecurityException) {
        finishSingleLocation(null, "permission_revoked")
      } catch (e: Exception) {
        finishSingleLocation(null, e.message ?: "location_failed")
      }
    }
  }

  @JavascriptInterface
  fun getAddress(latitude: Double, longitude: Double, callbackId: String) {
    if (!gate.allows("getAddress")) return
    if (!ensurePro()) {
      emitAddressResult(callbackId, latitude, longitude, "", "", "pro_required")
      return
    }
    // Without a geocoder backend the result is reported right away and no thread is started.
    if (!Geocoder.isPresent()) {
      emitAddressResult(callbackId, latitude, longitude, "", "", "geocoder_unavailable")
      return
    }
    Thread {
      try {
        @Suppress("DEPRECATION")
        val matches = geocoder.getFromLocation(latitude, longitude, 1)
        if (matches.isNullOrEmpty()) {
          emitAddressResult(callbackId, latitude, longitude, "", "", "no_result")
          return@Thread
        }
        val addr = matches[0]
        val lines = mutableListOf<String>()
        // maxAddressLineIndex is -1 when an address has no lines, so the range is empty and the
        // loop does not run.
        for (i in 0..addr.maxAddressLineIndex) {
          val line = addr.getAddressLine(i)
          if (!line.isNullOrBlank()) lines.add(line)
        }
        // The country code comes from the address, else from its locale, else is an empty string.
        val country = addr.countryCode ?: addr.locale?.country.orEmpty()
        // For example the lines "1 Main St" and "Springfield" give "1 Main St, Springfield". With
        // no lines the locality is used. With no locality the address is empty, so success is
        // false.
        val displayAddress = if (lines.isNotEmpty()) lines.joinToString(", ") else
          addr.locality ?: ""
        emitAddressResult(callbackId, latitude, longitude, displayAddress, country, null)
      } catch (e: Exception) {
        emitAddressResult(callbackId, latitude, longitude, "", "",
          e.message ?: "geocode_failed")
      }
    }.start()
  }

  @JavascriptInterface
  fun startSensor(sensorType: String, callbackId: String) {
    if (!gate.allows("startSensor")) return
    // Unlike most Pro methods, no result event is emitted here; only ensurePro's proRequired event
    // goes out.
    if (!ensurePro()) return
    runOnUiThread {
      // An unknown name gets a sensorError with the callbackId and the name as given.
      val type = sensorTypeToInt(sensorType)
      if (type == -1) {
        emit("sensorError", JSONObject().apply {
          put("callbackId", callbackId)
          put("sensor", sensorType)
          put("error", "Unknown sensor type")
        })
        return@runOnUiThread
      }
      // The step counter also needs ACTIVITY_RECOGNITION, checked through hasPermission and so
      // also through the gate.
      if (type == Sensor.TYPE_STEP_COUNTER &&
        !hasPermission(Manifest.permission.ACTIVITY_RECOGNITION)
      ) {
        emit("sensorError", JSONObject().apply {
          put("callbackId", callbackId)
          put("sensor", sensorType)
          put("error", "Activity recognition permission not granted")
        })
        return@runOnUiThread
      }
      // Removes any listener already under this name, so restarting a sensor swaps its callbackId
      // instead of registering twice.
      stopSensor(sensorType)
      val sensor = sensorManager.getDefaultSensor(type)
      if (sensor == null) {
        emit("sensorError", JSONObject().apply {
          put("callbackId", callbackId)
          put("sensor", sensorType)
          put("error", "Sensor not available on this device")
        })
        return@runOnUiThread
      }
      val listener = SensorEventHandler(callbackId, sensorType)
      activeSensors[sensorType] = SensorHolder(type, listener, callbackId)
      // SENSOR_DELAY_UI sets the rate. Each reading becomes a sensorData event, which posts one
      // script to the main thread.
      sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    }
  }

  @JavascriptInterface
  fun stopSensor(sensorType: String) {
    if (!gate.allows("stopSensor")) return
    if (!ensurePro()) return
    // remove returns the holder, so the listener is unregistered only if it was registered under
    // exactly this name.
    activeSensors.remove(sensorType)?.let {
      sensorManager.unregisterListener(it.listener)
    }
  }

  @JavascriptInterface
  fun stopAllSensors() {
    if (!gate.allows("stopAllSensors")) return
    if (!ensurePro()) return
    runOnUiThread {
      activeSensors.values.forEach { sensorManager.unregisterListener(it.listener) }
      activeSensors.clear()
    }
  }

  @JavascriptInterface
  fun showNotification(title: String, message: String, bigText: String) {
    if (!gate.allows("showNotification")) return
    // On API 33 and up, without the permission, the notification is parked and the permission is
    // requested. onPermissionResult posts it if the permission is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context,
        Manifest.permission.POST_NOTIFICATIONS
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      pendingNotification = Triple(title, message, bigText)
      runOnUiThread {
        // The callback id "notification" is the one onPermissionResult matches to find
        // pendingNotification.
        activity.requestPermission(
          Manifest.permission.POST_NOTIFICATIONS,
          "notification"
        )
      }
    } else {
      postNotification(title, message, bigText)
    }
  }

  @JavascriptInterface
  fun showNotification(title: String, message: String) {
    if (!gate.allows("showNotification")) return
    // Delegates with an empty bigText, so no big-text style is applied.
    this.showNotification(title, message, "")
  }

  @JavascriptInterface
  fun cancelAllNotifications() {
    if (!gate.allows("cancelAllNotifications")) return
    try {
      notificationManager.cancelAll()
      emit("notificationResult", JSONObject().apply {
        put("action", "cancelAll")
        put("success", true)
        put("error", "")
      })
    } catch (e: Exception) {
      emit("notificationResult", JSONObject().apply {
        put("action", "cancelAll")
        put("success", false)
        put("error", e.message ?: "cancel_failed")
      })
    }
  }

  @JavascriptInterface
  fun cancelNotification(notificationId: Int) {
    if (!gate.allows("cancelNotification")) return
    try {
      // Reports success even when no notification has that id.
      notificationManager.cancel(notificationId)
      emit("notificationResult", JSONObject().apply {
        put("action", "cancel")
        put("notificationId", notificationId)
        put("success", true)
        put("error", "")
      })
    } catch (e: Exception) {
      Log.w(TAG, "cancelNotification failed: ${e.message}")
      emit("notificationResult", JSONObject().apply {
        put("action", "cancel")
        put("notificationId", notificationId)
        put("success", false)
        put("error", "cancel_failed")
      })
    }
  }

  @JavascriptInterface
  fun scheduleNotification(id: String, title: String, message: String, delayMs: Long) {
    if (!gate.allows("scheduleNotification")) return
    // Delegates with intervalMs 0L.
    scheduleNotification(id, title, message, delayMs, 0L)
  }

  @JavascriptInterface
  fun scheduleNotification(
    id: String, title: String, message: String, delayMs: Long, intervalMs: Long
  ) {
    if (!gate.allows("scheduleNotification")) return
    if (!ensurePro()) {
      emit("scheduledNotificationResult", JSONObject().apply {
        put("id", id)
        put("success", false)
        put("error", "pro_required")
      })
      return
    }
    // A negative delay is clamped to 0. For example delayMs 5000 gives triggerAt = now + 5000, in
    // wall-clock milliseconds.
    val safeDelay = if (delayMs < 0) 0L else delayMs
    val triggerAt = System.currentTimeMillis() + safeDelay
    val result = AlarmReceiver.scheduleAlarm(
      context, id, title, message, triggerAt, intervalMs
    )
    val warnings = mutableListOf<String>()
    // Warnings are comma-joined, for example "inexact_alarm,notification_permission_missing". The
    // string is empty when there are none, and warnings are added only on success.
    if (result.success && !result.exact) warnings.add("inexact_alarm")
    if (result.success && !hasNotificationPermission())
      warnings.add("notification_permission_missing")
    emit("scheduledNotificationResult", JSONObject().apply {
      put("id", id)
      put("success", result.success)
      put("exact", result.exact)
      put("triggerAt", triggerAt)
      put("warning", warnings.joinToString(","))
      put("error", if (result.success) "" else "alarm_failed")
    })
  }

  @JavascriptInterface
  fun cancelScheduledNotification(id: String) {
    if (!gate.allows("cancelScheduledNotification")) return
    if (!ensurePro()) return
    try {
      // The result reports cancelled true whenever cancelAlarm returns without throwing.
      AlarmReceiver.cancelAlarm(context, id)
      emit("scheduledNotificationResult", JSONObject().apply {
        put("id", id)
        put("cancelled", true)
        put("success", true)
        put("error", "")
      })
    } catch (e: Exception) {
      emit("scheduledNotificationResult", JSONObject().apply {
        put("id", id)
        put("cancelled", false)
        put("success", false)
        put("error", e.message ?: "cancel_failed")
      })
    }
  }

  @JavascriptInterface
  fun shareText(text: String) {
    if (!gate.allows("shareText")) return
    runOnUiThread {
      try {
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, text)
        }
        // Success means only that the chooser was launched, not that anything was shared.
        context.startActivity(Intent.createChooser(intent, "Share"))
        emitShareResult("text", true, null)
      } catch (e: Exception) {
        emitShareResult("text", false, e.message ?: "launch_failed")
      }
    }
  }

  @JavascriptInterface
  fun shareFile(filePath: String, mimeType: String?) {
    if (!gate.allows("shareFile")) return
    runOnUiThread {
      try {
        // A path containing '/' is made canonical and must resolve strictly inside filesDir or
        // cacheDir, so ".." steps that lead out are refused. A bare name is looked up in filesDir.
        val file = if (filePath.contains('/')) {
          File(filePath).canonicalFile.takeIf { it.isInsideAppStorage() }
        } else if (filePath.isSafeAppFileName()) {
          File(context.filesDir, filePath)
        } else {
          null
        }
        if (file == null) {
          emitShareResult("file", false, "invalid_file_name")
          return@runOnUiThread
        }
        if (!file.exists()) {
          emitShareResult("file", false, "not_found")
          return@runOnUiThread
        }
        // The authority is the package name plus ".fileprovider". getUriForFile throws for a file
        // outside the provider's configured paths, which is reported as share_failed or the
        // exception message.
        val uri = FileProvider.getUriForFile(
          context,
          "${context.packageName}.fileprovider",
          file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = if (mimeType.isNullOrBlank()) "*/*" else mimeType
          putExtra(Intent.EXTRA_STREAM, uri)
          // Lets the receiving app read the content URI.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share"))
        emitShareResult("file", true, null)
      } catch (e: Exception) {
        emitShareResult("file", false, e.message ?: "share_failed")
      }
    }
  }

  @JavascriptInterface
  fun shareFileFromBase64(fileName: String, base64Data: String, mimeType: String) {
    if (!gate.allows("shareFileFromBase64")) return
    if (!fileName.isSafeAppFileName()) {
      emitShareResult("file", false, "invalid_file_name")
      return
    }
    Thread {
      try {
        // Drops any data-URL prefix, so "data:image/png;base64,AAAA" becomes "AAAA". Input without
        // a comma is used whole.
        val clean = base64Data.substringAfter(",", base64Data)
        // Invalid Base64 throws, which is reported through the catch with the exception message or
        // write_failed.
        val bytes = Base64.decode(clean, Base64.DEFAULT)
        if (bytes.isEmpty()) {
          emitShareResult("file", false, "empty_data")
          return@Thread
        }
        // The size is checked after the whole string has been decoded.
        if (bytes.size > MAX_BASE64_FILE_BYTES) {
          emitShareResult("file", false, "file_too_large")
          return@Thread
        }
        // Only the last path segment is kept, so "a/b.txt" is written as cacheDir/shared_b.txt. An
        // existing file with that name is overwritten.
        val shareName = fileName.substringAfterLast('/', fileName)
        val outFile = File(context.cacheDir, "shared_$shareName")
        outFile.parentFile?.mkdirs()
        outFile.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(
          context,
          "${context.packageName}.fileprovider",
          outFile
        )
        // The chooser is started on the main thread through the companion helper.
        runOnUiThread { shareChooserAction(this, mimeType, uri) }
      } catch (e: Exception) {
        emitShareResult("file", false, e.message ?: "write_failed")
      }
    }.start()
  }

  @JavascriptInterface
  fun readAppFile(fileName: String): String {
    if (!gate.allows("readAppFile")) return ""
    if (!fileName.isSafeAppFileName()) return ""
    return try {
      // Returns an empty string on any failure, which looks the same as an empty file.
      File(context.filesDir, fileName).readText(StandardCharsets.UTF_8)
    } catch (_: Exception) { "" }
  }

  @JavascriptInterface
  fun writeAppFile(fileName: String, content: String): Boolean {
    if (!gate.allows("writeAppFile")) return false
    if (!fileName.isSafeAppFileName()) return false
    return try {
      val out = File(context.filesDir, fileName)
      // Creates folders for nested names and replaces any existing content.
      out.parentFile?.mkdirs()
      out.writeText(content, StandardCharsets.UTF_8)
      true
    } catch (_: Exception) { false }
  }

  @JavascriptInterface
  fun listAppFiles(): String {
    if (!gate.allows("listAppFiles")) return "[]"
    val arr = JSONArray()
    try {
      // Walks all subfolders. Names are relative to filesDir, for example "notes/a.txt", the form
      // readAppFile accepts. An error partway through returns the entries gathered so far.
      context.filesDir.walkTopDown().filter { it.isFile }.forEach { file ->
        val rel = file.absolutePath
          .removePrefix(context.filesDir.absolutePath)
          .trimStart('/')
        arr.put(JSONObject().apply {
          put("name", rel)
          put("size", file.length())
          put("lastModified", file.lastModified())
        })
      }
    } catch (e: Exception) {
      Log.w(TAG, "listAppFiles failed: ${e.message}")
    }
    return arr.toString()
  }

  @JavascriptInterface
  fun saveToGallery(fileName: String, base64Image: String, callbackId: String) {
    if (!gate.allows("saveToGallery")) return
    // Without Pro, no gallerySaveResult is sent; only proRequired goes out.
    if (!ensurePro()) return
    // The whole job runs on the main thread, including decoding and PNG encoding.
    runOnUiThread {
      val resolver = context.contentResolver
      var uri: Uri? = null
      try {
        val bitmap = base64ToBitmap(base64Image)
          ?: throw IllegalArgumentException("Invalid image data")
        val values = ContentValues().apply {
          put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
          // Stored as PNG whatever the input format was.
          put(MediaStore.Images.Media.MIME_TYPE, "image/png")
          // From API 29, IS_PENDING 1 keeps the entry hidden while it is written and RELATIVE_PATH
          // puts it under Pictures. The flag is cleared after the write.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.IS_PENDING, 1)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
          }
        }
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
          ?: throw IOException("Failed to create MediaStore entry")
        // compress returns a Boolean. A null output stream leaves written null, which counts as a
        // failure.
        val written = resolver.openOutputStream(uri)?.use { stream ->
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        if (written != true) throw IOException("Failed to write image")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          values.clear()
          values.put(MediaStore.Images.Media.IS_PENDING, 0)
          resolver.update(uri, values, null, null)
        }
        emit("gallerySaveResult", JSONObject().apply {
          put("callbackId", callbackId)
          put("success", true)
          put("uri", uri.toString())
        })
      } catch (e: Exception) {
        // Removes the MediaStore row left by an insert that worked before a later step failed.
        uri?.let { resolver.delete(it, null, null) }
        emit("gallerySaveResult", JSONObject().apply {
          put("callbackId", callbackId)
          put("success", false)
          put("error", e.message)
        })
      }
    }
  }

  @JavascriptInterface
  fun compressImage(
    base64Data: String, maxDimension: Int, quality: Int, callbackId: String
  ) {
    if (!gate.allows("compressImage")) return
    Thread {
      var bitmap: Bitmap? = null
      var scaled: Bitmap? = null
      try {
        val clean = base64Data.substringAfter(",", base64Data)
        // Empty input, for example a bare "data:image/png;base64," prefix, is rejected before
        // decoding.
        if (clean.isEmpty()) {
          emitImageResult(callbackId, "", 0, 0, 0L, "invalid_data")
          return@Thread
        }
        val source = Base64.decode(clean, Base64.DEFAULT)
        // A bounds-only decode reads the width and height without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          emitImageResult(callbackId, "", 0, 0, source.size.toLong(), "decode_failed")
          return@Thread
        }
        // Values outside 16..10,000, such as 0 or 20,000, use 1280.
        val safeDimension = if (maxDimension in 16..10_000) maxDimension else 1280
        // Largest power-of-two sample size that keeps the decoded longer side at or above the target.
        var sampleSize = 1
        // For a 4000×3000 image with target 1280: 4000/2 = 2000 ≥ 1280, so the sample size becomes
        // 2; 4000/4 = 1000 < 1280 stops the loop, and the decode gives 2000×1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= safeDimension) sampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, decodeOptions)
        if (bitmap == null) {
          emitImageResult(callbackId, "", 0, 0, source.size.toLong(), "decode_failed")
          return@Thread
        }
        // The ratio is capped at 1, so smaller images are never enlarged. Continuing the example,
        // 1280/2000 = 0.64 gives 1280×960, while an 800×600 image stays 800×600.
        val ratio = minOf(1f, safeDimension.toFloat() / maxOf(bitmap.width, bitmap.height))
        val outWidth = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val outHeight = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        // When no scaling is needed, scaled is the same object as bitmap. The finally block checks
        // this so the bitmap is not recycled twice.
        scaled = if (ratio < 1f)
          Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true)
        else bitmap
        val output = ByteArrayOutputStream()
        // Quality is clamped, so 0 becomes 1 and 150 becomes 100.
        val compressQuality = quality.coerceIn(1, 100)
        // The output is always JPEG, so any transparency in the source is lost.
        val ok = scaled.compress(Bitmap.CompressFormat.JPEG, compressQuality, output)
        val encoded = if (ok) Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP) else ""
        if (encoded.isEmpty()) {
          emitImageResult(callbackId, "", outWidth, outHeight, source.size.toLong(), "compress_failed")
        } else {
          // bytes is the compressed size on success. The failure paths report the source size or
          // 0.
          emitImageResult(callbackId, "data:image/jpeg;base64,$encoded", outWidth, outHeight, output.size().toLong(), null)
        }
      } catch (e: OutOfMemoryError) {
        Log.e(TAG, "compressImage OOM", e)
        emitImageResult(callbackId, "", 0, 0, 0L, "image_too_large")
      } catch (e: Exception) {
        emitImageResult(callbackId, "", 0, 0, 0L, e.message ?: "compress_failed")
      } finally {
        try {
          if (scaled != null && scaled !== bitmap) scaled.recycle()
          bitmap?.recycle()
        } catch (_: Exception) {}
      }
    }.start()
  }

  @JavascriptInterface
  fun writeFile(fileName: String, content: String, mimeType: String?, callbackId: String) {
    if (!gate.allows("writeFile")) return
    if (!ensurePro()) return
    runOnUiThread {
      activity.createFile(fileName, mimeType ?: "*/*", content, callbackId)
    }
  }

  @JavascriptInterface
  fun pickFile(mimeType: String, callbackId: String) {
    if (!gate.allows("pickFile")) return
    if (!ensurePro()) return
    runOnUiThread { activity.pickFile(mimeType, callbackId) }
  }

  @JavascriptInterface
  fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) {
    // Hands the data URL straight to the activity. The blob-reading script calls it after
    // FileReader finishes.
    activity.downloadDataUri(dataUrl, fileName, mimeType)
  }

  @JavascriptInterface
  fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
    activity.downloadDataUri(dataUri, fileName, mimeType)
  }

  @JavascriptInterface
  fun onBlobDownloadError(message: String) {
    Log.e(TAG, "Blob download error: $message")
    // Logged and also sent to the page as blobDownloadError.
    emit("blobDownloadError", JSONObject().apply { put("message", message) })
  }

  @JavascriptInterface
  fun downloadBlobUrl(blobUrl: String, fileName: String, mimeType: String) {
    // Uses the main WebView and INTERFACE_NAME as the bridge object that the script calls back.
    downloadBlobUrlIn(null, INTERFACE_NAME, blobUrl, fileName, mimeType)
  }

  /**
   * Not a bridge method, so other code can name the WebView and bridge object that should run the
   * script.
   */
  fun downloadBlobUrlIn(
    targetWebView: WebView?,
    bridgeName: String,
    blobUrl: String,
    fileName: String,
    mimeType: String
  ) {
    // A data: URL already holds the bytes and is saved directly. A blob: URL exists only inside
    // the page, so the page must read it.
    if (blobUrl.startsWith("data:")) {
      activity.downloadDataUri(blobUrl, fileName, mimeType)
      return
    }
    // JSONObject.quote produces escaped JavaScript string literals, so quotes or backslashes in a
    // name cannot break the generated script.
    val quotedBlob = JSONObject.quote(blobUrl)
    val quotedFile = JSONObject.quote(fileName)
    val quotedMime = JSONObject.quote(mimeType)
    val js = """
            (function() {
                const url = $quotedBlob;
                const bridge = window[${JSONObject.quote(bridgeName)}];
                fetch(url)
                    .then(response => response.blob())
                    .then(blob => {
                        const reader = new FileReader();
                        reader.onloadend = function() {
                            if (bridge && bridge.onBlobDownloaded) {
                                bridge.onBlobDownloaded(reader.result, $quotedFile, blob.type || $quotedMime);
                            }
                        };
                        reader.onerror = function() {
                            if (bridge && bridge.onBlobDownloadError) {
                                bridge.onBlobDownloadError('Failed to read blob');
                            }
                        };
                        reader.readAsDataURL(blob);
                    })
                    .catch(error => {
                        if (bridge && bridge.onBlobDownloadError) {
                            bridge.onBlobDownloadError(error.message || 'Failed to fetch blob');
                        }
                    });
            })();
        """.trimIndent()
    // evaluateJavascript must run on the UI thread, hence the post.
    activity.runOnUiThread { downloadBlobUrlInAction(targetWebView, this, js) }
  }

  @JavascriptInterface
  fun setTorch(enabled: Boolean) {
    if (!gate.allows("setTorch")) return
    // Without CAMERA permission, the requested state is parked and the permission is asked for
    // with the id "torch". onPermissionResult applies or rejects the parked state.
    if (ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      pendingTorchEnabled = enabled
      runOnUiThread {
        activity.requestPermission(Manifest.permission.CAMERA, "torch")
      }
      return
    }
    applyTorch(enabled)
  }

  @JavascriptInterface
  fun printPage() {
    // printCurrentPage returns an error string or null, and null is reported as status "opened".
    mainHandler.post {
      val error = activity.printCurrentPage()
      emit("printResult", JSONObject().apply {
        put("success", error == null)
        put("status", if (error == null) "opened" else "failed")
        put("error", error ?: "")
      })
    }
  }

  /**
   * Every event reaches the page through here. The JSON is inserted directly as a JavaScript
   * object literal. The page sees it twice: through window.onAndroidEvent and as a CustomEvent
   * whose detail is the payload.
   */
  internal fun emit(event: String, data: JSONObject) {
    val json = data.toString()
    val js =
    """
            (function() {
                try {
                    var eventName = ${JSONObject.quote(event)};
                    var payload = $json;
                    if (window.onAndroidEvent) {
                        window.onAndroidEvent(eventName, payload);
                    }
                    window.dispatchEvent(new CustomEvent(eventName, { detail: payload }));
                } catch(e) {
                    console.error('Error dispatching Android event:', e);
                }
            })();
        """.trimIndent()
    // Posted to the main thread. emitAction then drops the script unless gate.isTrustedPage
    // accepts the WebView's current URL, so events can be lost while another page is shown.
    mainHandler.post { emitAction(this, js) }
  }

  fun onCameraResult(
    callbackId: String,
    success: Boolean,
    base64: String?,
    error: String? = null
  ) {
    emit("cameraResult", JSONObject().apply {
      put("callbackId", callbackId)
      put("success", success)
      // Missing values are sent as empty strings, so the page always finds every key.
      put("base64", base64 ?: "")
      put("error", error ?: "")
    })
  }

  fun onCameraPreviewResult(success: Boolean, active: Boolean, error: String?) {
    emit("cameraPreviewResult", JSONObject().apply {
      put("success", success)
      put("active", active)
      put("error", error ?: "")
    })
  }

  fun onFilePicked(callbackId: String, content: String?, error: String?) {
    emit("filePicked", JSONObject().apply {
      put("callbackId", callbackId)
      // Success needs content and no error, so a null content with no error still reports failure.
      put("success", content != null && error == null)
      put("content", content ?: "")
      put("error", error ?: "")
    })
  }

  fun onFileWritten(callbackId: String, success: Boolean, error: String?) {
    emit("fileWritten", JSONObject().apply {
      put("callbackId", callbackId)
      put("success", success)
      put("error", error ?: "")
    })
  }

  fun onDownloadResult(fileName: String, success: Boolean, error: String?) {
    emit("downloadResult", JSONObject().apply {
      put("fileName", fileName)
      put("success", success)
      put("error", error ?: "")
    })
  }

  fun onPermissionResult(callbackId: String, permission: String, granted: Boolean) {
    // The ids "torch" and "notification" first consume their parked request. The generic
    // permissionResult is then emitted for every id, these two included.
    if (callbackId == "torch") {
      // Read and cleared before acting, so a repeated answer cannot apply the same request twice.
      val desired = pendingTorchEnabled
      pendingTorchEnabled = null
      if (granted) {
        if (desired != null) applyTorch(desired)
      } else {
        if (desired != null) emitTorchResult(desired, false, "permission_denied")
      }
    }
    if (callbackId == "notification") {
      val pending = pendingNotification
      pendingNotification = null
      if (granted) {
        if (pending != null) postNotification(pending.first, pending.second, pending.third)
      } else {
        if (pending != null) {
          emit("notificationResult", JSONObject().apply {
            put("action", "post")
            put("success", false)
            put("error", "permission_denied")
          })
        }
      }
    }
    emit("permissionResult", JSONObject().apply {
      put("callbackId", callbackId)
      put("permission", permission)
      put("granted", granted)
    })
  }

  fun onPermissionsResult(callbackId: String, results: Map<String, Boolean>) {
    val resultsObj = JSONObject()
    // Turns the map into one object keyed by permission name, for example
    // {"android.permission.CAMERA": true}.
    results.forEach { (key, value) -> resultsObj.put(key, value) }
    emit("permissionsResult", JSONObject().apply {
      put("callbackId", callbackId)
      put("results", resultsObj)
    })
  }

  private fun runOnUiThread(action: () -> Unit) {
    // Always posts, even on the main thread, so the action runs later and never inline. Actions
    // run in the order they were posted.
    mainHandler.post { action() }
  }

  /** Whether this file lies inside the app's files or cache directory. */
  private fun File.isInsideAppStorage(): Boolean {
    // Checks the canonical path against each base plus a separator, so the base folder itself does
    // not count. A sibling folder such as "files2" does not match "files".
    val target = canonicalFile.path
    return listOf(context.filesDir, context.cacheDir).any { base ->
      val root = base.canonicalFile.path
      target.startsWith(root + File.separator)
    }
  }

  /**
   * Emits proRequired on every refusal, in addition to any event specific to the method.
   */
  private fun ensurePro(): Boolean {
    if (!isPro) {
      emit("proRequired", JSONObject().apply {
        put("error", "This API requires Pro")
      })
    }
    return isPro
  }

  private fun hasNotificationPermission(): Boolean {
    // Below API 33 notifications need no runtime grant, so this counts as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun defaultVibrator(): Vibrator? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // From API 31 the default vibrator comes from VibratorManager. If the manager is missing,
      // null is returned.
      val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
      if (manager != null) return manager.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      return context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    return null
  }

  /**
   * Matching ignores case, so "Light" and "LIGHT" both give TYPE_LIGHT. "orientation" maps to the
   * rotation-vector sensor.
   */
  private fun sensorTypeToInt(sensorType: String): Int = when (sensorType.lowercase(Locale.ROOT)) {
    "orientation" -> Sensor.TYPE_ROTATION_VECTOR
    "stepcounter" -> Sensor.TYPE_STEP_COUNTER
    "proximity" -> Sensor.TYPE_PROXIMITY
    "light" -> Sensor.TYPE_LIGHT
    "gyroscope" -> Sensor.TYPE_GYROSCOPE
    "accelerometer" -> Sensor.TYPE_ACCELEROMETER
    "magnetometer" -> Sensor.TYPE_MAGNETIC_FIELD
    else -> -1
  }

  private fun base64ToBitmap(base64: String): Bitmap? = try {
    // Strips any data-URL prefix. Bad Base64 gives null, and undecodable bytes also give null.
    val bytes = Base64.decode(base64.substringAfter(",", base64), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  } catch (_: Exception) {
    null
  }

  /** Stops and releases an active recorder; returns whether one was running. */
  private fun releaseRecorderQuietly(): Boolean {
    // stop() may throw if recording never really started; the error is ignored and release still
    // runs. The earlier output file is left on disk.
    val recorder = mediaRecorder ?: return false
    mediaRecorder = null
    audioRecordingFile = null
    try { recorder.stop() } catch (_: Exception) {}
    try { recorder.release() } catch (_: Exception) {}
    return true
  }

  private fun postNotification(title: String, message: String, bigText: String = "") {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Runs before every post. Creating a channel that already exists does not reset settings
        // the user changed.
        val channel = NotificationChannel(NOTIF_CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)
      }
      val builder = NotificationLook.apply(NotificationCompat.Builder(context, NOTIF_CHANNEL), context)
      builder.setContentTitle(title)
      builder.setContentText(message)
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
      builder.setAutoCancel(true)
      // A blank bigText leaves the plain single-line style.
      if (!bigText.isBlank()) {
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
      }
      // The wall clock modulo Int.MAX_VALUE fits in an Int and is never negative. The id is sent
      // back so the page can pass it to cancelNotification.
      val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
      notificationManager.notify(notificationId, builder.build())
      emit("notificationResult", JSONObject().apply {
        put("action", "post")
        put("notificationId", notificationId)
        put("success", true)
        put("error", "")
      })
    } catch (e: Exception) {
      Log.e(TAG, "showNotification failed", e)
      emit("notificationResult", JSONObject().apply {
        put("action", "post")
        put("success", false)
        put("error", e.message ?: "notification_failed")
      })
    }
  }

  private fun applyTorch(enabled: Boolean) {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    if (manager == null) {
      emitTorchResult(enabled, false, "CameraManager not available")
      return
    }
    try {
      // With no camera that has a flash, the call reports an error and touches nothing.
      val cameraId = findTorchCameraId(manager)
      if (cameraId == null) {
        emitTorchResult(enabled, false, "No camera with flashlight found")
        return
      }
      manager.setTorchMode(cameraId, enabled)
      emitTorchResult(enabled, true, null)
    } catch (e: CameraAccessException) {
      // Only CameraAccessException is caught here.
      emitTorchResult(enabled, false, e.message)
    }
  }

  // Prefers a back-facing camera with a flash, then any camera with a flash.
  private fun findTorchCameraId(manager: CameraManager): String? = try {
    // First looks for a back-facing camera with a flash, then for any camera with a flash. Lookup
    // errors give null.
    manager.cameraIdList.firstOrNull { id ->
      val characteristics = manager.getCameraCharacteristics(id)
      val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
      val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
      hasFlash && facing == CameraCharacteristics.LENS_FACING_BACK
    } ?: manager.cameraIdList.firstOrNull { id ->
      manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    }
  } catch (_: Exception) {
    null
  }

  private fun enabledLocationProvider(): String? {
    // GPS wins when it is enabled, then the network provider. With neither enabled, null is
    // returned.
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER
    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER
    return null
  }

  /** Newest cached fix across providers, if it is no older than [LOCATION_FRESH_MS]. */
  @SuppressLint("MissingPermission")
  private fun lastKnownLocation(): Location? {
    // Takes the newest fix by its time across GPS, network and passive. Providers that throw
    // SecurityException are skipped.
    val newest = listOf(
      LocationManager.GPS_PROVIDER,
      LocationManager.NETWORK_PROVIDER,
      LocationManager.PASSIVE_PROVIDER
    ).mapNotNull { provider ->
      try {
        locationManager.getLastKnownLocation(provider)
      } catch (_: SecurityException) {
        null
      }
    }.maxByOrNull { it.time } ?: return null
    // For example a fix 45 s old is used, while one 90 s old gives null and a fresh request
    // follows.
    return if (System.currentTimeMillis() - newest.time <= LOCATION_FRESH_MS) newest else null
  }

  private fun finishSingleLocation(location: Location?, error: String?, fromLastKnown: Boolean = false) {
    // Returns without effect when nothing is pending, so a fix or timeout arriving after the
    // answer was sent does nothing.
    val callbackId = pendingLocationCallbackId ?: return
    pendingLocationCallbackId = null
    // Cancels the timeout and removes the one-shot listener, so no second outcome can follow.
    locationTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    locationTimeoutRunnable = null
    singleLocationListener?.let {
      try { locationManager.removeUpdates(it) } catch (_: Exception) {}
    }
    singleLocationListener = null
    emitLocationResult(callbackId, location, error, fromLastKnown)
  }

  private fun emitLocationResult(
    callbackId: String,
    location: Location?,
    error: String?,
    fromLastKnown: Boolean = false
  ) {
    emit("locationResult", JSONObject().apply {
      put("callbackId", callbackId)
      // Coordinates, accuracy, provider, time and fromLastKnown are present only when a location
      // exists.
      if (location != null) {
        put("success", true)
        put("latitude", location.latitude)
        put("longitude", location.longitude)
        put("accuracy", location.accuracy.toDouble())
        put("provider", location.provider)
        put("time", location.time)
        put("fromLastKnown", fromLastKnown)
      } else {
        put("success", false)
      }
      put("error", error ?: "")
    })
  }

  private fun emitLocationUpdate(callbackId: String, location: Location?, error: String?, status: String?) {
    emit("locationUpdate", JSONObject().apply {
      put("callbackId", callbackId)
      if (location != null) {
        put("success", true)
        put("latitude", location.latitude)
        put("longitude", location.longitude)
        put("accuracy", location.accuracy.toDouble())
        put("provider", location.provider)
        put("time", location.time)
      } else {
        // With no location, success means only that there was no error, as in the "started:"
        // acknowledgement.
        put("success", error == null)
      }
      put("status", status ?: "")
      put("error", error ?: "")
    })
  }

  private fun emitAddressResult(
    callbackId: String,
    latitude: Double,
    longitude: Double,
    address: String,
    countryCode: String,
    error: String?
  ) {
    emit("addressResult", JSONObject().apply {
      put("callbackId", callbackId)
      // Success also needs a non-empty address, so a lookup that finds nothing usable still
      // reports failure.
      put("success", error == null && address.isNotEmpty())
      put("latitude", latitude)
      put("longitude", longitude)
      put("address", address)
      put("countryCode", countryCode)
      put("error", error ?: "")
    })
  }

  private fun emitAudioFileResult(callbackId: String, fileName: String, base64: String, size: Long, error: String?) {
    emit("audioFileResult", JSONObject().apply {
      put("callbackId", callbackId)
      put("fileName", fileName)
      // Success needs Base64 data as well as no error.
      put("success", error == null && base64.isNotEmpty())
      put("base64", base64)
      put("mimeType", "audio/mp4")
      put("size", size)
      put("error", error ?: "")
    })
  }

  private fun emitAudioStart(fileName: String, success: Boolean, error: String?, warning: String?) {
    emit("audioRecordingStartResult", JSONObject().apply {
      put("fileName", fileName)
      put("success", success)
      put("warning", warning ?: "")
      put("error", error ?: "")
    })
  }

  private fun emitAudioStop(callbackId: String, file: File?, error: String?) {
    // Success needs no error and a file that exists with at least one byte.
    val success = error == null && file != null && file.exists() && file.length() > 0L
    emit("audioRecordingResult", JSONObject().apply {
      put("callbackId", callbackId)
      put("success", success)
      put("path", if (success) file!!.absolutePath else "")
      put("fileName", file?.name ?: "")
      put("size", file?.length() ?: 0L)
      put("mimeType", "audio/mp4")
      // With no explicit error, a missing or empty file is reported as empty_recording.
      put("error", error ?: if (success) "" else "empty_recording")
    })
  }

  private fun emitImageResult(
    callbackId: String,
    base64: String,
    width: Int,
    height: Int,
    bytes: Long,
    error: String?
  ) {
    emit("imageCompressResult", JSONObject().apply {
      put("callbackId", callbackId)
      put("success", error == null && base64.isNotEmpty())
      put("base64", base64)
      put("width", width)
      put("height", height)
      put("bytes", bytes)
      put("error", error ?: "")
    })
  }

  private fun emitScreenSetting(setting: String, value: Float, success: Boolean, error: String?) {
    emit("screenSettingResult", JSONObject().apply {
      put("setting", setting)
      put("value", value)
      put("success", success)
      put("error", error ?: "")
    })
  }

  private fun emitShareResult(kind: String, success: Boolean, error: String?) {
    emit("shareResult", JSONObject().apply {
      put("kind", kind)
      put("success", success)
      put("error", error ?: "")
    })
  }

  private fun emitTorchResult(enabled: Boolean, success: Boolean, error: String?) {
    emit("torchResult", JSONObject().apply {
      put("enabled", enabled)
      put("success", success)
      // On success error is JSON null, not the empty string the other result events use.
      put("error", error ?: JSONObject.NULL)
    })
  }

  /**
   * Tied to one callbackId, so each fix is reported to the caller that started the updates. A
   * disabled provider is reported but the listener stays registered.
   */
  private inner class LocationUpdateListener(
    private val callbackId: String
  ) : LocationListener {
    override fun onLocationChanged(location: Location) {
      emitLocationUpdate(callbackId, location, null, null)
    }

    @Deprecated("Not called for Android 10+")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderDisabled(provider: String) {
      emitLocationUpdate(callbackId, null, "provider_disabled:$provider", null)
    }

    override fun onProviderEnabled(provider: String) {}
  }

  /**
   * Every outcome goes through finishSingleLocation, so only the first one reaches the page.
   */
  private inner class SingleLocationListener : LocationListener {
    override fun onLocationChanged(location: Location) {
      finishSingleLocation(location, null)
    }

    @Deprecated("Not called for Android 10+")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderDisabled(provider: String) {
      finishSingleLocation(null, "provider_disabled:$provider")
    }

    override fun onProviderEnabled(provider: String) {}
  }

  private inner class SensorEventHandler(
    private val callbackId: String,
    private val sensorType: String
  ) : SensorEventListener {
    /**
     * The values array is copied into JSON. Its length depends on the sensor, for example three
     * axes for the accelerometer.
     */
    override fun onSensorChanged(event: SensorEvent) {
      emit("sensorData", JSONObject().apply {
        put("callbackId", callbackId)
        put("sensor", sensorType)
        put("values", JSONArray(event.values.toList()))
        put("timestamp", event.timestamp)
        put("accuracy", event.accuracy)
      })
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
  }

  companion object {
    /**
     * The window property name that the blob-reading script looks up by default.
     */
    const val INTERFACE_NAME = "AndroidAPI"
    private const val LOCATION_FRESH_MS = 60_000L
    private const val LOCATION_TIMEOUT_MS = 15_000L
    /**
     * 16,777,216 bytes (16 × 1024 × 1024). It limits audio reads in getAudioFileBase64 and decoded
     * data in shareFileFromBase64.
     */
    const val MAX_BASE64_FILE_BYTES = 16_777_216L
    private const val NOTIF_CHANNEL = "lorradex_channel"
    private const val TAG = "AndroidAPI"

    /** Runs an event script in the main WebView, only while it shows a trusted page. */
    @JvmStatic
    fun emitAction(api: AndroidAPI, js: String) {
      // Compares the main WebView's current URL at run time, not the page that was shown when the
      // event was made.
      if (!api.gate.isTrustedPage(api.activity.webView.url)) return
      api.activity.webView.evaluateJavascript(js, null)
    }

    @JvmStatic
    fun downloadBlobUrlInAction(targetWebView: WebView?, api: AndroidAPI, js: String) {
      (targetWebView ?: api.activity.webView).evaluateJavascript(js, null)
    }

    @JvmStatic
    fun shareChooserAction(api: AndroidAPI, mimeType: String, uri: Uri) {
      try {
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = if (mimeType.isNullOrBlank()) "*/*" else mimeType
          putExtra(Intent.EXTRA_STREAM, uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        api.context.startActivity(Intent.createChooser(intent, "Share"))
        api.emitShareResult("file", true, null)
      } catch (e: Exception) {
        api.emitShareResult("file", false, e.message ?: "launch_failed")
      }
    }

    @JvmStatic
    fun requestPermissionsAction(api: AndroidAPI, permissions: List<String>, callbackId: String) {
      // The list becomes the array form the activity's requestPermissions takes.
      api.activity.requestPermissions(permissions.toTypedArray(), callbackId)
    }
  }

}

/** A name relative to the app's files or cache directory: not blank, not absolute, no ".." step. */
internal fun String.isSafeAppFileName(): Boolean =
  isNotBlank() && !startsWith("/") && split('/').none { it == ".." }

/** A JSON array of durations in ms, such as [100,50,100]; null when it is not one. */
internal fun parseVibratePattern(json: String): LongArray? = try {
  // Parses the JSON text and checks each entry. For example "[0, 250.7, 100]" gives [0, 250, 100],
  // since toLong truncates. "[100,-1]" and "[\"100\"]" give null, because the return inside map
  // leaves the whole function. "[]" gives an empty array, which the caller rejects.
  val arr = JSONArray(json)
  (0 until arr.length()).map { i ->
    (arr.get(i) as? Number)?.toLong()?.takeIf { it >= 0 } ?: return null
  }.toLongArray()
} catch (_: Exception) {
  null
}

/**
 * Window brightness from a page value: 0..1 as is, a value on the 0..255 scale of
 * getScreenBrightness divided by 255, and a negative one -1 (the system brightness).
 */
internal fun normalizeScreenBrightness(value: Float): Float = when {
  value < 0f -> WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
  // For example 128 gives about 0.502 and 510 is capped at 1. Exactly 1 counts as the 0..1 scale,
  // so it means full brightness rather than 1/255.
  value > 1f -> (value / 255f).coerceAtMost(1f)
  else -> value
}
