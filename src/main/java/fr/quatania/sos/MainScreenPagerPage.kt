package fr.quatania.sos

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.navigation.EscortNavigationData
import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.MobileNotification
import fr.quatania.sos.network.SafeZone
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult

/**
 * Holds one frame's worth of main-screen state and callbacks, and passes the subset each tab
 * needs. Values are read as they were given at construction, so a fresh instance is needed for the
 * pages to see new state.
 */
internal class MainScreenPagerPage(
    private val visibleTabs: List<MainAppTab>,
    private val status: String,
    private val isActivated: Boolean,
    private val hasActiveEvent: Boolean,
    private val battery: Int?,
    private val accuracy: Float?,
    private val networkConnected: Boolean,
    private val gpsAvailable: Boolean,
    private val centerConnected: Boolean,
    private val mediaAvailable: Boolean,
    private val helpFlowState: HelpFlowState,
    private val helpFlowStartedAt: Long,
    private val helpConnectionRetrying: Boolean,
    private val onHelpRequest: () -> Unit,
    private val onHelpCancel: (String) -> Boolean,
    private val onSafeCodeSubmit: (String) -> Boolean,
    private val bluSafetyPromptRequest: Long,
    private val escortTabIndex: Int,
    private val activeEscortId: String?,
    private val escortDestinationType: String?,
    private val escortDestinationLabel: String?,
    private val escortEstimatedArrivalAt: String?,
    private val externalButtonMode: String,
    private val bluButtonAddress: String,
    private val bluButtonLastDetectedAt: Long,
    private val openTab: (MainAppTab) -> Unit,
    private val clientNotifications: List<MobileNotification>,
    private val onNotificationRead: (String) -> Unit,
    private val onNotificationArchive: (String) -> Unit,
    private val showChatShortcut: Boolean,
    private val onChatOpen: () -> Unit,
    private val historyEntries: List<AppHistoryEntry>,
    private val selectedTab: MainAppTab,
    private val escortDestinationAddress: String,
    private val escortDestinationLat: Double?,
    private val escortDestinationLng: Double?,
    private val escortSafetyDeadlineAt: String?,
    private val escortDistanceMeters: Int,
    private val escortSafetyMarginMinutes: Int,
    private val escortTransportMode: String,
    private val escortRiskScore: Int,
    private val escortRiskLevel: String,
    private val escortStartedAt: Long,
    private val escortCompletionSummary: EscortCompletionSummary?,
    private val escortConnectivityLost: Boolean,
    private val escortStartStage: EscortStartStage?,
    private val escortCompletionInProgress: Boolean,
    private val latitude: Double?,
    private val longitude: Double?,
    private val onEscortStart: (EscortDraft) -> Unit,
    private val onEscortComplete: (String) -> Boolean,
    private val onEscortCompletionDismiss: () -> Unit,
    private val onAddressSearch: suspend (String, Double?, Double?) -> List<AddressSuggestion>,
    private val escortFavorites: List<EscortFavoriteAddress>,
    private val onEscortFavoriteSave: (EscortFavoriteAddress) -> Unit,
    private val onEscortFavoriteDelete: (String) -> Unit,
    private val onSosClick: () -> Unit,
    private val apiBaseUrl: String,
    private val onEscortNavigationLoad: suspend (String) -> EscortNavigationData,
    private val safeZones: List<SafeZone>,
    private val safeZonesSyncing: Boolean,
    private val onSafeZonesRefresh: () -> Unit,
    private val onSafeZoneCreate: (SafeZoneDraft) -> Unit,
    private val onSafeZoneDelete: (String) -> Unit,
    private val emergencyContacts: String,
    private val onContactsSave: (String) -> Unit,
    private val onScanClick: () -> Unit,
    private val onActivateClick: (String) -> Unit,
    private val deviceId: String,
    private val activatedAt: Long,
    private val profilePhotoPath: String,
    private val onPhoneDissociate: () -> Unit,
    private val onProfilePhotoCamera: () -> Unit,
    private val onProfilePhotoGallery: () -> Unit,
    private val onProfilePhotoDelete: () -> Unit,
    private val onCenterConnectionTest: suspend () -> Boolean,
    private val mobileSiaConfig: MobileSiaConfig,
    private val mobileSiaLastResult: MobileSiaSendResult?,
    private val mobileSiaSyncedAt: Long,
    private val onMobileSiaTransmissionTest: suspend () -> Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val permissionState: OnboardingPermissionState,
    private val onOpenPermissionOnboarding: () -> Unit,
    private val speakerphoneEnabled: Boolean,
    private val onSpeakerphoneToggle: (Boolean) -> Unit,
    private val appSilentModeEnabled: Boolean,
    private val onAppSilentModeToggle: (Boolean) -> Unit,
    private val escortSecurityCode: String,
    private val escortDuressCode: String,
    private val onEscortCodesSave: (String, String) -> Unit,
    private val mobileAppMode: String,
    private val bluButtonName: String,
    private val bluButtonBattery: Int?,
    private val bluButtonRssi: Int?,
    private val bluButtonScanning: Boolean,
    private val discoveredBluButtons: List<ShellyBluAdvertisement>,
    private val bluButtonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>,
    private val onBluButtonScan: () -> Unit,
    private val onBluButtonAssociate: (ShellyBluAdvertisement) -> Unit,
    private val onBluButtonRemove: () -> Unit,
    private val onBluButtonActionConfig: (ShellyButtonPress, BluButtonActionConfig) -> Unit,
    private val safeeCaseSnapshot: SafeeCaseSnapshot,
    private val safeeCaseScanning: Boolean,
    private val discoveredSafeeCases: List<SafeeCaseScanResult>,
    private val onSafeeCaseEnabledChange: (Boolean) -> Unit,
    private val onSafeeCaseSupervisionChange: (Boolean) -> Unit,
    private val onSafeeCaseScan: () -> Unit,
    private val onSafeeCaseAssociate: (SafeeCaseScanResult) -> Unit,
    private val onSafeeCaseForget: () -> Unit,
    private val onSafeeCaseTestTrigger: () -> Unit,
    private val wkf300Snapshot: Wkf300Snapshot,
    private val wkf300Scanning: Boolean,
    private val discoveredWkf300Devices: List<Wkf300ScanResult>,
    private val onWkf300Scan: () -> Unit,
    private val onWkf300Associate: (Wkf300ScanResult) -> Unit,
    private val onWkf300Forget: (String) -> Unit,
    private val onWkf300ProfileEnabledChange: (String, Boolean) -> Unit,
    private val onWkf300AjaxPanicEnabledChange: (Boolean) -> Unit,
    private val payloadState: MutableState<String>
) {
    // Renders exactly one tab for the given pager page index. The index is looked up in
    // visibleTabs, so the page order follows that list rather than the declaration order of
    // MainAppTab.
    @Composable
    fun invoke(pagerScope: PagerScope, page: Int) {
        // Pages outside the visible tab list fall back to the settings tab
        when (visibleTabs.getOrElse(page) { MainAppTab.SETTINGS }) {
            // The escort fields reach the home tab only while escortTabIndex is zero or more; a
            // negative index means no escort tab is shown, so the id, destination and arrival time
            // are passed as null even if stale values remain in this object. The button address is
            // passed only when externalButtonMode is exactly "shelly"; any other mode, including
            // an empty string, gives null.
            MainAppTab.HOME -> SosHomeTab(
                status = status,
                isActivated = isActivated,
                hasActiveEvent = hasActiveEvent,
                battery = battery,
                accuracy = accuracy,
                networkConnected = networkConnected,
                gpsAvailable = gpsAvailable,
                centerConnected = centerConnected,
                mediaAvailable = mediaAvailable,
                helpFlowState = helpFlowState,
                helpFlowStartedAt = helpFlowStartedAt,
                helpConnectionRetrying = helpConnectionRetrying,
                onHelpRequest = onHelpRequest,
                onHelpCancel = onHelpCancel,
                onSafeCodeSubmit = onSafeCodeSubmit,
                bluSafetyPromptRequest = bluSafetyPromptRequest,
                escortActive = escortTabIndex >= 0,
                escortId = if (escortTabIndex >= 0) activeEscortId else null,
                escortDestinationType = if (escortTabIndex >= 0) escortDestinationType else null,
                escortDestinationLabel = if (escortTabIndex >= 0) escortDestinationLabel else null,
                escortArrivalAt = if (escortTabIndex >= 0) escortEstimatedArrivalAt else null,
                bluButtonAddress = if (externalButtonMode == "shelly") bluButtonAddress else null,
                bluButtonLastDetectedAt = bluButtonLastDetectedAt,
                onOpenTab = remember(openTab) { OpenEscortTabAction(openTab) },
                notifications = clientNotifications,
                onNotificationRead = onNotificationRead,
                onNotificationArchive = onNotificationArchive,
                showChatShortcut = showChatShortcut,
                onChatOpen = onChatOpen,
                onSosClick = onSosClick
            )
            // The history tab needs only the entries list.
            MainAppTab.HISTORY -> HistoryTab(historyEntries)
            // Unlike the home tab, this tab receives the escort values without the escortTabIndex
            // gate. It must therefore handle a null escortId and other empty fields itself when no
            // escort is running.
            MainAppTab.ESCORT -> QuickEscortTab(
                isActivated = isActivated,
                escortId = activeEscortId,
                destinationType = escortDestinationType,
                destinationLabel = escortDestinationLabel,
                destinationAddress = escortDestinationAddress,
                destinationLat = escortDestinationLat,
                destinationLng = escortDestinationLng,
                estimatedArrivalAt = escortEstimatedArrivalAt,
                safetyDeadlineAt = escortSafetyDeadlineAt,
                distanceMeters = escortDistanceMeters,
                safetyMarginMinutes = escortSafetyMarginMinutes,
                transportMode = escortTransportMode,
                riskScore = escortRiskScore,
                riskLevel = escortRiskLevel,
                startedAt = escortStartedAt,
                completionSummary = escortCompletionSummary,
                connectivityLost = escortConnectivityLost,
                startStage = escortStartStage,
                completionInProgress = escortCompletionInProgress,
                latitude = latitude,
                longitude = longitude,
                gpsAvailable = gpsAvailable,
                centerConnected = centerConnected,
                bluButtonAddress = if (externalButtonMode == "shelly") bluButtonAddress else null,
                bluButtonLastDetectedAt = bluButtonLastDetectedAt,
                onStart = onEscortStart,
                onComplete = onEscortComplete,
                onCompletionDismiss = onEscortCompletionDismiss,
                onAddressSearch = onAddressSearch,
                favorites = escortFavorites,
                onSaveFavorite = onEscortFavoriteSave,
                onDeleteFavorite = onEscortFavoriteDelete,
                onSosClick = onSosClick,
                navigationPayloadBaseUrl = remember(apiBaseUrl) { { apiBaseUrl } },
                visible = selectedTab == MainAppTab.ESCORT,
                onNavigationPayloadLoad = onEscortNavigationLoad,
                showChatShortcut = showChatShortcut,
                onChatOpen = onChatOpen
            )
            // Shares onAddressSearch with the escort tab, so both tabs resolve addresses through
            // the same search callback.
            MainAppTab.REPERES -> ReperesTab(
                isActivated = isActivated,
                safeZones = safeZones,
                safeZonesSyncing = safeZonesSyncing,
                latitude = latitude,
                longitude = longitude,
                onSafeZonesRefresh = onSafeZonesRefresh,
                onSafeZoneCreate = onSafeZoneCreate,
                onSafeZoneDelete = onSafeZoneDelete,
                onAddressSearch = onAddressSearch,
                emergencyContacts = emergencyContacts,
                onContactsSave = onContactsSave
            )
            // The settings tab is also the fallback for any page index outside visibleTabs. It
            // therefore has to render correctly even when the caller never listed it.
            MainAppTab.SETTINGS -> SettingsTab(
                payloadText = payloadState.value,
                onPayloadChange = remember {
                    { value: String -> payloadState.value = value }
                },
                onScan = onScanClick,
                onActivate = onActivateClick,
                activated = isActivated,
                deviceId = deviceId,
                activatedAt = activatedAt,
                regulationApiBaseUrl = apiBaseUrl,
                profilePhotoPath = profilePhotoPath,
                networkConnected = networkConnected,
                centerConnected = centerConnected,
                onPhoneDissociate = onPhoneDissociate,
                onProfilePhotoCamera = onProfilePhotoCamera,
                onProfilePhotoGallery = onProfilePhotoGallery,
                onProfilePhotoDelete = onProfilePhotoDelete,
                onCenterConnectionTest = onCenterConnectionTest,
                mobileSiaConfig = mobileSiaConfig,
                mobileSiaLastResult = mobileSiaLastResult,
                mobileSiaSyncedAt = mobileSiaSyncedAt,
                onMobileSiaTransmissionTest = onMobileSiaTransmissionTest,
                snackbarHostState = snackbarHostState,
                permissionState = permissionState,
                onOpenPermissionOnboarding = onOpenPermissionOnboarding,
                speakerphoneEnabled = speakerphoneEnabled,
                onSpeakerphoneToggle = onSpeakerphoneToggle,
                appSilentModeEnabled = appSilentModeEnabled,
                onAppSilentModeToggle = onAppSilentModeToggle,
                escortSecurityCode = escortSecurityCode,
                escortDuressCode = escortDuressCode,
                onEscortCodesChange = onEscortCodesSave,
                mobileAppMode = mobileAppMode,
                externalButtonMode = externalButtonMode,
                bluButtonAddress = bluButtonAddress,
                bluButtonName = bluButtonName,
                bluButtonLastDetectedAt = bluButtonLastDetectedAt,
                bluButtonBatteryLevelPercent = bluButtonBattery,
                bluButtonRssi = bluButtonRssi,
                bluButtonScanning = bluButtonScanning,
                bluButtonDevices = discoveredBluButtons,
                escortFavorites = escortFavorites,
                bluButtonActionConfigs = bluButtonActionConfigs,
                onBluButtonScan = onBluButtonScan,
                onBluButtonAssociate = onBluButtonAssociate,
                onBluButtonRemove = onBluButtonRemove,
                onBluButtonActionConfigChange = onBluButtonActionConfig,
                safeeCaseSnapshot = safeeCaseSnapshot,
                safeeCaseScanning = safeeCaseScanning,
                safeeCaseDevices = discoveredSafeeCases,
                onSafeeCaseEnabledChange = onSafeeCaseEnabledChange,
                onSafeeCaseSupervisionChange = onSafeeCaseSupervisionChange,
                onSafeeCaseScan = onSafeeCaseScan,
                onSafeeCaseAssociate = onSafeeCaseAssociate,
                onSafeeCaseForget = onSafeeCaseForget,
                onSafeeCaseTestTrigger = onSafeeCaseTestTrigger,
                wkf300Snapshot = wkf300Snapshot,
                wkf300Scanning = wkf300Scanning,
                wkf300Devices = discoveredWkf300Devices,
                onWkf300Scan = onWkf300Scan,
                onWkf300Associate = onWkf300Associate,
                onWkf300Forget = onWkf300Forget,
                onWkf300ProfileEnabledChange = onWkf300ProfileEnabledChange,
                onWkf300AjaxPanicEnabledChange = onWkf300AjaxPanicEnabledChange
            )
        }
    }
}
