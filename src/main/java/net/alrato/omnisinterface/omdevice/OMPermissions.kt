/*
 * Keeps one pending callback for each request code between asking for permissions and the
 * Activity's result. checkAndRequestPermissions calls back at once when everything is granted.
 * Otherwise it stores what is already granted and asks for the rest, first showing the rationale
 * dialog if any permission needs one. onRequestPermissionsResult then merges in the answers and
 * calls back once.
 */
package net.alrato.omnisinterface.omdevice

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager

/**
 * Requests runtime permissions. The app forwards its Activity's onRequestPermissionsResult here.
 */
object OMPermissions {
    /**
     * A second request with the same code replaces the first, whose callback is then never called.
     */
    private val pendingRequests = mutableMapOf<Int, Pair<Map<String, Boolean>, (Map<String, Boolean>) -> Unit>>()

    fun checkAndRequestPermissions(requestCode: Int, activity: Activity, permissions: Array<String>,
                                   rationale: String, callback: (Map<String, Boolean>) -> Unit) {
        val granted = permissions.filter { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }.associateWith { true }
        val missing = permissions.filterNot { it in granted }.toTypedArray()
        if (missing.isEmpty()) {
            callback(granted)
            return
        }
        pendingRequests[requestCode] = Pair(granted, callback)
        if (missing.any { activity.shouldShowRequestPermissionRationale(it) }) {
            AlertDialog.Builder(activity).setMessage(rationale)
                    .setPositiveButton(android.R.string.ok) { _, _ -> activity.requestPermissions(missing, requestCode) }
                    .show()
        } else {
            activity.requestPermissions(missing, requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val (granted, callback) = pendingRequests.remove(requestCode) ?: return
        // Example: CAMERA already granted and LOCATION denied when asked gives {CAMERA: true,
        // LOCATION: false}; empty result arrays give only the earlier grants.
        callback(granted + permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) })
    }
}
