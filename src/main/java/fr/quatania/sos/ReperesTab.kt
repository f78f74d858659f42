package fr.quatania.sos

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.SafeZone
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/** The landmarks tab ("Repères"): the safe zones kept by the centre, then the trusted contacts. */
@Composable
internal fun ReperesTab(
    isActivated: Boolean,
    safeZones: List<SafeZone>,
    safeZonesSyncing: Boolean,
    latitude: Double?,
    longitude: Double?,
    onSafeZonesRefresh: () -> Unit,
    onSafeZoneCreate: (SafeZoneDraft) -> Unit,
    onSafeZoneDelete: (String) -> Unit,
    onAddressSearch: suspend (String, Double?, Double?) -> List<AddressSuggestion>,
    emergencyContacts: String,
    onContactsSave: (String) -> Unit,
) {
    val selectedSection = remember(calculation = NewSelectedSectionState)
    val preview = remember { mutableStateOf<SafeZone?>(null) }
    val editedZone = remember { mutableStateOf<SafeZone?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val pendingDeletion = remember { mutableStateOf<SafeZone?>(null) }
    LaunchedEffect(isActivated) { if (isActivated) onSafeZonesRefresh() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TabRow(selectedTabIndex = selectedSection.intValue) {
            Tab(selected = selectedSection.intValue == 0, onClick = SelectSafeZonesSection(selectedSection), text = { Text("Lieux sûrs") })
            Tab(selected = selectedSection.intValue == 1, onClick = SelectTrustedContactsSection(selectedSection), text = { Text("Contacts de confiance") })
        }
        if (selectedSection.intValue == 0) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSafeZonesRefresh, enabled = isActivated && !safeZonesSyncing, modifier = Modifier.weight(1f)) { Text("Actualiser") }
                Button(onClick = OpenNewZoneEditor(editedZone, showEditor), enabled = isActivated && !safeZonesSyncing, modifier = Modifier.weight(1f)) { Text("Ajouter") }
            }
            if (!isActivated) Text("Activez le téléphone pour enregistrer des lieux sûrs.", color = textSoft)
            if (safeZones.isEmpty()) {
                ReperesEmptyMessage(safeZonesSyncing)
            } else {
                ReperesZoneRowsContent(safeZones, safeZonesSyncing, preview, editedZone, showEditor, pendingDeletion)(this)
            }
        } else {
            TrustedContactsSection(emergencyContacts, onContactsSave)
        }
    }

    if (showEditor.value) SafeZoneEditor(editedZone.value, latitude, longitude, onAddressSearch, { showEditor.value = false }) { draft ->
        showEditor.value = false
        onSafeZoneCreate(draft)
    }
    pendingDeletion.value?.let { zone ->
        AlertDialog(
            onDismissRequest = CancelZoneDeletion(pendingDeletion),
            title = { Text("Supprimer ce lieu sûr ?") },
            text = { Text(zone.label) },
            confirmButton = { TextButton(onClick = ConfirmZoneDeletion(onSafeZoneDelete, zone, pendingDeletion)) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = CancelZoneDeletion(pendingDeletion)) { Text("Annuler") } },
        )
    }
    preview.value?.let { zone ->
        Dialog(onDismissRequest = ClearPreviewAction(preview)) {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(zone.label, color = AppInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("${zone.address ?: "Position enregistrée"} · rayon ${zone.radiusMeters} m", color = textSoft)
                    NativeDestinationPicker(zone.latitude, zone.longitude, NoOpDoubleCallback)
                    TextButton(onClick = ClearPreviewAction(preview)) { Text("Fermer") }
                }
            }
        }
    }
}

/** The zone editor in its dialog, its state seeded from [zone] (null for a new zone); typed addresses are searched. */
@Composable
private fun SafeZoneEditor(
    zone: SafeZone?,
    latitude: Double?,
    longitude: Double?,
    onAddressSearch: suspend (String, Double?, Double?) -> List<AddressSuggestion>,
    onDismiss: () -> Unit,
    onCreate: (SafeZoneDraft) -> Unit,
) {
    val customName = remember { mutableStateOf(zone?.label.orEmpty()) }
    val selectedType = remember { mutableStateOf(zone?.zoneType ?: ManualSafeZoneTypeOptions.first().type) }
    val address = remember { mutableStateOf(zone?.address.orEmpty()) }
    val selectedAddress = remember { mutableStateOf(zone?.address.orEmpty()) }
    val zoneLat = remember { mutableStateOf(zone?.latitude?.toString().orEmpty()) }
    val zoneLng = remember { mutableStateOf(zone?.longitude?.toString().orEmpty()) }
    val suggestions = remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    val searchFailed = remember { mutableStateOf(false) }
    val radius = remember { mutableIntStateOf(zone?.radiusMeters ?: SafeZoneRadii[1]) }
    // A typed address, once it stops changing, is searched near the phone; a chosen one is not.
    LaunchedEffect(address.value) {
        val query = address.value.trim()
        if (query.length < 3 || query == selectedAddress.value) return@LaunchedEffect
        delay(400)
        runCatching { onAddressSearch(query, latitude, longitude) }
            .onSuccess { suggestions.value = it; searchFailed.value = false }
            .onFailure { suggestions.value = emptyList(); searchFailed.value = true }
    }
    val selectedOption = SafeZoneTypeOptions.firstOrNull { it.type == selectedType.value } ?: SafeZoneTypeOptions.last()
    Dialog(onDismissRequest = onDismiss) {
        Card {
            SafeZoneEditorDialogContent(
                zone, latitude, longitude, customName, selectedType, address, selectedAddress, zoneLat, zoneLng,
                suggestions, searchFailed, radius, onDismiss, onCreate, selectedOption,
            )(this)
        }
    }
}

