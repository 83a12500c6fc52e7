/*
 * Checks the device services that pages can reach: playing a raw sound by name, vibrating, and
 * getting a location. The location is sent back to a page function as 'latitude:longitude' or
 * 'FAIL'. Location first goes through OMPermissions, which either shows a rationale dialog or
 * requests the permissions. The app must pass the request's result to
 * OMPermissions.onRequestPermissionsResult before any location is read. Each test first sets up
 * Robolectric's shadow media player, vibrator, location manager or permission state.
 */
package net.alrato.omnisinterface.omdevice

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.webkit.WebView
import net.alrato.omnisinterface.OMCommsDelegate
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DeviceServicesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = WebView(activity)
    private val omnis = OmnisInterface(activity, webView, object : OMCommsDelegate {
        override fun messageFromJSClient(data: org.json.JSONObject, omnisInterface: OmnisInterface) = true
    })
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationPermissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    @Test
    fun playSoundPlaysTheAppsRawSoundOneAtATime() {
        // getIdentifier gives 0 when the resource is missing, so the test app must ship a raw
        // sound named chime.
        val id = activity.resources.getIdentifier("chime", "raw", activity.packageName)
        assertNotEquals(0, id)
        val uri = Uri.parse("android.resource://${activity.packageName}/$id")
        // Registering the sound as 400 ms long with no prepare delay lets the player prepare and
        // start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), ShadowMediaPlayer.MediaInfo(400, 0))
        val players = mutableListOf<MediaPlayer>()
        // Collects players in the order they are made, so index 0 is the first playSound call.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        Media.playSound("chime", activity)
        assertEquals(State.STARTED, shadowOf(players[0]).state)
        Media.playSound("chime", activity)
        // The second call ends the first player before starting a new one, so only one sound plays
        // at a time.
        assertEquals(State.END, shadowOf(players[0]).state)
        assertEquals(State.STARTED, shadowOf(players[1]).state)
    }

    @Test
    fun playSoundLogsAMissingSound() {
        Media.playSound("no_such_sound", activity)
        // A name with no raw resource only logs and does not throw.
        assertTrue(ShadowLog.getLogsForTag("OMNIS_INTERFACE").any { it.msg == "Unable to load sound file 'no_such_sound'" })
    }

    @Test
    fun vibrateVibratesForTheTimeGiven() {
        Media.vibrate(activity, 300)
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        assertEquals(300L, vibrator.milliseconds)
    }

    @Test
    fun locationReachesThePageOnceThePermissionIsGranted() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        OMLocation.getLocation(omnis, "gpsDone")
        // Only the fine permission is checked here, as the first permission requested.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // The user grants; the app forwards the result.
        shadowOf(activity.application).grantPermissions(*locationPermissions)
        // Permission is both granted on the application and reported through the result, as an
        // app's activity would forward it.
        OMPermissions.onRequestPermissionsResult(1, locationPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12 })

        waitFor("the location") { shadowOf(webView).lastEvaluatedJavascript != null }
        // The reply joins latitude and longitude with a colon: 51.5 and -0.12 give '51.5:-0.12'.
        assertEquals("gpsDone('51.5:-0.12')", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun permissionRationaleIsShownBeforeTheRequest() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        OMLocation.getLocation(omnis, "gpsDone")
        // While the rationale is showing, no permission request has been made yet.
        assertNull(shadowOf(activity).lastRequestedPermission)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Location information is required for this functionality", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog's button handler runs through the main looper, so the request only happens
        // after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(locationPermissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun locationFailsWhenDeniedOrNoProviderIsOn() {
        OMLocation.getLocation(omnis, "denied")
        // A denied result answers the page with 'FAIL' and no location is read.
        OMPermissions.onRequestPermissionsResult(1, locationPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        waitFor("the denial") { shadowOf(webView).lastEvaluatedJavascript != null }
        assertEquals("denied('FAIL')", shadowOf(webView).lastEvaluatedJavascript)

        shadowOf(activity.application).grantPermissions(*locationPermissions)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Permissions are granted but neither GPS nor network is on, so this call fails too.
        OMLocation.getLocation(omnis, "noProvider")
        // The last script is already denied('FAIL'), so the wait matches the exact text rather
        // than checking for a non-null script.
        waitFor("the failure") { shadowOf(webView).lastEvaluatedJavascript == "noProvider('FAIL')" }
    }
}
