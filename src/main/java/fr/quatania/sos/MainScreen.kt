/*
 * Builds the main Compose screen: a horizontal pager whose pages are the tabs visible for the
 * current app mode, a bottom bar driving that same pager, and overlays emitted after the Scaffold.
 * Almost all incoming state and callbacks pass unchanged into MainScreenPagerPage. MainScreen
 * itself keeps only the pager position, a coroutine scope for scrolling, a payload text state and
 * the chat draft. Every tab switch, whether from the bar, a focus request or a page, goes through
 * one openTab lambda that maps a tab to its index in visibleTabs. The permission overlay walks
 * PermissionOnboardingStep entries in declaration order, and stepGranted and onboardingStepText
 * supply each step's status and wording.
 */
package fr.quatania.sos

import android.content.Context
import android.widget.VideoView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
import kotlinx.coroutines.launch

/** Tabs shown for each app mode: `sos` keeps help and its journal, `escort` adds the escort tab. */
internal fun visibleTabsFor(mobileAppMode: String): List<MainAppTab> = when (mobileAppMode) {
    "sos" -> listOf(MainAppTab.HOME, MainAppTab.HISTORY, MainAppTab.SETTINGS)
    "escort" -> listOf(MainAppTab.HOME, MainAppTab.HISTORY, MainAppTab.ESCORT, MainAppTab.SETTINGS)
    else -> MainAppTab.entries
}

