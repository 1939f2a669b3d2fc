/*
 * Exercises the device features the page reaches through AndroidAPI: camera, audio, location,
 * geocoding, sensors, notifications, sharing, app files, gallery, image compression, document
 * pickers, downloads, torch and printing. Each call answers with a named JSON event read back
 * through events; results produced on worker threads are polled for with await, while main-thread
 * work is flushed with idle. Permissions are granted up front with grant, or answered mid-flow
 * with answerPermission, which replays the activity's last request. Pro-only features use an
 * AndroidAPI built by pro and answer pro_required without it; results from other activities are
 * fed back through receiveResult.
 */
package com.lorradex.kaijubreach

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Locale

class AndroidApiDeviceTest : AppTest() {

    /**
     * A separate AndroidAPI with isPro set and the activity's gate; tests that need no pro flag
     * use the activity's own androidApi.
     */
    private fun pro(activity: WebViewActivity) = AndroidAPI(activity, isPro = true, gate = activity.bridgeGate)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Waits for work on the bridge's worker threads, then returns the last [name] event. */
    private fun await(name: String): JSONObject {
        // Up to 500 tries 10 ms apart, about five seconds, before failing; the return inside the
        // lambda leaves await itself.
        repeat(500) {
            events(name).lastOrNull()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $name event")
    }

    /** Answers the last runtime permission request the way the user did. */
    private fun answerPermission(activity: WebViewActivity, permission: String, granted: Boolean) {
        // Checks that the request held exactly this one permission, grants it in the shadow first
        // when the user agrees so later checks see it, and then delivers the answer under the
        // request's own code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        if (granted) grant(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
    }

    private fun pngBase64(width: Int, height: Int): String {
        // Compressing a blank ARGB bitmap yields a valid PNG of the given size; NO_WRAP keeps the
        // base64 on one line.
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun providerFile(activity: WebViewActivity, uri: Uri): File {
        // Maps a FileProvider URI back to disk: the first path segment picks the root, files for
        // filesDir and anything else for cacheDir, so /files/notes.txt gives filesDir/notes.txt;
        // limit 2 keeps the rest of the path whole.
        assertEquals("${activity.packageName}.fileprovider", uri.authority)
        val (root, path) = uri.path!!.trimStart('/').split('/', limit = 2)
        return File(if (root == "files") activity.filesDir else activity.cacheDir, path)
    }

    @Test
    fun frontPhotoComesBackAsBase64() {
        grant(Manifest.permission.CAMERA)
        val activity = start()
        // With front, the photo is taken inside the app rather than through a camera app, and no
        // photo_front_ file is left in the cache afterwards.
        activity.androidApi.capturePhoto("c1", "front")
        val result = await("cameraResult")
        assertEquals("c1", result.getString("callbackId"))
        assertTrue(result.getBoolean("success"))
        val jpeg = Base64.decode(result.getString("base64"), Base64.DEFAULT)
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width > 0)
        assertTrue(activity.cacheDir.listFiles()!!.none { it.name.startsWith("photo_front_") })
    }

    @Test
    fun backPhotoGoesThroughTheCameraApp() {
        grant(Manifest.permission.CAMERA)
        val activity = start()
        // Without a facing, or with back, the photo goes through ACTION_IMAGE_CAPTURE into a
        // provider file.
        activity.androidApi.capturePhoto("c2")
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        @Suppress("DEPRECATION")
        val photo = providerFile(activity, started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)
        // Writes bytes 1, 2, 3, which encode to AQID in the result; the file is deleted once it
        // has been read.
        photo.writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        val result = await("cameraResult")
        assertTrue(result.getBoolean("success"))
        assertEquals("AQID", result.getString("base64"))
        assertFalse(photo.exists())

        // Clearing the recorded scripts lets await see only the next result, since it returns the
        // last matching event.
        scripts.clear()
        activity.androidApi.capturePhoto("c3", "back")
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", await("cameraResult").getString("error"))

        scripts.clear()
        activity.androidApi.capturePhoto("c5")
        idle()
        // RESULT_OK with nothing written to the target file is reported as no_photo.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("no_photo", await("cameraResult").getString("error"))
    }

    @Test
    fun photoWithoutCameraPermissionAsksAndReportsADenial() {
        val activity = start()
        // With no CAMERA grant the call asks first, and the denial comes back under the same
        // callbackId.
        activity.androidApi.capturePhoto("c4", "front")
        idle()
        answerPermission(activity, Manifest.permission.CAMERA, false)
        val result = await("cameraResult")
        assertEquals("c4", result.getString("callbackId"))
        assertEquals("permission_denied", result.getString("error"))
    }

    @Test
    fun proJobsAnswerProRequiredWithoutPro() {
        // Permissions are granted so that only the missing pro flag can cause the refusals; each
        // refused call also emits proRequired, four in all, and no alarm is armed.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val api = start().androidApi
        api.startAudioRecording("a.m4a")
        api.getLocation("l1")
        api.scheduleNotification("n1", "T", "M", 1000L)
        api.startCameraPreview()
        // Only the audio answer is polled; the other three are expected to be recorded by the time
        // it arrives.
        assertEquals("pro_required", await("audioRecordingStartResult").getString("error"))
        assertEquals("pro_required", events("locationResult").single().getString("error"))
        assertEquals("pro_required", events("scheduledNotificationResult").single().getString("error"))
        assertEquals("pro_required", events("cameraPreviewResult").single().getString("error"))
        assertEquals(4, events("proRequired").size)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun audioRecordingStartsStopsAndReadsBack() {
        grant(Manifest.permission.RECORD_AUDIO)
        val activity = start()
        val api = pro(activity)
        api.startAudioRecording("rec.m4a")
        assertTrue(await("audioRecordingStartResult").getBoolean("success"))
        File(activity.cacheDir, "rec.m4a").writeBytes(byteArrayOf(4, 5, 6)) // what the microphone recorded
        // Stopping reports size 3 and the file's absolute path in the cache directory.
        api.stopAudioRecording("r1")
        val stopped = await("audioRecordingResult")
        assertTrue(stopped.getBoolean("success"))
        assertEquals(3, stopped.getInt("size"))
        assertEquals(File(activity.cacheDir, "rec.m4a").absolutePath, stopped.getString("path"))
        // Read back by bare name from the cache directory; the bytes 4, 5, 6 encode to BAUG.
        api.getAudioFileBase64("rec.m4a", "b1")
        assertEquals("BAUG", await("audioFileResult").getString("base64"))

        scripts.clear()
        // A second stop finds nothing running, a name containing .. is refused before any
        // recording, and a missing file reads as not_found.
        api.stopAudioRecording("r2")
        assertEquals("no_active_recording", await("audioRecordingResult").getString("error"))
        api.startAudioRecording("../x.m4a")
        assertEquals("invalid_file_name", await("audioRecordingStartResult").getString("error"))
        api.getAudioFileBase64("none.m4a", "b2")
        assertEquals("not_found", await("audioFileResult").getString("error"))
    }

    @Test
    fun audioRecordingNeedsTheMicrophonePermission() {
        // Without RECORD_AUDIO the pro call fails with permission_denied, and no prompt is
        // answered.
        pro(start()).startAudioRecording("rec.m4a")
        assertEquals("permission_denied", await("audioRecordingStartResult").getString("error"))
    }

    @Test
    fun cameraPreviewShowsBehindATransparentPage() {
        grant(Manifest.permission.CAMERA)
        val activity = start()
        val api = pro(activity)
        // The preview view is visible while active and GONE after stop; both answers use
        // cameraPreviewResult, told apart by active.
        api.startCameraPreview()
        val started = await("cameraPreviewResult")
        assertTrue(started.getBoolean("active"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.preview_view).visibility)
        scripts.clear()
        api.stopCameraPreview()
        val stopped = await("cameraPreviewResult")
        assertTrue(stopped.getBoolean("success"))
        assertFalse(stopped.getBoolean("active"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.preview_view).visibility)
    }

    /**
     * Builds a fix ageMs old; the tests treat 1 s as fresh and 120 s as stale.
     */
    private fun fix(provider: String, ageMs: Long) = Location(provider).apply {
        latitude = 48.5
        longitude = 2.25
        accuracy = 5f
        time = System.currentTimeMillis() - ageMs
    }

    @Test
    fun locationComesFromAFreshFixOrTheProvider() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start()
        val api = pro(activity)
        val manager = shadowOf(activity.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A last-known fix 1 second old is answered at once, with fromLastKnown true.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1_000))
        api.getLocation("l1")
        val cached = await("locationResult")
        assertEquals(48.5, cached.getDouble("latitude"), 0.0)
        assertTrue(cached.getBoolean("fromLastKnown"))

        scripts.clear()
        // At 120 seconds the cached fix is too old, so the call waits for the live fix simulated
        // below.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 120_000))
        api.getLocation("l2")
        idle()
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0))
        val live = await("locationResult")
        assertEquals("l2", live.getString("callbackId"))
        assertTrue(live.getBoolean("success"))
        assertFalse(live.getBoolean("fromLastKnown"))

        scripts.clear()
        // With no cached fix and no update, the request times out once the main looper advances 15
        // seconds.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        manager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null)
        api.getLocation("l3")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("timeout", await("locationResult").getString("error"))

        scripts.clear()
        // Updates first report which provider started, then each new fix; stopping removes the GPS
        // listener.
        api.startLocationUpdates("u1")
        assertEquals("started:gps", await("locationUpdate").getString("status"))
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0))
        assertEquals(2.25, await("locationUpdate").getDouble("longitude"), 0.0)
        api.stopLocationUpdates()
        assertTrue(manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())

        scripts.clear()
        // With GPS and network both disabled, the request fails at once with provider_disabled.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        api.getLocation("l4")
        assertEquals("provider_disabled", await("locationResult").getString("error"))
    }

    @Test
    fun locationNeedsAPermission() {
        // No location permission is granted, so even the pro call is refused.
        pro(start()).getLocation("l1")
        assertEquals("permission_denied", await("locationResult").getString("error"))
    }

    @Test
    fun addressComesFromTheGeocoderOrTellsWhyNot() {
        val api = pro(start())
        // The address lines are joined with a comma and a space, and the country code is passed
        // through.
        shadowOf(api.geocoder).setFromLocation(listOf(Address(Locale.FRANCE).apply {
            setAddressLine(0, "1 Rue Haute")
            setAddressLine(1, "Paris")
            countryCode = "FR"
        }))
        api.getAddress(48.5, 2.25, "g1")
        val found = await("addressResult")
        assertTrue(found.getBoolean("success"))
        assertEquals("1 Rue Haute, Paris", found.getString("address"))
        assertEquals("FR", found.getString("countryCode"))

        scripts.clear()
        // Latitude 120 lies outside -90 to 90, so the lookup fails; the test only requires a
        // non-empty error.
        api.getAddress(120.0, 2.25, "g2")
        val bad = await("addressResult")
        assertFalse(bad.getBoolean("success"))
        assertNotEquals("", bad.getString("error"))

        scripts.clear()
        // An empty result list answers no_result.
        shadowOf(api.geocoder).setFromLocation(emptyList())
        api.getAddress(48.5, 2.25, "g3")
        assertEquals("no_result", await("addressResult").getString("error"))
    }

    @Test
    fun sensorValuesReachThePageUntilStopped() {
        val activity = start()
        val api = pro(activity)
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        // A sensor must be added to the shadow manager before startSensor can find it.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        api.startSensor("accelerometer", "s1")
        idle()
        // Values arrive as a JSON array in the order given, so index 2 holds 9.5.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 9.5f)).build())
        val data = await("sensorData")
        assertEquals("accelerometer", data.getString("sensor"))
        assertEquals(9.5, data.getJSONArray("values").getDouble(2), 0.0)
        api.stopSensor("accelerometer")
        assertTrue(sensors.listeners.isEmpty())

        // barometer is not a known name, no gyroscope was added, and stepcounter needs the
        // activity recognition permission; the errors come in call order.
        api.startSensor("barometer", "s2")
        api.startSensor("gyroscope", "s3")
        api.startSensor("stepcounter", "s4")
        idle()
        assertEquals(
            listOf("Unknown sensor type", "Sensor not available on this device", "Activity recognition permission not granted"),
            events("sensorError").map { it.getString("error") },
        )
    }

    @Test
    fun notificationIsPostedOnTheAppChannel() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start()
        // The result's notificationId is the value cancelNotification takes.
        activity.androidApi.showNotification("Hi", "There", "All the text")
        val result = await("notificationResult")
        assertTrue(result.getBoolean("success"))
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        val notification = manager.allNotifications.single()
        assertEquals("lorradex_channel", notification.channelId)
        assertEquals("Hi", notification.extras.getString("android.title"))
        activity.androidApi.cancelNotification(result.getInt("notificationId"))
        idle()
        assertEquals(0, manager.size())
    }

    @Test
    fun notificationWithoutPermissionAsksFirst() {
        val activity = start()
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Without the grant the call requests POST_NOTIFICATIONS and posts once it is granted,
        // also emitting permissionResult with callbackId notification.
        activity.androidApi.showNotification("Hi", "There")
        idle()
        answerPermission(activity, Manifest.permission.POST_NOTIFICATIONS, true)
        assertEquals("There", manager.allNotifications.single().extras.getString("android.text"))
        assertEquals("notification", events("permissionResult").single().getString("callbackId"))

        scripts.clear()
        // After a denial nothing more is posted, so the count stays at 1.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.androidApi.showNotification("Again", "No")
        idle()
        answerPermission(activity, Manifest.permission.POST_NOTIFICATIONS, false)
        assertEquals("permission_denied", events("notificationResult").single().getString("error"))
        assertEquals(1, manager.size())
    }

    @Test
    fun scheduledNotificationArmsAnAlarmThatPostsIt() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start()
        val api = pro(activity)
        // A delay of 60_000 ms; triggerAt in the result matches the armed alarm, and firing it
        // posts on the scheduled channel under the id's hashCode.
        api.scheduleNotification("n1", "Later", "Now", 60_000L)
        val result = await("scheduledNotificationResult")
        assertTrue(result.getBoolean("success"))
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(result.getLong("triggerAt"), alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        idle()
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification("n1".hashCode())
        assertEquals("lorradex_scheduled_channel", notification.channelId)
        assertEquals("Later", notification.extras.getString("android.title"))

        // Cancelling by id removes the alarm and reports cancelled true.
        api.scheduleNotification("n2", "T", "M", 60_000L)
        api.cancelScheduledNotification("n2")
        idle()
        assertTrue(events("scheduledNotificationResult").last().getBoolean("cancelled"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun sharingOpensAChooserWithAFileProviderUri() {
        val activity = start()
        val api = activity.androidApi
        // The text goes into an ACTION_CHOOSER whose EXTRA_INTENT carries it.
        api.shareText("hello")
        idle()
        var chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("hello", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // A file in filesDir is shared as a FileProvider URI with read permission granted.
        assertTrue(api.writeAppFile("notes.txt", "x"))
        api.shareFile("notes.txt", "text/plain")
        idle()
        chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        var sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals(File(activity.filesDir, "notes.txt"), providerFile(activity, sent.getParcelableExtra(Intent.EXTRA_STREAM)!!))
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The data-URI prefix is dropped and the bytes land in the cache as shared_ plus the name;
        // that happens off the main thread, so the loop idles until the chooser starts.
        api.shareFileFromBase64("pic.png", "data:image/png;base64,AQID", "image/png")
        repeat(500) { if (shadowOf(activity).peekNextStartedActivity() == null) { Thread.sleep(10); idle() } }
        @Suppress("DEPRECATION")
        sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", sent.type)
        @Suppress("DEPRECATION")
        val shared = providerFile(activity, sent.getParcelableExtra(Intent.EXTRA_STREAM)!!)
        assertEquals(File(activity.cacheDir, "shared_pic.png"), shared)
        assertEquals(listOf<Byte>(1, 2, 3), shared.readBytes().toList())
        // The text, file and base64 shares each report success.
        assertEquals(3, events("shareResult").count { it.getBoolean("success") })

        scripts.clear()
        // A path climbing out of filesDir and a base64 name with .. both give invalid_file_name,
        // and missing.txt gives not_found; sorting makes the check independent of finishing order.
        api.shareFile(File(activity.filesDir, "../shared_prefs/x.xml").path, null)
        api.shareFile("missing.txt", null)
        api.shareFileFromBase64("../x.png", "AQID", "image/png")
        idle()
        assertEquals(listOf("invalid_file_name", "invalid_file_name", "not_found"), events("shareResult").map { it.getString("error") }.sorted())
    }

    @Test
    fun appFilesRoundTripInsideFilesDirOnly() {
        val api = start().androidApi
        // é takes two bytes in UTF-8, so the listing gives size 6 for five characters, under the
        // path relative to filesDir.
        assertTrue(api.writeAppFile("dir/a.txt", "héllo"))
        assertEquals("héllo", api.readAppFile("dir/a.txt"))
        val listed = JSONArray(api.listAppFiles()).getJSONObject(0)
        assertEquals("dir/a.txt", listed.getString("name"))
        assertEquals(6, listed.getInt("size"))
        assertTrue(api.deleteAppFile("dir/a.txt"))
        // A missing file reads as an empty string rather than an error.
        assertEquals("", api.readAppFile("dir/a.txt"))
        assertEquals("[]", api.listAppFiles())

        // Paths that climb out or are absolute are refused and nothing is written beside filesDir;
        // a file placed there can be neither read nor deleted through ../x.
        assertFalse(api.writeAppFile("../x", "y"))
        assertFalse(api.writeAppFile("/tmp/x", "y"))
        assertFalse(File(app.filesDir.parentFile, "x").exists())
        File(app.filesDir.parentFile, "x").writeText("outside")
        assertEquals("", api.readAppFile("../x"))
        assertFalse(api.deleteAppFile("../x"))
    }

    @Test
    fun galleryGetsThePictureAsPng() {
        val activity = start()
        val api = pro(activity)
        // The picture is inserted into MediaStore images as image/png, and the returned uri lies
        // under that collection.
        api.saveToGallery("p.png", "data:image/png;base64," + pngBase64(4, 4), "s1")
        val saved = await("gallerySaveResult")
        assertTrue(saved.getBoolean("success"))
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(saved.getString("uri").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
    }

    @Test
    fun imagesAreScaledDownToJpeg() {
        val api = start().androidApi
        // With 100 and 80, the 300 x 150 image comes back 100 x 50, keeping its ratio, and bytes
        // equals the JPEG's length once the data-URI prefix is removed.
        api.compressImage(pngBase64(300, 150), 100, 80, "i1")
        val small = await("imageCompressResult")
        assertEquals(100, small.getInt("width"))
        assertEquals(50, small.getInt("height"))
        val jpeg = Base64.decode(small.getString("base64").removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
        assertEquals(small.getInt("bytes"), jpeg.size)
        assertEquals(100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        scripts.clear()
        api.compressImage(pngBase64(150, 300), 100, 80, "i4")
        // A portrait 150 x 300 scales the other way, to 50 x 100.
        assertEquals(50 to 100, await("imageCompressResult").let { it.getInt("width") to it.getInt("height") })

        scripts.clear()
        // With 5 and 500 the 300-pixel width is left unscaled, and the data-URI prefix on the
        // input is accepted.
        api.compressImage("data:image/png;base64," + pngBase64(300, 150), 5, 500, "i2")
        assertEquals(300, await("imageCompressResult").getInt("width"))
        scripts.clear()
        // Empty input is rejected with invalid_data.
        api.compressImage("", 100, 80, "i3")
        assertEquals("invalid_data", await("imageCompressResult").getString("error"))
    }

    @Test
    fun writeFileAndPickFileGoThroughTheDocumentPickers() {
        val activity = start()
        val api = pro(activity)
        val target = File(activity.filesDir, "out.txt").apply { writeText("") }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", target)
        // writeFile opens ACTION_CREATE_DOCUMENT titled with the name, then writes the content to
        // the URI handed back, here the FileProvider URI of out.txt.
        api.writeFile("out.txt", "written", "text/plain", "w1")
        idle()
        var started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        assertEquals("out.txt", started.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(await("fileWritten").getBoolean("success"))
        assertEquals("written", target.readText())

        // pickFile opens ACTION_GET_CONTENT with the given type and returns the chosen document's
        // text under its callbackId.
        api.pickFile("text/plain", "p1")
        idle()
        started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        assertEquals("text/plain", started.type)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        val picked = await("filePicked")
        assertEquals("p1", picked.getString("callbackId"))
        assertEquals("written", picked.getString("content"))

        scripts.clear()
        // A null or empty type still opens a picker, and each cancellation reports cancelled.
        api.writeFile("b.txt", "x", null, "w2")
        api.pickFile("", "p2")
        idle()
        repeat(2) {
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        }
        assertEquals("cancelled", events("fileWritten").single().getString("error"))
        assertEquals("cancelled", events("filePicked").single().getString("error"))
    }

    @Test
    fun dataAndBlobDownloadsLandInDownloads() {
        val activity = start()
        val api = activity.androidApi
        // The data URI is saved into Downloads; with an empty type given, the inserted type is
        // text/plain.
        api.downloadDataUri("data:text/plain;base64,SGVsbG8=", "hello.txt", "")
        val done = await("downloadResult")
        assertTrue(done.getBoolean("success"))
        assertEquals("hello.txt", done.getString("fileName"))
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("text/plain", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        scripts.clear()
        // Text without the data: scheme fails with invalid_data_uri.
        api.downloadDataUri("not-a-data-uri", "bad.bin", "application/octet-stream")
        val failed = await("downloadResult")
        assertFalse(failed.getBoolean("success"))
        assertEquals("invalid_data_uri", failed.getString("error"))

        scripts.clear()
        // A blob URL is handed to the page as a script that fetches the quoted URL; the answer
        // comes back through onBlobDownloaded, here called directly with an unencoded data URI, or
        // through onBlobDownloadError.
        api.downloadBlobUrl("blob:https://appassets.androidplatform.net/1", "b.txt", "text/plain")
        idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(script.contains("fetch(url)") && script.contains(JSONObject.quote("blob:https://appassets.androidplatform.net/1")))
        api.onBlobDownloaded("data:text/plain,hi", "b.txt", "text/plain")
        assertEquals("b.txt", await("downloadResult").getString("fileName"))
        api.onBlobDownloadError("Failed to read blob")
        assertEquals("Failed to read blob", await("blobDownloadError").getString("message"))
    }

    @Test
    fun torchTurnsOnTheBackFlash() {
        val activity = start()
        val cameras = shadowOf(activity.getSystemService(CameraManager::class.java))
        // Two cameras have a flash, front 1 and back 0; after the CAMERA prompt is granted, only
        // the back one's torch is on.
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        })
        activity.androidApi.setTorch(true)
        idle()
        answerPermission(activity, Manifest.permission.CAMERA, true)
        assertTrue(await("torchResult").getBoolean("success"))
        assertTrue(cameras.getTorchMode("0"))
    }

    @Test
    fun torchReportsADenialOrAMissingFlash() {
        val activity = start()
        // A denied prompt gives permission_denied; once granted, with no flash camera added, the
        // error text names the missing flashlight.
        activity.androidApi.setTorch(true)
        idle()
        answerPermission(activity, Manifest.permission.CAMERA, false)
        assertEquals("permission_denied", await("torchResult").getString("error"))
        scripts.clear()
        grant(Manifest.permission.CAMERA)
        activity.androidApi.setTorch(true)
        assertEquals("No camera with flashlight found", await("torchResult").getString("error"))
    }

    @Test
    fun printOpensThePrintDialog() {
        val activity = start()
        // Opening the print dialog is reported as opened, and a toast shows the print_in_progress
        // string.
        activity.androidApi.printPage()
        val result = await("printResult")
        assertEquals("opened", result.getString("status"))
        assertEquals(activity.getString(R.string.print_in_progress), ShadowToast.getTextOfLatestToast())
    }
}
