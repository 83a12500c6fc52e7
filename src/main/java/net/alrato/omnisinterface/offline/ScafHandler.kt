/*
 * Connects an OmnisInterface to a ScafController for offline forms. initScafController checks its
 * arguments, then creates and starts the controller, and this class receives the controller's
 * callbacks as its delegate. Each callback and error goes first to the optional outer delegate,
 * and a dialog is shown only when that delegate is missing or does not return true.
 * offlineFormPath and formName, set by the callbacks and by initialization, must be filled before
 * loadOfflineForm can open the controller's form file. getFormJson reads a form from the SCAF,
 * puts a row of device date and language settings in front of it, and returns escaped JSON.
 */
package net.alrato.omnisinterface.offline

import android.app.Activity
import android.content.Context
import android.text.format.DateFormat
import android.util.Log

import java.net.URL
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import net.alrato.omnisinterface.OMDialogs
import net.alrato.omnisinterface.OMSubAPI
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.ResourceRelay
import net.alrato.omnisinterface.tryGet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private val TAG = "OMNIS_INTERFACE"

class ScafHandler(omnisInterface: OmnisInterface) : OMSubAPI(omnisInterface), OMScafHandlerDelegate {

    /**
     * Stays null until initScafController gets all three required arguments, so every later use
     * must allow for a missing controller.
     */
    private var scafController: ScafController? = null
    /**
     * Empty until the controller reports offline mode configured or an update completed;
     * loadOfflineForm checks it.
     */
    private var offlineFormPath = ""
    private var formName = ""

    /**
     * Raised before each date-format row is built, so the first row carries 2, the next 3, and so
     * on.
     */
    var mCommId = 1
    /**
     * Outer listener that gets the first chance at each event; a true return means it handled the
     * event and the default dialog is skipped.
     */
    var delegate: OMScafHandlerDelegate? = null
    private val mContext: Activity = omnisInterface.getActivityContext()

    /**
     * The null checks run in order, so a call with every value null reports only the missing form
     * name. A failed check is only logged through handleError, no controller is created and
     * formName keeps its old value.
     */
    fun initScafController(inSubfolder: String, formName: String?, scafName: String?, omnisWebUrl: String?, omnisServer: String? = null, omnisPlugin: String? = null) {
        if (formName == null) {
            handleError(ScafAction.Initialization, "offline form cannot be null")
            return
        } else if (scafName == null) {
            handleError(ScafAction.Initialization, "scafName cannot be null")
            return
        } else if (omnisWebUrl == null) {
            handleError(ScafAction.Initialization, "omnisWebUrl cannot be null")
            return
        }

        this.formName = formName
        val omnisInterface = mOmnisInterface.get()!!
        scafController = ScafController(omnisInterface.getActivityContext(), this)
        // Must be set before initialize so that the controller sees the setting while it starts;
        // it defaults to false when the setting is absent.
        scafController?.expectLocalSCAFs = omnisInterface.settings.getSetting("EXPECT_SCAFS", false) as Boolean
        scafController?.initialize(inSubfolder, formName, scafName, omnisWebUrl, omnisServer, omnisPlugin)
    }

    companion object {
        /**
         * Static helpers that pass straight to ScafController, so callers can manage the offline
         * files without a handler instance.
         */
        fun deleteOfflineFiles(atSubfolder: String, context: Context) : Boolean {
            return ScafController.deleteOfflineFilesAtFolder(atSubfolder, context)
        }

        @Throws(Exception::class)
        fun moveOfflineFiles(fromSubfolder: String, toSubfolder: String, context: Context) {
            ScafController.moveOfflineFiles(fromSubfolder, toSubfolder, context)
        }

        fun offlineFilesExist(inSubfolder: String, context: Context) : Boolean {
            return ScafController.offlineFilesExist(inSubfolder, context)
        }
    }

    /**
     * Logs instead of throwing when called before a successful initScafController.
     */
    fun updateScafs() {
        if (scafController == null) {
            Log.e(TAG, "SCAF UPDATE ERROR: SCAF Handler not initialized")
            return
        }
        scafController?.checkForScafSync()
    }

