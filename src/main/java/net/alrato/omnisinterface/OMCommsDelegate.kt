/*
 * Defines the handler for messages from the JavaScript client. An implementer receives the
 * message's JSONObject together with the OmnisInterface. The companion holds the action name
 * strings.
 */
package net.alrato.omnisinterface

import org.json.JSONObject

interface OMCommsDelegate {

    companion object {
        /**
         * Spelling and capital letters differ between these values, for example ShowUrl and
         * showPDF, so each one must be copied exactly.
         */
        const val ACTION_GET_ID = "getID"
        const val ACTION_LOAD_PREF = "loadPref"
        const val ACTION_SAVE_PREF = "savePref"

        const val ACTION_SMS = "sendSms"
        const val ACTION_EMAIL = "sendEmail"
        const val ACTION_PHONECALL = "makeCall"
        const val ACTION_SHOWURL = "ShowUrl"
        const val ACTION_GET_CONTACTS = "getCont"
        const val ACTION_VIBRATE = "vibrate"
        const val ACTION_BEEP = "beep"
        const val ACTION_SHOW_DIALOG = "showDialog"
        const val ACTION_TAKE_PHOTO = "takePhoto"
        const val ACTION_GET_IMAGE = "getImage"
        const val ACTION_GET_BARCODE = "getBarcode"
        const val ACTION_GET_GPS = "getGps"
        const val ACTION_EXECUTE_SQL = "ExecuteSQL"
        const val ACTION_SHOW_PDF = "showPDF"
        const val ACTION_PRINT_PDF = "printPDF"
        const val ACTION_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications"
        const val ACTION_GET_FORM_ADDRESS = "GetFormAddress"
    }

    /**
     * Returns a Boolean whose meaning is left to each implementer.
     */
    fun messageFromJSClient(data: JSONObject, omnisInterface: OmnisInterface): Boolean
}
