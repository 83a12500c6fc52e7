/*
 * Polls a test condition while acting as the main thread: each round idles the main looper so
 * posted work runs, then checks done(). After timeoutMs it fails with the label. The 20 ms sleep
 * between rounds gives other threads time to progress.
 */
package net.alrato.omnisinterface

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

// Runs the main looper's messages until done() holds, as the app's main thread would.
fun waitFor(what: String, timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
