package fr.quatania.sos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/** A kind of safe zone: the type the centre stores, its label and its icon. */
data class SafeZoneTypeOption(val type: String, val label: String, val icon: ImageVector)

/** The types a user can give a zone; the last one, "OTHER", is also the fallback for unknown types. */
val ManualSafeZoneTypeOptions = listOf(
    SafeZoneTypeOption("HOME", "Domicile", Icons.Filled.Home),
    SafeZoneTypeOption("WORK", "Travail", Icons.Filled.Work),
    SafeZoneTypeOption("SCHOOL", "École", Icons.Filled.School),
    SafeZoneTypeOption("FAMILY", "Famille", Icons.Filled.People),
    SafeZoneTypeOption("OTHER", "Autre", Icons.Filled.Place),
)

/** Every type a listed zone may carry. */
val SafeZoneTypeOptions = ManualSafeZoneTypeOptions

/** The radii offered for a zone, in metres. */
val SafeZoneRadii = listOf(100, 200, 500, 1000)
