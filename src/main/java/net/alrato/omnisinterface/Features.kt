/*
 * Tracks a set of enabled feature IDs as map keys mapped to true; the companion constants give the
 * known IDs.
 */
package net.alrato.omnisinterface

class Features {
    private val featureMap = mutableMapOf<String, Boolean>()

    fun addFeature(featureID: String) {
        featureMap[featureID] = true
    }

    fun removeFeature(featureID: String) {
        featureMap.remove(featureID)
    }

    fun hasFeature(featureID: String): Boolean {
        // Comparing with true makes an absent ID read as false instead of null.
        return featureMap[featureID] == true
    }

    fun getFeatures(): Set<String> {
        // The returned key set is a live view, so later add or remove calls show up in it.
        return featureMap.keys
    }

    companion object {
        const val NATIVE_DIALOGS = "NATIVE_DIALOGS"
        const val SHOW_PDF = "SHOW_PDF"
        const val PRINT_PDF = "PRINT_PDF"
        const val STORED_PREFS = "STORED_PREFS"
        const val PUSH_NOTIFICATIONS = "PUSH_NOTIFICATIONS"
        const val DEVICE_ID = "DEVICE_ID"
    }
}