/**
 * The main screen: the pager over the visible tabs, the bottom bar, and the overlays it holds
 * (permission onboarding, snackbars, chat sheet, notification centre). Parameters follow
 * OnCreateAppearanceContent's call; the callbacks only the action classes give come last.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(
    status: String,
    isActivated: Boolean,
    deviceId: String?,
    activatedAt: Long,
    apiBaseUrl: String?,
    profilePhotoPath: String?,
    hasActiveEvent: Boolean,
    homeFocusRequest: Long,
    battery: Int?,
    latitude: Double?,
    longitude: Double?,
    accuracy: Float?,
    historyEntries: List<AppHistoryEntry>,
    networkConnected: Boolean,
    gpsAvailable: Boolean,
    centerConnected: Boolean,
    mediaAvailable: Boolean,
    permissionState: OnboardingPermissionState,
    permissionOnboardingVisible: Boolean,
    permissionOnboardingInitialStep: PermissionOnboardingStep,
    permissionOnboardingCorrectionMode: Boolean,
    helpFlowState: HelpFlowState,
    helpFlowStartedAt: Long,
    helpConnectionRetrying: Boolean,
    onPermissionCorrection: () -> Unit,
    onActivateClick: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    onPermissionOnboardingContinue: () -> Unit,
    onApiBaseUrlChange: (String) -> Unit,
    onHelpRequest: () -> Unit,
    onHelpCancel: (String) -> Boolean,
    onHelpRetry: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onHistoryRefresh: () -> Unit,
    mobileSiaConfig: MobileSiaConfig?,
    mobileSiaLastResult: MobileSiaSendResult?,
    mobileSiaSyncedAt: Long,
    onMobileSiaRefresh: () -> Unit,
    onBluSafetyPromptDismiss: () -> Unit,
    onBluSafetyPromptPrepare: (Context) -> Unit,
    bluSafetyPromptRequest: Long,
    activeEscortId: String?,
    escortDestinationType: String?,
    escortDestinationLabel: String?,
    escortDestinationAddress: String?,
    escortDestinationLat: Double?,
    escortDestinationLng: Double?,
    escortEstimatedArrivalAt: String?,
    escortSafetyDeadlineAt: String?,
    escortDistanceMeters: Int,
    escortSafetyMarginMinutes: Int,
    escortTransportMode: String,
    escortRiskScore: Int,
    escortRiskLevel: String,
    escortCheckInRequired: Boolean,
    escortStartedAt: Long,
    escortCompletionSummary: EscortCompletionSummary?,
    escortConnectivityLost: Boolean,
    escortStartStage: EscortStartStage?,
    escortCompletionInProgress: Boolean,
    onEscortStart: (EscortDraft) -> Unit,
    onEscortCheckIn: (String) -> Boolean,
    onEscortComplete: (String) -> Boolean,
    onEscortCompletionDismiss: () -> Unit,
    onAddressSearch: suspend (String) -> List<AddressSuggestion>,
    escortFavorites: List<EscortFavoriteAddress>,
    onEscortFavoriteSave: (EscortFavoriteAddress) -> Unit,
    onEscortFavoriteDelete: (String) -> Unit,
    emergencyContacts: String,
    onContactsSave: (String) -> Unit,
    speakerphoneEnabled: Boolean,
    onSpeakerphoneToggle: (Boolean) -> Unit,
    appSilentModeEnabled: Boolean,
    onAppSilentModeToggle: (Boolean) -> Unit,
    escortSecurityCode: String,
    escortDuressCode: String,
    onEscortCodesSave: (String, String) -> Unit,
    mobileAppMode: String,
    externalButtonMode: String,
    bluButtonAddress: String?,
    bluButtonName: String?,
    bluButtonLastDetectedAt: Long,
    bluButtonBattery: Int?,
    bluButtonRssi: Int?,
    bluButtonScanning: Boolean,
    discoveredBluButtons: List<ShellyBluAdvertisement>,
    bluButtonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>,
    onBluButtonScan: () -> Unit,
    onBluButtonAssociate: (ShellyBluAdvertisement) -> Unit,
    onBluButtonRemove: () -> Unit,
    onBluButtonActionConfig: (ShellyButtonPress, BluButtonActionConfig) -> Unit,
    safeeCaseSnapshot: SafeeCaseSnapshot,
    safeeCaseScanning: Boolean,
    discoveredSafeeCases: List<SafeeCaseScanResult>,
    onMobileAppModeChange: (String) -> Unit,
    onExternalButtonModeChange: (String) -> Unit,
    onSafeeCaseScan: () -> Unit,
    onSafeeCaseAssociate: (SafeeCaseScanResult) -> Unit,
    onSafeeCaseForget: () -> Unit,
    onSafeeCaseScanStop: () -> Unit,
    wkf300Snapshot: Wkf300Snapshot,
    wkf300Scanning: Boolean,
    discoveredWkf300Devices: List<Wkf300ScanResult>,
    onWkf300Scan: () -> Unit,
    onWkf300Associate: (Wkf300ScanResult) -> Unit,
    onWkf300Forget: (String) -> Unit,
    pendingSpeakRequest: SpeakRequest?,
    onSpeakResponse: (String, String) -> Unit,
    chatOpen: Boolean,
    chatMessages: List<MobileChatMessage>,
    onChatLoad: () -> Unit,
    onChatSend: (String) -> Unit,
    onChatClose: () -> Unit,
    clientNotifications: List<MobileNotification>,
    onNotificationRead: (String) -> Unit,
    onNotificationArchive: (String) -> Unit,
    safeZones: List<SafeZone>,
    safeZonesSyncing: Boolean,
    onSafeZonesRefresh: () -> Unit,
    onSafeZoneCreate: (SafeZoneDraft) -> Unit,
    onSafeZoneDelete: (String) -> Unit,
    onBatteryOptimizationRequest: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onSignOut: () -> Unit,
    onScanClick: () -> Unit,
    onPermissionRequest: (PermissionOnboardingStep) -> Unit,
    onPermissionOnboardingBypass: () -> Unit,
    onIntroVideoSeen: () -> Unit,
    onOpenPermissionOnboarding: () -> Unit,
    onSosClick: () -> Unit,
    onSafeCodeSubmit: (String) -> Boolean,
    onProfilePhotoCamera: () -> Unit,
    onProfilePhotoGallery: () -> Unit,
    onProfilePhotoDelete: () -> Unit,
    onCenterConnectionTest: suspend () -> Boolean,
    onMobileSiaTransmissionTest: suspend () -> Boolean,
    onEscortNavigationLoad: suspend (String) -> EscortNavigationData,
    onEscortCheckInResponse: (Boolean) -> Unit,
    onSafeeCaseEnabledChange: (Boolean) -> Unit,
    onSafeeCaseSupervisionChange: (Boolean) -> Unit,
    onSafeeCaseTestTrigger: () -> Unit,
    onWkf300ProfileEnabledChange: (String, Boolean) -> Unit,
    onWkf300AjaxPanicEnabledChange: (Boolean) -> Unit,
    onChatOpen: () -> Unit,
    onCanSpeakResponse: (SpeakRequest, Boolean) -> Unit,
) {
    // Keyed on mobileAppMode, so the list is rebuilt only when the mode changes. For example,
    // "sos" gives HOME, HISTORY and SETTINGS (three pages), "escort" gives four, and any other
    // string gives every MainAppTab entry.
    val visibleTabs = remember(mobileAppMode) { visibleTabsFor(mobileAppMode) }
    // The pageCount lambda reads visibleTabs each time it is called, so a mode change resizes the
    // pager without recreating its state.
    val pagerState = rememberPagerState(pageCount = { visibleTabs.size })
    // This scope belongs to the composition and runs the suspend scroll launched by openTab. Its
    // coroutines are cancelled when MainScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Created once with an empty string and handed to the pages through MainScreenPagerPage, so
    // every page shares one holder. It survives recomposition but not leaving composition.
    val payloadState = remember { mutableStateOf("") }
    // The tab is derived from the pager index, never stored separately. getOrElse falls back to
    // SETTINGS when the index lies outside the list, such as page 3 after switching from "escort"
    // (four tabs) to "sos" (three).
    val selectedTab = visibleTabs.getOrElse(pagerState.currentPage) { MainAppTab.SETTINGS }
    // indexOf returns -1 for a tab hidden in the current mode, and takeIf drops it, so the call
    // does nothing. For example, ESCORT in "sos" mode is ignored, while in "escort" mode it
    // resolves to index 2 and launches ScrollToPageAction(pagerState, 2).scroll().
    val openTab: (MainAppTab) -> Unit = { tab ->
        visibleTabs.indexOf(tab).takeIf { it >= 0 }?.let { scope.launch { ScrollToPageAction(pagerState, it).scroll() } }
    }
    // A focus request (notification tap, new intent) brings the home tab to the front.
    LaunchedEffect(homeFocusRequest) { if (homeFocusRequest > 0) openTab(MainAppTab.HOME) }
    // Keyed on selectedTab, so the refresh fires each time HISTORY becomes the current tab,
    // including first composition if the pager starts there. Staying on HISTORY across
    // recompositions does not refetch.
    LaunchedEffect(selectedTab) { if (selectedTab == MainAppTab.HISTORY) onHistoryRefresh() }
    // A Bluetooth button's press brings its prompt over the lock screen.
    val context = LocalContext.current
    // The context is read outside the effect because composition locals can only be read from
    // composable code, not from the effect's coroutine. Each new positive request value triggers
    // one prepare call, and zero does nothing.
    LaunchedEffect(bluSafetyPromptRequest) { if (bluSafetyPromptRequest > 0) onBluSafetyPromptPrepare(context) }

    // The padding the Scaffold supplies is applied to the pager, so page content is not laid out
    // under the top and bottom bars.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            // Once the onboarding is done, missing critical permissions are offered for correction.
            Column {
                // The correction button appears only after onboarding has completed and a critical
                // permission is still missing. Before completion, the top bar column stays empty.
                if (permissionState.completed && !permissionState.criticalPermissionsGranted) {
                    TextButton(onClick = onPermissionCorrection, Modifier.fillMaxWidth()) { Text("Corriger les autorisations") }
                }
            }
        },
        bottomBar = { NavigationBar { MainScreenNavigationBar(visibleTabs, selectedTab, openTab) } },
    ) { padding ->
        val page = MainScreenPagerPage(
            visibleTabs, status, isActivated, hasActiveEvent, battery, accuracy, networkConnected, gpsAvailable,
            centerConnected, mediaAvailable, helpFlowState, helpFlowStartedAt, helpConnectionRetrying, onHelpRequest,
            onHelpCancel, onSafeCodeSubmit, bluSafetyPromptRequest, visibleTabs.indexOf(MainAppTab.ESCORT),
            activeEscortId, escortDestinationType, escortDestinationLabel, escortEstimatedArrivalAt, externalButtonMode,
            bluButtonAddress.orEmpty(), bluButtonLastDetectedAt, openTab, clientNotifications, onNotificationRead,
            onNotificationArchive, hasActiveEvent || helpFlowState != HelpFlowState.NORMAL || chatMessages.isNotEmpty(), { onChatOpen(); onChatLoad() },
            historyEntries, selectedTab, escortDestinationAddress.orEmpty(), escortDestinationLat, escortDestinationLng,
            escortSafetyDeadlineAt, escortDistanceMeters, escortSafetyMarginMinutes, escortTransportMode, escortRiskScore,
            escortRiskLevel, escortStartedAt, escortCompletionSummary, escortConnectivityLost, escortStartStage,
            escortCompletionInProgress, latitude, longitude, onEscortStart, onEscortComplete, onEscortCompletionDismiss,
            { query, _, _ -> onAddressSearch(query) }, escortFavorites, onEscortFavoriteSave, onEscortFavoriteDelete,
            onSosClick, apiBaseUrl.orEmpty(), onEscortNavigationLoad, safeZones, safeZonesSyncing, onSafeZonesRefresh,
            onSafeZoneCreate, onSafeZoneDelete, emergencyContacts, onContactsSave, onScanClick, onActivateClick,
            deviceId.orEmpty(), activatedAt, profilePhotoPath.orEmpty(), onSignOut, onProfilePhotoCamera,
            onProfilePhotoGallery, onProfilePhotoDelete, onCenterConnectionTest, mobileSiaConfig ?: MobileSiaConfig.fromJson(org.json.JSONObject())!!,
            mobileSiaLastResult, mobileSiaSyncedAt, onMobileSiaTransmissionTest, snackbarHostState, permissionState,
            onOpenPermissionOnboarding, speakerphoneEnabled, onSpeakerphoneToggle, appSilentModeEnabled,
            onAppSilentModeToggle, escortSecurityCode, escortDuressCode, onEscortCodesSave, mobileAppMode,
            bluButtonName.orEmpty(), bluButtonBattery, bluButtonRssi, bluButtonScanning, discoveredBluButtons,
            bluButtonActionConfigs, onBluButtonScan, onBluButtonAssociate, onBluButtonRemove, onBluButtonActionConfig,
            safeeCaseSnapshot, safeeCaseScanning, discoveredSafeeCases, onSafeeCaseEnabledChange,
            onSafeeCaseSupervisionChange, onSafeeCaseScan, onSafeeCaseAssociate, onSafeeCaseForget, onSafeeCaseTestTrigger,
            wkf300Snapshot, wkf300Scanning, discoveredWkf300Devices, onWkf300Scan, onWkf300Associate, onWkf300Forget,
            onWkf300ProfileEnabledChange, onWkf300AjaxPanicEnabledChange, payloadState,
            onOpenAppSettings = onOpenAppSettings, onOpenNotificationSettings = onOpenNotificationSettings,
            onOpenLocationSettings = onOpenLocationSettings, onBatteryOptimizationRequest = onBatteryOptimizationRequest,
            onMobileSiaRefresh = onMobileSiaRefresh, onMobileAppModeChange = onMobileAppModeChange,
            onExternalButtonModeChange = onExternalButtonModeChange,
            onHelpRetry = onHelpRetry, onBluSafetyPromptDismiss = onBluSafetyPromptDismiss,
        )
        // The page built above is the pager's content, and invoke receives the PagerScope receiver
        // and the page index. Null strings reach it as empty strings, and a null SIA config
        // becomes MobileSiaConfig.fromJson of an empty JSONObject. The address search adapter
        // forwards only the query. The chat indicator is true when an event is active, the help
        // flow is not NORMAL, or any chat message exists.
        HorizontalPager(pagerState, Modifier.fillMaxSize().padding(padding)) { index -> page.invoke(this, index) }
    }

    // Visibility comes entirely from the caller. The overlay never hides itself; it only reports
    // continue, bypass and requests back through callbacks.
    if (permissionOnboardingVisible) {
        PermissionOnboardingOverlay(
            permissionOnboardingInitialStep, permissionOnboardingCorrectionMode, permissionState,
            onPermissionRequest, onIntroVideoSeen, onPermissionOnboardingBypass, onPermissionOnboardingContinue,
        )
    }
    // A non-null pending request shows this sheet. Every way out reports through the same
    // responder built for that request.
    pendingSpeakRequest?.let { request ->
        val respond = CanSpeakResponder(onCanSpeakResponse, request)
        // Swiping the sheet away or tapping outside it counts as "cannot speak", the same answer
        // as the second button.
        ModalBottomSheet(onDismissRequest = { respond(false) }) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(request.question)
                // Only this button answers true; both other paths answer false.
                Button(onClick = { respond(true) }) { Text("Je peux parler") }
                TextButton(onClick = { respond(false) }) { Text("Je ne peux pas parler") }
            }
        }
    }
    // The centre's check-in during an escort: answered here, or from its notification.
    if (escortCheckInRequired && activeEscortId != null) {
        // The empty onDismissRequest means back presses and outside taps do not close the dialog.
        // It stays until a button answers and the caller clears escortCheckInRequired or
        // activeEscortId. A check-in flag without an active escort id shows nothing.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Tout va bien ?") },
            text = { Text("Le centre vérifie que votre trajet se passe bien.") },
            confirmButton = { Button(onClick = EscortCheckInAcceptAction(onEscortCheckInResponse)) { Text("TOUT VA BIEN") } },
            dismissButton = { Button(onClick = EscortCheckInDeclineAction(onEscortCheckInResponse)) { Text("BESOIN D'AIDE") } },
        )
    }
    // The sheet stays composed while chatOpen is true, so dismissing it has a visible effect only
    // if onChatClose leads the caller to turn chatOpen off.
    if (chatOpen) {
        ModalBottomSheet(onDismissRequest = onChatClose) {
            // Remembered inside the sheet content, so MainScreenChatDraftInit creates a fresh
            // draft each time the sheet opens, and the draft is lost when it closes.
            val draft = remember(calculation = MainScreenChatDraftInit)
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Discussion avec le centre")
                // All messages render in list order in a plain Column as "sender: text". The
                // Column does not make them lazy or scrollable.
                chatMessages.forEach { message -> Text("${message.sender}: ${message.text}") }
                // Each edit passes through DraftLimitHandler before ChatDraftUpdater writes it
                // into the draft state.
                OutlinedTextField(draft.value, DraftLimitHandler(ChatDraftUpdater(draft)), Modifier.fillMaxWidth(), label = { Text("Message") })
                // SendAndClearDraft captures draft.value at this composition. Since each edit
                // recomposes the sheet, the click sends the text from the latest recomposition and
                // clears the draft through a fresh updater.
                Button(onClick = SendAndClearDraft(onChatSend, draft.value, ChatDraftUpdater(draft))) { Text("Envoyer") }
            }
        }
    }
}

/** The permission onboarding, one step at a time; the bypass closes it for this session. */
@Composable
private fun PermissionOnboardingOverlay(
    initialStep: PermissionOnboardingStep,
    correctionMode: Boolean,
    state: OnboardingPermissionState,
    onRequest: (PermissionOnboardingStep) -> Unit,
    onIntroVideoSeen: () -> Unit,
    onBypass: () -> Unit,
    onFinish: () -> Unit,
) {
    // Keyed on initialStep: a new initial step from the caller resets the local step, and
    // otherwise the step survives recomposition.
    var step by remember(initialStep) { mutableStateOf(initialStep) }
    val steps = PermissionOnboardingStep.entries
    // Advances to the entry at the next ordinal in declaration order. Past the last entry,
    // getOrElse yields FINISH, so calling next at the end never throws.
    val next = { step = steps.getOrElse(step.ordinal + 1) { PermissionOnboardingStep.FINISH } }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Correction mode changes only this heading. The steps and buttons are identical in
            // both modes.
            Text(if (correctionMode) "Autorisations à corriger" else "Autorisations")
            Text(onboardingStepText(step))
            // INTRO_VIDEO, WELCOME and FINISH get their own controls. Every other step is treated
            // as a permission step with a request button and a skip.
            when (step) {
                PermissionOnboardingStep.INTRO_VIDEO -> {
                    // The video's end, its error or "Continuer" moves on, once.
                    val videoViewHolder = remember { arrayOfNulls<VideoView>(1) }
                    // The done flag lives in the remembered closure, so video end, video error and
                    // the button all share one guard, and onIntroVideoSeen plus next run at most
                    // once. Because this remember sits inside the INTRO_VIDEO branch, leaving that
                    // step and coming back creates a fresh guard.
                    val finishOnce = remember { var done = false; { if (!done) { done = true; onIntroVideoSeen(); next() } } }
                    // The same one-slot array goes to the factory and to VideoViewDisposer, giving
                    // both a shared place for the VideoView.
                    AndroidView(IntroVideoFactory(videoViewHolder, finishOnce), Modifier.fillMaxWidth().height(160.dp))
                    // The holder is remembered and never changes, so the effect does not restart
                    // on recomposition. Its disposal runs only when this branch leaves
                    // composition, such as on moving past INTRO_VIDEO or closing the overlay.
                    DisposableEffect(videoViewHolder) { VideoViewDisposer(videoViewHolder) }
                    Button(onClick = finishOnce) { Text("Continuer") }
                }
                // The welcome step requests nothing and only advances.
                PermissionOnboardingStep.WELCOME -> Button(onClick = next) { Text("Commencer") }
                // FINISH calls onFinish, which MainScreen wires to onPermissionOnboardingContinue.
                // Whether the overlay then closes is the caller's choice.
                PermissionOnboardingStep.FINISH -> Button(onClick = onFinish) { Text("Terminer") }
                else -> {
                    // The label reflects stepGranted, but tapping always calls onRequest, even for
                    // a step already shown as granted.
                    Button(onClick = { onRequest(step) }) { Text(if (stepGranted(step, state)) "Autorisé" else "Autoriser") }
                    // Skipping advances without requesting, so a denied permission does not block
                    // the flow.
                    TextButton(onClick = next) { Text("Suivant") }
                }
            }
            // "Plus tard" is shown on every step, FINISH included, and calls the bypass directly
            // without changing the local step.
            Box(Modifier.fillMaxWidth()) {
                TextButton(onClick = onBypass) { Text("Plus tard") }
            }
        }
    }
}

