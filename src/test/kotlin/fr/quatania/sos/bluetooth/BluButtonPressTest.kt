/*
 * Feeds BTHome advertisements through the scan shadows into a running SosForegroundService and
 * checks what each press does at the centre, on the notifications and in the store. Setup
 * activates a device, sets the "shelly" mode and the button address, and starts monitoring.
 * Presses then arrive in one of three ways: through advertise(), which calls matching callback
 * scans; through the background scan's PendingIntent; or as a press held for unlock. waitUntil
 * bridges the gap between the main looper and the network work. Other tests cover the companion
 * wake-up burst scan, beacons on MainActivity, and how the scan count follows Bluetooth, screen,
 * errors and forgetting.
 */
package fr.quatania.sos.bluetooth

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import fr.quatania.sos.BluButtonUpdate
import fr.quatania.sos.EscortFavoriteAddress
import fr.quatania.sos.MainActivity
import fr.quatania.sos.MobileInteractionBus
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.encodeEscortFavorites
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Presses of the Shelly BLU button reach the service as BTHome advertisements fed through the BLE shadows. */
@RunWith(RobolectricTestRunner::class)
class BluButtonPressTest {
    private val app = RuntimeEnvironment.getApplication()
    private val centre = CentreStandIn()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Filled by MobileInteractionBus.bluButtonListener; actions reads the service's results from
     * here.
     */
    private val updates = mutableListOf<BluButtonUpdate>()
    private lateinit var store: SecureDeviceStore
    private lateinit var service: ServiceController<SosForegroundService>

    @Before
    fun setUp() {
        // Clears the CriticalLocationManager singleton so it is built again for this test's
        // application.
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Bluetooth for the scans, location for the fixes that escorts and vigilance start from.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Location is switched on so the simulated fix below reaches the app.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
        // The last known position seeds the fix an escort or a vigilance starts from.
        simulateLocation(43.9416, 4.8055)
        // Device activation at the centre; the id and token stored below authenticate the
        // service's calls.
        val device = runBlocking { SosApi(centre.baseUrl).activateDevice(centre.mintActivationCode(), "Pixel") }
        store = SecureDeviceStore(app).apply {
            apiBaseUrl = centre.baseUrl
            deviceId = device.deviceId
            mobileToken = device.token
            // bluButtonAddress names the one button handled; presses from OTHER are expected to be
            // ignored.
            updateExternalButtonMode("shelly")
            bluButtonAddress = BUTTON
        }
        MobileInteractionBus.bluButtonListener = { updates += it }
        // The bus hands a new listener the last update of an earlier test.
        updates.clear()
        // ACTION_START_BLU_MONITOR registers the scans that the tests feed.
        service = Robolectric.buildService(
            SosForegroundService::class.java,
            Intent(app, SosForegroundService::class.java).setAction(SosForegroundService.ACTION_START_BLU_MONITOR),
        ).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        MobileInteractionBus.bluButtonListener = null
        service.destroy()
        // The stopped live session closes its socket before the centre shuts down.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        centre.close()
    }

