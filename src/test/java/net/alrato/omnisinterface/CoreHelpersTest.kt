/*
 * Checks the library's small helpers under Robolectric: BackgroundTaskManager's threads, answer
 * order and task count, the live view from Features, IntentHelper's result routing and chooser
 * fallback, and JSONObject.tryGet.
 */
package net.alrato.omnisinterface

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreHelpersTest {

    @Test
    fun runInBackgroundRunsOffTheMainThreadAndAnswersOnIt() {
        val mainThread = Looper.getMainLooper().thread
        var codeThread: Thread? = null
        val answers = mutableListOf<Pair<Any, Thread>>()
        // The second argument is the code's input, so 21 is doubled to 42.
        BackgroundTaskManager.runInBackground({ input -> codeThread = Thread.currentThread(); (input as Int) * 2 }, 21) {
            answers += it to Thread.currentThread()
        }
        // A null result still reaches the answer, as 1 according to the assertion below.
        BackgroundTaskManager.runInBackground({ null }) { answers += it to Thread.currentThread() }
        // Both tasks count as running straight after starting, before either answers.
        assertEquals(2, BackgroundTaskManager.runningTaskCount)

        waitFor("both tasks") { answers.size == 2 }
        assertNotSame(mainThread, codeThread)
        // The answers arrive on the main thread and in the order the tasks were started.
        assertEquals(listOf(42 to mainThread, 1 to mainThread), answers)
        assertEquals(0, BackgroundTaskManager.runningTaskCount)
    }

    @Test
    fun featuresAreAddedRemovedAndSeenLive() {
        val features = Features()
        // live is taken before any change yet shows the final set, so getFeatures gives a live
        // view rather than a copy.
        val live = features.getFeatures()
        features.addFeature(Features.SHOW_PDF)
        features.addFeature(Features.DEVICE_ID)
        features.removeFeature(Features.SHOW_PDF)
        assertTrue(features.hasFeature(Features.DEVICE_ID))
        assertFalse(features.hasFeature(Features.SHOW_PDF))
        assertEquals(setOf(Features.DEVICE_ID), live)
    }

    @Test
    fun activityResultReachesTheCallerOnceWithItsIdentifier() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Triple<Int, Int, Intent?>>()
        IntentHelper.startActivityForResult(activity, 42, Intent("net.alrato.PICK")) { id, code, data -> results += Triple(id, code, data) }
        // IntentHelper chooses its own request code; the caller's 42 comes back only as the
        // identifier.
        val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        val data = Intent().putExtra("picked", "x")

        // A code that IntentHelper did not issue reaches no callback.
        IntentHelper.handleActivityResult(requestCode + 1000, Activity.RESULT_OK, data)
        IntentHelper.handleActivityResult(requestCode, Activity.RESULT_OK, data)
        // A second result for the same code is dropped, so the caller is answered only once.
        IntentHelper.handleActivityResult(requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(Triple(42, Activity.RESULT_OK, data)), results)
    }

    @Test
    fun startActivityFallsBackToTheChooser() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With checkActivities on, starting an intent that no activity resolves fails, which is
        // what triggers the fallback.
        shadowOf(activity.application).checkActivities(true)
        val handled = Intent("net.alrato.HANDLED")
        // The chooser action is registered too, so the fallback has an activity to start.
        for (intent in listOf(handled, Intent(Intent.ACTION_CHOOSER))) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(intent,
                    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = intent.action } })
        }

        IntentHelper.startActivity(activity, handled)
        assertEquals("net.alrato.HANDLED", shadowOf(activity).nextStartedActivity.action)

        // An intent no one handles is wrapped in ACTION_CHOOSER, with the original as
        // EXTRA_INTENT.
        IntentHelper.startActivity(activity, Intent("net.alrato.NOBODY"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("net.alrato.NOBODY", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun tryGetGivesTheValueOrNull() {
        val obj = JSONObject("""{"a":5,"n":null}""")
        assertEquals(5, obj.tryGet("a"))
        // An explicit JSON null gives JSONObject.NULL; only a missing key gives Kotlin null.
        assertSame(JSONObject.NULL, obj.tryGet("n"))
        assertNull(obj.tryGet("missing"))
    }
}
