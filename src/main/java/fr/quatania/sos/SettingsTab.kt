/*
 * Draws the settings tab with Jetpack Compose: a list of groups, or one sub-page chosen by a
 * single saved `page` value. All data comes in as parameters and every change goes out through
 * callbacks, so this code holds no state except which page is open. `open` and `back` are the only
 * ways `page` changes; `back` sends each sub-page to its parent, and the system back button calls
 * it too. Three device pages draw their own full screens, and every other page shares a scrolling
 * column with a back-arrow header. The shared row, card, photo and divider helpers at the end are
 * also used by other settings screens.
 */
package fr.quatania.sos

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.ajaxbridge.AjaxBridgeDebugScreen
import fr.quatania.sos.ble.safee.SafeeCaseConnectionState
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseSettingsScreen
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300ConnectionState
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300SettingsScreen
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult

/** The settings sub-pages; the list of groups shows while none is open. */
enum class SettingsPage {
    /**
     * `settingsPageTitle` must name every value, or it fails to compile. In `SettingsTab`, a new
     * value with no branch of its own falls into the inner `else` and silently shows
     * `InformationPage`.
     */
    ACCOUNT, CENTER, PERMISSIONS, PROTECTION, RETURN_SECURITY, AUDIO, BLUETOOTH, SAFEE_CASE, WKF300, AJAX, DEVELOPER, INFORMATION,
}

/** Pages opened from the protection page; going back from them returns there. */
private val protectionPages = setOf(
    SettingsPage.RETURN_SECURITY, SettingsPage.AUDIO, SettingsPage.BLUETOOTH, SettingsPage.SAFEE_CASE, SettingsPage.WKF300,
)

/**
 * Colour for marks that show something active, connected or granted; `SettingsActionRow` and
 * `SettingsStatusRow` use it for the good state.
 */
internal val LiveGreen = Color(0xFF67D391)
/**
 * Colour for marks that still need attention, such as a missing permission or a warning icon.
 */
internal val HelpOrange = Color(0xFFFFB55A)

/** One line on the state of the permissions: critical ones first, then the optional ones. */
internal fun permissionHealthLabel(state: OnboardingPermissionState): String = when {
    // Checked first, so a state that lacks critical permissions reports that, even when `degraded`
    // is also true.
    !state.criticalPermissionsGranted -> "Autorisations essentielles manquantes"
    state.degraded -> "Essentielles accordées · options limitées"
    else -> "Toutes les autorisations accordées"
}

