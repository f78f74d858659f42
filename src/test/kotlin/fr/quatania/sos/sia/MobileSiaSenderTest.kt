package fr.quatania.sos.sia

import fr.quatania.sos.host.SiaReceiverStandIn
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.sendEscortHeartbeatSia
import fr.quatania.sos.sendEscortTimeoutSia
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileSiaSenderTest {
    private val primary = SiaReceiverStandIn(accounts = setOf("1234AB"))
    private val secondary = SiaReceiverStandIn(accounts = setOf("1234AB"))

    @After
    fun close() {
        primary.close()
        secondary.close()
    }

    /**
     * The account is passed in lower case, yet the receiver is expected to record "1234AB".
     */
    private fun config(primaryPort: Int = primary.port, account: String = "1234ab") = MobileSiaConfig.fromJson(
        JSONObject()
            .put("enabled", true)
            .put("account", account)
            .put("primary_host", "127.0.0.1").put("primary_port", primaryPort)
            .put("secondary_host", "127.0.0.1").put("secondary_port", secondary.port)
            .put("ack_timeout_ms", 500)
            .put("max_attempts", 2),
    )!!

    @Test
    fun testTransmissionIsAcknowledgedWithTheAccountAndTestCode() = runBlocking {
        val result = MobileSiaSender.sendTest(config(), 7)

        assertTrue(result.acknowledged)
        assertEquals("primary", result.endpoint)
        assertEquals(1, result.attempts)
        val event = primary.received.single()
        // The sequence number 7 is sent padded to four digits.
        assertEquals("0007", event.sequence)
        assertEquals("1234AB", event.account)
        assertEquals("1" to "602", event.qualifier to event.code)
        assertTrue(secondary.received.isEmpty())
    }

    @Test
    fun refusedFrameGoesStraightToTheSecondaryReceiver() = runBlocking {
        val refusing = SiaReceiverStandIn(accounts = setOf("9999"))
        // A receiver that knows only account "9999" answers NAK. One refusal moves straight to the
        // secondary, so there are 2 attempts although two per endpoint are allowed.
        val result = refusing.use { MobileSiaSender.sendSosFallback(config(primaryPort = it.port), 1, 43.95, 4.81) }

        assertEquals(listOf("NAK"), refusing.answers)
        assertTrue(result.acknowledged)
        assertEquals("secondary", result.endpoint)
        assertEquals(2, result.attempts)
        // The coordinates are sent with six decimals inside the frame data.
        assertTrue(secondary.received.single().data.contains("[G43.950000,4.810000]"))
    }

    @Test
    fun silentReceiverIsRetriedThenTheSecondaryTakesOver() = runBlocking {
        primary.silent = true
        // The silent primary uses both of its attempts, each waiting out the 500 ms timeout,
        // before the secondary acknowledges on the third attempt.
        val result = MobileSiaSender.sendTest(config(), 3)

        assertTrue(result.acknowledged)
        assertEquals(listOf("primary", "primary", "secondary"), result.details.map { it.endpoint })
        assertEquals(3, result.attempts)
    }

    @Test
    fun receiversDownAreReportedInTheResult() = runBlocking {
        // The port of a ServerSocket that has just closed has no listener. With the secondary also
        // closed, 2 attempts on each of the 2 endpoints make 4.
        val closedPort = ServerSocket(0).use { it.localPort }
        secondary.close()
        val result = MobileSiaSender.sendTest(config(primaryPort = closedPort), 1)

        assertFalse(result.acknowledged)
        assertEquals("FAILED", result.status)
        assertEquals(4, result.attempts)
        assertTrue(result.error!!.isNotBlank())
        // A result's details survive a round trip through toJson and fromJson.
        assertEquals(MobileSiaSendResult.fromJson(result.toJson().toString())!!.details, result.details)
    }

    @Test
    fun escortEventsCarryTheirRulesCodes() = runBlocking {
        // Only the heartbeat carries a fix, so only the first recorded frame is checked for a
        // position; each call uses its own sequence number.
        val fix = CriticalLocationFix(43.95, 4.81, 8f, 0f, 0L)
        sendEscortHeartbeatSia(config(), 1, fix)
        sendEscortTimeoutSia(config(), 2, null)
        MobileSiaSender.sendEscortCancel(config(), 3, null, null)

        assertEquals(
            listOf("1602", "1123", "3401"),
            primary.received.map { it.qualifier + it.code },
        )
        assertTrue(primary.received[0].data.contains("[G43.950000,4.810000]"))
    }
}
