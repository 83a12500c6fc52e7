// Stand-in for the sync server, on 127.0.0.1. It keeps the synced tables of config.sql in an
// in-memory SQLite database (sqlite-jdbc), applies each device's uploaded changes to them, and hands
// the changes to the other devices, a page at a time. Binds travel as the client sends them: a type
// letter (I, F, B, T, D, X) and the value, text and dates base64-encoded, or Null.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.sql.SQLException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.sqlite.SQLiteDataSource

/**
 * The whole in-memory database, change log and device marks live only as long as one instance, so
 * each new server starts from config.sql alone.
 */
class SyncServer(config: File, port: Int = 0) {
    /**
     * hwid is the uploading device's, which download uses to skip a device's own changes, and
     * binds keep the type-letter form, for example "I42" or "T" followed by base64.
     */
    private class Change(val hwid: String, val sql: String, val binds: List<String>)
    // A device's place in the log of changes: what it has confirmed, and what it was sent.
    private class Device(val index: Int, var confirmed: Int, var sent: Int = confirmed)

    /**
     * One shared connection serves every request, which is why answer is synchronized.
     */
    private val db = SQLiteDataSource().apply { url = "jdbc:sqlite::memory:" }.connection
    /**
     * Changes are only ever appended, so each Device's confirmed and sent marks stay valid indexes
     * into this list.
     */
    private val log = mutableListOf<Change>()
    private val devices = mutableMapOf<String, Device>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Statements are split only where a semicolon is directly followed by a newline, so two
        // statements that share a line run as one execute call, and blank pieces are dropped.
        db.createStatement().use { statement -> config.readText().split(";\n").filter { it.isNotBlank() }.forEach { statement.execute(it) } }
        // Every answer goes out with status 200, error texts included, so the client must read the
        // body to spot a failure.
        server.createContext("/api/syncserver/syncapi/syncRequest") { exchange ->
            val answer = answer(JSONObject(exchange.requestBody.readBytes().decodeToString())).toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.write(answer)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun answer(request: JSONObject): String {
        // The credential check comes before HWID is read, so a bad login never registers a device,
        // and a missing User or Password is compared as an empty string.
        if (query("select 1 from users where name = ? and password = ?", listOf("T" + encode(request.optString("User")), "T" + encode(request.optString("Password")))).isEmpty()) {
            return "Unknown user name or password"
        }
        val hwid = request.getString("HWID")
        // A new device starts at the log's current end, so it never receives earlier changes; with
        // five logged changes and two known devices it becomes Device(3, 5, 5).
        val device = devices.getOrPut(hwid) { Device(devices.size + 1, log.size) }
        try {
            return when (request.getString("Request")) {
                "Ping" -> ack(0)
                "SyncTables" -> {
                    // Both marks jump to the end because the client gets the tables whole here, so
                    // pending changes are dropped instead of resent.
                    device.confirmed = log.size
                    device.sent = log.size
                    // Each row carries five typed values, and a sixth is appended: the device
                    // index shifted left by 22 bits, for example index 3 gives I12582912.
                    data(query("select s.id, s.name, m.sql, s.synctype, s.keyname from synced s join sqlite_master m on m.name = s.name order by s.id", listOf()).map {
                        Change(hwid, "insert into sync_tables values(?, ?, ?, ?, ?, ?)", it + ("I" + (device.index.toLong() shl 22)))
                    })
                }
                "Reload" -> {
                    // The name comes back as "T" plus base64, so the letter is cut off before
                    // decoding, and an unknown TableId makes single() throw an exception that the
                    // SQLException catch does not handle.
                    val table = query("select name from synced where id = ?", listOf("I" + request.getLong("TableId"))).single()[0].substring(1).let(::decode)
                    data(query("select * from $table", listOf()).map { Change(hwid, "insert into $table values(${it.joinToString { "?" }})", it) })
                }
                "Upload" -> {
                    // The request's key count bounds the search for Bind1, Bind2 and so on, and
                    // numbers that are absent are skipped, so later binds close up the gap.
                    val change = Change(hwid, decode(request.getString("SqlText")), (1..request.length()).mapNotNull { request.optString("Bind$it", null) })
                    // The statement runs before it is logged, so one that fails with an
                    // SQLException is never passed on to other devices.
                    db.prepareStatement(change.sql).use { bind(it, change.binds).execute() }
                    log += change
                    ack(request.getLong("ID"))
                }
                "SyncReset" -> {
                    // Rewinding to confirmed resends every page sent since the last empty
                    // Download, not just the latest one.
                    device.sent = device.confirmed
                    download(device, hwid)
                }
                "Download" -> download(device, hwid)
                else -> "Unknown request " + request.getString("Request")
            }
        } catch (e: SQLException) {
            return "Sync server error: " + e.message
        }
    }

    // The next page of other devices' changes, else Ack 0, which confirms all that was sent.
    private fun download(device: Device, hwid: String): String {
        val page = mutableListOf<Change>()
        // Own changes advance sent without filling the page; with log [own, B, C, D] and sent 0
        // the page is B and C and sent becomes 3.
        while (device.sent < log.size && page.size < PAGE_SIZE) log[device.sent++].takeIf { it.hwid != hwid }?.let { page += it }
        if (page.isNotEmpty()) return data(page)
        // confirmed moves only when nothing is left to send.
        device.confirmed = device.sent
        return ack(0)
    }

    private fun ack(id: Long) = JSONObject().put("Request", "response").put("Params", JSONObject().put("Ack", id)).toString()

    // Each change as the request that the client runs while it reads a sync response.
    private fun data(changes: List<Change>): String {
        val requests = changes.map { change ->
            val defs = JSONArray()
            val values = JSONArray()
            change.binds.forEachIndexed { i, bind ->
                defs.put(JSONArray().put("b${i + 1}").put(TYPES[bind[0]] ?: 21).put(0))
                // Text, dates and binaries stay base64, as stored after the letter.
                values.put(when (bind[0]) { 'I', 'B' -> bind.substring(1).toLong(); 'F' -> bind.substring(1).toDouble(); 'N' -> JSONObject.NULL; else -> bind.substring(1) })
            }
            // The first word of the SQL, lowercased, names the request, so an update sends its
            // values as NewRow with empty old-row arrays.
            val kind = change.sql.substringBefore(' ').lowercase()
            val params = JSONObject().put("SqlText", encode(change.sql))
            if (kind == "update") params.put("NewRow", values).put("NewDefs", defs).put("OldRow", JSONArray()).put("OldDefs", JSONArray())
            else params.put("BindVars", values).put("BindDefs", defs)
            JSONObject().put("Request", kind).put("Params", params)
        }
        return JSONObject().put("Request", "response").put("Params", JSONObject().put("Data", JSONArray(requests))).toString()
    }

    private fun query(sql: String, binds: List<String>): List<List<String>> = db.prepareStatement(sql).use { statement ->
        val rows = bind(statement, binds).executeQuery()
        generateSequence { if (rows.next()) rows else null }.map { row ->
            (1..row.metaData.columnCount).map {
                // Cells become the same typed strings that binds use, so rows read here can be
                // bound again or sent as they stand.
                when (val value = row.getObject(it)) {
                    null -> "Null"
                    is Int, is Long -> "I$value"
                    is Number -> "F$value"
                    is ByteArray -> "X" + Base64.getEncoder().encodeToString(value)
                    else -> "T" + encode(value.toString())
                }
            }
        }.toList()
    }

    /**
     * Any letter other than I, B, F, T, D or X, Null included, binds SQL NULL.
     */
    private fun bind(statement: java.sql.PreparedStatement, binds: List<String>) = statement.apply {
        binds.forEachIndexed { i, bind ->
            val value = bind.substring(1)
            when (bind[0]) {
                'I', 'B' -> setLong(i + 1, value.toLong())
                'F' -> setDouble(i + 1, value.toDouble())
                'T', 'D' -> setString(i + 1, decode(value))
                'X' -> setBytes(i + 1, Base64.getDecoder().decode(value))
                else -> setNull(i + 1, java.sql.Types.NULL)
            }
        }
    }

    /**
     * Both toByteArray and String(ByteArray) use UTF-8 in Kotlin, so encode and decode are exact
     * inverses.
     */
    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
    private fun decode(text: String) = String(Base64.getDecoder().decode(text))

    companion object {
        // Small, so that a few changes already take several pages.
        private const val PAGE_SIZE = 2
        // The client's column types: integer, number, boolean, binary; text and dates are character.
        private val TYPES = mapOf('I' to 26, 'F' to 25, 'B' to 22, 'X' to 28)
    }
}
