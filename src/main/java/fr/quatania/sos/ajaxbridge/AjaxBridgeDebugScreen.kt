/*
 * Renders a Compose debug screen for an Ajax session. A view model, created once per composition,
 * supplies the state and the actions, and AjaxBridgeDebugContent lays them out in four cards:
 * login with optional TOTP, space selection, location and panic test, and result history. Every
 * user action goes back through a view model method reference, while the panic confirmation flag
 * and the send-location checkbox stay as local UI state. A panic is sent only after a three-second
 * hold on the red button opens a dialog and the user confirms there.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Secondary text color shared by labels, hints and subtitles across all cards.
 */
private val AjaxTextSoft = Color(0xFF9EA9B5)

/**
 * Divider color drawn between rows in the space list and the history list; its low alpha byte
 * keeps it faint.
 */
private val AjaxDivider = Color(0x223E4A56)

@Composable
fun AjaxBridgeDebugScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember with no keys keeps one AjaxBridgeViewModel across recompositions; a new one is
    // built only when the screen re-enters composition.
    val viewModel = remember { AjaxBridgeViewModel(context) }
    // Keyed on Unit so the effect runs once; onDispose calls clear when the screen leaves
    // composition, pairing with the remember above.
    DisposableEffect(Unit) {
        onDispose { viewModel.clear() }
    }

    // Method references are passed instead of the view model, so the content composable sees only
    // state and callbacks.
    AjaxBridgeDebugContent(
        state = viewModel.state,
        onBack = onBack,
        onEmail = viewModel::setEmail,
        onPassword = viewModel::setPassword,
        onTotp = viewModel::setTotp,
        onLogin = viewModel::login,
        onTotpSubmit = viewModel::submitTotp,
        onRefreshSpaces = viewModel::refreshSpaces,
        onRefreshLocation = viewModel::refreshLocation,
        onSelectSpace = viewModel::selectSpace,
        onTestPanic = viewModel::testPanic,
        onLogout = viewModel::logout
    )
}

