package fr.quatania.sos.ble.wkf300

import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Stateless screen: everything it shows comes from snapshot, scanning and discoveredDevices, and
 * user actions only reach the caller through the callbacks. Switches and lists therefore change
 * only when the caller supplies new values. For example, tapping the Ajax switch calls
 * onAjaxPanicEnabledChange(true), but the switch stays off until a new snapshot arrives with
 * ajaxPanicEnabled = true.
 */
@Composable
fun Wkf300SettingsScreen(
    snapshot: Wkf300Snapshot,
    scanning: Boolean,
    discoveredDevices: List<Wkf300ScanResult>,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onAssociate: (Wkf300ScanResult) -> Unit,
    onForget: (String) -> Unit,
    onProfileEnabledChange: (String, Boolean) -> Unit,
    onAjaxPanicEnabledChange: (Boolean) -> Unit,
    onOpenAjaxSettings: () -> Unit
) {
    // The battery-optimization check is read again on each recomposition and is neither remembered
    // nor observed. After the user grants the exemption in system settings, the card updates only
    // when this screen recomposes for some other reason.
    val context = LocalContext.current
    val powerManager = context.getSystemService(PowerManager::class.java)
    // Comparing with == true makes a null PowerManager count as restricted, so the warning icon
    // and the grant button are shown in that case.
    val batteryUnrestricted = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true

    // verticalScroll lets the cards, including one card per profile, exceed the screen height;
    // spacedBy puts 14dp between consecutive cards.
    Column(
        modifier = Modifier
            .background(Color(0xFF070B10))
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = WkfTextSoft)
            }
            Spacer(modifier = Modifier.width(6.dp))
            Column {
                Text("WKF300", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Advertising Eddystone UID", color = WkfTextSoft, fontSize = 13.sp)
            }
        }

        // Status card: a fixed header line, then the current connection state turned into a label
        // by connectionLabel.
        WkfCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF67D391))
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("WKF300 commande par dashboard", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        "Le centre active ou desactive ce module pour ce client.",
                        color = WkfTextSoft,
                        fontSize = 12.sp
                    )
                }
            }
            HorizontalDivider(color = WkfDivider)
            WkfInfo("Etat", connectionLabel(snapshot.connectionState))
        }

        // Ajax card: the subtitle text and the switch position both come from the same
        // snapshot.ajaxPanicEnabled flag, so they cannot disagree.
        WkfCard {
            WkfSwitchRow(
                title = "Envoyer Panic Ajax",
                subtitle = if (snapshot.ajaxPanicEnabled) {
                    "WKF300 declenche aussi Ajax avec GPS si disponible"
                } else {
                    "Desactive: WKF300 garde seulement le SOS SafeReturn"
                },
                checked = snapshot.ajaxPanicEnabled,
                onCheckedChange = onAjaxPanicEnabledChange
            )
            // This button stays enabled whether or not the Ajax switch is on.
            Button(
                onClick = onOpenAjaxSettings,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A))
            ) {
                Text("Associer Ajax")
            }
            Text("Ajax reste lie au WKF300 SafeReturn et reste desactivable ici.", color = WkfTextSoft, fontSize = 12.sp)
        }

        WkfCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (batteryUnrestricted) Icons.Default.CheckCircle else Icons.Default.Warning,
                    contentDescription = null,
                    tint = if (batteryUnrestricted) Color(0xFF67D391) else Color(0xFFFFB55A)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ecran eteint", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        if (batteryUnrestricted) "Batterie sans restriction." else "Desactivez l'optimisation batterie.",
                        color = WkfTextSoft,
                        fontSize = 12.sp
                    )
                }
            }
            // The grant button appears only while the app is still restricted.
            // IgnoreBatteryOptimizationAction(context) is evaluated during composition, and the
            // value it returns is used as the click handler.
            if (!batteryUnrestricted) {
                Button(
                    onClick = IgnoreBatteryOptimizationAction(context),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A))
                ) {
                    Text("Autoriser activite permanente")
                }
            }
        }

        WkfCard {
            // Disabled when the module is off (snapshot.enabled false) or a scan is already
            // running, so onScan cannot be triggered twice for the same scan.
            Button(
                onClick = onScan,
                modifier = Modifier.fillMaxWidth(),
                enabled = snapshot.enabled && !scanning,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A))
            ) {
                // While scanning, a small spinner is placed before the label inside the button,
                // which is disabled at the same time.
                if (scanning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("Scanner")
            }

            // The hint shows only while a scan runs and nothing has been found yet; it disappears
            // as soon as discoveredDevices has one entry.
            if (scanning && discoveredDevices.isEmpty()) {
                Text("Faites un appui long sur le WKF300.", color = WkfTextSoft, fontSize = 12.sp)
            }
            // A divider is drawn before every item except the first, so three devices get two
            // dividers.
            discoveredDevices.forEachIndexed { index, device ->
                if (index > 0) HorizontalDivider(color = WkfDivider)
                // Each lambda captures its own device, so Associer passes exactly the scan result
                // shown in that row.
                WkfDetectedDevice(device = device, onAssociate = { onAssociate(device) })
            }
        }

        // Each stored profile gets its own card. The profile id is the key passed to the
        // enable-switch and forget callbacks, so both act on that profile alone.
        snapshot.profiles.forEach { profile ->
            WkfCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Icon and tint are chosen independently: the icon follows profile.enabled and
                    // the tint follows isRecentlySeen. A disabled profile seen recently therefore
                    // shows BluetoothDisabled in the highlight tint.
                    Icon(
                        if (profile.enabled) Icons.Default.Bluetooth else Icons.Default.BluetoothDisabled,
                        contentDescription = null,
                        tint = if (isRecentlySeen(profile)) Color(0xFF67D391) else Color(0xFF8FC7FF)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(profile.customName, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(profile.deviceAddress, color = WkfTextSoft, fontSize = 11.sp)
                    }
                    // The switch position comes only from profile.enabled. Its handler is built
                    // from onProfileEnabledChange and this profile.
                    Switch(
                        checked = profile.enabled,
                        onCheckedChange = ProfileEnabledToggleAction(onProfileEnabledChange, profile)
                    )
                }
                HorizontalDivider(color = WkfDivider)
                WkfInfo("Namespace", profile.namespace)
                WkfInfo("Prefix", profile.instancePrefix)
                WkfInfo("Instance", profile.lastKnownInstanceId)
                // A null rssi shows "Non lu"; a reading of -67 shows "-67 dBm".
                WkfInfo("RSSI", profile.rssi?.let { "$it dBm" } ?: "Non lu")
                // A lastSeenAt of 0 or less displays "Jamais" (see formatWkfTime).
                WkfInfo("Derniere detection", formatWkfTime(profile.lastSeenAt))
                // The forget handler is built from onForget and this profile. The card stays on
                // screen until the caller removes the profile from the snapshot.
                TextButton(onClick = ForgetProfileAction(onForget, profile)) {
                    Text("Oublier")
                }
            }
        }
    }
}

