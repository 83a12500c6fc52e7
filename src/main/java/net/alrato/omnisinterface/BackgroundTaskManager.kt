/*
 * Starts each BackgroundTask and holds it in a list until that task's onPostExecute removes it, so
 * runningTaskCount counts tasks started but not yet finished.
 */
package net.alrato.omnisinterface

import java.util.LinkedList

object BackgroundTaskManager {
    private val tasks = LinkedList<BackgroundTask>()
    val runningTaskCount: Int
        get() = tasks.size

    fun runInBackground(executionCode: (Any?) -> Any?, input: Any? = null, thenRun: ((Any) -> Unit)? = null) {
        val task = BackgroundTask(executionCode, thenRun)
        tasks += task
        task.execute(input)
    }

    fun removeTask(task: Any) {
        tasks.remove(task as BackgroundTask)
    }
}
