/*
 * Runs Connector.connect against a local NvrServer on a free port, and checks isLan's private
 * ranges. s comes from that server's own JSON, so its key matches the signing key. down points at
 * port 1 on loopback, where nothing is expected to answer.
 */
package uz.istiqbol.nvr

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.NvrServer

@RunWith(RobolectricTestRunner::class)
class ConnectorTest {
    private val s = stub()
    private val down = "http://127.0.0.1:1"

    /**
     * Each call makes a new key pair, so stub().key is a valid key that belongs to another
     * identity.
     */
    private fun stub() = Server.fromJson(JSONObject(NvrServer(0, "cam").json))

    @Test fun connectsToTheUrlThatProvesItself() {
        // The dead first URL is passed over, and the next URL that proves itself is returned.
        assertEquals(Connector.Result.Ok(s.urls[0], "NVR cam"), Connector.connect(s.copy(urls = listOf(down) + s.urls)))
        val last = s.urls[0] + "/"
        // Once lastUrl is set, that URL is the one reported, even though it comes last in urls.
        assertEquals(Connector.Result.Ok(last, "NVR cam"), Connector.connect(s.copy(urls = s.urls + last, lastUrl = last)))
    }

    @Test fun refusesWrongIdentity() {
        assertEquals(Connector.Result.WrongKey, Connector.connect(s.copy(key = stub().key)))
        // Text that does not decode counts as a wrong identity, not an error.
        assertEquals(Connector.Result.WrongKey, Connector.connect(s.copy(key = "not base64!")))
        assertEquals(Connector.Result.Unreachable, Connector.connect(s.copy(urls = listOf(down))))
    }

    @Test fun isLanOnPrivateRangesOnly() {
        listOf("http://192.168.1.5", "http://10.0.0.2", "http://172.16.0.1", "http://172.31.9.9")
            .forEach { assertTrue(it, Connector.isLan(it)) }
        // 172.32 lies just past the 172.16 to 172.31 range, and loopback is not counted as LAN.
        listOf("http://172.32.0.1", "http://127.0.0.1", "nonsense").forEach { assertFalse(it, Connector.isLan(it)) }
    }
}
