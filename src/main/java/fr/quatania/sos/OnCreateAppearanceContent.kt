/*
 * Builds the activity's whole Compose UI. It restores the saved appearance, keeps the system bar
 * icon colours in step with it, and wraps everything in SosAppTheme. Inside the theme it reads the
 * activity's current state and its store, then derives a few values such as the status text, the
 * profile photo path and whether the center counts as active. It hands these, with callbacks, to
 * MainScreen. Most callbacks are lambdas forwarding to activity methods or small action objects
 * built around the activity, so user events flow back into MainActivity. Appearance changes are
 * both held in composition state and written to the shared preferences.
 */
package fr.quatania.sos

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import fr.quatania.sos.network.SosApi

/**
 * Holds the preferences used for the appearance and the activity whose fields and methods feed
 * MainScreen; calling the instance as a function inside a composition emits the UI.
 */
internal class OnCreateAppearanceContent(
    private val appearancePreferences: SharedPreferences,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        // Stored appearance name, falling back to DARK when missing or unknown
        var appearance by remember {
            // remember reads the preference only on the first composition; later recompositions
            // keep the in-memory value, which only the theme callback below replaces. A stored
            // name that matches no entry, for example after an enum constant is renamed, yields
            // DARK.
            mutableStateOf(
                AppAppearance.entries.firstOrNull { it.name == appearancePreferences.getString("mode", null) }
                    ?: AppAppearance.DARK,
            )
        }

        // Status bar and navigation bar icons follow the palette
        val themeSupportsLightUi = appearance.usesLightPalette()
        // SideEffect runs after each successful recomposition, so the window flags are applied
        // only once composition commits, and they are reapplied whenever a new appearance changes
        // the captured boolean.
        SideEffect {
            WindowCompat.getInsetsController(
                activity.window,
                activity.window.decorView,
            ).apply {
                // true gives dark icons suited to a light bar background; false keeps light icons
                // for the dark palette.
                isAppearanceLightStatusBars = themeSupportsLightUi
                isAppearanceLightNavigationBars = themeSupportsLightUi
            }
        }

        // The lambda passed as the second argument receives the chosen appearance. It updates the
        // state read above, which recomposes this content and refreshes the bar icons, and it
        // persists the choice.
        SosAppTheme(
            appearance,
            { newAppearance ->
                appearance = newAppearance
                // Saved under the same "mode" key that is read at startup; apply updates the
                // in-memory preferences at once and writes to disk in the background.
                appearancePreferences.edit().putString("mode", newAppearance.name).apply()
            },
        ) {
            // Keyed on the base URL, so a new SosApi is built only when the URL changes and the
            // same instance survives other recompositions. With no URL the api is null, and that
            // null is passed on to the address search and escort navigation callbacks.
            val api =
                remember(activity.store.apiBaseUrl) {
                    activity.store.apiBaseUrl?.let { SosApi(it) }
                }
            // Priority runs session status, then GPS status, then activation text. With
            // sessionStatus null and gpsStatus set, the GPS message is shown even on an activated
            // device; only when both are null does the device ID appear in the active text.
            val status = activity.sessionStatus ?: activity.gpsStatus ?: if (activity.store.isActivated) {
                activity.getString(R.string.status_active, activity.store.deviceId)
            } else {
                activity.getString(R.string.status_inactive)
            }
            // Read so the photo path is recomposed when the photo changes
            activity.profilePhotoVersion
            // takeIf yields null when the file does not exist or is not a regular file, so
            // MainScreen receives null rather than a path to nothing.
            val profilePhotoPath =
                activity.profilePhotoFile()
                    .takeIf { it.isFile }
                    ?.path
            // The center counts as active only when the device is activated, the network is up and
            // the center is reachable; during an escort, lost escort connectivity also makes it
            // false. Example: a reachable center with an escort running and connectivity lost
            // gives false.
            val centerActive = activity.store.isActivated && activity.networkConnected && activity.centerReachable &&
                (activity.activeEscortId == null || !activity.escortConnectivityLost)

            // Most arguments are positional and must follow MainScreen's parameter order exactly.
            // Neighbouring values of the same type, such as the escort coordinates or the mode
            // callbacks, would still compile if swapped. Only the trailing callbacks are named.
            MainScreen(
                status,
                activity.store.isActivated,
                activity.store.deviceId,
                activity.store.activatedAt,
                activity.store.apiBaseUrl,
                profilePhotoPath,
                activity.store.activeEventId != null,
                activity.homeFocusRequest,
                activity.batteryLevel(),
                activity.currentLatitude,
                activity.currentLongitude,
                activity.currentAccuracy,
                activity.historyEntries,
                activity.networkConnected,
                activity.gpsAvailable,
                centerActive,
                activity.hasMediaPermissions(),
                activity.onboardingPermissionState,
                activity.permissionOnboardingVisible,
                activity.permissionOnboardingInitialStep,
                activity.permissionOnboardingCorrectionMode,
                activity.helpFlowState,
                activity.helpFlowStartedAt,
                activity.helpConnectionRetrying,
                { activity.continueAfterPermissionOnboarding(correctionMode = true) },
                { code ->
                    activity.activateDevice(code, activity.permissionOnboardingCompleted())
                },
                activity.snackbarHostState,
                FinishPermissionOnboardingAction(activity),
                { url -> activity.setApiBaseUrl(url) },
                RequestHelp(activity),
                ConfirmHelpCancellation(activity),
                { activity.retryHelpConnection() },
                { activity.openAppSettings() },
                { activity.refreshHistory() },
                activity.mobileSiaConfig,
                activity.mobileSiaLastResult,
                activity.store.mobileSiaSyncedAt,
                { activity.refreshMobileSiaConfig() },
                { activity.dismissBluSafetyPrompt() },
                { context ->
                    activity.prepareBluSafetyPrompt(context)
                },
                activity.bluSafetyPromptRequest,
                activity.activeEscortId,
                activity.escortDestinationType,
                activity.escortDestinationLabel,
                activity.escortDestinationAddress,
                activity.escortDestinationLat,
                activity.escortDestinationLng,
                activity.escortEstimatedArrivalAt,
                activity.escortSafetyDeadlineAt,
                activity.escortDistanceMeters,
                activity.escortSafetyMarginMinutes,
                activity.escortTransportMode,
                activity.escortRiskScore,
                activity.escortRiskLevel,
                activity.escortCheckInRequired,
                activity.escortStartedAt,
                activity.escortCompletionSummary,
                activity.escortConnectivityLost,
                activity.escortStartStage,
                activity.escortCompletionInProgress,
                { draft ->
                    activity.startEscort(draft)
                },
                { code ->
                    activity.checkInEscort(code)
                },
                { safe ->
                    activity.completeEscort(safe)
                },
                DismissEscortCompletion(activity),
                { query -> activity.searchEscortAddress(api, query) },
                activity.escortFavorites,
                SaveEscortFavorite(activity),
                DeleteEscortFavorite(activity),
                activity.emergencyContacts,
                SaveContacts(activity),
                activity.speakerphoneEnabled,
                UpdateSpeakerphoneEnabled(activity),
                activity.appSilentModeEnabled,
                UpdateAppSilentModeEnabled(activity),
                activity.store.escortSecurityCode,
                activity.store.escortDuressCode,
                SaveEscortCodes(activity),
                activity.mobileAppMode,
                activity.externalButtonMode,
                activity.bluButtonAddress,
                activity.bluButtonName,
                activity.bluButtonLastDetectedAt,
                activity.bluButtonBattery,
                activity.bluButtonRssi,
                activity.bluButtonScanning,
                activity.discoveredBluButtons,
                activity.bluButtonActionConfigs,
                StartBluButtonScan(activity),
                AssociateBluButton(activity),
                RemoveBluButton(activity),
                ConfigureBluButtonAction(activity),
                activity.safeeCaseSnapshot,
                activity.safeeCaseScanning,
                activity.discoveredSafeeCases,
                { mode -> activity.updateMobileAppMode(mode) },
                { mode -> activity.updateExternalButtonMode(mode) },
                StartSafeeCaseScan(activity),
                AssociateSafeeCase(activity),
                ForgetSafeeCase(activity),
                { activity.stopSafeeCaseScan() },
                activity.wkf300Snapshot,
                activity.wkf300Scanning,
                activity.discoveredWkf300Devices,
                StartWkf300Scan(activity),
                AssociateWkf300(activity),
                ForgetWkf300Action(activity),
                activity.pendingSpeakRequest,
                { requestId, text -> activity.handleSpeakRequest(requestId, text) },
                activity.chatOpen,
                activity.chatMessages.toList(),
                {
                    // The chat loader runs only when MainScreen calls it; composing this content
                    // never loads messages itself.
                    activity.loadChatMessages()
                },
                SendChatMessageAction(activity),
                CloseChatAction(activity),
                activity.clientNotifications,
                MarkClientNotificationReadAction(activity),
                ArchiveClientNotificationAction(activity),
                activity.safeZones,
                activity.safeZonesSyncing,
                RefreshSafeZonesAction(activity),
                SaveSafeZoneAction(activity),
                DeleteSafeZoneAction(activity),
                { activity.requestBatteryOptimizationExemption() },
                { activity.openNotificationSettings() },
                { activity.openLocationSettings() },
                DissociatePhoneAction(activity),
                onScanClick = ScannerLaunchAction(activity),
                onPermissionRequest = RequestOnboardingPermissionAction(activity),
                onPermissionOnboardingBypass = BypassPermissionOnboardingAction(activity),
                onIntroVideoSeen = MarkPermissionIntroVideoSeenAction(activity),
                onOpenPermissionOnboarding = OpenPermissionOnboardingAction(activity),
                onProfilePhotoCamera = LaunchProfileCameraAction(activity),
                onProfilePhotoGallery = LaunchProfileGalleryAction(activity),
                onProfilePhotoDelete = RemoveProfilePhotoAction(activity),
                onCenterConnectionTest = { activity.testCenterConnection() },
                onMobileSiaTransmissionTest = { activity.runMobileSiaTest() },
                onChatOpen = OpenChatAction(activity),
                onSosClick = TriggerSosAction(activity),
                onSafeCodeSubmit = SafetyCodeConfirmAction(activity),
                onCanSpeakResponse = AnswerCanSpeakAction(activity),
                onEscortNavigationLoad = { escortId -> FetchEscortNavigation(activity, api)(escortId) },
                onEscortCheckInResponse = RespondToEscortCheckIn(activity),
                onSafeeCaseEnabledChange = UpdateSafeeCaseEnabled(activity),
                onSafeeCaseSupervisionChange = UpdateSafeeCaseSupervision(activity),
                onSafeeCaseTestTrigger = TestSafeeCaseTrigger(activity),
                onWkf300ProfileEnabledChange = UpdateWkf300ProfileEnabledAction(activity),
                onWkf300AjaxPanicEnabledChange = UpdateWkf300AjaxPanicEnabledAction(activity),
            )
        }
    }
}
