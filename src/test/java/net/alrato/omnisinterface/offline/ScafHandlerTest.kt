/*
 * Exercises ScafHandler as it sets up offline forms from a SCAF, updates them, opens the form page
 * in the WebView and builds a form's JSON. Results come back through the delegate, which records
 * each one as a line in events, or as alert dialogs when no delegate is set. Each test serves a
 * fresh copy of stubs/scaf, so a test may edit or delete served files. The copy and the server are
 * removed afterwards. Set-up from the server finishes later and must be waited for. With
 * EXPECT_SCAFS set, set-up finishes within the call.
 */
package net.alrato.omnisinterface.offline

import android.app.Activity
import android.app.AlertDialog
import android.webkit.WebView
import java.io.File
import net.alrato.omnisinterface.OMCommsDelegate
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubs.ScafServer

@RunWith(RobolectricTestRunner::class)
class ScafHandlerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = WebView(activity)
    private val omnis = OmnisInterface(activity, webView, object : OMCommsDelegate {
        override fun messageFromJSClient(data: JSONObject, omnisInterface: OmnisInterface) = true
    })
    private val events = mutableListOf<String>()
    /**
     * Each callback becomes one line in events: "configured <path>", "<action> <errorText>" or
     * "updated <didUpdate> [<errors>] <path>". Every callback returns true.
     */
    private val handler = ScafHandler(omnis).apply {
        delegate = object : OMScafHandlerDelegate {
            override fun onOfflineModeConfigured(htmlPath: String) { events += "configured $htmlPath" }
            override fun onScafHandlerError(errorText: String, action: ScafAction): Boolean { events += "$action $errorText"; return true }
            override fun onScafUpdateCompleted(didUpdate: Boolean, errors: Array<String>, newHtmlPath: String): Boolean {
                events += "updated $didUpdate ${errors.toList()} $newHtmlPath"
                return true
            }
        }
    }
    /**
     * The copy lets tests change or delete served files without touching stubs/scaf itself.
     */
    private val serverRoot = kotlin.io.path.createTempDirectory().toFile().also { File("stubs/scaf").copyRecursively(it) }
    private val server = ScafServer(serverRoot)
    /**
     * The "forms" argument given to initScafController picks this folder under filesDir/offline.
     */
    private val formDir = "${activity.filesDir}/offline/forms/"

    @After
    fun stopServer() {
        server.stop()
        serverRoot.deleteRecursively()
    }

    private fun setUpFromServer() {
        handler.initScafController("forms", "Main", "Sample.scaf", server.url)
        // The first event marks the end of set-up, whether it worked or failed.
        waitFor("the set-up") { events.isNotEmpty() }
    }

    private fun latestDialog(): Pair<CharSequence?, CharSequence?> {
        // Idles first so that a dialog shown by posted work exists before the latest one is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        return dialog.title to dialog.message
    }

    @Test
    fun setUpFromTheAppServer() {
        setUpFromServer()
        // The page's name comes from the "Main" argument: Main.htm in the form folder.
        assertEquals(listOf("configured ${formDir}Main.htm"), events)
        assertTrue(File(formDir, "Main.htm").isFile)
    }

    @Test
    fun setUpFromTheAppsAssets() {
        omnis.settings.setSetting("EXPECT_SCAFS", true)
        handler.initScafController("forms", "Main", "Sample.scaf", server.url)
        // No wait is needed here, because the event is already recorded when initScafController
        // returns.
        assertEquals(listOf("configured ${formDir}Main.htm"), events)
        // The set-up Main.js has the same content as the one under the Sample folder that
        // "Sample.scaf" names.
        assertEquals(File("stubs/scaf/Sample/Main.js").readText(), File(formDir, "Main.js").readText())
    }

    @Test
    fun nullArgumentIsOnlyLogged() {
        handler.initScafController("forms", "Main", null, server.url)
        handler.updateScafs()
        handler.loadOfflineForm()
        assertTrue(ShadowLog.getLogsForTag("OMNIS_INTERFACE").any { it.msg == "SCAF Error (Initialization) scafName cannot be null" })
        // The null scafName is only logged, and updateScafs reports nothing. The one event comes
        // from loadOfflineForm, since no form was ever set up.
        assertEquals(listOf("AccessForm offline_form_not_ready"), events)
    }

    @Test
    fun updateReportsNewSameAndFailedDownloads() {
        setUpFromServer()
        handler.updateScafs()
        // The first update finds the same SCAF and reports didUpdate false with no errors.
        waitFor("the same SCAF") { events.size == 2 }
        // Changing a file under the server's Sample folder makes the next update bring a new SCAF.
        File(serverRoot, "Sample/Main.js").writeText("""[["form","Main",2]]""")
        handler.updateScafs()
        waitFor("the new SCAF") { events.size == 3 }
        server.stop()
        handler.updateScafs()
        // With the server stopped, the third update fails.
        waitFor("the failure") { events.size == 4 }

        assertEquals("updated false [] ${formDir}Main.htm", events[1])
        // The page path stays the same across updates. Only the form's files are replaced, as the
        // Main.js check below shows.
        assertEquals("updated true [] ${formDir}Main.htm", events[2])
        assertEquals("""[["form","Main",2]]""", File(formDir, "Main.js").readText())
        // The failure is reported as an update with didUpdate false. Its error names the SCAF's
        // URL and the exception.
        assertTrue(events[3], events[3].startsWith("updated false [SCAF download from ${server.url}/Sample.scaf failed: java.net.ConnectException"))
    }

    @Test
    fun updateWithoutADelegateShowsDialogs() {
        setUpFromServer()
        // With no delegate, both the result and the error are shown as dialogs.
        handler.delegate = null
        handler.updateScafs()
        waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Offline Form Update" to "The offline forms are up to date.", latestDialog())

        File(serverRoot, "Sample").deleteRecursively()
        handler.updateScafs()
        // latestDialog idles the looper on each try, so waitFor catches the error dialog once the
        // failed download posts it.
        waitFor("the error dialog") { latestDialog().first == "Offline Form Error" }
        assertTrue(latestDialog().second!!.contains("FileNotFoundException"))
    }

    @Test
    fun loadOfflineFormOpensThePageOrSaysWhyNot() {
        handler.loadOfflineForm()
        assertEquals(listOf("AccessForm offline_form_not_ready"), events)
        handler.delegate = null
        // Without a delegate, the same not-ready case shows an error dialog.
        handler.loadOfflineForm()
        assertEquals("Offline Form Error" to "No offline form has been set up.", latestDialog())

        handler.delegate = null
        omnis.settings.setSetting("EXPECT_SCAFS", true)
        handler.initScafController("forms", "Main", "Sample.scaf", server.url)
        // The map becomes the page's query string. With a as 1, the loaded URL ends in ?a=1.
        handler.loadOfflineForm(mapOf("a" to "1"))
        waitFor("the page") { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("file:///${formDir}Main.htm?a=1", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun formJsonHoldsTheFormsDataStringTableAndStyle() {
        setUpFromServer()
        omnis.settings.setSetting("USE_LOCAL_TIME", true)
        // getFormJson returns the form's JSON escaped for use inside a string literal. Wrapping it
        // in quotes and reading it as a JSON string gives the JSON back.
        val escaped = handler.getFormJson(JSONObject("""{"Data":"Main","ParamsText":"p","retID":"7"}"""))!!
        val form = JSONObject(JSONTokener("\"" + escaped + "\"").nextValue() as String)

        val data = JSONArray(form.getString("DataJson"))
        val message = data.getJSONArray(0)
        assertEquals(listOf(1, 2, 2, 2), (0..3).map { message.getInt(it) })
        // The first entry of DataJson is a message built by the handler. The entries after it are
        // the form's Main.js array.
        assertEquals(16, message.getJSONObject(4).getJSONArray("lstData").length())
        // With USE_LOCAL_TIME set this entry is 128. With it cleared it is 0, as the end of this
        // test checks.
        assertEquals(128, message.getInt(5))
        assertEquals(JSONArray(File("stubs/scaf/Sample/Main.js").readText()).toString(), JSONArray((1 until data.length()).map { data.get(it) }).toString())
        assertEquals(File("stubs/scaf/Sample/stringtable.json").readText(), form.getString("StringTableJson"))
        assertEquals(File("stubs/scaf/Sample/styledata.json").readText(), form.getString("StyleData"))
        // Data now holds the path of the form's Main.js, not the form name that was passed in.
        assertEquals("${formDir}Main.js", form.getString("Data"))
        // ParamsText and retID pass through unchanged, and MESSAGE is set to GetFormAddress.
        assertEquals("p", form.getString("ParamsText"))
        assertEquals("7", form.getString("retID"))
        assertEquals("GetFormAddress", form.getString("MESSAGE"))

        omnis.settings.setSetting("USE_LOCAL_TIME", false)
        val plain = JSONObject(JSONTokener("\"" + handler.getFormJson(JSONObject("""{"Data":"Main"}"""))!! + "\"").nextValue() as String)
        assertEquals(0, JSONArray(plain.getString("DataJson")).getJSONArray(0).getInt(5))
    }

    @Test
    fun unknownFormGivesNullAndTellsTheDelegate() {
        setUpFromServer()
        // A form name that is not in the SCAF gives null. The delegate gets a ReadSCAF error that
        // names the form.
        assertNull(handler.getFormJson(JSONObject("""{"Data":"Nope"}""")))
        assertEquals("ReadSCAF Form 'Nope' missing from SCAF file", events.last())
    }

    @Test
    fun offlineFilesExistMoveAndDelete() {
        omnis.settings.setSetting("EXPECT_SCAFS", true)
        handler.initScafController("forms", "Main", "Sample.scaf", server.url)
        assertTrue(ScafHandler.offlineFilesExist("forms", activity))

        // Moving takes the files away from "forms" and into "moved", both under filesDir/offline.
        ScafHandler.moveOfflineFiles("forms", "moved", activity)
        assertFalse(ScafHandler.offlineFilesExist("forms", activity))
        assertTrue(File(activity.filesDir, "offline/moved/Main.htm").isFile)
        assertTrue(ScafHandler.deleteOfflineFiles("moved", activity))
        assertFalse(ScafHandler.offlineFilesExist("moved", activity))
        // Moving a folder that is gone throws instead of returning quietly.
        assertTrue(runCatching { ScafHandler.moveOfflineFiles("forms", "again", activity) }.isFailure)
    }
}
