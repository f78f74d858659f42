/*
 * Drives a debug screen that signs in to Ajax, lists the account's spaces and sends a test panic,
 * building the storage, session, gRPC client and repositories it needs. The screen reads one
 * Compose-observable state value, and every change replaces it with a modified copy on the main
 * dispatcher. Network actions go through launchBusy, which sets busy and turns errors into a
 * message. A login that needs 2FA stores a request id that submitTotp must use next, and both
 * success paths reload spaces. Each panic test, including a failed one, is added to the persisted
 * history, and clear cancels the coroutine scope.
 */
package fr.quatania.sos.ajaxbridge

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.quatania.sos.location.CriticalLocationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AjaxBridgeViewModel(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Storage keeps the selected space id and the test history across restarts; the state below
     * mirrors both.
     */
    internal val storage = AjaxSecureStorage(appContext)
    private val sessionManager = AjaxSessionManager(storage)
    private val client = AjaxGrpcClient(sessionManager)
    private val authRepository = AjaxAuthRepository(client, sessionManager)
    private val spacesRepository = AjaxSpacesRepository(client)

    /**
     * The lambda reads storage on every call, so the repository sees selections made later by
     * selectSpace or loadSpacesInternal without being rebuilt.
     */
    internal val panicRepository = AjaxPanicRepository(
        client,
        { storage.selectedSpaceId }
    )

    internal val locationManager = CriticalLocationManager.get(appContext)
    /**
     * SupervisorJob keeps one failed action from cancelling the others, and Main keeps all state
     * writes on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A stored session makes the screen start as connected before any network call is made.
     */
    var state by mutableStateOf(
        AjaxBridgeState(
            email = sessionManager.getSession()?.email.orEmpty(),
            connected = sessionManager.isAuthenticated(),
            connectionLabel = if (sessionManager.isAuthenticated()) "Session stockee" else "Non connecte",
            selectedSpaceId = storage.selectedSpaceId,
            history = storage.loadHistory()
        )
    )
        private set

    init {
        // Both calls only launch coroutines, so the constructor returns before location or spaces
        // arrive.
        refreshLocation()
        if (sessionManager.isAuthenticated()) {
            refreshSpaces()
        }
    }

    fun clear() {
        // Once cancelled, the scope cannot run new work, so actions called after this never run
        // their bodies.
        scope.cancel()
    }

    fun setEmail(value: String) {
        state = state.copy(email = value)
    }

    fun setPassword(value: String) {
        state = state.copy(password = value)
    }

    fun setTotp(value: String) {
        state = state.copy(totp = value)
    }

    fun selectSpace(spaceId: String) {
        // Storage is written first so the panic repository reads the same space the screen shows.
        storage.selectedSpaceId = spaceId
        state = state.copy(selectedSpaceId = spaceId)
    }

    fun login() {
        // Only the email is trimmed; the password is used exactly as typed.
        val email = state.email.trim()
        val password = state.password
        if (email.isBlank() || password.isBlank()) {
            state = state.copy(lastResult = "Email et mot de passe requis")
            return
        }

        launchBusy("Connexion Ajax...") {
            when (val result = authRepository.login(email, password)) {
                is AjaxLoginResult.Success -> {
                    state = state.copy(
                        password = "",
                        totpRequestId = null,
                        connected = true,
                        connectionLabel = "Connecte ${result.session.userHexId}",
                        lastResult = "Connexion reussie"
                    )
                    loadSpacesInternal()
                }
                is AjaxLoginResult.TotpRequired -> {
                    // The request id stays in state until a later success clears it, and
                    // submitTotp needs it.
                    state = state.copy(
                        totpRequestId = result.requestId,
                        connectionLabel = "2FA requise",
                        lastResult = "Code 2FA requis"
                    )
                }
                is AjaxLoginResult.Failure -> {
                    state = state.copy(
                        connected = false,
                        connectionLabel = "Echec",
                        lastResult = result.message
                    )
                }
            }
        }
    }

    fun submitTotp() {
        val requestId = state.totpRequestId
        // A missing request id or an empty code returns without any message to the user.
        if (requestId.isNullOrBlank() || state.totp.isBlank()) return

        launchBusy("Validation 2FA...") {
            when (val result = authRepository.loginTotp(state.email, requestId, state.totp)) {
                is AjaxLoginResult.Success -> {
                    state = state.copy(
                        password = "",
                        totp = "",
                        totpRequestId = null,
                        connected = true,
                        connectionLabel = "Connecte ${result.session.userHexId}",
                        lastResult = "2FA validee"
                    )
                    loadSpacesInternal()
                }
                is AjaxLoginResult.TotpRequired -> {
                    state = state.copy(lastResult = "2FA encore requise")
                }
                is AjaxLoginResult.Failure -> {
                    state = state.copy(lastResult = result.message)
                }
            }
        }
    }

    fun refreshSpaces() {
        launchBusy("Lecture espaces Ajax...") {
            loadSpacesInternal()
        }
    }

    fun refreshLocation() {
        scope.launch {
            val fix = withContext(Dispatchers.IO) {
                // A cached recent fix is preferred, and the last known location is loaded only
                // when no cached fix exists.
                locationManager.peekRecentFix() ?: locationManager.loadRecentLastKnown()
            }
            // For example, an accuracy of 12.7 shows "+/- 12 m", and a fix with no accuracy shows
            // "+/- 0 m".
            state = state.copy(
                currentLocationLabel = if (fix == null) {
                    "GPS indisponible"
                } else {
                    "GPS disponible +/- ${fix.accuracy?.toInt() ?: 0} m"
                }
            )
        }
    }

    fun testPanic(useLocation: Boolean) {
        val selectedSpace = state.selectedSpace
        // The selection is checked before launching, so a missing space never shows the busy
        // state.
        if (selectedSpace == null) {
            state = state.copy(lastResult = "Selectionner un espace Ajax")
            return
        }

        launchBusy("Envoi Panic Ajax...") {
            val location = if (useLocation) {
                // Even when location is requested, the result is null if no fix exists, and the
                // history item then records withLocation as false.
                withContext(Dispatchers.IO) { locationManager.peekRecentFix() ?: locationManager.loadRecentLastKnown() }?.let {
                    AjaxPanicLocation.fromFix(it)
                }
            } else {
                null
            }

            val source = "ajax_bridge_debug_button"
            // A failed trigger is still recorded in the history with its status
            val result = try {
                panicRepository.triggerPanicFromExternalSource(source, location)
            } catch (error: AjaxBridgeException) {
                error.status
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the job stops without recording a history item.
                throw cancelled
            } catch (error: Exception) {
                // Any other error is stored as ERROR so the attempt still appears in the history.
                AjaxPanicStatus.ERROR
            }
            val message = result.userLabel()
            val item = AjaxTestHistoryItem(
                at = System.currentTimeMillis(),
                source = source,
                spaceId = selectedSpace.id,
                spaceName = selectedSpace.name,
                withLocation = location != null,
                status = result,
                detail = message
            )
            // History is appended in storage and then read back, so the state shows exactly what
            // was persisted.
            storage.appendHistory(item)
            state = state.copy(
                lastResult = message,
                history = storage.loadHistory(),
                currentLocationLabel = location?.let { "GPS disponible +/- ${it.accuracy?.toInt() ?: 0} m" } ?: state.currentLocationLabel
            )
        }
    }

    fun logout() {
        // Only the local session is cleared; nothing here cancels actions that are still running.
        sessionManager.clear()
        state = state.copy(
            connected = false,
            connectionLabel = "Deconnecte",
            spaces = emptyList(),
            selectedSpaceId = null,
            lastResult = "Session locale effacee"
        )
    }

    private suspend fun loadSpacesInternal() {
        val spaces = spacesRepository.listSpaces()
        // Example: with "b" selected and spaces [a, b], "b" stays selected; with "c" selected, "a"
        // is chosen; with no spaces, null is stored.
        val selection = state.selectedSpaceId?.takeIf { selected -> spaces.any { it.id == selected } }
            ?: spaces.firstOrNull()?.id
        storage.selectedSpaceId = selection
        state = state.copy(
            spaces = spaces,
            selectedSpaceId = selection,
            lastResult = if (spaces.isEmpty()) "Aucun espace Ajax" else "${spaces.size} espace(s) Ajax"
        )
    }

    /**
     * Every async action goes through here so busy is always reset in finally, even on
     * cancellation. Errors become a user message instead of escaping the supervisor scope.
     */
    private fun launchBusy(label: String, block: suspend () -> Unit) {
        scope.launch {
            state = state.copy(busy = true, lastResult = label)
            try {
                block()
            } catch (error: AjaxBridgeException) {
                // The status's own label is shown instead of the exception message.
                state = state.copy(lastResult = error.status.userLabel())
            } catch (error: Exception) {
                state = state.copy(lastResult = error.message ?: "Erreur Ajax")
            } finally {
                // This runs after success, after a caught error and after cancellation, so busy
                // cannot stay set.
                state = state.copy(busy = false)
            }
        }
    }
}
