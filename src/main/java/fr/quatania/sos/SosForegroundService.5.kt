package fr.quatania.sos

import android.app.Service
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.hardware.SensorEventListener
import android.os.Build
import android.util.Log
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyBluAdvertisementParser
import fr.quatania.sos.bluetooth.ShellyBluPresenceTracker
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.storage.SecureDeviceStore

class SosForegroundService : Service(), SensorEventListener {
    companion object

    private var bluActionInProgress = false

    private lateinit var store: SecureDeviceStore


    private fun processBluScanPendingIntent(intent: Intent) {
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (errorCode != 0) {
            Log.e("ShellyBluService", "Erreur scan BLE direct service: $errorCode")
            scheduleBluetoothMonitoringRestart("erreur scan $errorCode", 1_500L)
            return
        }

        val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java
            ).orEmpty()
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT).orEmpty()
        }

        Log.i("ShellyBluService", "Reception BLE directe service: ${results.size} resultat(s)")

        results.forEach { result ->
            val scanRecord = result.scanRecord ?: return@forEach
            val serviceData = scanRecord.getServiceData(ShellyBluScanner.BTHOME_SERVICE_UUID) ?: return@forEach

            val deviceName = runCatching { result.device.name }
                .getOrNull()
                ?: scanRecord.deviceName

            val advertisement = ShellyBluAdvertisementParser.parse(
                address = result.device.address,
                name = deviceName,
                rssi = result.rssi,
                serviceData = serviceData
            ) ?: return@forEach

            if (!advertisement.address.equals(store.bluButtonAddress, ignoreCase = true)) return@forEach

            if (advertisement.buttonPress != null) {
                store.savePendingBluAdvertisement(
                    address = advertisement.address,
                    name = deviceName,
                    rssi = result.rssi,
                    serviceData = serviceData,
                    detectedAt = advertisement.detectedAt
                )
            }

            handleBluAdvertisement(advertisement)

            if (advertisement.buttonPress != null) {
                store.clearPendingBluAdvertisement()
                BluButtonLockScreenAlert.notifyOnce(this, advertisement)
            }
        }
    }

    private fun processPendingBluAdvertisement() {
        val pending = store.pendingBluAdvertisement() ?: return

        if (pending.detectedAt <= 0L || System.currentTimeMillis() - pending.detectedAt > 120_000L) {
            store.clearPendingBluAdvertisement()
            return
        }

        val configuredAddress = store.bluButtonAddress
        if (configuredAddress.isNullOrBlank() || !pending.address.equals(configuredAddress, ignoreCase = true)) {
            store.clearPendingBluAdvertisement()
            return
        }

        val advertisement = ShellyBluAdvertisementParser.parse(
            address = pending.address,
            name = pending.name,
            rssi = pending.rssi,
            serviceData = pending.serviceData,
            detectedAt = pending.detectedAt
        )
        store.clearPendingBluAdvertisement()

        if (advertisement?.buttonPress != null) {
            handleBluAdvertisement(advertisement)
        }
    }

    private fun handleBluAdvertisement(advertisement: ShellyBluAdvertisement) {
        if (!store.isShellyExternalButtonEnabled()) return
        if (!advertisement.address.equals(store.bluButtonAddress, ignoreCase = true)) return

        // On enregistre la presence radio avant de traiter l'appui.
        val presenceUpdate = if (ShellyBluPresenceTracker.shouldRecord(store.bluBeaconEnabled, advertisement)) {
            ShellyBluPresenceTracker.record(store, advertisement)
        } else {
            null
        }

        if (advertisement.buttonPress == null) {
            if (store.bluBeaconEnabled
                && presenceUpdate?.isNewPacket == true
            ) {
                Log.d(
                    "ShellyBluService",
                    "Heartbeat BTHome packetId=${advertisement.packetId} rssi=${presenceUpdate.smoothedRssi} intervalMs=${presenceUpdate.intervalMs}"
                )
                MobileInteractionBus.publishBluButton(
                    BluButtonUpdate(
                        detectedAt = advertisement.detectedAt,
                        battery = store.bluButtonBattery,
                        message = "Presence Beacon Shelly actualisee",
                        action = "BEACON_PRESENCE"
                    )
                )
            }
            return
        }
        if (!advertisement.encrypted) {
            val configuredPacket = store.bluButtonLastPacketId
            val currentPacket = advertisement.packetId
            if (currentPacket != null && currentPacket == configuredPacket) return

            val actionTimestamp = advertisement.detectedAt
            val packetValue = currentPacket
            if (packetValue != null) {
                store.bluButtonLastPacketId = packetValue.toInt()
            }
            store.bluButtonLastActionAt = actionTimestamp

            val press = advertisement.buttonPress!!
            val actionConfig = store.getBluButtonActionConfig(press)
            val packetValueForLog = currentPacket
            val configuredAction = actionConfig.action
            Log.i("ShellyBluService", "Traitement appui BTHome press=$press packetId=$packetValueForLog action=$configuredAction")

            when (actionConfig.action) {
                BluButtonAction.NONE -> {
                    updateNotification("${pressLabel(press)} detecte - aucune action configuree")
                    vibrate(longArrayOf(0L, 120L, 100L, 120L))
                    BluButtonLockScreenAlert.notifyActionResult(this, "Bouton reçu", "${pressLabel(press)} : aucune action configurée.")
                }

                BluButtonAction.SOS -> {
                    vibrate(longArrayOf(0L, 180L, 100L, 180L))
                    store.appendAppHistory("BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action SOS demandee.")
                    triggerSosFromBlu(press)
                }

                BluButtonAction.ESCORT -> {
                    vibrate(longArrayOf(0L, 180L, 100L, 180L))
                    store.appendAppHistory("BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action retour securise demandee.")
                    startFavoriteEscortFromBlu(actionConfig.favoriteId, press)
                }

                BluButtonAction.VIGILANCE_30 -> {
                    vibrate(longArrayOf(0L, 180L, 100L, 180L))
                    store.appendAppHistory("BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action vigilance 30 min demandee.")
                    startVigilanceEscortFromBlu(press)
                }

                else -> Unit
            }
        }
    }

    private fun triggerSosFromBlu(press: ShellyButtonPress) {
        if (bluActionInProgress) return
        if (store.activeEventId != null && store.activeEscortId == null) {
            publishBluAction("SOS deja actif", "SOS_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(this, "SOS déjà actif", "L'alerte en cours est déjà transmise au centre.")
            return
        }
        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: envoi SOS")
        executeBluSos(
            initialFix = getCriticalLocation().peekRecentFix(),
            press = press
        )
    }

}