/**
 * The settings tab ("Paramètres"): the list of groups, each row opening its page. Button and audio
 * pages sit under the protection page; the back button returns to the page above.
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
    onOpenAppSettings: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onBatteryOptimizationRequest: () -> Unit,
    onMobileSiaRefresh: () -> Unit,
    onMobileAppModeChange: (String) -> Unit,
    onExternalButtonModeChange: (String) -> Unit,
) {
    // `null` means the list of groups is showing. Because `rememberSaveable` stores the enum, the
    // open page survives a configuration change such as rotation.
    var page by rememberSaveable { mutableStateOf<SettingsPage?>(null) }
    val open: (SettingsPage) -> Unit = { page = it }
    // A page always returns to its parent, not to the page it was last opened from. From AJAX,
    // three presses go to WKF300, then PROTECTION, then the list; ACCOUNT, CENTER and the other
    // top pages go straight to the list.
    val back: () -> Unit = {
        page = when (page) {
            // AJAX is opened only from the WKF300 screen (its last argument below), so going back
            // returns there and not to PROTECTION.
            SettingsPage.AJAX -> SettingsPage.WKF300
            in protectionPages -> SettingsPage.PROTECTION
            else -> null
        }
    }
    // Disabled on the list, so there the system back press goes to the next handler instead of
    // being used up here.
    BackHandler(enabled = page != null, onBack = back)
    // Both an address and at least one detection are needed: a saved button whose last-detected
    // time is still 0 counts as not connected.
    val bluetoothConnected = bluButtonAddress.isNotBlank() && bluButtonLastDetectedAt > 0
    val safeeCaseConnected = safeeCaseSnapshot.connectionState == SafeeCaseConnectionState.CONNECTED
    // For the WKF300, the DETECTED state is what counts as connected here.
    val wkf300Connected = wkf300Snapshot.connectionState == Wkf300ConnectionState.DETECTED
    // SAFEE_CASE, WKF300 and AJAX draw their own screens and get `back` directly. Every other page
    // gets the shared column with the title header.
    when (page) {
        null -> SettingsPageColumn {
            // `OpenAccountPage(open)` gives the click handler, so tapping anywhere on the header
            // row opens a page through the same `open` path.
            ProfileHeader(activated, deviceId, profilePhotoPath, OpenAccountPage(open))
            AppearanceSelector()
            SettingsCard {
                // `SettingsActionGroup(...)` returns something that is then called with the card's
                // `ColumnScope` receiver (`this`), so its rows are placed inside this card.
                SettingsActionGroup(
                    activated, open, centerConnected, permissionState, bluetoothConnected, safeeCaseConnected,
                    wkf300Connected, appSilentModeEnabled, speakerphoneEnabled,
                )(this)
            }
            SettingsCard {
                // INFORMATION and DEVELOPER are not in `protectionPages`, so going back from them
                // returns straight to the list.
                SettingsActionRow(Icons.Default.Info, "Informations", "Version et application", OpenInformationPage(open))
                SettingsActionDivider()
                SettingsActionRow(Icons.Default.Code, "Développeur", "Centre, modes et bouton externe", OpenDeveloperPage(open))
            }
        }
        SettingsPage.SAFEE_CASE -> SafeeCaseSettingsScreen(
            safeeCaseSnapshot, safeeCaseScanning, safeeCaseDevices, back, onSafeeCaseEnabledChange,
            onSafeeCaseSupervisionChange, onSafeeCaseScan, onSafeeCaseAssociate, onSafeeCaseForget, onSafeeCaseTestTrigger,
        )
        // The final lambda is the only place that opens AJAX; this is what makes the AJAX → WKF300
        // step in `back` right.
        SettingsPage.WKF300 -> Wkf300SettingsScreen(
            wkf300Snapshot, wkf300Scanning, wkf300Devices, back, onWkf300Scan, onWkf300Associate, onWkf300Forget,
            onWkf300ProfileEnabledChange, onWkf300AjaxPanicEnabledChange, { open(SettingsPage.AJAX) },
        )
        SettingsPage.AJAX -> AjaxBridgeDebugScreen(back)
        else -> SettingsPageColumn {
            // `page` is a delegated property, so Kotlin cannot smart-cast it; the local copy gives
            // a non-null value. The early return only guards a null read, since the outer `null`
            // branch already takes that case.
            val current = page ?: return@SettingsPageColumn
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = AppInk) }
                // The header title comes from `settingsPageTitle`, so every page in this branch
                // needs an entry there.
                Text(settingsPageTitle(current), color = AppInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // SAFEE_CASE, WKF300 and AJAX also match the `else` below, but the outer `when`
            // catches them first, so in practice only INFORMATION reaches it.
            when (current) {
                SettingsPage.ACCOUNT -> AccountPage(
                    payloadText, onPayloadChange, onScan, onActivate, activated, deviceId, activatedAt, regulationApiBaseUrl,
                    profilePhotoPath, onPhoneDissociate, onProfilePhotoCamera, onProfilePhotoGallery, onProfilePhotoDelete, open,
                )
                SettingsPage.CENTER -> CenterPage(
                    activated, networkConnected, centerConnected, onCenterConnectionTest, mobileSiaConfig, mobileSiaLastResult,
                    mobileSiaSyncedAt, onMobileSiaTransmissionTest, onMobileSiaRefresh, snackbarHostState, open,
                )
                SettingsPage.PERMISSIONS -> PermissionsPage(
                    permissionState, onOpenPermissionOnboarding, onOpenAppSettings, onOpenNotificationSettings,
                    onOpenLocationSettings, onBatteryOptimizationRequest,
                )
                SettingsPage.PROTECTION -> {
                    // The first flag is true for any `mobileAppMode` other than the exact string
                    // "sos", including an empty one.
                    SettingsCard(SystemSettingsGroup(mobileAppMode != "sos", open, appSilentModeEnabled, speakerphoneEnabled))
                    // Only these three mode strings show the device group. Any other value,
                    // including blank or a different case, shows the notice instead.
                    if (externalButtonMode in setOf("shelly", "safee", "wkf300")) {
                        SettingsCard(ExternalButtonGroup(externalButtonMode, bluetoothConnected, open, safeeCaseConnected, wkf300Connected))
                    } else {
                        Text("Aucun bouton externe choisi par le centre.", color = AppInk)
                    }
                }
                SettingsPage.RETURN_SECURITY -> ReturnSecurityPage(escortSecurityCode, escortDuressCode, onEscortCodesChange)
                SettingsPage.AUDIO -> AudioPage(speakerphoneEnabled, onSpeakerphoneToggle, appSilentModeEnabled, onAppSilentModeToggle)
                // The Bluetooth page gets `permissionState.bluetoothGranted` as well as the button
                // data.
                SettingsPage.BLUETOOTH -> BluetoothPage(
                    bluButtonAddress, bluButtonName, bluButtonLastDetectedAt, bluButtonBatteryLevelPercent, bluButtonRssi,
                    bluButtonScanning, bluButtonDevices, escortFavorites, bluButtonActionConfigs, permissionState.bluetoothGranted,
                    onBluButtonScan, onBluButtonAssociate, onBluButtonRemove, onBluButtonActionConfigChange, open,
                )
                SettingsPage.DEVELOPER -> DeveloperPage(
                    regulationApiBaseUrl, deviceId, mobileAppMode, externalButtonMode, onMobileAppModeChange,
                    onExternalButtonModeChange, open,
                )
                else -> InformationPage(activated, deviceId, activatedAt)
            }
        }
    }
}

/**
 * Because this `when` is an expression over the enum with no `else`, it must cover every page; the
 * titles are shown in the sub-page header.
 */