/**
 * Maps each permission step to its flag in state. Any step not listed, such as INTRO_VIDEO,
 * WELCOME or FINISH, counts as granted because of the else branch, and so would any new enum
 * entry.
 */
private fun stepGranted(step: PermissionOnboardingStep, state: OnboardingPermissionState): Boolean = when (step) {
    PermissionOnboardingStep.LOCATION_WHILE_IN_USE -> state.locationWhileInUseGranted
    PermissionOnboardingStep.LOCATION_ALWAYS -> state.locationAlwaysGranted
    PermissionOnboardingStep.BLUETOOTH -> state.bluetoothGranted
    PermissionOnboardingStep.MICROPHONE -> state.microphoneGranted
    PermissionOnboardingStep.CAMERA -> state.cameraGranted
    PermissionOnboardingStep.NOTIFICATIONS -> state.notificationsGranted
    // The battery step is judged by a checked flag rather than a grant, so its label shows
    // "Autorisé" once the check has been done.
    PermissionOnboardingStep.BATTERY -> state.batteryOptimizationChecked
    else -> true
}

/**
 * This when has no else branch, so it is exhaustive over the enum: adding a
 * PermissionOnboardingStep entry breaks compilation here until that entry gets its text.
 */
private fun onboardingStepText(step: PermissionOnboardingStep): String = when (step) {
    PermissionOnboardingStep.INTRO_VIDEO -> "Découvrez le retour sécurisé en vidéo."
    PermissionOnboardingStep.WELCOME -> "Quelques autorisations permettent au centre de vous aider."
    PermissionOnboardingStep.LOCATION_WHILE_IN_USE -> "Position précise pendant l'utilisation"
    PermissionOnboardingStep.LOCATION_ALWAYS -> "Position toujours autorisée"
    PermissionOnboardingStep.BLUETOOTH -> "Bluetooth pour les boutons d'alerte"
    PermissionOnboardingStep.MICROPHONE -> "Microphone pour parler au centre"
    PermissionOnboardingStep.CAMERA -> "Caméra pour la vidéo en direct"
    PermissionOnboardingStep.NOTIFICATIONS -> "Notifications"
    PermissionOnboardingStep.BATTERY -> "Optimisation de la batterie"
    PermissionOnboardingStep.FINISH -> "Tout est prêt."
}
