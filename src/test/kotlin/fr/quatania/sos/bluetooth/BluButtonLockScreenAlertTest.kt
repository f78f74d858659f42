/*
 * Checks both notification paths of BluButtonLockScreenAlert, using parsed frames from one
 * address. notifyOnce returns whether it posted an alert: a repeated packet id, or a frame without
 * a button event, gives false. A new packet id with an event gives true. notifyActionResult posts
 * a title and text on its own confirmation channel.
 */
package fr.quatania.sos.bluetooth

import android.app.Notification
import android.app.NotificationManager
import fr.quatania.sos.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class BluButtonLockScreenAlertTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)

    /**
     * Parses fixed service data into a frame; the !! fails the test if the parser rejects the
     * bytes.
     */
    private fun frame(hex: String, at: Long) = ShellyBluAdvertisementParser.parse(
        address = "3C:2E:F5:71:A0:10",
        name = null,
        rssi = -64,
        serviceData = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
        detectedAt = at,
    )!!

    @Test
    fun aPressIsAlertedOnceWhateverTheScanPathsThatDeliverIt() {
        // A fixed base time; later frames are offsets from it in milliseconds.
        val t0 = 1_700_000_000_000L
        assertTrue(BluButtonLockScreenAlert.notifyOnce(context, frame("4400100164" + "3A04", t0)))
        // The same packet seen again by the background scan, then a beacon: no new alert.
        assertFalse(BluButtonLockScreenAlert.notifyOnce(context, frame("4400100164" + "3A04", t0 + 400)))
        assertFalse(BluButtonLockScreenAlert.notifyOnce(context, frame("4400110164", t0 + 900)))
        // The next press has a new packet id.
        assertTrue(BluButtonLockScreenAlert.notifyOnce(context, frame("4400120164" + "3A02", t0 + 5_000)))

        // Two calls returned true, yet one notification remains. Its double-press text matches the
        // last frame, whose data ends in "3A02".
        val alert = notifications.allNotifications.single()
        assertEquals("blu_safety_alert", alert.channelId)
        // VISIBILITY_PUBLIC lets the full text show on the lock screen.
        assertEquals(Notification.VISIBILITY_PUBLIC, alert.visibility)
        assertEquals("Double appui reçu de 3C:2E:F5:71:A0:10", alert.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun anActionResultIsPostedOnTheConfirmationChannel() {
        BluButtonLockScreenAlert.notifyActionResult(context, "SOS transmis", "L'alerte est active et le centre a été informé.")

        val result = notifications.allNotifications.single()
        // Action results use a channel separate from blu_safety_alert.
        assertEquals("blu_action_confirmation_v2", result.channelId)
        assertEquals("SOS transmis", result.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("L'alerte est active et le centre a été informé.", result.extras.getString(Notification.EXTRA_TEXT))
    }
}
