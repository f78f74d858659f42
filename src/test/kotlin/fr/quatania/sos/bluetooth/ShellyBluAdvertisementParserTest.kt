/*
 * Feeds hex strings through the Shelly BLU advertisement parser with a fixed address, name, signal
 * and time, and checks which fields come out. The helper turns each pair of hex digits into one
 * byte, so each string is written byte by byte. The tests cover the button event codes, the
 * objects that are read or skipped, encrypted frames, and input the parser refuses by returning
 * null.
 */
package fr.quatania.sos.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellyBluAdvertisementParserTest {
    private fun parse(hex: String) = ShellyBluAdvertisementParser.parse(
        address = "3C:2E:F5:71:A0:10",
        name = "SBBT-002C",
        rssi = -70,
        serviceData = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
        detectedAt = 1_700_000_000_000L,
    )

    @Test
    fun eachButtonEventCodeGivesItsPressKind() {
        // The code is formatted as the last byte of the frame. Only 1 to 4 map to a press; 0, 5
        // and 6 still parse, but they give no press.
        val presses = (0..6).associateWith { code -> parse("44002A015F3A%02X".format(code))!!.buttonPress }
        assertEquals(
            mapOf(
                0 to null,
                1 to ShellyButtonPress.SINGLE_PRESS,
                2 to ShellyButtonPress.DOUBLE_PRESS,
                3 to ShellyButtonPress.TRIPLE_PRESS,
                4 to ShellyButtonPress.LONG_PRESS,
                5 to null,
                6 to null,
            ),
            presses,
        )
    }

    @Test
    fun packetIdAndBatteryAreReadAndOtherObjectsSkipped() {
        // Packet id 200, battery 87 %, voltage 3.0 V (two bytes), then a double press.
        val advertisement = parse("4000C801570CB80B3A02")!!
        assertEquals(200, advertisement.packetId)
        assertEquals(87, advertisement.battery)
        assertEquals(ShellyButtonPress.DOUBLE_PRESS, advertisement.buttonPress)
        assertFalse(advertisement.encrypted)
        assertEquals(1_700_000_000_000L, advertisement.detectedAt)

        // A beacon carries no press.
        val beacon = parse("44002B015F")!!
        assertEquals(43, beacon.packetId)
        assertNull(beacon.buttonPress)
    }

    @Test
    fun encryptedFramesCarryNoPressAndForeignDataIsRefused() {
        // Encrypted payload, 4-byte counter and 4-byte MIC: nothing can be read without the key.
        val encrypted = parse("45A1B2C3D4E5F60011223344AABBCCDD")!!
        assertTrue(encrypted.encrypted)
        assertNull(encrypted.buttonPress)
        assertNull(encrypted.packetId)
        assertNull(encrypted.battery)

        // BTHome version 1 device byte, and empty data.
        assertNull(parse("24002A3A04"))
        // Empty input gives null rather than an exception.
        assertNull(parse(""))
    }
}
