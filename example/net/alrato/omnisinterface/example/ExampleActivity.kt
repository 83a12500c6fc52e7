/*
 * Hosts the web client in a WebView and wires the library's parts to it. onCreate builds the
 * OmnisInterface over the WebView. It also builds a DBController, whose main-thread Handler sends
 * each database answer back to the page, and a ScafHandler that prepares the offline forms from
 * the server named in the launching intent's appServer extra. Page messages arrive in
 * messageFromJSClient, which sends GPS, SQL and form-address requests on and returns false for any
 * other ID. Activity and permission results are forwarded to the library's static handlers, which
 * need them to finish pending requests.
 */
package net.alrato.omnisinterface.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import net.alrato.omnisinterface.IntentHelper
import net.alrato.omnisinterface.OMCommsDelegate
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.DBSQLite.DBController
import net.alrato.omnisinterface.offline.OMScafHandlerDelegate
import net.alrato.omnisinterface.offline.ScafAction
import net.alrato.omnisinterface.offline.ScafHandler
import net.alrato.omnisinterface.omdevice.OMLocation
import net.alrato.omnisinterface.omdevice.OMPermissions
import org.json.JSONObject

/**
 * An app's Activity that hosts its web client with the library. Each message from the page names
 * its action in "ID" and the page function that gets the answer in "ReturnFunction".
 */
class ExampleActivity : Activity(), OMCommsDelegate, OMScafHandlerDelegate {
    /**
     * Read by ExampleLauncher to inspect the scripts run in the page.
     */
    lateinit var webView: WebView
    /**
     * Stays null until the ScafHandler reports the offline form page; ExampleLauncher waits for it
     * to become non-null.
     */
    var offlineFormPage: String? = null
    private lateinit var omnisInterface: OmnisInterface
    private lateinit var database: DBController
    private lateinit var scafHandler: ScafHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        // The Activity is passed twice: as the host whose UI thread runs the page calls, and as
        // the delegate that answers page messages.
        omnisInterface = OmnisInterface(this, webView, this)
        // The page's retID comes back with each answer, and with it the page's function.
        database = DBController(this, Handler(Looper.getMainLooper()) { answer ->
            val result = JSONObject(answer.obj as String)
            // The whole answer is escaped and passed as the one string argument to the function
            // named in its ID object's ReturnFunction; an answer without them makes getJSONObject
            // throw here.
            omnisInterface.callJSReturnFunction(OmnisInterface.JSON_escape(result.toString()), result.getJSONObject("ID").getString("ReturnFunction"))
            // True tells the Handler that the message is dealt with.
            true
        }, "Example.db", "EXAMPLE-DEVICE")
        scafHandler = ScafHandler(omnisInterface)
        scafHandler.delegate = this
        // getStringExtra gives null when the launching intent has no appServer extra.
        scafHandler.initScafController("forms", "Main", "Sample.scaf", intent.getStringExtra(APP_SERVER))
    }

    override fun messageFromJSClient(data: JSONObject, omnisInterface: OmnisInterface): Boolean {
        val returnFunction = data.optString("ReturnFunction")
        // optString gives "" for a missing ID, which falls to the else branch and returns false.
        when (data.optString("ID")) {
            OMCommsDelegate.ACTION_GET_GPS -> OMLocation.getLocation(omnisInterface, returnFunction)
            // The retID object, the page's own or a new one, gets ReturnFunction added so the
            // database answer can name the function to call; the database's own result is
            // returned.
            OMCommsDelegate.ACTION_EXECUTE_SQL ->
                return database.sendRequest(data.put("retID", (data.optJSONObject("retID") ?: JSONObject()).put("ReturnFunction", returnFunction)))
            // When getFormJson gives null, the message counts as unhandled and nothing is called
            // in the page.
            OMCommsDelegate.ACTION_GET_FORM_ADDRESS ->
                omnisInterface.callJSReturnFunction(scafHandler.getFormJson(data) ?: return false, returnFunction)
            else -> return false
        }
        // GPS requests end here at once; OMLocation answers the page later through returnFunction.
        return true
    }

    override fun onOfflineModeConfigured(htmlPath: String) { offlineFormPage = htmlPath }

    /**
     * False reports SCAF errors and update results as not handled, as the delegate's contract
     * defines.
     */
    override fun onScafHandlerError(errorText: String, action: ScafAction) = false

    override fun onScafUpdateCompleted(didUpdate: Boolean, errors: Array<String>, newHtmlPath: String) = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        IntentHelper.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        OMPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        const val APP_SERVER = "appServer"
    }
}
