package fr.quatania.sos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.SafeZone

/** The landmarks tab ("Repères"): safe zones and contacts; its content is the Repères issue's. */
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
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("Repères")
    }
}