private fun settingsPageTitle(page: SettingsPage): String = when (page) {
    SettingsPage.ACCOUNT -> "Mes informations"
    SettingsPage.CENTER -> "Centre de télésurveillance"
    SettingsPage.PERMISSIONS -> "Autorisations"
    SettingsPage.PROTECTION -> "Protection"
    SettingsPage.RETURN_SECURITY -> "Retour sécurisé"
    SettingsPage.AUDIO -> "Sons et audio opérateur"
    SettingsPage.BLUETOOTH -> "Bouton Bluetooth"
    SettingsPage.SAFEE_CASE -> "Safee Case"
    SettingsPage.WKF300 -> "WKF300"
    SettingsPage.AJAX -> "Module Ajax WKF300"
    SettingsPage.DEVELOPER -> "Développeur"
    SettingsPage.INFORMATION -> "Informations"
}

@Composable
private fun SettingsPageColumn(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    content = content,
)

/** Photo (or initial icon) and identity; a tap opens the account page. */
@Composable
private fun ProfileHeader(activated: Boolean, deviceId: String, profilePhotoPath: String, onClick: () -> Unit) {
    // The click area is the whole full-width row, not just the photo.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        ProfilePhoto(profilePhotoPath, 48.dp)
        Column(Modifier.padding(start = 14.dp)) {
            Text(if (activated) "Téléphone activé" else "Appareil non activé", color = AppInk, fontWeight = FontWeight.Bold)
            // The device id is shown only once activated; before that, only the status line
            // appears.
            if (activated) Text(deviceId, color = AppInk.copy(alpha = 0.7f), fontSize = 13.sp)
        }
    }
}

@Composable
internal fun ProfilePhoto(path: String, size: Dp) {
    val file = java.io.File(path)
    // The file keeps its name across uploads, so its date and size tell a new photo apart.
    val bitmap = remember(path, file.lastModified(), file.length()) {
        // A blank path skips decoding entirely. `BitmapFactory.decodeFile` returns null for a
        // missing or unreadable file, and either way the person icon is drawn instead.
        path.takeIf { it.isNotBlank() }?.let(BitmapFactory::decodeFile)
    }
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(), "Photo de profil",
            Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop,
        )
    } else {
        Icon(Icons.Default.Person, "Aucune photo", Modifier.size(size), tint = AppInk)
    }
}

@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) = Card(
    Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    content = content,
)

/**
 * A row that opens a page or runs an action. [checked] or [statusColor] add a status mark: a check
 * when [statusKnown], a warning otherwise.
 */
@Composable
internal fun SettingsActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    checked: Boolean? = null,
    statusKnown: Boolean = checked == true,
    statusColor: Color? = null,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) { Icon(icon, null, tint = AppInk) }
        // `weight(1f)` lets the text column take the free width, which pushes the status mark to
        // the right end of the row.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = AppInk, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = AppInk.copy(alpha = 0.7f), fontSize = 13.sp)
        }
        // A mark appears only when `checked` or `statusColor` is given; with both null the row is
        // a plain link. The icon follows `statusKnown` (check or warning), and the tint is
        // `statusColor` if set, else follows `checked`. So `checked = true` gives a green check,
        // and `checked = false` gives an orange warning. Passing only `statusColor` gives a
        // warning in that colour, because `statusKnown` defaults to `checked == true`.
        if (checked != null || statusColor != null) {
            Icon(
                if (statusKnown) Icons.Default.CheckCircle else Icons.Default.Warning,
                if (statusKnown) "Actif" else "À vérifier",
                tint = statusColor ?: if (checked == true) LiveGreen else HelpOrange,
            )
        }
    }
}

/** A permission line: what it allows or what is missing, and whether it is granted. */
@Composable
internal fun SettingsStatusRow(icon: ImageVector, title: String, body: String, granted: Boolean) {
    // Unlike `SettingsActionRow`, this row is not clickable and shows its state as text, not an
    // icon.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) { Icon(icon, null, tint = AppInk) }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = AppInk, fontWeight = FontWeight.SemiBold)
            Text(body, color = AppInk.copy(alpha = 0.7f), fontSize = 13.sp)
        }
        // Always shows one of the two labels: "Accordé" in green when granted, "À autoriser" in
        // orange otherwise.
        Text(if (granted) "Accordé" else "À autoriser", color = if (granted) LiveGreen else HelpOrange, fontSize = 12.sp)
    }
}

/**
 * Indents the divider by 76.dp by default; callers can pass another `start`, such as 0.dp, for a
 * full-width line.
 */
@Composable
internal fun SettingsActionDivider(start: Dp = 76.dp) = HorizontalDivider(Modifier.padding(start = start))