/** The round badge of a zone's type. */
@Composable
internal fun ReperesIcon(icon: ImageVector) {
    Box(Modifier.size(36.dp).background(reperesIndigo, CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
    }
}

/** A row's "more" button and its menu; the content gets the menu's close action. */
@Composable
internal fun ReperesMenu(contentDescription: String, content: @Composable ColumnScope.(close: () -> Unit) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = contentDescription) }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) { content(this) { expanded.value = false } }
    }
}

private fun parseTrustedContacts(json: String): List<TrustedContact> {
    val items = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
    return (0 until items.length()).mapNotNull { index ->
        val item = items.optJSONObject(index) ?: return@mapNotNull null
        TrustedContact(
            name = item.optString("name"),
            phone = item.optString("phone"),
            message = item.optString("message"),
            relation = item.optString("relation").ifBlank { null },
            note = item.optString("note").ifBlank { null },
        )
    }
}

private fun trustedContactsJson(contacts: List<TrustedContact>): String = JSONArray(
    contacts.map {
        JSONObject().put("name", it.name).put("phone", it.phone).put("message", it.message)
            .put("relation", it.relation).put("note", it.note)
    },
).toString()

/** The trusted contacts: each change is saved at once; a call is confirmed, then handed to the dialer. */
@Composable
private fun TrustedContactsSection(emergencyContacts: String, onContactsSave: (String) -> Unit) {
    val contacts = remember(emergencyContacts) { parseTrustedContacts(emergencyContacts) }
    // -2: no editor; -1: a new contact; otherwise the index of the contact edited.
    val editing = remember { TrustedContactsEditing() }
    val deleteIndex = remember { TrustedContactsDeleteIndex() }
    val pendingCall = remember { TrustedContactsPendingCall() }
    val context = LocalContext.current
    if (contacts.isEmpty()) Text("Aucun contact de confiance.", color = textSoft)
    contacts.forEachIndexed { index, contact ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(contact.name, color = AppInk, fontWeight = FontWeight.Bold)
                Text(listOfNotNull(contact.phone, contact.relation).joinToString(" · "), color = textSoft, fontSize = 13.sp)
            }
            IconButton(onClick = { pendingCall.value = contact.phone }) { Icon(Icons.Filled.Call, "Appeler ${contact.name}") }
            IconButton(onClick = { editing.intValue = index }) { Icon(Icons.Filled.Edit, "Modifier ${contact.name}") }
            IconButton(onClick = { deleteIndex.intValue = index }) { Icon(Icons.Filled.Delete, "Supprimer ${contact.name}") }
        }
    }
    Button(onClick = { editing.intValue = -1 }, modifier = Modifier.fillMaxWidth()) { Text("Ajouter un contact") }

    if (editing.intValue >= -1) {
        val edited = contacts.getOrNull(editing.intValue)
        val name = remember { mutableStateOf(edited?.name.orEmpty()) }
        val phone = remember { mutableStateOf(edited?.phone.orEmpty()) }
        val relation = remember { mutableStateOf(edited?.relation.orEmpty()) }
        val message = remember { mutableStateOf(edited?.message.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editing.intValue = -2 },
            title = { Text(if (edited == null) "Nouveau contact" else "Modifier le contact") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Nom") }, singleLine = true)
                    OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Téléphone") }, singleLine = true)
                    OutlinedTextField(relation.value, { relation.value = it }, label = { Text("Lien") }, singleLine = true)
                    OutlinedTextField(message.value, { message.value = it }, label = { Text("Message") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val contact = TrustedContact(name.value.trim(), phone.value.trim(), message.value.trim(), relation.value.trim().ifBlank { null }, edited?.note)
                    onContactsSave(trustedContactsJson(if (edited == null) contacts + contact else contacts.map { if (it === edited) contact else it }))
                    editing.intValue = -2
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { editing.intValue = -2 }) { Text("Annuler") } },
        )
    }
    contacts.getOrNull(deleteIndex.intValue)?.let { contact ->
        AlertDialog(
            onDismissRequest = { deleteIndex.intValue = -1 },
            title = { Text("Supprimer ce contact ?") },
            text = { Text(contact.name) },
            confirmButton = {
                TextButton(onClick = {
                    val removed = deleteIndex.intValue
                    deleteIndex.intValue = -1
                    onContactsSave(trustedContactsJson(contacts.filterIndexed { index, _ -> index != removed }))
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { deleteIndex.intValue = -1 }) { Text("Annuler") } },
        )
    }
    pendingCall.value?.let { number ->
        AlertDialog(
            onDismissRequest = { pendingCall.value = null },
            title = { Text("Appeler $number ?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingCall.value = null
                    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
                }) { Text("Appeler") }
            },
            dismissButton = { TextButton(onClick = { pendingCall.value = null }) { Text("Annuler") } },
        )
    }
}
