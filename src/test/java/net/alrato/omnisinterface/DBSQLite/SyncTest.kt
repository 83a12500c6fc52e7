/*
 * Runs databases on different device ids against a local sync server and checks that changes made
 * by SQL requests are cached, uploaded by sync and applied on another device, and that a device
 * set up later gets them too. It also checks that a wrong password, a port that never answers and
 * a stopped server each give ErrorCode -1 with their own text. Each request waits for its answer,
 * so the steps run in order, and syncinit comes before any sync on a device. A new server is made
 * for each test and stopped after it.
 */
package net.alrato.omnisinterface.DBSQLite

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SyncServer

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = SyncServer(File("stubs/sync/config.sql"))
    /**
     * These settings are sent by every syncinit in the tests. HostString points at this test's
     * server; the second test swaps the password, or the whole HostString and a Timeout of 1, to
     * get its errors.
     */
    private val init = """{"Username":"demo","Password":"demo-pass","HostString":"${server.url}","Timeout":10}"""

    /**
     * Runs even when a test fails. The second test has already stopped the server itself, so stop
     * is called twice there.
     */
    @After
    fun stopServer() = server.stop()

    @Test
    fun localChangesUploadAndReachTheOtherDevice() {
        val first = TestDatabase("first.db", "HW-1")
        val second = TestDatabase("second.db", "HW-2")
        assertEquals(0 to "OK", info(first.request("syncinit", init)))
        assertEquals(0 to "OK", info(second.request("syncinit", init)))
        // The second device got the server's customers during syncinit, before the first device
        // changed anything.
        assertEquals("""[[1,"Ann",10.5],[2,"Bob",3.25]]""", second.rows("select * from customers order by id").toString())
        assertEquals("[[8388608]]", second.rows("select keyval from sync_tables where name = 'customers'").toString())

        // Each BindDefs entry names one @[...] marker in the SqlText, in the same order as the
        // values in BindVars.
        first.request("insert", """{"SqlText":"insert into customers(name, balance) values(@[name],@[balance])","BindVars":["Cy",7.5],"BindDefs":[["name",21,0],["balance",25,0]]}""")
        // For an update, NewRow and NewDefs bind the values being set, and OldRow and OldDefs bind
        // the ones that pick the row.
        first.request("update", """{"SqlText":"update customers set balance=@[balance] where id=@[id]","NewRow":[99.0],"NewDefs":[["balance",25,0]],"OldRow":[1],"OldDefs":[["id",26,0]]}""")
        first.request("delete", """{"SqlText":"delete from notes where customer=@[c]","BindVars":[1],"BindDefs":[["c",26,0]]}""")
        first.request("insert", """{"SqlText":"insert into notes values(@[c],@[t])","BindVars":[2,"Late"],"BindDefs":[["c",26,0],["t",21,0]]}""")
        // The table is named by a keyword, so no word here reads as a table: made, not cached.
        first.request("execute", """{"SqlText":"create table \"order\"(a)"}""")
        assertEquals(0 to "OK", info(first.request("insert", """{"SqlText":"insert into \"order\" values(1)"}""")))
        // The count of 4 comes from the two inserts, the update and the delete. The create table
        // and the insert into "order" add nothing to the cache.
        assertEquals("[[4]]", first.rows("select count(*) from sync_cache").toString())
        assertEquals(0 to "OK", info(first.request("sync", "{}")))
        // A sync that succeeds leaves the cache empty.
        assertEquals("[[0]]", first.rows("select count(*) from sync_cache").toString())

        // Cy is inserted on the first device and arrives here with id 4194304, not 3. So the id is
        // not simply the next one after Bob's 2.
        val expected = """[[1,"Ann",99],[2,"Bob",3.25],[4194304,"Cy",7.5]]"""
        assertEquals(0 to "OK", info(second.request("sync", "{}")))
        assertEquals(expected, second.rows("select * from customers order by id").toString())
        // The delete of customer 1's notes and the new note for customer 2 both reached the second
        // device.
        assertEquals("""[[2,"Late"]]""", second.rows("select * from notes").toString())
        // The server kept them: a device set up now gets them in its tables.
        val third = TestDatabase("third.db", "HW-3")
        third.request("syncinit", init)
        assertEquals(expected, third.rows("select * from customers order by id").toString())
    }

    @Test
    fun wrongPasswordSilentOrNoServerGiveTheirErrors() {
        assertEquals(-1 to "Unknown user name or password", info(TestDatabase("a.db").request("syncinit", init.replace("demo-pass", "wrong"))))
        // With a backlog of 1, the socket takes the connection but accept is never called. Nothing
        // is ever answered, so the one-unit Timeout runs out.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val timeoutInit = """{"Username":"demo","Password":"demo-pass","HostString":"http://127.0.0.1:${silent.localPort}","Timeout":1}"""
            assertEquals(-1 to "Timeout was reached", info(TestDatabase("c.db").request("syncinit", timeoutInit)))
        }
        server.stop()
        // Once the server is stopped the connection is refused, and the exception's class name
        // appears in ErrorText.
        val (code, text) = info(TestDatabase("b.db").request("syncinit", init))
        assertEquals(-1, code)
        assertTrue(text, text.contains("ConnectException"))
    }
}
