/*
 * Launches activities and sends their results back to callbacks. Each startActivityForResult call
 * stores the caller's identifier and callback under a new request code. The host activity must
 * pass its results to handleActivityResult, which removes the matching entry and calls its
 * callback.
 */
package net.alrato.omnisinterface

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle

object IntentHelper {
    var nextRequestID = 6000
    private val pendingActivityResults = mutableMapOf<Int, PendingResult>()

    fun startActivityForResult(activity: Activity, identifier: Int, intent: Intent,
                               options: Bundle? = null, callback: (Int, Int, Intent?) -> Unit) {
        // The entry is stored before the increment below, so the first call uses 6000 and the next
        // one uses 6001.
        pendingActivityResults[nextRequestID] = PendingResult(identifier, callback)

        activity.startActivityForResult(intent, nextRequestID++, options)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Because the entry is removed, a repeated or unknown request code does nothing.
        val pendingResult = pendingActivityResults.remove(requestCode)

        pendingResult?.let {
            val (identifier, callback) = pendingResult

            callback(identifier, resultCode, data)
        }
    }

    fun startActivity(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // No activities exist that can handle this request
            val chooserIntent = Intent.createChooser(intent, "Complete action with:")
            context.startActivity(chooserIntent)
        }
    }

    // Caller-supplied identifier and callback awaiting an activity result
    private data class PendingResult(val identifier: Int, val callback: (Int, Int, Intent?) -> Unit)
}
