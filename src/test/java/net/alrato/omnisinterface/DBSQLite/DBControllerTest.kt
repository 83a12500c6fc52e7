/*
 * Exercises the SQLite layer through TestDatabase, whose request sends one action with its JSON
 * and returns the answer. Tests check the answer's Info and ResultSet, HTTPHandler's POST helper,
 * and the database threads' lifecycle. SQL carries @[name] markers that are filled from BindVars,
 * either one row or an array of rows, and described by BindDefs. Each test creates the cust table
 * and its three rows afresh through createCustomers.
 */
package net.alrato.omnisinterface.DBSQLite

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import net.alrato.omnisinterface.HTTPHandler
import net.alrato.omnisinterface.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBControllerTest {
    private val db = TestDatabase("Local.db")
    /**
     * One def for each column of cust, in table order; the numbers are passed as given and
     * reappear in the answer's ColumnDefs.
     */
    private val defs = """[["id",26,0],["name",21,0],["balance",25,0],["born",23,1],["paid",22,0]]"""

    private fun createCustomers() {
        db.request("execute", """{"SqlText":"create table cust(id integer primary key, name varchar(40), balance float, born date, paid boolean)"}""")
        // The marker c.id still finds the def named id, as Ann's id of 1 in later selects shows;
        // an unknown name such as nope is an error.
        db.request("insert", """{"SqlText":"insert into cust values(@[c.id],@[name],@[balance],@[born],@[paid])","BindVars":[1,"Ann",10.5,{"dtY":2000,"dtM":1,"dtD":2},true],"BindDefs":$defs}""")
        // An array of arrays inserts one row per inner array; Cy's values are read back below
        // exactly as given here.
        db.request("insert", """{"SqlText":"insert into cust values(@[id],@[name],@[balance],@[born],@[paid])","BindVars":[[2,"Bob",3,{"dtY":1999,"dtM":5,"dtD":6},false],[3,"Cy",null,"",1]],"BindDefs":$defs}""")
    }

    // Posts as the database's thread does, off the main thread, while the main looper runs.
    private fun post(url: String): Pair<String?, String> {
        var result: Pair<String?, String>? = null
        // error is read on the same thread straight after the post, so it belongs to this call.
        Thread { HTTPHandler.getOrCreateInstance(RuntimeEnvironment.getApplication()).let { result = it.sendPostRequest(url, """{"a":1}""") to it.error } }.start()
        waitFor("the post") { result != null }
        return result!!
    }

    @Test
    fun httpPostGivesTheBodyOrNullWithTheReason() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/echo") { exchange ->
            val body = ("echo " + exchange.requestBody.readBytes().decodeToString()).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/echo"
        // A good post gives the response body and no error text.
        assertEquals("""echo {"a":1}""" to "", post(url))
        // stop(0) closes the port at once, so the next post is refused.
        server.stop(0)

        val (body, error) = post(url)
        assertNull(body)
        // With the server gone, the body is null and the error names ConnectException; the error
        // also serves as the assertion message.
        assertTrue(error, error.contains("ConnectException"))
    }

    @Test
    fun insertedRowsComeBackInPagesOfFetchCap() {
        createCustomers()
        // FetchCap 2 limits this answer to two of the three rows; the third waits for a fetch.
        val first = db.request("selectfetch", """{"SqlText":"select * from cust where id > @[min] order by id","BindVars":[0],"BindDefs":[["min",26,0]],"FetchCap":2}""")
        // Success is Info 0 with OK.
        assertEquals(0 to "OK", info(first))
        val resultSet = first.getJSONObject("ResultSet")
        // ColumnDefs extend each bind def with three more numbers; name's 40 matches varchar(40).
        assertEquals("""[["id",26,0,0,0,0],["name",21,0,40,0,0],["balance",25,0,0,0,0],["born",23,1,0,0,0],["paid",22,0,0,0,0]]""", resultSet.getString("ColumnDefs"))
        // Dates come back as dtY/dtM/dtD objects, and true/false as 1/0.
        assertEquals("""[[1,"Ann",10.5,{"dtY":2000,"dtM":1,"dtD":2},1],[2,"Bob",3,{"dtY":1999,"dtM":5,"dtD":6},0]]""", resultSet.getString("Values"))
        assertEquals("""[[3,"Cy",null,"",1]]""", db.request("fetch", """{"FetchCap":2}""").getJSONObject("ResultSet").getString("Values"))
        // Once every row has been fetched, a further fetch answers -1 with No result set.
        assertEquals(-1 to "No result set", info(db.request("fetch", """{"FetchCap":2}""")))
    }

    @Test
    fun selectBindsDatesBooleansAndNulls() {
        createCustomers()
        // The where clause reads as (born and paid) or balance is null: Ann matches on date and
        // boolean, Cy on the null bound to balance, and Bob matches neither.
        assertEquals("[[1],[3]]", db.request("selectfetch", """{"SqlText":"select id from cust where born = @[born] and paid = @[paid] or balance is @[balance] order by id","BindVars":[{"dtY":2000,"dtM":1,"dtD":2},true,null],"BindDefs":[["born",23,1],["paid",22,0],["balance",25,0]],"FetchCap":9}""")
                .getJSONObject("ResultSet").getString("Values"))
    }

    @Test
    fun updateAndDeleteChangeTheRowsBound() {
        createCustomers()
        // The markers take their values from NewRow by name, so row 2's name becomes Bobby.
        db.request("update", """{"SqlText":"update cust set name=@[name] where id=@[id]","NewRow":[2,"Bobby"],"NewDefs":[["id",26,0],["name",21,0]],"OldRow":[2,"Bob"],"OldDefs":[["id",26,0],["name",21,0]]}""")
        db.request("delete", """{"SqlText":"delete from cust where id=@[id]","BindVars":[3],"BindDefs":[["id",26,0]]}""")
        // Cy's row is gone and Bob's name changed, while Ann is untouched.
        assertEquals("""[[1,"Ann"],[2,"Bobby"]]""", db.rows("select id, name from cust order by id").toString())
    }

    @Test
    fun tablesColumnsAndIndexesAreDescribed() {
        createCustomers()
        db.request("execute", """{"SqlText":"create unique index cust_name on cust (name)"}""")
        // selecttables lists cust alone.
        assertEquals("""[["cust"]]""", db.request("selecttables", "{}").getJSONObject("ResultSet").getString("Values"))
        // Entry 1 is the name column: its declared type and length 40 come from the create
        // statement.
        assertEquals("""["name","varchar(40)",40,0,0,null,0]""",
                db.request("selectcolumns", """{"TableName":"cust"}""").getJSONObject("ResultSet").getJSONArray("Values").getString(1))
        // The primary key is reported as PRIMARY on id, next to the unique index cust_name on
        // name.
        assertEquals("""[["PRIMARY","id",true,false],["cust_name","name",false,true]]""",
                db.request("selectindexes", """{"TableName":"cust"}""").getJSONObject("ResultSet").getString("Values"))
    }

    @Test
    fun errorsComeBackInInfo() {
        createCustomers()
        val badSql = info(db.request("execute", """{"SqlText":"select from nowhere"}"""))
        // SQL that SQLite can't parse answers -1 with SQLite's own message.
        assertEquals(-1, badSql.first)
        assertTrue(badSql.second, badSql.second.contains("syntax error"))
        // An unknown marker name answers 1 rather than -1, with the marker's position and name in
        // the text.
        assertEquals(1 to "Bind variable 1 not found in supplied row data (nope)",
                info(db.request("selectfetch", """{"SqlText":"select * from cust where id = @[nope]","BindVars":[1],"BindDefs":[["id",26,0]],"FetchCap":9}""")))
        // A second row with id 1 breaks the primary key and answers -1.
        assertEquals(-1, info(db.request("insert", """{"SqlText":"insert into cust values(@[id],@[name],@[balance],@[born],@[paid])","BindVars":[1,"Dup",0,"",0],"BindDefs":$defs}""")).first)
        // A request that can't be read (no FetchCap) gets no answer, and the next one is served.
        db.send("selectfetch", """{"SqlText":"select * from cust"}""")
        val badUpdate = info(db.request("update", """{"SqlText":"update nowhere set a=1","NewRow":[],"NewDefs":[],"OldRow":[],"OldDefs":[]}"""))
        // Its -1 shows that the update's own answer came back, not something left over from the
        // dropped request.
        assertEquals(-1, badUpdate.first)
        assertTrue(badUpdate.second, badUpdate.second.contains("no such table: nowhere"))
    }

    @Test
    fun closeEndsTheDatabaseThreads() {
        // Threads are chosen by class, and taking the difference from those already running leaves
        // out databases from other tests.
        val threads = { Thread.getAllStackTraces().keys.filter { it is DBInterface.DBRequestThread || it is DBController.DBResponseThread } }
        val others = threads().toSet()
        val closing = TestDatabase("Closing.db")
        val own = threads() - others
        // Each database starts one request thread and one response thread.
        assertEquals(2, own.size)
        closing.close()
        // close must end both threads, so the test waits until neither is alive.
        waitFor("the database threads to end") { own.none { it.isAlive } }
    }

    @Test
    fun bundledDatabaseIsCopiedAndOpened() {
        // No local Main.db exists, so the bundled copy is used, and its products rows can be read.
        assertEquals("""[[1,"Tea"],[2,"Cake"]]""", TestDatabase("Main.db").rows("select * from products order by id").toString())
    }
}
