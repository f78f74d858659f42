package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult

/**
 * The settings tab ("Paramètres"). Its pages are the settings issues'; this shell holds the
 * activation field (code or payload, scan), the account line and the appearance choice.
 */
@Composable
internal fun SettingsTab(
    payloadText: String,
    onPayloadChange: (String) -> Unit,
    onScan: () -> Unit,
    onActivate: (String) -> Unit,
    activated: Boolean,
    deviceId: String,
    activatedAt: Long,
    regulationApiBaseUrl: String,
    profilePhotoPath: String,
    networkConnected: Boolean,
    centerConnected: Boolean,
    onPhoneDissociate: () -> Unit,
    onProfilePhotoCamera: () -> Unit,
    onProfilePhotoGallery: () -> Unit,
    onProfilePhotoDelete: () -> Unit,
    onCenterConnectionTest: suspend () -> Boolean,
    mobileSiaConfig: MobileSiaConfig,
    mobileSiaLastResult: MobileSiaSendResult?,
    mobileSiaSyncedAt: Long,
    onMobileSiaTransmissionTest: suspend () -> Boolean,
    snackbarHostState: SnackbarHostState,
    permissionState: OnboardingPermissionState,
    onOpenPermissionOnboarding: () -> Unit,
    speakerphoneEnabled: Boolean,
    onSpeakerphoneToggle: (Boolean) -> Unit,
    appSilentModeEnabled: Boolean,
    onAppSilentModeToggle: (Boolean) -> Unit,
    escortSecurityCode: String,
    escortDuressCode: String,
    onEscortCodesChange: (String, String) -> Unit,
    mobileAppMode: String,
    externalButtonMode: String,
    bluButtonAddress: String,
    bluButtonName: String,
    bluButtonLastDetectedAt: Long,
    bluButtonBatteryLevelPercent: Int?,
    bluButtonRssi: Int?,
    bluButtonScanning: Boolean,
    bluButtonDevices: List<ShellyBluAdvertisement>,
    escortFavorites: List<EscortFavoriteAddress>,
    bluButtonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>,
    onBluButtonScan: () -> Unit,
    onBluButtonAssociate: (ShellyBluAdvertisement) -> Unit,
    onBluButtonRemove: () -> Unit,
    onBluButtonActionConfigChange: (ShellyButtonPress, BluButtonActionConfig) -> Unit,
    safeeCaseSnapshot: SafeeCaseSnapshot,
    safeeCaseScanning: Boolean,
    safeeCaseDevices: List<SafeeCaseScanResult>,
    onSafeeCaseEnabledChange: (Boolean) -> Unit,
    onSafeeCaseSupervisionChange: (Boolean) -> Unit,
    onSafeeCaseScan: () -> Unit,
    onSafeeCaseAssociate: (SafeeCaseScanResult) -> Unit,
    onSafeeCaseForget: () -> Unit,
    onSafeeCaseTestTrigger: () -> Unit,
    wkf300Snapshot: Wkf300Snapshot,
    wkf300Scanning: Boolean,
    wkf300Devices: List<Wkf300ScanResult>,
    onWkf300Scan: () -> Unit,
    onWkf300Associate: (Wkf300ScanResult) -> Unit,
    onWkf300Forget: (String) -> Unit,
    onWkf300ProfileEnabledChange: (String, Boolean) -> Unit,
    onWkf300AjaxPanicEnabledChange: (Boolean) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (activated) {
            Text("Téléphone activé : $deviceId")
            TextButton(onClick = onPhoneDissociate) { Text("Se déconnecter") }
        } else {
            OutlinedTextField(payloadText, onPayloadChange, Modifier.fillMaxWidth(), label = { Text("Code d'activation") })
            Button(onClick = { onActivate(payloadText) }) { Text("Activer") }
            TextButton(onClick = onScan) { Text("Scanner un QR code") }
        }
        TextButton(onClick = onOpenPermissionOnboarding) { Text("Autorisations") }
        AppearanceSelector()
    }
}
