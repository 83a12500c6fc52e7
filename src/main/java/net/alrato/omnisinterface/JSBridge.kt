/*
 * Adds a JSONObject lookup that returns null for a missing key instead of throwing.
 */
package net.alrato.omnisinterface

import org.json.JSONObject

fun JSONObject.tryGet(name: String): Any? {
    return when {
        has(name) -> {
            get(name)
        }
        else -> {
            null
        }
    }
}