/**
 * Row for one scan result showing its raw address, namespace, instance and RSSI. Associer only
 * calls onAssociate; the row stays until the caller changes discoveredDevices.
 */
@Composable
private fun WkfDetectedDevice(
    device: Wkf300ScanResult,
    onAssociate: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Bluetooth, contentDescription = null, tint = Color(0xFF8FC7FF))
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("WKF300 detecte", color = Color.White, fontWeight = FontWeight.Bold)
            Text("Adresse : ${device.deviceAddress}", color = WkfTextSoft, fontSize = 12.sp)
            Text("Namespace : ${device.namespace}", color = WkfTextSoft, fontSize = 12.sp)
            Text("Instance : ${device.instanceId}", color = WkfTextSoft, fontSize = 12.sp)
            Text("RSSI : ${device.rssi} dBm", color = WkfTextSoft, fontSize = 12.sp)
        }
        TextButton(onClick = onAssociate) {
            Text("Associer")
        }
    }
}

/**
 * Common card container. The content lambda runs in ColumnScope, so callers can use
 * Modifier.weight and other column-scoped modifiers. Children get 14dp of padding and 10dp spacing
 * between them.
 */
@Composable
private fun WkfCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111820))
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * Toggle row used by the Ajax card. The shield icon is tinted by the same checked value that
 * drives the switch, so both always match.
 */
@Composable
private fun WkfSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.Shield,
            contentDescription = null,
            tint = if (checked) Color(0xFF67D391) else WkfTextSoft
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            Text(subtitle, color = WkfTextSoft, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Label on the left, value pushed to the right edge by SpaceBetween within the full row width.
 */
@Composable
private fun WkfInfo(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = WkfTextSoft, fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The when has no else branch, so adding a constant to Wkf300ConnectionState fails to compile
 * until a label is added here.
 */
private fun connectionLabel(state: Wkf300ConnectionState): String {
    return when (state) {
        Wkf300ConnectionState.DISABLED -> "Desactive"
        Wkf300ConnectionState.NOT_ASSOCIATED -> "Non associe"
        Wkf300ConnectionState.SCANNING -> "Scan en cours"
        Wkf300ConnectionState.DETECTED -> "Detecte"
        Wkf300ConnectionState.MISSING -> "Non detecte"
        Wkf300ConnectionState.CRITICAL_MISSING -> "Absent 15 min"
    }
}

/**
 * True only when lastSeenAt is positive and no more than MISSING_AFTER_MS milliseconds have
 * passed. Zero means never seen and gives false. A lastSeenAt later than the current clock gives a
 * negative difference, so it counts as recent. Example: lastSeenAt = now − 1000 is recent whenever
 * MISSING_AFTER_MS is at least 1000.
 */
private fun isRecentlySeen(profile: Wkf300DeviceProfile): Boolean {
    return profile.lastSeenAt > 0L && System.currentTimeMillis() - profile.lastSeenAt <= Wkf300Constants.MISSING_AFTER_MS
}

/**
 * Zero or negative means never seen. Other values are epoch milliseconds shown in the device's
 * current time zone, without a year. Example: 86_400_000 with a UTC system zone gives "02/01
 * 00:00". A new formatter is created on each call.
 */
private fun formatWkfTime(value: Long): String {
    if (value <= 0L) return "Jamais"
    val formatter = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochMilli(value))
}

/**
 * Shared secondary-text and divider colors used across all cards on this screen.
 */
private val WkfTextSoft = Color(0xFF9EA9B5)
private val WkfDivider = Color(0x223E4A56)
