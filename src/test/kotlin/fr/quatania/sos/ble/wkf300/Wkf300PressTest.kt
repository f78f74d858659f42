/*
 * Runs the WKF300 path end to end. A beacon is sent to the background scan's PendingIntent, and
 * the scan receiver starts the watcher with a handle intent. The watcher then decides whether to
 * start SosForegroundService, which raises the SOS at the centre. Setup activates a device at the
 * centre and stores its credentials and the "wkf300" mode on both sides. It then associates the
 * button from a resting beacon and starts Wkf300BleForegroundService. Other tests cover a disabled
 * profile, the restart receiver, and the history written while the button stays silent.
 */
package fr.quatania.sos.ble.wkf300

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import fr.quatania.sos.MobileInteractionBus
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.Wkf300Update
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.readAppHistory
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** WKF300 beacons reach the service through its PendingIntent scan and the scan receiver. */
@RunWith(RobolectricTestRunner::class)
class Wkf300PressTest {
    private val app = RuntimeEnvironment.getApplication()
    private val centre = CentreStandIn()
    private val repository = Wkf300Repository(app)
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Filled by MobileInteractionBus.wkf300Listener; the SOS test waits on the actions collected
     * here.
     */
    private val updates = mutableListOf<Wkf300Update>()
    /**
     * Every controller started here is destroyed in tearDown.
     */
    private val services = mutableListOf<ServiceController<*>>()
    private lateinit var watcher: ServiceController<Wkf300BleForegroundService>

    @Before
    fun setUp() {
        // Clears the singleton held in CriticalLocationManager's static instance field so that it
        // is built again for this test's application.
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Activates a device at the centre with a freshly minted code. Its id and token
        // authenticate the service's later calls.
        val device = runBlocking { SosApi(centre.baseUrl).activateDevice(centre.mintActivationCode(), "Pixel") }
        // The centre's record and the local store both switch to "wkf300", so each side sees the
        // same button mode.
        centre.devices.getValue(device.deviceId).externalButtonMode = "wkf300"
        SecureDeviceStore(app).apply {
            apiBaseUrl = centre.baseUrl
            deviceId = device.deviceId
            mobileToken = device.token
            updateExternalButtonMode("wkf300")
        }
        // Associated from the beacon the scan found: its instance id is the button's resting one.
        repository.associate(Wkf300EddystoneParser.parse(scanResult(RESTING))!!)
        MobileInteractionBus.wkf300Listener = { updates += it }
        // Cleared after setting the listener, to drop any update the bus replays from an earlier
        // test.
        updates.clear()
        // startCommand(0, 1) delivers the START intent as the system would on a service start.
        watcher = Robolectric.buildService(Wkf300BleForegroundService::class.java, Intent("fr.quatania.sos.wkf300.action.START"))
            .create().startCommand(0, 1)
        services += watcher
    }

    @After
    fun tearDown() {
        MobileInteractionBus.wkf300Listener = null
        services.forEach { it.destroy() }
        // The stopped live session closes its socket before the centre shuts down.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        centre.close()
    }

