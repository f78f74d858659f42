/*
 * Renders the settings screen for an external BLE button. All displayed data comes from a
 * SafeeCaseSnapshot, the scanning flag and the discovered list, and every user action is passed
 * out through a callback. The only state the screen keeps itself is the flag that shows the
 * test-confirmation dialog. SafeeCaseSettingsScreen stacks four SafeeCard sections filled with
 * SafeeInfoRow, SafeeSwitchRow and SafeePlainInfo rows. connectionLabel, bondLabel and
 * formatSafeeTime turn the snapshot's raw enum, int and epoch values into French labels, so the
 * screen changes only when the caller supplies a new snapshot.
 */
package fr.quatania.sos.ble.safee

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import fr.quatania.sos.ble.wkf300.BackIcon

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun SafeeCaseSettingsScreen(
    snapshot: SafeeCaseSnapshot,
    scanning: Boolean,
    discoveredDevices: List<SafeeCaseScanResult>,
    onBack: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onSupervisionChange: (Boolean) -> Unit,
    onScan: () -> Unit,
    onAssociate: (SafeeCaseScanResult) -> Unit,
    onForget: () -> Unit,
    onTestTrigger: () -> Unit
) {
    // Remembered so the dialog flag survives recomposition. It is local to this composition and
    // resets to false when the screen leaves it.
    val confirmTest = remember { mutableStateOf(false) }
    // Modifier order matters: the background is applied before the scroll so it fills the
    // viewport, while the padding comes after the scroll so it moves with the content.
    Column(
        modifier = Modifier
            .background(Color(0xFF070B10))
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            Spacer(Modifier.width(6.dp))
            Column {
                Text("Safee Case", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Bouton externe dedie", color = SafeeTextSoft, fontSize = 13.sp)
            }
        }
        SafeeCard {
            // The enabled state is shown read-only here: this row has no switch, and the icon tint
            // and check mark turn on only when snapshot.enabled is true.
            SafeeInfoRow(Icons.Filled.Shield, "Safee Case commande par dashboard", if (snapshot.enabled) "Module autorise par le centre" else "En attente synchro centre", snapshot.enabled)
            HorizontalDivider(color = SafeeDivider)
            // The switch shows snapshot.supervisionEnabled, so its position changes only after the
            // caller handles onSupervisionChange and passes back an updated snapshot.
            SafeeSwitchRow(Icons.Filled.Warning, "Supervision perte bouton", "Absence longue historisee apres 15 min", snapshot.supervisionEnabled, onSupervisionChange)
        }
        SafeeCard {
            // The Bluetooth icon and the active styling both require CONNECTED; every other state,
            // including CONNECTING, shows the disabled icon.
            SafeeInfoRow(if (snapshot.connectionState == SafeeCaseConnectionState.CONNECTED) Icons.Filled.Bluetooth else Icons.Filled.BluetoothDisabled, "Etat connexion", connectionLabel(snapshot.connectionState), snapshot.connectionState == SafeeCaseConnectionState.CONNECTED)
            HorizontalDivider(color = SafeeDivider)
            SafeeInfoRow(Icons.Filled.Bluetooth, "Nom du bouton", snapshot.deviceName ?: "Non associe")
            SafeePlainInfo("Adresse", snapshot.deviceAddress ?: "Non associee")
            SafeePlainInfo("Bond Android", bondLabel(snapshot.bondState))
            // A null battery shows "Non lue"; a value of 80 renders as "80 %".
            SafeePlainInfo("Batterie", snapshot.batteryPercent?.let { "$it %" } ?: "Non lue")
            SafeePlainInfo("Firmware", snapshot.firmwareVersion ?: "Non lu")
            SafeePlainInfo("Etat alarme", snapshot.alarmState ?: "Non lu")
            SafeePlainInfo("Etat silencieux", snapshot.silentState ?: "Non lu")
            // A lastSeenAt of zero or less is shown as "Jamais" by formatSafeeTime.
            SafeePlainInfo("Derniere detection", formatSafeeTime(snapshot.lastSeenAt))
        }
        SafeeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Scanning is blocked until the module is enabled and also while a scan is
                // running, so repeated taps cannot start overlapping scans.
                Button(onClick = onScan, modifier = Modifier.weight(1f), enabled = snapshot.enabled && !scanning, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A))) {
                    Text(if (scanning) "Scan Safee Case..." else "Associer Safee Case")
                }
            }
            if (discoveredDevices.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // A divider is drawn before every row except the first, so three results produce
                // two dividers.
                discoveredDevices.forEachIndexed { index, result ->
                    if (index > 0) HorizontalDivider(color = SafeeDivider)
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Bluetooth, null, tint = Color(0xFF8FC7FF))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(result.deviceName, color = Color.White, fontWeight = FontWeight.Bold)
                            Text(
                                "${result.deviceAddress} - ${result.rssi} dBm",
                                color = SafeeTextSoft,
                                fontSize = 12.sp
                            )
                            // The extra line appears only for results whose serviceUuidMatched
                            // flag is true; other results show just the name and the address with
                            // RSSI.
                            if (result.serviceUuidMatched) {
                                Text("Service FF00 reconnu", color = Color(0xFF67D391), fontSize = 12.sp)
                            }
                        }
                        // The handler is built from this iteration's result, so each Associer
                        // button passes its own device to onAssociate.
                        TextButton(onClick = safeeCaseAssociateAction(onAssociate, result)) { Text("Associer") }
                    }
                }
            }
        }
        SafeeCard {
            // The test needs both an enabled module and an associated address. The button does not
            // call onTestTrigger directly: its handler is built from confirmTest, and the trigger
            // runs only from the dialog's confirm button.
            Button(onClick = safeeCaseOpenConfirm(confirmTest), modifier = Modifier.fillMaxWidth(), enabled = snapshot.enabled && snapshot.deviceAddress != null, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB6313B))) { Text("Tester le bouton / lancer SOS") }
            Spacer(Modifier.height(10.dp))
            // Forgetting needs only an associated address, so it stays available even while the
            // module is not enabled.
            Button(onClick = onForget, modifier = Modifier.fillMaxWidth(), enabled = snapshot.deviceAddress != null, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF222B34))) { Text("Oublier") }
        }
    }
    // The dialog is composed outside the scrolling Column and only while confirmTest is true.
    // onDismissRequest uses the same cancel handler as Annuler, so dismissing outside the dialog
    // behaves the same as cancelling.
    if (confirmTest.value) {
        AlertDialog(
            onDismissRequest = safeeCaseCancelConfirm(confirmTest),
            confirmButton = { TextButton(onClick = safeeCaseConfirmTrigger(onTestTrigger, confirmTest)) { Text("Confirmer") } },
            dismissButton = { TextButton(onClick = safeeCaseCancelConfirm(confirmTest)) { Text("Annuler") } },
            title = { Text("Lancer le test bouton ?") },
            text = { Text("Le centre distant et les autres appareils associes seront notifies.") }
        )
    }
}

