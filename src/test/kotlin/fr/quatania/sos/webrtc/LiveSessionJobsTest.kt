package fr.quatania.sos.webrtc

import android.os.Looper
import fr.quatania.sos.LiveSessionListener
import fr.quatania.sos.ProtectionWorkflow
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveSessionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val centre = CentreStandIn()
    private val controller = Robolectric.buildService(SosForegroundService::class.java)

    @After
    fun tearDown() {
        controller.destroy()
        centre.close()
    }

    private fun activatedStore(): SecureDeviceStore {
        val device = runBlocking { SosApi(centre.baseUrl).activateDevice(centre.mintActivationCode(), "Pixel") }
        return SecureDeviceStore(app).apply {
            apiBaseUrl = centre.baseUrl
            deviceId = device.deviceId
            mobileToken = device.token
        }
    }

    private fun idleSimulated(seconds: Int) = repeat(seconds * 5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(15)
    }

    @Test
    fun anUnreachableLiveIsRetriedAtMostSixTimes() {
        val store = activatedStore()
        val eventId = runBlocking { ProtectionWorkflow(store).triggerSos(null, null, null, "LOST", null) }.eventId
        centre.close()
        val service = controller.create().get()
        controller.withIntent(android.content.Intent(app, SosForegroundService::class.java)
            .setAction(SosForegroundService.ACTION_START_SOS).putExtra(SosForegroundService.EXTRA_EVENT_ID, eventId)).startCommand(0, 1)
        idleSimulated(60)
        assertEquals(6, service.liveRetryAttempts)
        idleSimulated(30)
        assertEquals(6, service.liveRetryAttempts)
        assertEquals(null, service.liveSession)
    }

    @Test
    fun criticalWebRtcStatusesReachTheCentreOnceEvery30Seconds() {
        val eventId = runBlocking { ProtectionWorkflow(activatedStore()).triggerSos(null, null, null, "LOST", null) }.eventId
        val listener = LiveSessionListener(controller.create().get(), eventId)

        listOf("Haut-parleur telephone actif", "Camera indisponible: occupee", "Camera indisponible: occupee", "Live WebRTC impossible: refus")
            .forEach(listener::onStatus)
        val updates = centre.events.getValue(eventId).statusUpdates
        val deadline = System.currentTimeMillis() + 10_000
        while (synchronized(updates) { updates.size } < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals(
            listOf("WEBRTC_DIAGNOSTIC:Camera indisponible: occupee", "WEBRTC_DIAGNOSTIC:Live WebRTC impossible: refus"),
            synchronized(updates) { updates.map { it.getString("status") + ":" + it.getString("comment") }.sorted() },
        )
    }
}
