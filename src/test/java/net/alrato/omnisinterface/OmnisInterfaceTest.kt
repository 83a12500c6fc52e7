/*
 * Checks both directions of the bridge between a WebView page and the app. Text that the page
 * posts through the JavaScript interface named OmnisInterface is parsed as JSON and given to the
 * delegate along with the interface itself. The delegate's Boolean is what the page gets back. In
 * the other direction, a value escaped with JSON_escape and handed to callJSReturnFunction must
 * arrive unchanged as the page function's quoted argument. loadURL must also append an encoded
 * query. Work aimed at the page runs on the main looper, so tests wait with waitFor before reading
 * the shadow WebView.
 */
package net.alrato.omnisinterface

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.URL
import net.alrato.omnisinterface.omdevice.OMDevice
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmnisInterfaceTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = WebView(activity)
    private val received = mutableListOf<Pair<JSONObject, OmnisInterface>>()
    /**
     * Records every message it gets. It answers true only when the message's ID equals
     * ACTION_VIBRATE.
     */
    private val omnis = OmnisInterface(activity, webView, object : OMCommsDelegate {
        override fun messageFromJSClient(data: JSONObject, omnisInterface: OmnisInterface): Boolean {
            received += data to omnisInterface
            return data.optString("ID") == OMCommsDelegate.ACTION_VIBRATE
        }
    })

    // Posts text as the page does, through the registered JavaScript interface.
    private fun postFromPage(text: String): Boolean {
        val bridge = shadowOf(webView).getJavascriptInterface("OmnisInterface")
        val method = bridge.javaClass.getMethod("postMessage", String::class.java)
        // The page can only call methods that carry this annotation, so the test checks for it as
        // well as calling the method.
        assertTrue(method.isAnnotationPresent(JavascriptInterface::class.java))
        return method.invoke(bridge, text) as Boolean
    }

    @Test
    fun pageMessageReachesTheDelegateAndItsAnswerGoesBack() {
        assertTrue(webView.settings.javaScriptEnabled)
        // true comes back because "vibrate" matches ACTION_VIBRATE in the delegate above. "beep"
        // still reaches the delegate but gets false, which is why received holds 2 entries.
        assertTrue(postFromPage("""{"ID":"vibrate","Data":{"ms":300}}"""))
        assertFalse(postFromPage("""{"ID":"beep"}"""))
        assertEquals(300, received[0].first.getJSONObject("Data").getInt("ms"))
        assertSame(omnis, received[0].second)
        assertEquals(2, received.size)
    }

    @Test
    fun messageThatIsNotJsonIsAnsweredFalse() {
        assertFalse(postFromPage("vibrate please"))
        // Text that does not parse as JSON never reaches the delegate.
        assertTrue(received.isEmpty())
    }

    @Test
    fun escapedValueReachesThePageFunctionAsItWas() {
        // The value holds an apostrophe, double quotes, a trailing backslash, a newline and a
        // carriage return, which are all characters that could break a single-quoted script
        // literal.
        val text = """{"a":"it's \"quoted\"\\","b":"line1""" + "\nline2\r\"}"
        // The call is made off the main thread. join ensures it has finished before the looper is
        // run to evaluate the script.
        val caller = Thread { omnis.callJSReturnFunction(OmnisInterface.JSON_escape(text), "done") }
        caller.start()
        caller.join()
        waitFor("the script") { shadowOf(webView).lastEvaluatedJavascript != null }

        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.startsWith("done('") && script.endsWith("')"))
        val literal = script.removePrefix("done('").removeSuffix("')")
        // An apostrophe preceded by an even number of backslashes, zero included, would end the
        // literal early. None may appear.
        assertFalse(Regex("(?<!\\\\)(\\\\\\\\)*'").containsMatchIn(literal))
        assertFalse(literal.contains('\n') || literal.contains('\r'))
        // Read as a JSON string, the literal gives back the original text, so nothing was lost or
        // doubled in the escaping.
        assertEquals(text, JSONTokener("\"" + literal + "\"").nextValue())
    }

    @Test
    fun loadUrlAddsTheEncodedQuery() {
        // linkedMapOf keeps a before b. In the expected URL the space becomes %20, not +, and &
        // becomes %26.
        omnis.loadURL(URL("https://example.org/app/page.htm"), linkedMapOf("a" to "1", "b" to "x y&z"))
        waitFor("the load") { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("https://example.org/app/page.htm?a=1&b=x%20y%26z", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun deviceImageHandlerWorksOnTheSameInterface() {
        // The image handler that OMDevice makes refers back to this same OmnisInterface, not a
        // copy.
        assertSame(omnis, OMDevice(omnis).imageHandler.mOmnisInterface.get())
    }
}
