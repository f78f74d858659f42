/*
 * Renders the body of a dialog that creates or edits a safe zone and passes the result to the
 * caller as a SafeZoneDraft. Every editable value lives in a MutableState holder supplied by the
 * caller, so this class reads and writes shared state but never owns or resets it. Coordinates
 * reach the same zoneLat and zoneLng strings from two sources, a chosen address suggestion or a
 * tap on the map picker, and are wiped when the address text is edited away from the chosen
 * suggestion. The save button unlocks only once both strings parse as numbers, and it then builds
 * the draft from the current state values.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.SafeZone

/**
 * zone is null when adding and non-null when editing; its id is the only part of it copied into
 * the draft. latitude and longitude only seed the map position and are never saved.
 */
internal class SafeZoneEditorDialogContent(
    private val zone: SafeZone?,
    private val latitude: Double?,
    private val longitude: Double?,
    private val customName: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val address: MutableState<String>,
    private val selectedAddress: MutableState<String>,
    private val zoneLat: MutableState<String>,
    private val zoneLng: MutableState<String>,
    private val suggestions: MutableState<List<AddressSuggestion>>,
    private val searchFailed: MutableState<Boolean>,
    private val radius: MutableIntState,
    private val onDismiss: () -> Unit,
    private val onCreate: (SafeZoneDraft) -> Unit,
    private val selectedOption: SafeZoneTypeOption
) {

    // Card content of the safe zone editor dialog; the card scope itself is not used.
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The map falls back to the given position while no coordinates are typed or picked.
        val safeLat = zoneLat.value.replace(',', '.').toDoubleOrNull() ?: latitude
        // The comma is swapped for a dot so that input such as "43,95" parses as 43.95; an empty
        // or unparsable string falls back to the given position, which may itself be null.
        val safeLng = zoneLng.value.replace(',', '.').toDoubleOrNull() ?: longitude
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(if (zone == null) "Ajouter un lieu sûr" else "Modifier le lieu sûr", color = AppInk, fontSize = 21.sp, fontWeight = FontWeight.Black)
            OutlinedTextField(
                value = customName.value,
                onValueChange = CustomNameChangeHandler(customName),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom du lieu") },
                singleLine = true
            )
            Text(
                text = "Type",
                color = textSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // Lays the type buttons out two per row, so five options give rows of 2, 2 and 1; with
            // weight(1f), a lone last button stretches across the whole row.
            ManualSafeZoneTypeOptions.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A button is highlighted when its type equals selectedType; clicking it sets
                    // only the type and leaves the name field untouched.
                    rowItems.forEach { option ->
                        Button(
                            onClick = SelectSafeZoneTypeAction(option, selectedType),
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = if (selectedType.value == option.type) reperesIndigo else appearanceColor(Color(0xFF172236), LightSubtle)),
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp)
                        ) { SafeZoneTypeButtonContent(option) }
                    }
                }
            }
            OutlinedTextField(
                value = address.value,
                // Once the text differs from the last chosen suggestion, both the selection and the
                // coordinates are cleared, which disables saving until a new suggestion or map pick.
                onValueChange = SafeZoneAddressChangeHandler(address, selectedAddress, zoneLat, zoneLng)::invoke,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Adresse") },
                leadingIcon = { Text("📍", modifier = Modifier.padding(horizontal = 12.dp)) },
                shape = RoundedCornerShape(14.dp)
            )
            // Choosing a suggestion sets address and selectedAddress to the same label, so the
            // check in the address field keeps the coordinates until the text changes. Emptying
            // the list hides these buttons.
            suggestions.value.forEach { item ->
                Button(
                    onClick = SafeZoneSuggestionSelected(item, address, selectedAddress, zoneLat, zoneLng, suggestions)::invoke,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF111B29), LightSubtle))
                ) { SafeZoneSuggestionRowContent(item) }
            }
            // Only shows a hint here; searchFailed is read, never set, by this class.
            if (searchFailed.value) {
                Text("Recherche indisponible. Placez le repere sur la carte.", color = appearanceColor(Color(0xFFFFC46B), LightAmber), fontSize = 12.sp)
            }
            // The picker centres on the typed, picked or fallback position. A pick writes the
            // coordinates but leaves address and selectedAddress as they were, so a later edit of
            // the address text clears the picked point.
            NativeDestinationPicker(
                initialLatitude = safeLat,
                initialLongitude = safeLng,
                onLocationSelected = SafeZoneLocationPickedHandler(zoneLat, zoneLng)::invoke
            )
            Text("Rayon", color = textSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The highlighted button is the one whose value equals radius. If radius matches
                // none of them, no button is highlighted.
                SafeZoneRadii.forEach { option ->
                    Button(
                        onClick = SafeZoneRadiusSelected(option, radius)::invoke,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = if (radius.intValue == option) reperesIndigo else appearanceColor(Color(0xFF172236), LightSubtle)),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp)
                    ) { SafeZoneRadiusLabel(option) }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancelling only calls onDismiss; the caller's state keeps whatever was typed.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF303946), LightSubtle))
                ) { Text("Annuler") }
                // A blank name becomes selectedOption.label and a blank address is sent as null.
                Button(
                    onClick = SafeZoneCreateAction(onCreate, zone, zoneLat, zoneLng, selectedType, customName, selectedOption, address, radius)::invoke,
                    modifier = Modifier.weight(1f),
                    // Saving needs coordinates that were typed or picked, not the fallback position.
                    enabled = zoneLat.value.replace(',', '.').toDoubleOrNull() != null && zoneLng.value.replace(',', '.').toDoubleOrNull() != null,
                    colors = ButtonDefaults.buttonColors(containerColor = reperesIndigo)
                ) { Text("Enregistrer") }
            }
        }
    }
}