    private fun scanResult(instance: String): ScanResult {
        // Eddystone UID frame: tx power, the Queclink namespace, the instance id, two reserved bytes.
        val hex = "0303AAFE" + "1716AAFE" + "00C5" + "00717565636C696E6B00" + instance + "0000"
        // parseFromBytes is hidden from the SDK stubs, so it is reached by reflection. Each pair
        // of hex digits becomes one byte: "C5" gives 197, stored as the signed byte -59. Instance
        // ids must be 12 hex digits, the 6 bytes an Eddystone UID instance takes.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) as ScanRecord
        @Suppress("DEPRECATION")
        return ScanResult(adapter.getRemoteDevice(BUTTON), record, -62, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * Only scans registered with a PendingIntent count; this is the kind of scan the system keeps
     * delivering without the service.
     */
    private val backgroundScans get() = shadowOf(adapter.bluetoothLeScanner).activeScans.filter { it.pendingIntent() != null }

    /** The system delivers the beacon to the scan's PendingIntent; what the receiver starts runs in the watcher. */
    private fun beacon(instance: String): Intent? {
        // Builds the intent the system would deliver: the scan's PendingIntent fired with the
        // matching results under EXTRA_LIST_SCAN_RESULT.
        backgroundScans.single().pendingIntent()!!.send(app, 0, Intent().putParcelableArrayListExtra(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(scanResult(instance)),
        ))
        shadowOf(Looper.getMainLooper()).idle()
        // Null here means the receiver started nothing for this beacon.
        val handle = shadowOf(app).nextStartedService ?: return null
        assertEquals("fr.quatania.sos.wkf300.action.HANDLE_SCAN_RESULT", handle.action)
        // The handle intent is replayed into the same watcher. Whatever the watcher starts next is
        // returned, or null when it starts nothing.
        watcher.withIntent(handle).startCommand(0, 2)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun aPressRaisesTheSosAtTheCentreWhileThePeriodicBeaconDoesNot() {
        // Drains intents already queued, such as those from setup, so that beacon() sees only what
        // the beacon caused.
        while (shadowOf(app).nextStartedService != null) Unit
        // RESTING is the id the button was associated with, so this periodic beacon starts
        // nothing.
        assertNull(beacon(RESTING))

        val sos = beacon(PRESSED)!!
        // Pairs let one assertion check both the action and the external_source extra.
        assertEquals(SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS to "wkf300", sos.action to sos.getStringExtra("external_source"))
        // The same press keeps advertising its new id: still one SOS.
        assertNull(beacon(PRESSED))

        // Starts SosForegroundService with the very intent the watcher produced, and keeps it for
        // teardown.
        services += Robolectric.buildService(SosForegroundService::class.java, sos).create().startCommand(0, 1)
        // Polls for up to 20 s of real time. Each round advances the main looper by 200 ms and
        // sleeps 10 ms, so the call to the centre can finish on its own thread.
        val deadline = System.currentTimeMillis() + 20_000
        while (updates.none { it.action == "SOS_TRIGGERED" }) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for the SOS" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
        // single() also fails if the press produced more than one event at the centre.
        assertEquals("wkf300", centre.events.values.single().body.getString("source"))

        // The scan outlives the service that registered it.
        services.remove(watcher)
        watcher.destroy()
        assertEquals(1, backgroundScans.size)
    }

    @Test
    fun aDisabledProfileRaisesNoSosAndItsScanStops() {
        // Disables the only stored profile before any beacon arrives.
        repository.setProfileEnabled(repository.profiles().single().id, false)
        while (shadowOf(app).nextStartedService != null) Unit
        // With the profile off, a pressed id ends in no SOS intent, whether the receiver or the
        // watcher drops it.
        assertNull(beacon(PRESSED))

        // A new START after the change leaves no background scan registered.
        watcher.withIntent(Intent("fr.quatania.sos.wkf300.action.START")).startCommand(0, 3)
        assertEquals(0, backgroundScans.size)
    }

    @Test
    fun theRestartAlarmStartsTheWatcherAgain() {
        while (shadowOf(app).nextStartedService != null) Unit
        // The receiver is called directly with the restart action. What it starts is the WKF300
        // watcher.
        fr.quatania.sos.SosServiceRestartReceiver().onReceive(app, Intent("fr.quatania.sos.action.RESTART_SERVICE"))
        assertEquals(Wkf300BleForegroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun aSilentButtonIsWrittenMissingThenCriticallyMissingOnceEach() {
        // Saves the profile with lastSeenAt moved back by the given minutes; for example, 2 gives
        // now minus 120,000 ms.
        fun silentFor(minutes: Long) = repository.saveProfile(repository.profiles().single().copy(lastSeenAt = System.currentTimeMillis() - minutes * 60_000))
        // Keeps only WKF300 history titles, so other entries do not change the counts.
        fun written() = readAppHistory(SecureDeviceStore(app)).map { it.title }.filter { it.startsWith("WKF300 ") }
        silentFor(2)
        // Thirty seconds of main-looper time lets the watcher's posted work notice the two-minute
        // silence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("WKF300 non detecte"), written())
        assertEquals(Wkf300ConnectionState.MISSING, repository.snapshot().connectionState)

        silentFor(16)
        // Two 30 s steps; 16 minutes is past the 15 named in the critical title.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) }
        assertEquals(setOf("WKF300 non detecte", "WKF300 absent depuis 15 min"), written().toSet())
        // A size of 2 with a two-element set means neither entry was written twice.
        assertEquals(2, written().size)
        assertEquals(Wkf300ConnectionState.CRITICAL_MISSING, repository.snapshot().connectionState)
    }

    private companion object {
        const val BUTTON = "AA:BB:CC:DD:EE:01"
        const val RESTING = "0A1B2C3D0001"
        const val PRESSED = "0A1B2C3D0002"
    }
}
