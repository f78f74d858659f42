/*
 * Drives the activity's Bluetooth scan, association and removal members directly, without its
 * screens, while the Robolectric Bluetooth shadows stand in for the radio. Each test queues
 * advertisements with nearby, starts a scan through the activity, then calls advertiseAround so
 * that each running scan's callback hears the matching ones. Assertions then read the activity's
 * discovered lists, the stores and repositories, and the service intents drained by
 * startedServices. Every activity built is recorded so that tearDown can destroy it.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.storage.SecureDeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The activity's members that the Settings pages call for the Bluetooth buttons, with nearby devices fed through the BLE shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothButtonsMembersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * A getter, so each use takes the shadow of the adapter's scanner at that moment rather than
     * once when the test object is built.
     */
    private val leScanner get() = shadowOf(adapter.bluetoothLeScanner)

    @Before
    fun setUp() {
        // Runs before every test: grants scan, connect and fine location, then turns location and
        // the adapter on, all before activity() builds anything.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Filled by nearby and never emptied during a test, so each advertiseAround call replays every
     * queued result to each running scan.
     */
    private val around = mutableListOf<ScanResult>()

    /**
     * Turns a hex string into a queued ScanResult: each pair of characters becomes one byte ("FF"
     * gives -1), the bytes go through ScanRecord.parseFromBytes reached by reflection, and the
     * record is paired with the device address and RSSI.
     */
    private fun nearby(address: String, advertisingHex: String, rssi: Int) {
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, advertisingHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) as ScanRecord
        // The four-argument ScanResult constructor is deprecated; the timestamp comes from the
        // simulated elapsed-time clock.
        @Suppress("DEPRECATION")
        around += ScanResult(adapter.getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** What the running scans hear: an empty filter list lets every advertisement through. */
    private fun advertiseAround() {
        // Scans without a callback are skipped; for the others, each queued result that passes at
        // least one of the scan's filters is delivered as an all-matches result.
        leScanner.activeScans.filter { it.scanCallback() != null }.forEach { scan ->
            around.filter { result -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                .forEach { scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }
        // Runs the work the callbacks posted to the main thread, so the activity's lists are up to
        // date when the test reads them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    private fun activity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { started += it }.create().start().resume().get()

    /** A started activity left running keeps its composition's animation pending for the tests that follow. */
    @After
    fun tearDown() = started.forEach { it.pause().stop().destroy() }

    /**
     * Drains the intents Robolectric recorded as started services: nextStartedService removes each
     * one it returns and gives null when none is left, which ends the sequence. Each intent must
     * name a component, or the !! throws. Because reading discards them, tests call it once just
     * to forget earlier intents before the step they check.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className to it.action }.toList()

    @Test
    fun bluButtonsFoundAreListedByRssiTheChosenOneIsAssociatedThenForgotten() {
        // Reports the companion-device setup feature as present before the activity is built; the
        // association is then checked through the CompanionDeviceManager shadow.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        // The first two share their leading bytes and differ in RSSI; the third, the loudest at
        // -40, carries other bytes and must not be listed.
        nearby("3C:2E:F5:71:A0:10", "020106" + "0A16D2FC44" + "0001015A3A00", -78)
        nearby("3C:2E:F5:71:A0:20", "020106" + "0A16D2FC44" + "0002015A3A00", -51)
        nearby("11:22:33:44:55:66", "020106" + "0A09534242542D30303243", -40)
        val activity = activity()

        activity.startBluButtonScan()
        advertiseAround()
        assertTrue(activity.bluButtonScanning)
        // Strongest first: -51 ranks above -78, and the -40 device is missing, so both the
        // filtering and the order are checked.
        assertEquals(listOf("3C:2E:F5:71:A0:20", "3C:2E:F5:71:A0:10"), activity.discoveredBluButtons.map { it.address })

        startedServices()
        activity.associateBluButton(activity.discoveredBluButtons.first())
        val store = SecureDeviceStore(app)
        assertEquals("3C:2E:F5:71:A0:20", store.bluButtonAddress)
        assertFalse(activity.bluButtonScanning)
        assertEquals(0, leScanner.activeScans.size)
        assertEquals(listOf(SosForegroundService::class.java.name to SosForegroundService.ACTION_START_BLU_MONITOR), startedServices())
        val companions = shadowOf(app.getSystemService(CompanionDeviceManager::class.java)!!)
        assertNotNull(companions.lastAssociationRequest)
        // The system's dialog refused, then approved: the approved button's presence is observed
        companions.lastAssociationCallback.onFailure("Bluetooth indisponible")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Bluetooth indisponible", activity.snackbarHostState.currentSnackbarData?.visuals?.message)
        // Registered in lower case, while the presence observation below is expected with the
        // upper-case address the store holds.
        companions.addAssociation("3c:2e:f5:71:a0:20")
        companions.lastAssociationCallback.onAssociationPending(PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender)
        // Plays the approval: the activity launched the intent sender handed to
        // onAssociationPending, and the result comes back under the request code it chose.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        assertEquals("3C:2E:F5:71:A0:20", companions.lastObservingDevicePresenceDeviceAddress)

        // Removing undoes the association, clears the stored address and sends only the stop
        // action to SosForegroundService.
        activity.removeBluButton()
        assertFalse(ShellyCompanionDevice.isAssociated(app, "3C:2E:F5:71:A0:20"))
        assertNull(store.bluButtonAddress)
        assertEquals(listOf(SosForegroundService::class.java.name to SosForegroundService.ACTION_STOP_BLU_MONITOR), startedServices())
    }

    @Test
    fun safeeCaseFoundIsAssociatedSupervisedTestedAndForgotten() {
        nearby("C0:FF:EE:00:00:01", "020106" + "030200FF", -66)
        nearby("C0:FF:EE:00:00:02", "020106" + "0B09" + "53616665652063617365", -48)
        nearby("11:22:33:44:55:66", "020106" + "0A09534242542D30303243", -40)
        val activity = activity()
        val service = SafeeCaseForegroundService::class.java.name

        activity.startSafeeCaseScan()
        advertiseAround()
        assertEquals(listOf("C0:FF:EE:00:00:02", "C0:FF:EE:00:00:01"), activity.discoveredSafeeCases.map { it.deviceAddress })

        startedServices()
        // The weaker device, last in the list, is chosen, so the snapshot must follow the choice
        // and not the list's first entry.
        activity.associateSafeeCase(activity.discoveredSafeeCases.last())
        assertEquals("C0:FF:EE:00:00:01", activity.safeeCaseSnapshot.deviceAddress)
        assertFalse(activity.safeeCaseScanning)
        activity.updateSafeeCaseSupervision(false)
        assertFalse(SafeeCaseRepository(app).supervisionEnabled)
        activity.testSafeeCaseTrigger()
        activity.forgetSafeeCase()
        assertNull(SafeeCaseRepository(app).deviceAddress)
        // Exactly three intents in this order: associating starts the service, the test trigger
        // sends its own action and forgetting stops it; switching supervision off adds none.
        assertEquals(
            listOf(SafeeCaseForegroundService.ACTION_START, SafeeCaseForegroundService.ACTION_TEST_TRIGGER, SafeeCaseForegroundService.ACTION_STOP)
                .map { service to it },
            startedServices(),
        )
    }

    @Test
    fun wkf300FoundIsAssociatedWatchedThenForgotten() {
        // Leading bytes shared by both devices to be found; each appends its own twelve hex
        // characters and a common tail.
        val queclink = "0303AAFE" + "1716AAFE" + "00C5" + "00717565636C696E6B00"
        nearby("AA:BB:CC:DD:EE:01", queclink + "0A1B2C3D0001" + "0000", -70)
        nearby("AA:BB:CC:DD:EE:02", queclink + "5E6F70810001" + "0000", -55)
        // An Eddystone beacon of another namespace is no WKF300.
        nearby("AA:BB:CC:DD:EE:03", "0303AAFE" + "1716AAFE" + "00C5" + "11223344556677889900" + "0A1B2C3D0001" + "0000", -40)
        val activity = activity()

        activity.startWkf300Scan()
        advertiseAround()
        assertEquals(listOf("AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:01"), activity.discoveredWkf300Devices.map { it.deviceAddress })

        startedServices()
        activity.associateWkf300(activity.discoveredWkf300Devices.last())
        val profile = Wkf300Repository(app).profiles().single()
        // The stored instance prefix is the first eight hex characters of the chunk the chosen
        // device appended: 0A1B2C3D out of 0A1B2C3D0001.
        assertEquals("AA:BB:CC:DD:EE:01" to "0A1B2C3D", profile.deviceAddress to profile.instancePrefix)
        activity.updateWkf300ProfileEnabled(profile.id, false)
        assertEquals(false, activity.wkf300Snapshot.profiles.single().enabled)
        activity.forgetWkf300(profile.id)
        assertEquals(emptyList<Any>(), activity.wkf300Snapshot.profiles)
        val watcher = Wkf300BleForegroundService::class.java.name
        // Associating, switching off and forgetting each restart the watcher on the profiles left.
        assertEquals(listOf(watcher, watcher, watcher), startedServices().map { it.first })
    }
}