@Composable
private fun SafeeCard(content: @Composable ColumnScope.() -> Unit) {
    // Gives every section the same full-width card with 8 dp corners. The content lambda runs in a
    // ColumnScope that uses 14 dp padding and 10 dp spacing between children.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111820))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
private fun SafeeSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon turns green only while checked; otherwise it uses the muted text color.
        Icon(icon, null, tint = if (checked) Color(0xFF67D391) else SafeeTextSoft)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            Text(subtitle, color = SafeeTextSoft, fontSize = 12.sp)
        }
        // The row keeps no state of its own, so the Switch reflects only the caller's checked
        // value.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun SafeeInfoRow(
    icon: ImageVector,
    label: String,
    value: String,
    active: Boolean = false
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // active picks a green tint and adds a trailing check icon. It defaults to false, which
        // gives a blue icon and no check.
        Icon(icon, null, tint = if (active) Color(0xFF67D391) else Color(0xFF8FC7FF))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = SafeeTextSoft, fontSize = 12.sp)
            Text(value, color = Color.White, fontWeight = FontWeight.Bold)
        }
        if (active) Icon(Icons.Filled.CheckCircle, null, tint = Color(0xFF67D391))
    }
}

@Composable
private fun SafeePlainInfo(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right. Top alignment keeps
    // both aligned to the first line if the value wraps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = SafeeTextSoft, fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Because this when is an expression over the enum, adding a SafeeCaseConnectionState value
 * without a label here fails compilation.
 */
private fun connectionLabel(state: SafeeCaseConnectionState): String = when (state) {
    SafeeCaseConnectionState.DISABLED -> "Desactive"
    SafeeCaseConnectionState.NOT_ASSOCIATED -> "Non associe"
    SafeeCaseConnectionState.SCANNING -> "Scan en cours"
    SafeeCaseConnectionState.DETECTED -> "Detecte"
    SafeeCaseConnectionState.CONNECTING -> "Connexion"
    SafeeCaseConnectionState.CONNECTED -> "Connecte"
    SafeeCaseConnectionState.UNAVAILABLE -> "Indisponible"
    SafeeCaseConnectionState.ERROR -> "Erreur"
}

/**
 * Maps Android's BluetoothDevice bond-state constants to labels; any other integer shows
 * "Inconnu".
 */
private fun bondLabel(state: Int): String = when (state) {
    BluetoothDevice.BOND_BONDED -> "Associe Android"
    BluetoothDevice.BOND_BONDING -> "Association en cours"
    BluetoothDevice.BOND_NONE -> "Non associe Android"
    else -> "Inconnu"
}

private fun formatSafeeTime(value: Long): String {
    // Zero or negative timestamps count as never seen.
    if (value <= 0L) return "Jamais"
    // Formats epoch milliseconds in the device's time zone as day/month and 24-hour time, without
    // a year. For example, 60000 in a UTC zone gives "01/01 00:01".
    return DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(value))
}

/**
 * Muted text color shared by labels, subtitles and the inactive switch icon.
 */
private val SafeeTextSoft = Color(0xFF9EA9B5)
/**
 * Divider color with a low alpha byte, so the dividers appear faint against the card background.
 */
private val SafeeDivider = Color(0x223E4A56)
