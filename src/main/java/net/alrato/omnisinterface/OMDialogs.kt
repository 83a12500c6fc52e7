/*
 * Shows OK-only alert dialogs, posting each to the main looper so callers on any thread can use
 * them; the localised form first looks both keys up as string resources.
 */
package net.alrato.omnisinterface

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

object OMDialogs {
    fun showOKMessage(context: Context, message: String?, title: String?) {
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    // Each key stands for itself where no string resource of that name exists.
    fun showLocalisedMessage(context: Context, titleKey: String, messageKey: String?) {
        // A null messageKey gives a dialog with a title and no message.
        showOKMessage(context, messageKey?.let { ResourceRelay.getString(context, it, it) },
                ResourceRelay.getString(context, titleKey, titleKey))
    }
}
