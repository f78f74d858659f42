/*
 * Draws one row per safe zone, with dividers between rows. Each row shows the zone's icon, label,
 * address and radius, plus an options menu. The zone's type is matched against SafeZoneTypeOptions
 * to pick the icon and a fallback label. The mutable states given to the constructor are not read
 * here. They are passed, with the zone and the syncing flag, to ReperesMenuContent, which also
 * gets a close callback from ReperesMenu.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.network.SafeZone

internal class ReperesZoneRowsContent(private val safeZones: List<SafeZone>, private val syncing: Boolean, private val preview: MutableState<SafeZone?>, private val editedZone: MutableState<SafeZone?>, private val showEditor: MutableState<Boolean>, private val pendingDeletion: MutableState<SafeZone?>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
                    safeZones.forEachIndexed { index, zone ->
                        if (index > 0) {
                            HorizontalDivider(color = panelBorder)
                        }
                        // A zone whose type matches no option falls back to the last entry of
                        // SafeZoneTypeOptions, which then supplies both the icon and the label.
                        val option = SafeZoneTypeOptions.firstOrNull { it.type == zone.zoneType }
                            ?: SafeZoneTypeOptions.last()
                        // A stored label that is empty or only whitespace is replaced by the
                        // option's label.
                        val zoneLabel = zone.label.ifBlank { option.label }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ReperesIcon(option.icon)
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 10.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = zoneLabel,
                                    color = AppInk,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // A null address shows a fixed placeholder, and a long address is
                                // cut to two lines with an ellipsis.
                                Text(
                                    text = zone.address ?: "Position enregistrée",
                                    color = textSoft,
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The radius is printed as stored, so 150 gives "Rayon 150 m".
                                Text(
                                    text = "Rayon ${zone.radiusMeters} m",
                                    color = reperesLight,
                                    fontSize = 12.sp
                                )
                            }
                            // The menu's accessibility description includes the displayed label,
                            // so each row's menu can be told apart.
                            ReperesMenu(
                                contentDescription = "Options de $zoneLabel",
                                content = { close -> ReperesMenuContent(zone, syncing, preview, editedZone, showEditor, pendingDeletion, close) }
                            )
                        }
                    }
    }
}
