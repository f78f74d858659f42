/*
 * Runs the case foreground service over Robolectric's Bluetooth GATT shadows for a device
 * activated at the centre, and checks how case events become SOS requests and how the connection
 * is kept. setUp activates a device through the API, sets the external button mode both at the
 * centre and in the local store, links the case's address and records every update sent on
 * MobileInteractionBus. startAndConnect starts the service and answers its GATT connection with a
 * primary service holding the alarm characteristic. The main looper only runs when a test idles
 * it, so each step idles it before checking. tearDown unhooks the listener, destroys every service
 * that was started and lets the looper run before closing the centre.
 */
package fr.quatania.sos.ble.safee

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import fr.quatania.sos.MobileInteractionBus
import fr.quatania.sos.SafeeCaseUpdate
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The Safee Case service over the GATT shadows: its alarm becomes an SOS at the centre stand-in. */
@RunWith(RobolectricTestRunner::class)
class SafeeCaseAlarmTest {
    /**
     * Each test builds its own centre, repository and GATT device for the same fixed case address.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val centre = CentreStandIn()
    private val repository = SafeeCaseRepository(app)
    private val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(ADDRESS)
    /**
     * The notify-only characteristic through which the case reports an alarm.
     */
    private val alarm = BluetoothGattCharacteristic(SafeeCaseUuids.FF01_ALARM_EVENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val updates = mutableListOf<SafeeCaseUpdate>()
    private val services = mutableListOf<ServiceController<*>>()
    /**
     * Set in setUp once the device is activated, so every test reads the same activated store.
     */
    private lateinit var store: SecureDeviceStore

    @Before
    fun setUp() {
        // Clears the location manager's static singleton by reflection, so one left by an earlier
        // test is not reused.
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // runBlocking waits for the suspending activation call against the centre's base URL.
        val activated = runBlocking { SosApi(centre.baseUrl).activateDevice(centre.mintActivationCode(), "Pixel") }
        // The centre's copy of the mode is what SosForegroundService reads back on a refresh; the
        // store holds the local copy.
        centre.devices.getValue(activated.deviceId).externalButtonMode = "safee"
        store = SecureDeviceStore(app).apply {
            apiBaseUrl = centre.baseUrl
            deviceId = activated.deviceId
            mobileToken = activated.token
            updateExternalButtonMode("safee")
        }
        // Links the case before any service starts, so the service has a device to connect to.
        repository.associate(SafeeCaseScanResult("Safee case", ADDRESS, -60, true, BluetoothDevice.BOND_NONE, System.currentTimeMillis()))
        MobileInteractionBus.safeeCaseListener = { updates += it }
        updates.clear()
    }

    @After
    fun tearDown() {
        MobileInteractionBus.safeeCaseListener = null
        services.forEach { it.destroy() }
        // The stopped live session closes its socket before the centre shuts down.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        centre.close()
    }

    /**
     * Starts SosForegroundService with the given intent and keeps it so tearDown can destroy it.
     */
    private fun start(intent: Intent) {
        services += Robolectric.buildService(SosForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /** Starts the Safee service, which connects to the case; the case answers with its FF00 service. */
    private fun startAndConnect(vararg readable: BluetoothGattCharacteristic): BluetoothGatt {
        services += Robolectric.buildService(
            SafeeCaseForegroundService::class.java,
            Intent(app, SafeeCaseForegroundService::class.java).setAction(SafeeCaseForegroundService.ACTION_START),
        ).create().startCommand(0, 1)
        // The last GATT opened on the device is the one the service just created.
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(SafeeCaseUuids.SERVICE_FF00, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { (readable.toList() + alarm).forEach(::addCharacteristic) },
        )
        // Reports the connection as up, and the queued callbacks run on the next idle.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SafeeCaseConnectionState.CONNECTED, repository.connectionState)
        return gatt
    }

    /**
     * Work that happens off the main thread needs real time, so each loop runs 200 ms of looper
     * time and then sleeps 10 ms, up to 20 s; check throws on timeout.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    @Test
    fun anAlarmNotificationRaisesTheSosAtTheCentre() {
        val gatt = startAndConnect()
        // A trailing NUL byte on the alarm text must still count as an alarm.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, alarm, "Alarm_ON\u0000".toByteArray())
        shadowOf(Looper.getMainLooper()).idle()

        // The case service asks SosForegroundService for an external SOS, naming the case as its
        // source.
        val request = generateSequence { shadowOf(app).nextStartedService }.first { it.action == SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS }
        assertEquals("safee_case", request.getStringExtra(SosForegroundService.EXTRA_EXTERNAL_SOURCE))
        start(request)
        // The SOS is sent to the centre; the bus update shows it finished.
        waitUntil("SOS at the centre") { updates.any { it.action == "SOS_TRIGGERED" } }
        val sos = centre.events.values.single()
        assertEquals("SOS" to "safee_case", sos.type to sos.body.getString("source"))
        // The store keeps the id of the event the centre created.
        assertEquals(sos.id, store.activeEventId)
    }

    @Test
    fun theCasesStateIsKeptAndAnAlarmStateWithoutItsNotificationRaisesOneSos() {
        // Pairing reads the case's state from its readable characteristics
        fun readable(uuid: java.util.UUID, text: String) = BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
            .apply { @Suppress("DEPRECATION") setValue(text.toByteArray()) }
        // Connecting reads battery "87" and firmware "1.2.3", which the repository stores as 87
        // and "1.2.3".
        val gatt = startAndConnect(readable(SafeeCaseUuids.FF03_BATTERY, "87"), readable(SafeeCaseUuids.FF06_FIRMWARE, "1.2.3"))
        fun changed(uuid: java.util.UUID, text: String) = shadowOf(gatt).gattCallback
            .onCharacteristicChanged(gatt, BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0), text.toByteArray())
        // The same alarm state arrives twice with no alarm notification; only one SOS request may
        // follow.
        changed(SafeeCaseUuids.FF04_ALARM_STATE, "Alarm_ON")
        changed(SafeeCaseUuids.FF04_ALARM_STATE, "Alarm_ON")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Triple(87, "1.2.3", "Alarm_ON"), Triple(repository.batteryPercent, repository.firmwareVersion, repository.alarmState))
        assertEquals(1, generateSequence { shadowOf(app).nextStartedService }.count { it.action == SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS })
    }

    @Test
    fun theTestButtonAsksTheServiceForTheSameSos() {
        startAndConnect()
        // The test command goes to the running service as its second start, with startId 2.
        services.first().withIntent(Intent(app, SafeeCaseForegroundService::class.java).setAction(SafeeCaseForegroundService.ACTION_TEST_TRIGGER))
            .startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        val request = generateSequence { shadowOf(app).nextStartedService }.first { it.action == SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS }
        assertEquals("safee_case", request.getStringExtra(SosForegroundService.EXTRA_EXTERNAL_SOURCE))
        assertTrue(fr.quatania.sos.readAppHistory(store).any { it.title == "Test declenchement Safee" })
    }

    @Test
    fun theDashboardTurningSafeeOffStopsItsServiceWhichThenRefusesToWatch() {
        // The centre now says no external button is used; the audio refresh below makes
        // SosForegroundService read that mode back.
        centre.devices.values.single().externalButtonMode = "none"
        start(Intent(app, SosForegroundService::class.java).setAction(SosForegroundService.ACTION_REFRESH_AUDIO))
        val started = mutableListOf<Intent>()
        // Each poll drains the started-service queue into started, so an intent that was already
        // popped is not lost before the stop shows up.
        waitUntil("Safee stopped") { started += generateSequence { shadowOf(app).nextStartedService }; started.any { it.action == SafeeCaseForegroundService.ACTION_STOP } }
        assertFalse(store.isSafeeCaseExternalButtonEnabled)

        val service = Robolectric.buildService(
            SafeeCaseForegroundService::class.java,
            Intent(app, SafeeCaseForegroundService::class.java).setAction(SafeeCaseForegroundService.ACTION_START),
        ).create().startCommand(0, 1)
        services += service
        // Once the mode is off, a new start neither enables the repository nor keeps the service
        // running.
        assertFalse(repository.enabled)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun aLostConnectionIsReportedThenRetried() {
        val gatt = startAndConnect()
        // Losing the connection marks the case unavailable, closes the GATT and writes a history
        // entry.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SafeeCaseConnectionState.UNAVAILABLE, repository.connectionState)
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(fr.quatania.sos.readAppHistory(store).any { it.title == "Safee Case deconnecte" })

        // After six seconds of looper time a second GATT exists and the state is back to
        // connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
        assertEquals(SafeeCaseConnectionState.CONNECTING, repository.connectionState)
    }

    @Test
    fun forgettingStopsTheServiceWhichClosesTheCaseForGood() {
        val gatt = startAndConnect()
        // Taken off the list so tearDown does not destroy this service a second time.
        val service = services.removeAt(services.lastIndex)
        service.withIntent(Intent(app, SafeeCaseForegroundService::class.java).setAction(SafeeCaseForegroundService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(shadowOf(gatt).isClosed)
        // Six seconds later no new GATT has been opened, so forgetting stops the retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
    }

    @Test
    fun supervisionOffKeepsTheUnavailableNoticeButNotTheLongAbsenceAlert() {
        repository.supervisionEnabled = false
        startAndConnect()
        // The case was last seen 16 minutes ago; 31 seconds of looper time then pass with
        // supervision off.
        repository.lastSeenAt = System.currentTimeMillis() - 16 * 60_000L
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(updates.any { it.action == "UNAVAILABLE" })
        assertFalse(updates.any { it.action == "LONG_ABSENCE" })

        repository.supervisionEnabled = true
        // With supervision back on, another 31 seconds bring the long-absence alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(updates.any { it.action == "LONG_ABSENCE" })
    }

    private companion object {
        /**
         * The fixed Bluetooth address used both for the linked case and for its GATT device.
         */
        const val ADDRESS = "C0:FF:EE:00:00:01"
    }
}
