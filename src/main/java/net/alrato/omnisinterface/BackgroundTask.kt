/*
 * Runs a caller's function on an AsyncTask worker thread, then gives its result to an optional
 * callback on the main thread and removes itself from BackgroundTaskManager.
 */
package net.alrato.omnisinterface

import android.os.AsyncTask

internal class BackgroundTask(executionCode: (Any?) -> Any?, private val mThenRun: ((Any) -> Unit)?) : AsyncTask<Any, Int, Any>() {

    private val mExecutionCode: (Any?) -> Any? = executionCode

    override fun doInBackground(vararg params: Any): Any? {
        return mExecutionCode(params[0])
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)

        // A null result is passed on as 1, because the callback accepts only a non-null Any.
        mThenRun?.invoke(result ?: 1)

        BackgroundTaskManager.removeTask(this)
    }

}
