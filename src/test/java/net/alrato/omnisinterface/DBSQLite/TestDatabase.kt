/*
 * Holds one DBController as an app would and makes each call a blocking request. The call number
 * sent in retID is the count of answers so far. The main looper is then run until a new answer
 * appears, and the answer must carry the same number back in its ID. Answers are only ever
 * appended, by the handler on the main looper, so answer n belongs to the n-th request.
 */
package net.alrato.omnisinterface.DBSQLite

import android.os.Handler
import android.os.Looper
import net.alrato.omnisinterface.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

// A DBController as an app holds it, with its answers collected at the app's handler.
class TestDatabase(name: String, deviceId: String = "HW-1") {
    private val answers = mutableListOf<JSONObject>()
    private val controller = DBController(RuntimeEnvironment.getApplication(),
            Handler(Looper.getMainLooper()) { answers += JSONObject(it.obj as String); true }, name, deviceId)

    /**
     * send does not wait. Two sends in a row therefore carry the same call number, and only
     * request keeps the numbers and the answers in step.
     */
    fun send(ulid: String, params: String) =
            controller.sendRequest(JSONObject().put("retID", JSONObject().put("call", answers.size)).put("ULID", ulid).put("Params", params))

    fun request(ulid: String, params: String): JSONObject {
        val call = answers.size
        send(ulid, params)
        // The ulid names what is being waited for if the 30-second limit passes.
        waitFor(ulid, 30000) { answers.size > call }
        assertEquals(call, answers[call].getJSONObject("ID").getInt("call"))
        return answers[call]
    }

    fun close() = controller.close()

    /**
     * Gives the selectfetch answer's rows as an array of arrays, one per row, read from
     * ResultSet.Values.
     */
    fun rows(sql: String): JSONArray =
            request("selectfetch", JSONObject().put("SqlText", sql).put("FetchCap", 100).toString()).getJSONObject("ResultSet").getJSONArray("Values")
}

// An answer's Info as (ErrorCode, ErrorText).
fun info(answer: JSONObject) = answer.getJSONObject("Info").let { it.getInt("ErrorCode") to it.getString("ErrorText") }