    private fun scanResult(address: String, serviceData: String, rssi: Int = -60): ScanResult {
        // "020106" is put before the service data, and the hex then turns into bytes two digits at
        // a time.
        val bytes = ("020106$serviceData").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // parseFromBytes is hidden from the SDK stubs, so it is reached by reflection.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        @Suppress("DEPRECATION")
        return ScanResult(adapter.getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** The button's advertisement as the running callback scans whose filters match receive it. */
    private fun advertise(address: String, serviceData: String) {
        val result = scanResult(address, serviceData)
        // Only callback scans whose filters accept the result receive it, so a result that no
        // filter matches reaches nothing.
        shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanCallback() != null && scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        // Runs what the callbacks posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls for up to 20 s of real time. Each round advances the main looper by 200 ms and
        // sleeps 10 ms, so calls to the centre can finish. A timeout throws IllegalStateException
        // naming what.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    private val actions get() = updates.mapNotNull { it.action }
    /**
     * Content text of notification 84, where the service reports what the last press did.
     */
    private val notificationText get() =
        shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(84)).contentText

    private fun simulateLocation(latitude: Double, longitude: Double) {
        // Accuracy 6 m, with the time and elapsedRealtimeNanos set to now, so the fix is current.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun aLongPressRaisesOneSosAtTheCentreEachPacketOnceAndOtherButtonsAreIgnored() {
        // SINGLE has no action configured, so only the status text changes.
        advertise(BUTTON, press(packet = 6, kind = SINGLE))
        assertEquals("Appui simple detecte - aucune action configuree", notificationText)

        // OTHER's long press must not count; the final list of actions proves it.
        advertise(OTHER, press(packet = 1, kind = LONG))
        advertise(BUTTON, press(packet = 7, kind = LONG))
        waitUntil("SOS sent") { "SOS_TRIGGERED" in actions }
        // single() fails if OTHER or the single press also reached the centre.
        val sos = centre.events.values.single()
        assertEquals("SOS", sos.type)
        assertEquals(sos.id, store.activeEventId)
        // The siren key is "BLUETOOTH:" followed by the event id.
        assertEquals("BLUETOOTH:${sos.id}", store.activeSirenKey)
        // The press and its result reach the lock screen.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("SOS transmis", shadowOf(notifications.getNotification(8408)).contentTitle)
        assertTrue(notifications.getNotification(8406) != null)

        // The same packet heard again is the same press; a new press meets the running SOS.
        advertise(BUTTON, press(packet = 7, kind = LONG))
        advertise(BUTTON, press(packet = 8, kind = LONG))
        // Exactly two actions: the repeated packet 7 adds none, and packet 8 yields
        // SOS_ALREADY_ACTIVE without a second event.
        assertEquals(listOf("SOS_TRIGGERED", "SOS_ALREADY_ACTIVE"), actions)
        assertEquals(1, centre.events.size)
    }

    @Test
    fun theCompanionServiceWakesABurstScanThatThePressEnds() {
        val scans = { shadowOf(adapter.bluetoothLeScanner).activeScans.size }
        val before = scans()
        // onDeviceAppeared(String) is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        Robolectric.buildService(ShellyCompanionDeviceService::class.java).create().get().apply {
            onDeviceAppeared(OTHER)
            // The lowercase form of BUTTON is accepted, and the wake intent carries it as given.
            onDeviceAppeared(BUTTON.lowercase())
        }
        // Drains every started intent; single() also asserts that OTHER woke nothing.
        val wake = generateSequence { shadowOf(app).nextStartedService }
            .single { it.action == SosForegroundService.ACTION_BLU_COMPANION_APPEARED }
        assertEquals(BUTTON.lowercase(), wake.getStringExtra("blu_address"))
        service.withIntent(wake).startCommand(0, 2)
        // The wake adds exactly one scan, the burst.
        assertEquals(before + 1, scans())
        advertise(BUTTON, press(packet = 11, kind = LONG))
        waitUntil("SOS sent") { "SOS_TRIGGERED" in actions }
        // Back to the earlier count, so the press stopped the burst scan.
        assertEquals(before, scans())
    }

    @Test
    fun aTriplePressSetToVigilanceStartsThirtyMinutesOfVigilance() {
        // Maps TRIPLE_PRESS to VIGILANCE_30; the other kinds keep their default actions.
        store.setBluButtonActionConfig(ShellyButtonPress.TRIPLE_PRESS, BluButtonActionConfig(BluButtonAction.VIGILANCE_30))
        advertise(BUTTON, press(packet = 9, kind = TRIPLE))
        waitUntil("vigilance") { centre.escorts.isNotEmpty() }
        val vigilance = centre.escorts.values.single().json
        // Vigilance is sent as an escort whose destination type is VIGILANCE and whose duration is
        // 30 minutes.
        assertEquals("VIGILANCE" to 30, vigilance.getString("destination_type") to vigilance.getInt("estimated_duration_minutes"))
    }

    @Test
    fun aDoublePressHeardByTheBackgroundScanStartsTheEscortToItsFavourite() {
        val home = EscortFavoriteAddress("fav-1", "Maison", "10 Rue de la République, 84000 Avignon", 43.9466, 4.8060)
        // The favourite must be stored before the press so that "fav-1" resolves to Maison.
        store.escortFavoriteAddresses = encodeEscortFavorites(listOf(home))
        store.setBluButtonActionConfig(ShellyButtonPress.DOUBLE_PRESS, BluButtonActionConfig(BluButtonAction.ESCORT, "fav-1"))
        // The background scan is the single active scan registered with a PendingIntent.
        val background = shadowOf(adapter.bluetoothLeScanner).activeScans.single { it.pendingIntent() != null }
        // Drains queued intents so the search below sees only what the press caused.
        while (shadowOf(app).nextStartedService != null) Unit

        // The system hands the scan's matches to ShellyBluScanReceiver, which keeps the press and wakes the service.
        background.pendingIntent()!!.send(app, 0, Intent().putParcelableArrayListExtra(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(scanResult(BUTTON, press(packet = 10, kind = DOUBLE))),
        ))
        shadowOf(Looper.getMainLooper()).idle()
        // The service's device config refresh, still running on IO, may stop the Safee service meanwhile.
        val wake = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className != SafeeCaseForegroundService::class.java.name }
        assertEquals("fr.quatania.sos.action.BLU_ADVERTISEMENT", wake.action)
        // Replaying the wake into the running service makes it handle the press the receiver kept.
        service.withIntent(wake).startCommand(0, 2)

        waitUntil("escort") { "ESCORT_STARTED" in actions }
        assertEquals("Maison", centre.escorts.values.single().json.getString("destination_label"))
        // The kept press is cleared once handled, so it is not replayed later.
        assertEquals(null, store.pendingBluAdvertisement())
    }