    fun loadOfflineForm(queryParams: Map<String, String>? = null) {

        var errorText = ""
        // An empty path blocks loading only when a delegate is set; with no delegate the check
        // falls through to the formName test.
        if (offlineFormPath.isEmpty() && delegate != null) {
            errorText = "offline_form_not_ready"
        } else if (formName.isEmpty()) {
            errorText = "offline_form_not_set"
        }

        if (errorText.isNotEmpty()) {
            // A null delegate gives null, which is not true, so the localised dialog is shown.
            if (delegate?.onScafHandlerError(errorText, ScafAction.AccessForm) != true) {
                OMDialogs.showLocalisedMessage(mContext, "error_title_scaferror", errorText)
            }
            return
        }

        // A null controller or a bad URL throws here, and the catch shows the message in a dialog
        // instead of crashing.
        try {
            mOmnisInterface.get()?.loadURL(URL("FILE:///" + scafController!!.offlineFormUrl), queryParams)
        } catch (e: Exception) {
            OMDialogs.showLocalisedMessage(mContext, "error_title_scaferror", e.localizedMessage)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getFormJson(obj: JSONObject) : String? {
        val callingFormName = obj.tryGet("Data") as? String ?: ""
        val paramsText = obj.tryGet("ParamsText")
        val retID = obj.tryGet("retID") as? String ?: ""

        val formPath = scafController?.offlineFormDir + callingFormName + ".js"
        var formData = scafController?.getFormJsonFromScaf(callingFormName)
        if (formData == null) {
            delegate?.onScafHandlerError(ResourceRelay.getString(mContext, "noforminscaf", "Form '" + callingFormName + "' missing from SCAF file"), ScafAction.ReadSCAF)
            return null
        }
        formData = addDateFormatStringToJsonForm(formData)
        val stringTable = scafController?.stringTableJsonFromScaf
        val styleData = scafController?.styleDataFromScaf

        val formJson = JSONObject()
        formJson.put("ParamsText", paramsText)
        formJson.put("retID", retID)
        formJson.put("Data", formPath)
        formJson.put("StringTableJson", stringTable)
        formJson.put("StyleData", styleData)
        formJson.put("DataJson", formData)
        formJson.put("MESSAGE", "GetFormAddress")

        return OmnisInterface.JSON_escape(formJson.toString())
    }

    // Prepends a message row carrying the device date formats and flags to the form data
    private fun addDateFormatStringToJsonForm(formData: String) : String {
        val jsonObj = JSONObject()
        try {
            val dateFormatStrings = getDateFormatStrings()
            jsonObj.put("lstData", JSONArray(listOf(*dateFormatStrings)))
            // With org.json, putting null removes the key, so lstDef does not appear in the
            // output.
            jsonObj.put("lstDef", null)
            jsonObj.put("lstRow", 1)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        mCommId++
        var messageString = "[1,connIndex,connID,creationTime,dateFormats,flags,formLocale],"
        messageString = messageString.replace("connIndex", mCommId.toString())
        messageString = messageString.replace("connID", mCommId.toString())
        messageString = messageString.replace("creationTime", mCommId.toString())
        messageString = messageString.replace("dateFormats", jsonObj.toString())

        var flags = 0
        val omnisInterface = mOmnisInterface.get()!!
        if (omnisInterface.settings.getSetting("USE_LOCAL_TIME", false) as Boolean) {
            flags = flags or 0x80
        }
        messageString = messageString.replace("flags", flags.toString())
        messageString = messageString.replace("formLocale", "0")

        return "[" + messageString + formData.substring(1)
    }

    /*
     * Iterates through the date formatting in device local codes
     * returns a String array to be passed into the Omnis Form in LstData
     */
    private fun getDateFormatStrings() : Array<String> {

        val formatStrings = Array<String>(16, init = {""})
        // Months are zero-based, so this is 13 April 2013 at 02:30, a morning time; setting the
        // hour to 18 gives an evening time for the second marker.
        var cal = GregorianCalendar(2013, 3, 13, 2, 30)
        var testDate = cal.time
        var amPmFormat = SimpleDateFormat("a", Locale.getDefault())
        formatStrings[0] = amPmFormat.format(testDate)
        cal.set(Calendar.HOUR_OF_DAY, 18)
        testDate = cal.time
        formatStrings[0] += "|" + amPmFormat.format(testDate)
        formatStrings[2] = ""
        formatStrings[1] = formatStrings[2]
        // 4 November 2013 was a Monday. The loop adds six names each followed by "|", and the
        // seventh is added after it without a separator.
        cal.set(2013, 10, 4)

        for (i in 0..5) {
            testDate = cal.time
            //also get weekdayname
            formatStrings[1] += DateFormat.format("EEE", testDate).toString() + "|"
            formatStrings[2] += DateFormat.format("EEEE", testDate).toString() + "|"
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        testDate = cal.time
        formatStrings[1] += DateFormat.format("EEE", testDate).toString()
        formatStrings[2] += DateFormat.format("EEEE", testDate).toString()

        formatStrings[4] = ""
        formatStrings[3] = formatStrings[4]
        // Starting on the 1st keeps each one-month step in its own month, since a day such as the
        // 31st would roll over in short months. Eleven names are added in the loop and the twelfth
        // after it.
        cal.set(2013, 0, 1)
        for (i in 0..10) {
            testDate = cal.time
            formatStrings[3] += DateFormat.format("MMM", testDate).toString() + "|"
            formatStrings[4] += DateFormat.format("MMMM", testDate).toString() + "|"
            cal.add(Calendar.MONTH, 1)
        }
        testDate = cal.time
        formatStrings[3] += DateFormat.format("MMM", testDate).toString()
        formatStrings[4] += DateFormat.format("MMMM", testDate).toString()

        var patt : String
        // Patterns come from the default locale; each is converted to Omnis letters before it is
        // stored.
        patt = (SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[5] = omnisFormatDateChars(patt)
        patt = (SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[6] = omnisFormatDateChars(patt)
        patt = (SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[7] = omnisFormatDateChars(patt)
        patt = (SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[8] = omnisFormatDateChars(patt)
        patt = (SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[9] = omnisFormatDateChars(patt)

        formatStrings[10] = "1"
        patt = (SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[11] = omnisFormatDateChars(patt)
        patt = (SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[12] = omnisFormatDateChars(patt)
        patt = (SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[13] = omnisFormatDateChars(patt)
        patt = (SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL) as SimpleDateFormat).toLocalizedPattern()
        formatStrings[14] = omnisFormatDateChars(patt)

        // Lang options order: Yes,No,OK,Cancel,decimal separator,grouping separator,ordinal suffixes
        formatStrings[15] = ResourceRelay.getString(mContext, "yes", "yes") + "|" +
                ResourceRelay.getString(mContext, "no", "no") + "|" +
                ResourceRelay.getString(mContext, "ok", "OK") + "|" +
                ResourceRelay.getString(mContext, "cancel", "Cancel") + "|" +
                DecimalFormatSymbols.getInstance().decimalSeparator + "|" +
                DecimalFormatSymbols.getInstance().groupingSeparator + "|" +
                ResourceRelay.getString(mContext, "ordinalsuffixes", "th\$1st\$2nd\$3rd\$21st\$22nd\$23rd\$31st\$")

        return formatStrings
    }

    // Converts a localized date pattern into Omnis date format characters
    private fun omnisFormatDateChars(pattern: String): String {

        var changed = pattern

        changed = """u{1,9}""".toRegex().replace(changed, "y")
        changed = """U{1,2}""".toRegex().replace(changed, "y")
        changed = """y{3,9}""".toRegex().replace(changed, "y").replace("""yy""", "Y")
        changed = """Y{1,9}""".toRegex().replace(changed, "y").replace("""hh""", "h").replace("""HH""", "H")
        changed = """K{1,2}""".toRegex().replace(changed, "h")
        changed = """k{1,2}""".toRegex().replace(changed, "H")
        changed = """m{1,2}""".toRegex().replace(changed, "N")
        changed = """s{1,2}""".toRegex().replace(changed, "S")
        changed = """S{1,9}""".toRegex().replace(changed, "S").replace("""MMMMM""", "m").replace("""MMMM""", "n").replace("""MMM""", "m")
        changed = """M{1,2}""".toRegex().replace(changed, "M").replace("""LLLLL""", "m").replace("""LLLL""", "n").replace("""LLL""", "m")
        changed = """L{1,2}""".toRegex().replace(changed, "M")
        changed = """z{1,4}""".toRegex().replace(changed, "O")
        changed = """Z{1,5}""".toRegex().replace(changed, "O")
        changed = """O{2,4}""".toRegex().replace(changed, "O")
        changed = """v{1,4}""".toRegex().replace(changed, "O")
        changed = """V{1,4}""".toRegex().replace(changed, "O")
        changed = """x{1,5}""".toRegex().replace(changed, "O")
        changed = """X{1,5}""".toRegex().replace(changed, "O").replace("""EEEE""", "w")
        changed = """E{1,3}""".toRegex().replace(changed, "V")
        changed = """e{5,6}""".toRegex().replace(changed, "V").replace("""eeee""", "w")
        changed = """e{1,3}""".toRegex().replace(changed, "V")
        changed = """D{1,3}""".toRegex().replace(changed, "E")
        changed = """d{1,2}""".toRegex().replace(changed, "D").replace("""F""", "j")
        changed = """E{5,6}""".toRegex().replace(changed, "V")
        changed = """C{5,6}""".toRegex().replace(changed, "V").replace("""CCCC""", "w")
        changed = """C{1,3}""".toRegex().replace(changed, "V")
        return changed
    }

    //region OMScafHandlerDelegate
    override fun onOfflineModeConfigured(htmlPath: String) {
        offlineFormPath = htmlPath
        delegate?.onOfflineModeConfigured(htmlPath)
    }

    /**
     * Always returns true, after either the delegate or the OK dialog has dealt with the error.
     */
    override fun onScafHandlerError(errorText: String, action: ScafAction) : Boolean {
        // message box
        if (delegate?.onScafHandlerError(errorText, action) != true) {
            OMDialogs.showOKMessage(mContext, errorText,
                    ResourceRelay.getString(mContext, "error_title_scaferror", "SCAF Error"))
        }

        return true
    }

    override fun onScafUpdateCompleted(didUpdate: Boolean, errors: Array<String>, newHtmlPath: String) : Boolean {
        // The stored path is taken from the controller's form directory rather than from
        // newHtmlPath.
        offlineFormPath = scafController!!.offlineFormDir

        if (delegate?.onScafUpdateCompleted(didUpdate, errors, newHtmlPath) != true) {
            // No errors means success or no updates, chosen by didUpdate; otherwise all errors are
            // joined into one OK dialog. The method returns true either way.
            if (errors.isEmpty()) {
                val messageKey = (if (didUpdate) "scaf_update_successful" else "scaf_no_updates")
                OMDialogs.showLocalisedMessage(mContext, "error_title_updatecompleted", messageKey)
            } else {
                OMDialogs.showOKMessage(mContext, errors.joinToString(),
                        ResourceRelay.getString(mContext, "error_title_scaferror", "SCAF Update Error"))
            }
        }

        return true
    }
    //endregion OMScafHandlerDelegate

    //region Helpers
    private fun handleError(action: ScafAction, message: String? = null) {
        var errorMsg = StringBuilder()
        errorMsg.append("SCAF Error (").append(action.name).append(") ")

        message?.let {
            errorMsg.append(message)
        }

        Log.e(TAG, errorMsg.toString())
    }
    //endregion Helpers
}