@Composable
private fun AjaxBridgeDebugContent(
    state: AjaxBridgeState,
    onBack: () -> Unit,
    onEmail: (String) -> Unit,
    onPassword: (String) -> Unit,
    onTotp: (String) -> Unit,
    onLogin: () -> Unit,
    onTotpSubmit: () -> Unit,
    onRefreshSpaces: () -> Unit,
    onRefreshLocation: () -> Unit,
    onSelectSpace: (String) -> Unit,
    onTestPanic: (Boolean) -> Unit,
    onLogout: () -> Unit
) {
    // Drives the AlertDialog at the end; it becomes true only through the three-second hold, never
    // through a plain tap.
    var confirm by remember { mutableStateOf(false) }
    // Kept locally rather than in the view model, so the checkbox resets whenever this composable
    // leaves composition; it is read only when the dialog's confirm button fires.
    var sendLocation by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the 18 dp padding scrolls with the content instead
    // of staying fixed.
    Column(
        Modifier.background(Color(0xFF070B10)).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Retour", tint = Color.White) }
            Spacer(Modifier.width(6.dp))
            Column {
                Text("Module Ajax WKF300", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Session Ajax utilisee par le WKF300 SafeReturn", color = AjaxTextSoft, fontSize = 13.sp)
            }
        }

        AjaxCard {
            AjaxInfo("Etat", state.connectionLabel)
            // Every input and button in this card is disabled while state.busy is true, so a
            // second request cannot start while one is still in flight.
            OutlinedTextField(
                value = state.email,
                onValueChange = onEmail,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("Email Ajax") }
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = onPassword,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("Mot de passe Ajax") },
                visualTransformation = PasswordVisualTransformation()
            )
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy
            ) { Text("Se connecter") }

            // The TOTP field and its submit button appear only while state.totpRequestId is
            // non-null, and they vanish as soon as it returns to null.
            if (state.totpRequestId != null) {
                OutlinedTextField(
                    value = state.totp,
                    onValueChange = onTotp,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text("Code TOTP") }
                )
                Button(
                    onClick = onTotpSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy
                ) { Text("Valider le code") }
            }

            TextButton(
                onClick = onLogout,
                enabled = !state.busy
            ) { Text("Oublier cette session de test") }
        }

        AjaxCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Espaces Ajax", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
                // Refreshing needs both a connected session and no request in flight.
                IconButton(onClick = onRefreshSpaces, enabled = state.connected && !state.busy) {
                    Icon(Icons.Default.Refresh, "Rafraichir les espaces")
                }
            }
            if (state.spaces.isEmpty()) Text("Aucun espace charge", color = AjaxTextSoft)
            // A divider is drawn before every row except the first, so n spaces give n - 1
            // dividers.
            state.spaces.forEachIndexed { index, space ->
                if (index > 0) HorizontalDivider(color = AjaxDivider)
                // The whole row and its checkbox both call onSelectSpace with the same id. The
                // checkbox is checked only when that id equals state.selectedSpaceId, so at most
                // one row shows as selected.
                val rowModifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { onSelectSpace(space.id) }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = rowModifier
                ) {
                    Icon(Icons.Default.Security, null, tint = Color(0xFF8FC7FF))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(space.name, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(space.id, color = AjaxTextSoft, fontSize = 11.sp)
                        // The hub line is skipped when hubId is empty or only whitespace.
                        if (space.hubId.isNotBlank()) Text("Hub ${space.hubId}", color = AjaxTextSoft, fontSize = 11.sp)
                    }
                    Checkbox(checked = state.selectedSpaceId == space.id, onCheckedChange = { onSelectSpace(space.id) })
                }
            }
        }

        AjaxCard {
            AjaxInfo("Position GPS", state.currentLocationLabel)
            Button(
                onClick = onRefreshLocation,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A))
            ) { Text("Actualiser ma position") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = sendLocation, onCheckedChange = { sendLocation = it })
                Text("Envoyer latitude/longitude si disponible", color = Color.White)
            }
            // onClick is empty, so a plain tap does nothing and only pointerHold3Seconds can open
            // the confirmation. The hold detector is attached under the same three conditions that
            // enable the button: connected, a space selected, and not busy.
            Button(
                onClick = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerHold3Seconds(
                        enabled = state.connected && state.selectedSpaceId != null && !state.busy,
                        onHeld = { confirm = true }
                    ),
                enabled = state.connected && !state.busy && state.selectedSpaceId != null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB6313B))
            ) { Text("APPUI LONG 3 S - TEST PANIQUE") }
            Text("Appui long 3 secondes avant confirmation.", color = AjaxTextSoft, fontSize = 12.sp)
        }

        AjaxCard {
            AjaxInfo("Dernier resultat", state.lastResult)
            // Each history entry prints its time, space name and status label on one line, then
            // whether GPS was included; dividers separate entries as in the space list.
            state.history.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(color = AjaxDivider)
                Text("${formatAjaxTime(item.at)} - ${item.spaceName} - ${item.status.userLabel()}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(if (item.withLocation) "Avec GPS" else "Sans GPS", color = AjaxTextSoft, fontSize = 11.sp)
            }
        }
    }

    // Confirming clears the flag before calling onTestPanic with the current sendLocation value;
    // dismissing the dialog or pressing Annuler only clears it.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    onTestPanic(sendLocation)
                }) { Text("Envoyer panique") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Annuler") } },
            title = { Text("Confirmer une panique Ajax") },
            text = { Text("Le signal sera envoye pour l'espace selectionne.") }
        )
    }
}

// Calls onHeld once a press has been held for three seconds without release.
private fun Modifier.pointerHold3Seconds(enabled: Boolean, onHeld: () -> Unit): Modifier {
    // When disabled, the modifier is returned unchanged, so no pointer handler is installed at
    // all.
    if (!enabled) return this
    return this.then(
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets the hold start even if the Button's own press
                // handling has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // The block returns true if the pointer goes up or the gesture is cancelled within
                // 3000 ms, and withTimeoutOrNull gives null if the time runs out. Only null
                // therefore means the press was held, and a cancellation counts the same as a
                // release.
                val released = withTimeoutOrNull(3000L) {
                    waitForUpOrCancellation()
                    true
                }
                // onHeld fires while the finger is still down. awaitEachGesture then waits for
                // every pointer to lift before it looks for the next press, so one hold triggers
                // at most once.
                if (released == null) onHeld()
            }
        }
    )
}

@Composable
private fun AjaxCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111820))
    ) {
        // Children are stacked with 10 dp gaps inside 14 dp padding; the caller's ColumnScope
        // content is handed straight to this Column.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
private fun AjaxInfo(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right, and Alignment.Top
    // keeps them level when the value wraps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = AjaxTextSoft, fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun formatAjaxTime(value: Long): String {
    // A zero or negative timestamp means there is no event yet and shows "Jamais"; for example, 0
    // gives "Jamais" rather than a formatted epoch.
    if (value <= 0L) return "Jamais"
    // Otherwise the epoch milliseconds are shown as day/month and 24-hour time in the device's
    // default zone, without the year.
    return DateTimeFormatter.ofPattern("dd/MM HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(value))
}
