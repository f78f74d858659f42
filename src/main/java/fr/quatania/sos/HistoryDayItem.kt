/*
 * Builds the list entry for one day of the history journal, reading and writing state it shares
 * with its caller. The caller supplies the day-grouped rows, a map of expanded days, the current
 * date and a holder for the opened row, then invokes the instance once per list index. Rows that
 * have a kind go into a card where a tap stores that row in the opened holder. Rows without a kind
 * sit behind a header whose tap flips that day's flag in the expanded map, and the next
 * recomposition shows or hides them.
 */
package fr.quatania.sos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

/** Renders one day of the journal: its title, its main entries and its technical entries. */
internal class HistoryDayItem(
    private val items: List<Map.Entry<LocalDate, List<HistoryJournalRow>>>,
    private val expandedDays: SnapshotStateMap<LocalDate, Boolean>,
    private val today: LocalDate,
    private val opened: MutableState<HistoryJournalRow?>,
) {
    /**
     * Must be called during composition, and index must be a valid position in items, because
     * items[index] throws otherwise.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val day: Map.Entry<LocalDate, List<HistoryJournalRow>> = items[index]
        val date: LocalDate = day.key
        val rows: List<HistoryJournalRow> = day.value
        // These two filters split the rows by whether kind is set and keep their original order,
        // so every row lands in exactly one group.
        val primaryRows: List<HistoryJournalRow> = rows.filter { it.kind != null }
        val technicalRows: List<HistoryJournalRow> = rows.filter { it.kind == null }
        // A day with no entry in the map counts as collapsed, so days start folded. Reading the
        // snapshot map here also makes this recompose when the flag changes.
        val expanded: Boolean = expandedDays[date] == true
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(space = 10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is picked by comparing the date with today: the same day gives
            // "Aujourd’hui", the day before gives "Hier", and any other date is formatted with
            // JournalDate. For example, if today is 10 March, 9 March shows "Hier".
            Text(
                text = if (date == today)
                    "Aujourd’hui"
                else
                    if (date == today.minusDays(1))
                        "Hier"
                    else
                        if (date == null)
                            "Date inconnue"
                        else
                            date.format(JournalDate),
                color = JournalMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A day with no primary rows gets no card at all.
            if (primaryRows.isNotEmpty()) {
                JournalCard {
                    // Dividers go only between entries because position 0 is skipped, so three
                    // rows get two dividers.
                    primaryRows.forEachIndexed { position, row ->
                        if (position > 0) {
                            HorizontalDivider(color = JournalBorder)
                        }
                        // The tap only stores the row in opened; whatever reads that state decides
                        // what happens next.
                        Box(modifier = Modifier.clickable { opened.value = row }) {
                            JournalStep(row.latest, true)
                        }
                    }
                }
            }
            // The technical card appears only when at least one row lacks a kind.
            if (technicalRows.isNotEmpty()) {
                JournalCard {
                    // Header row toggles whether the technical entries of this day are shown
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) { expandedDays[date] = !expanded }
                            .defaultMinSize(minHeight = 56.dp)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(space = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        JournalIcon(Icons.Default.Settings)
                        Text(
                            text = "Journaux techniques",
                            modifier = Modifier.weight(1f),
                            color = JournalText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The singular form is used only for a count of one, so 1 gives "1 entrée"
                        // and 3 gives "3 entrées". A count of zero never reaches here because of
                        // the check above.
                        Text(
                            text = if (technicalRows.size == 1) "1 entrée" else "${technicalRows.size} entrées",
                            color = JournalMuted,
                            fontSize = 12.sp,
                        )
                        // The arrow and its description follow the current state: up with
                        // "Réduire" when expanded, down with "Afficher" when collapsed.
                        Icon(
                            imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            contentDescription = if (expanded) "Réduire" else "Afficher",
                            modifier = Modifier.size(18.dp),
                            tint = JournalMuted,
                        )
                    }
                    if (expanded) {
                        for (row in technicalRows) {
                            // Every expanded entry is preceded by a divider, which also separates
                            // the first entry from the header.
                            HorizontalDivider(color = JournalBorder)
                            JournalStep(row.latest, false)
                        }
                    }
                }
            }
        }
    }
}
