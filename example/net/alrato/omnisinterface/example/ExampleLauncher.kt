/*
 * Runs ExampleActivity end to end as a single Robolectric run that prints rather than asserts. It
 * starts both stub servers, grants location permissions and enables the GPS provider. It then
 * builds the activity pointed at the app server and waits until the offline form is configured.
 * Each configured message then goes through the page's JavaScript bridge, and the library's reply
 * script, if any, is printed.
 */
package net.alrato.omnisinterface.example

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import java.io.File
import net.alrato.omnisinterface.waitFor
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ScafServer
import stubs.SyncServer

/**
 * Runs the example under Robolectric, the Android host here, with the stub servers on 127.0.0.1
 * (ports from -Dscaf.port and -Dsync.port, else free ones). Each message of -Dmessages (a JSON
 * array) is posted as the page posts it, and each script that the library then runs in the page
 * is printed. The device grants location and reports the fix of -Dlocation ("lat,long").
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        val appServer = ScafServer(File("stubs/scaf"), Integer.getInteger("scaf.port", 0))
        val syncServer = SyncServer(File("stubs/sync/config.sql"), Integer.getInteger("sync.port", 0))
        println("App server: ${appServer.url}\nSync server: ${syncServer.url}")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The default gives lat 51.5 and long -0.12; a value without a comma makes the
        // destructuring throw IndexOutOfBoundsException.
        val (lat, long) = System.getProperty("location", "51.5,-0.12").split(",").map { it.toDouble() }

        // setup runs onCreate through resume, so the ScafHandler has already started on the app
        // server.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra(ExampleActivity.APP_SERVER, appServer.url)).setup().get()
        waitFor("the offline form") { activity.offlineFormPage != null }
        val page = shadowOf(activity.webView)
        val bridge = page.getJavascriptInterface("OmnisInterface")
        val messages = JSONArray(System.getProperty("messages", "[]"))
        for (i in 0 until messages.length()) {
            // The previous script is kept by reference, so the wait below notices a new script
            // even when its text is the same.
            val lastScript = page.lastEvaluatedJavascript
            println("page: ${messages.get(i)}")
            // getJavascriptInterface gives the bridge as a plain object, so postMessage is called
            // by reflection and its Boolean comes back boxed.
            val handled = bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, messages.get(i).toString())
            println("  handled: $handled")
            // A fix is simulated after every message, so a GPS request posted just before has a
            // location to report.
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = long })
            // Only handled messages are waited on, since an unhandled one never produces a script;
            // waitFor giving up throws AssertionError, printed as no script.
            if (handled == true) try {
                waitFor("a script", 10000) { page.lastEvaluatedJavascript !== lastScript }
                println("  script run in the page: ${page.lastEvaluatedJavascript}")
            } catch (e: AssertionError) {
                println("  no script was run in the page")
            }
        }
        appServer.stop()
        syncServer.stop()
    }
}
