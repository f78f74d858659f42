/*
 * Renders the escort destination form: a free label, an address search field with suggestion
 * buttons, a map picker, a button to save the destination as a favorite, and the alert margin
 * field. Every value lives in a MutableState passed in by the caller, so this composable only
 * reads and writes them, and the caller's search and start logic see the same values. Coordinates
 * are kept as strings and parsed again wherever needed, with a comma accepted as the decimal
 * separator. Tapping the map fills destinationLat and destinationLng, and a label plus those two
 * values enables the save button.
 */
package fr.quatania.sos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.network.AddressSuggestion
import java.util.UUID

/**
 * The caller owns all of these states. Clearing or resetting the form is done by writing to them,
 * not inside this function.
 */
@Composable
fun ColumnScope.EscortTabContent(
    latitude: Double?,
    longitude: Double?,
    onFavoriteSave: (EscortFavoriteAddress) -> Unit,
    label: MutableState<String>,
    address: MutableState<String>,
    selectedAddress: MutableState<String>,
    addressSuggestions: MutableState<List<AddressSuggestion>>,
    destinationLat: MutableState<String>,
    destinationLng: MutableState<String>,
    addressSearchFailed: MutableState<Boolean>,
    margin: MutableState<String>
) {
    OutlinedTextField(
        value = label.value,
        onValueChange = {
            label.value = it
        },
        label = { Text("Destination") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = address.value,
        onValueChange = {
            address.value = it
            // Editing the text drops the previously chosen suggestion
            if (it.trim() != selectedAddress.value.trim()) {
                // Trimmed comparison: if the selection is "10 Rue A", typing "10 Rue A " keeps it,
                // but any other change clears it.
                selectedAddress.value = ""
            }
        },
        label = { Text("Adresse d'arrivee recherchee") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    )
    // Adds one full-width button per current suggestion. Its click handler is built by
    // EscortSuggestionPickAction from that suggestion and the shared states.
    addressSuggestions.value.forEach { suggestion ->
        Button(
            onClick = EscortSuggestionPickAction(suggestion, address, selectedAddress, destinationLat, destinationLng, addressSuggestions),
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF182231), LightSubtle)),
            shape = RoundedCornerShape(12.dp)
        ) {
            // Long suggestion labels are cut to two lines so the list stays compact.
            Text(suggestion.label, maxLines = 2)
        }
    }
    // Shown only while the caller sets addressSearchFailed to true. The map picker below is still
    // available.
    if (addressSearchFailed.value) {
        Text(
            "Recherche d'adresse temporairement indisponible. Vous pouvez placer le repere sur la carte.",
            color = appearanceColor(Color(0xFFFFC46B), LightAmber),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
    Spacer(Modifier.height(10.dp))
    // A typed value such as "48,85" is read as 48.85. An empty or unparsable field falls back to
    // the current position, which may itself be null. Map picks are written back with toString,
    // which always uses a dot, so they parse on the next recomposition.
    NativeDestinationPicker(
        initialLatitude = destinationLat.value.replace(',', '.').toDoubleOrNull() ?: latitude,
        initialLongitude = destinationLng.value.replace(',', '.').toDoubleOrNull() ?: longitude,
        onLocationSelected = { pickedLatitude, pickedLongitude ->
            destinationLat.value = pickedLatitude.toString()
            destinationLng.value = pickedLongitude.toString()
        }
    )
    Text(
        "Touchez la carte pour placer précisément la destination.",
        color = textSoft,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 6.dp)
    )
    // Example: label "Maison", lat "48,85", lng "2.35" enables saving; a blank label or an empty
    // coordinate disables it.
    val canSaveFavorite = label.value.isNotBlank() &&
        destinationLat.value.replace(',', '.').toDoubleOrNull() != null &&
        destinationLng.value.replace(',', '.').toDoubleOrNull() != null
    Button(
        onClick = {
            onFavoriteSave(EscortFavoriteAddress(UUID.randomUUID().toString(), label.value.trim(), address.value.trim(), destinationLat.value.replace(',', '.').toDouble(), destinationLng.value.replace(',', '.').toDouble()))
        },
        enabled = canSaveFavorite,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF172236), LightSubtle)),
        border = BorderStroke(1.dp, escortBlue.copy(alpha = 0.55f))
    ) {
        Icon(Icons.Default.Bookmark, null)
        Spacer(Modifier.width(8.dp))
        Text("SAUVEGARDER COMME ADRESSE FAVORITE")
    }
    Spacer(Modifier.height(10.dp))
    // Keeps only digits and at most three of them, so "1a25b9" becomes "125". The 1 to 120 clamp
    // and the default of 10 are applied by EscortTabStartAction.
    OutlinedTextField(
        value = margin.value,
        onValueChange = {
            margin.value = it.filter { ch -> ch.isDigit() }.take(3)
        },
        label = { Text("Marge avant alerte automatique (minutes)") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    )
}
