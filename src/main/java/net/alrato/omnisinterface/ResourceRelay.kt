/*
 * getID asks Resources.getIdentifier in the app's own package; getString treats its 0 result as
 * absent and gives the caller's default instead.
 */
package net.alrato.omnisinterface

import android.content.Context

/**
 * Looks the app's resources up by name, so the library needs no R class of the app.
 */
object ResourceRelay {
    fun getID(context: Context, name: String, type: String): Int {
        return context.resources.getIdentifier(name, type, context.packageName)
    }

    fun getString(context: Context, name: String, default: String): String {
        val id = getID(context, name, "string")
        return if (id != 0) context.getString(id) else default
    }
}
