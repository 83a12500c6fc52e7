/*
 * Lets a ScafController tell the app when offline forms are ready, when a SCAF step fails and when
 * a sync check ends.
 */
package net.alrato.omnisinterface.offline

interface OMScafHandlerDelegate {
    fun onOfflineModeConfigured(htmlPath: String)

    /** True when the error was handled. */
    fun onScafHandlerError(errorText: String, action: ScafAction): Boolean

    /** True when the result was handled. */
    fun onScafUpdateCompleted(didUpdate: Boolean, errors: Array<String>, newHtmlPath: String): Boolean
}