    @Test
    fun beaconsBringPresenceAndBatteryToTheScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        val activity = controller.get()
        advertise(BUTTON, beacon(packet = 20, battery = 64))
        // 64 is the battery that beacon(packet = 20, battery = 64) encodes.
        assertEquals(64, activity.bluButtonBattery)
        assertEquals(store.bluButtonLastDetectedAt, activity.bluButtonLastDetectedAt)
        assertTrue(activity.bluButtonLastDetectedAt > 0L)
        // -60 is the default rssi of scanResult.
        assertEquals(-60, activity.bluButtonRssi)
        // A beacon is no press: it brings no safety prompt.
        assertEquals(0L, activity.bluSafetyPromptRequest)
        // Drives the activity to destroyed so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun monitoringFollowsBluetoothScreenOffScanErrorsAndUnlockAndEndsWhenTheButtonIsForgotten() {
        val scans = { shadowOf(adapter.bluetoothLeScanner).activeScans.size }
        // Two scans while monitoring; one of them is the PendingIntent scan that the escort test
        // picks out.
        assertEquals(2, scans())
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // Bluetooth turning off stops both scans.
        assertEquals(0, scans())
        // Turning the screen off brings stopped scans back
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Two seconds of looper time let the delayed restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, scans())
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // A background scan the system ended with an error asks the service for a restart
        ShellyBluScanReceiver().onReceive(app, Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 2))
        // The receiver's restart request only takes effect once its intent is replayed into the
        // service.
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.single { it.action == SosForegroundService.ACTION_RESTART_BLU_MONITOR }).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, scans())
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()

        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Bluetooth coming back on restarts both scans with no other trigger.
        assertEquals(2, scans())

        // A press the background scan kept while the phone was locked is handled at unlock.
        val held = "44000B015A3A01".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        store.savePendingBluAdvertisement(BUTTON, null, -60, held, System.currentTimeMillis())
        // USER_PRESENT, the unlock broadcast, makes the service handle the stored press.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Appui simple detecte - aucune action configuree", notificationText)
        assertEquals(null, store.pendingBluAdvertisement())

        // Forgetting is the address cleared and then ACTION_STOP_BLU_MONITOR. Afterwards, no scan
        // remains.
        store.bluButtonAddress = null
        service.withIntent(Intent(app, SosForegroundService::class.java).setAction(SosForegroundService.ACTION_STOP_BLU_MONITOR)).startCommand(0, 3)
        assertEquals(0, scans())
    }

    private companion object {
        const val BUTTON = "3C:2E:F5:71:A0:10"
        const val OTHER = "3C:2E:F5:71:A0:99"
        /**
         * Button event values; press() writes them as the last byte, as in "3A04" for LONG.
         */
        const val SINGLE = 1
        const val DOUBLE = 2
        const val TRIPLE = 3
        const val LONG = 4

        /** BTHome v2 service data (UUID 0xFCD2): packet id, battery 90 %, button event. */
        fun press(packet: Int, kind: Int) = "0A16D2FC44" + "00%02X015A3A%02X".format(packet, kind)

        /** A beacon carries the packet id and battery but no button event. */
        fun beacon(packet: Int, battery: Int) = "0816D2FC44" + "00%02X01%02X".format(packet, battery)
    }
}
