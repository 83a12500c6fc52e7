/*
 * Names the SCAF step that failed in onScafHandlerError.
 */
package net.alrato.omnisinterface.offline

enum class ScafAction {
    Initialization, AccessForm, ReadSCAF
}
