/*
 * Shows the history tab: activity rows built from history entries, filtered by session kind and by
 * a period ending today, grouped by calendar day in a fixed Paris zone, with a detail sheet for
 * one row. HistoryTab turns the entries into rows, filters and groups them, and draws each day as
 * a header that folds open and closed over a card of rows. Tapping a row sets it as the opened
 * row, which shows its steps in a bottom sheet. The private helpers build each row's title, time
 * summary and status badge, and the overflow menu shares the visible entries as plain text.
 */
package fr.quatania.sos

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixed zone, so day grouping, the "today" test and the shown times do not follow the device's
 * time zone.
 */
private val JournalZone: ZoneId = ZoneId.of("Europe/Paris")
/**
 * Month abbreviations come from the French locale, e.g. "3 mars 2024"-style output for pattern "d
 * MMM yyyy".
 */
internal val JournalDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRANCE)
private val JournalTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)
/**
 * These are getters rather than stored values, so each read calls appearanceColor again and must
 * happen inside a composable.
 */
private val JournalSurface @Composable get() = appearanceColor(Color(0xFF101722), LightCard)
internal val JournalBorder @Composable get() = appearanceColor(Color(0xFF2A3443), LightBorder)
internal val JournalMuted @Composable get() = appearanceColor(Color(0xFFADB8C9), LightMuted)
internal val JournalText @Composable get() = appearanceColor(Color(0xFFF4F6FA), LightInk)
private val JournalSelected @Composable get() = appearanceColor(Color(0xFF363F79), LightViolet)
private val JournalGreen @Composable get() = appearanceColor(Color(0xFF77EB9A), LightGreen)
private val JournalRed @Composable get() = appearanceColor(Color(0xFFFF9B9B), LightRed)
private val JournalAmber @Composable get() = appearanceColor(Color(0xFFF6C576), LightAmber)

/**
 * ModalBottomSheet is still experimental in Material 3, so the function opts in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryTab(entries: List<AppHistoryEntry>) {
    val context = LocalContext.current
    // Kind and period use rememberSaveable and survive activity recreation. The menu, sheets,
    // opened row and folded days use plain remember and reset.
    var selectedKind by rememberSaveable { mutableStateOf<HistorySessionKind?>(null) }
    // The period is held as a state object, not only a delegated property, so the holder itself
    // can be passed to HistoryPeriodOptionClick.
    val selectedPeriodState = rememberSaveable { mutableStateOf(HistoryPeriod.ALL) }
    var selectedPeriod by selectedPeriodState
    var showMenu by remember { mutableStateOf(false) }
    val showPeriodsState = remember { mutableStateOf(false) }
    var showPeriods by showPeriodsState
    var opened by remember { mutableStateOf<HistoryJournalRow?>(null) }
    // A day with no entry counts as expanded, so only days the user has folded are stored; the key
    // may be null for rows without a valid date.
    val expandedDays = remember { mutableStateMapOf<LocalDate?, Boolean>() }
    // Recomputed on every recomposition and used as a remember key, so the filter reruns once the
    // date has changed.
    val today = LocalDate.now(JournalZone)
    val allRows = remember(entries) { historyJournalRows(entries) }
    // Keep rows of the chosen kind whose day lies within the selected period ending today.
    val visibleRows = remember(allRows, selectedKind, selectedPeriod, today) {
        allRows.filter { row ->
            val day = journalDay(row.latest.createdAt)
            // A null day count means no period limit. For a 7-day period with today on the 10th,
            // minusDays(6) gives the 4th, so rows dated the 4th through the 10th pass. Rows with
            // no valid day always pass.
            val daysCount = selectedPeriod.days
            (selectedKind == null || selectedKind == row.kind) && (
                daysCount == null || day == null ||
                    (!day.isBefore(today.minusDays(daysCount - 1L)) && !day.isAfter(today))
                )
        }
    }
    // groupBy keeps keys in first-seen order, so days appear in the order of visibleRows, and all
    // rows without a valid date share one null group.
    val groups = remember(visibleRows) { visibleRows.groupBy { journalDay(it.latest.createdAt) }.entries.toList() }
    LazyColumn(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(
                    appearanceColor(Color(0xFF12182D), LightCanvas),
                    appearanceColor(Color(0xFF090D16), LightCanvas),
                    appearanceColor(Color(0xFF070B12), LightCanvas),
                )
            )
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth().height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Historique", modifier = Modifier.weight(1f), color = JournalText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // The period label opens the period sheet; the 48 dp minimum keeps the touch
                // target usable even for short labels.
                Text(
                    selectedPeriod.label,
                    modifier = Modifier
                        .clickable(role = Role.Button) { showPeriods = true }
                        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                        .wrapContentWidth(Alignment.End),
                    color = appearanceColor(Color(0xFFC4AFFF), LightVioletLight),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Box {
                    IconButton(
                        onClick = { showMenu = true },
                        modifier = Modifier.semantics { role = Role.Button },
                    ) {
                        Icon(Icons.Default.MoreVert, "Options de l’historique")
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Exports the entries of the rows shown right now, so the kind and period
                        // filters apply. The count in the label is rows, not entries.
                        DropdownMenuItem(text = { Text("Exporter visible (${visibleRows.size})") }, onClick = {
                            exportJournal(context, visibleRows.flatMap { it.entries })
                            showMenu = false
                        })
                    }
                }
            }
        }
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The null kind means "Tout" and matches the selectedKind == null branch of the
                // filter, so it shows every kind.
                listOf(null to "Tout", HistorySessionKind.SOS to "SOS", HistorySessionKind.ESCORT to "Escorte", HistorySessionKind.VIGILANCE to "Vigilance").forEach { (kind, label) ->
                    val selected = selectedKind == kind
                    FilterPill(
                        label = label,
                        selected = selected,
                        onClick = { selectedKind = kind },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // With an active period the empty text names that period. With ALL it shows the generic
        // message.
        if (groups.isEmpty()) item {
            Column(Modifier.fillMaxWidth().padding(top = 70.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Aucune activité", color = JournalText, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(
                    if (selectedPeriod == HistoryPeriod.ALL) "Les sessions terminées apparaîtront ici." else "Aucune activité sur ${selectedPeriod.label.lowercase()}.",
                    color = JournalMuted,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Keys stay unique because groupBy merges every null day into one group, which takes the
        // "unknown" key.
        items(groups.size, key = { groups[it].key?.toString() ?: "unknown" }) { index ->
            val group = groups[index]
            val day = group.key
            // Tapping the header stores the opposite of the current state; with no stored value
            // the group counts as open.
            val expanded = expandedDays[day] ?: true
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button) { expandedDays[day] = !expanded }
                    .defaultMinSize(minHeight = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null day is shown as "Date inconnue"; only the current Paris date becomes
                // "Aujourd’hui".
                Text(day?.let { if (it == today) "Aujourd’hui" else it.format(JournalDate) } ?: "Date inconnue", modifier = Modifier.weight(1f), color = JournalText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Icon(if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, if (expanded) "Replier le groupe de dates" else "Déplier le groupe de dates", tint = JournalMuted)
            }
            if (expanded) JournalCard {
                val rowsInDay = group.value
                rowsInDay.forEachIndexed { rowIndex, row ->
                    JournalActivityRow(row, onClick = { opened = row })
                    // Dividers go only between rows, never after the last one in a day.
                    if (rowIndex != rowsInDay.lastIndex) HorizontalDivider(color = JournalBorder)
                }
            }
        }
    }
    // Picking a period is left to HistoryPeriodOptionClick, which gets both state holders; the
    // check mark follows the current selectedPeriod.
    if (showPeriods) ModalBottomSheet(onDismissRequest = { showPeriods = false }, containerColor = JournalSurface) {
        Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 22.dp)) {
            Text("Période", color = JournalText, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            HistoryPeriod.entries.forEach { period ->
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = HistoryPeriodOptionClick(period, selectedPeriodState, showPeriodsState))
                        .defaultMinSize(minHeight = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(period.label, modifier = Modifier.weight(1f), color = JournalText)
                    if (selectedPeriod == period) Icon(Icons.Default.Check, "Sélectionnée", tint = JournalGreen)
                }
            }
        }
    }
    // The detail sheet lists every entry of the row with showDay = true, so each step carries its
    // full date, not only its time. Dismissing it clears the opened row.
    opened?.let { row ->
        ModalBottomSheet(onDismissRequest = { opened = null }, containerColor = JournalSurface) {
            LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
                item {
                    Text(journalTitle(row), color = JournalText, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
                }
                item {
                    JournalCard {
                        row.entries.forEach { entry -> JournalStep(entry, showDay = true) }
                    }
                }
            }
        }
    }
}

/**
 * Shared card frame: full width, rounded 15 dp, journal surface fill and a 1 dp journal border.
 */
@Composable
internal fun JournalCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(containerColor = JournalSurface),
        border = BorderStroke(1.dp, JournalBorder),
        content = content,
    )
}

@Composable
private fun JournalActivityRow(row: HistoryJournalRow, onClick: () -> Unit) {
    // Computed in composition because journalBadge reads composable color getters.
    val badge = journalBadge(row)
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 75.dp)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SOS rows and rows with no kind both get the notification icon.
        JournalIcon(
            when (row.kind) {
                HistorySessionKind.ESCORT -> Icons.Default.DirectionsWalk
                HistorySessionKind.VIGILANCE -> Icons.Default.Shield
                else -> Icons.Default.Notifications
            }
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(journalTitle(row), color = JournalText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(journalSummary(row), color = JournalMuted, fontSize = 13.sp)
            badge?.let { (label, color) ->
                Text(
                    label,
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(color.copy(alpha = 0.13f))
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                )
            }
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = JournalMuted)
    }
}

@Composable
internal fun JournalIcon(icon: ImageVector) {
    Box(
        Modifier.size(39.dp).clip(CircleShape).background(appearanceColor(Color(0xFF1B2332), LightSubtle)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(21.dp), tint = JournalMuted) }
}

@Composable
internal fun JournalStep(entry: AppHistoryEntry, showDay: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(entry.title, color = JournalText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (entry.detail.isNotBlank()) Text(entry.detail, color = JournalMuted, fontSize = 13.sp)
        }
        // showDay picks a full "date · time" stamp. Otherwise only HH:mm is shown.
        Text(if (showDay) journalTimestamp(entry.createdAt) else journalTime(entry.createdAt), color = JournalMuted, fontSize = 12.sp)
    }
}

/**
 * Rows without a session show their latest entry's title. SOS sessions are titled "Demande d’aide"
 * once any entry has type HELP.
 */
private fun journalTitle(row: HistoryJournalRow): String {
    if (row.session == null) return row.latest.title
    return when (row.kind) {
        HistorySessionKind.ESCORT -> row.destination?.let { "Escorte vers $it" } ?: "Escorte"
        HistorySessionKind.VIGILANCE -> "Vigilance"
        HistorySessionKind.SOS -> if (row.entries.any { it.type == "HELP" }) "Demande d’aide" else "SOS"
        null -> row.latest.title
    }
}

/**
 * Example: start 20:05, end 21:17 on one day gives 72 minutes, then "1 h 12", then "20:05 → 21:17
 * · 1 h 12". Across days, both ends carry full timestamps. Under 60 000 ms rounds down to zero
 * minutes, shown as "moins d’une minute".
 */
private fun journalSummary(row: HistoryJournalRow): String {
    val start = row.startedAt
    val end = row.endedAt
    // A missing start or end, a non-positive start, or an end before the start skips the duration.
    // The summary then shows only the start time, or the latest entry's time if there is no start.
    // A non-positive value there shows as "—".
    val time = if (start != null && end != null && start > 0L && end >= start) {
        val minutes = (end - start) / 60_000L
        val duration = when {
            minutes == 0L -> "moins d’une minute"
            minutes < 60L -> "$minutes min"
            else -> "${minutes / 60L} h ${(minutes % 60L).toString().padStart(2, '0')}"
        }
        val sameDay = journalDay(start) == journalDay(end)
        "${if (sameDay) journalTime(start) else journalTimestamp(start)} → ${if (sameDay) journalTime(end) else journalTimestamp(end)} · $duration"
    } else journalTime(start ?: row.latest.createdAt)
    // Only rows without a session add the latest entry's detail after the time.
    return if (row.session == null && row.latest.detail.isNotBlank()) "$time · ${row.latest.detail}" else time
}

/**
 * Rows without a session get a badge only for an ERROR entry. Session rows are judged by the stage
 * of their outcome entry.
 */
@Composable
private fun journalBadge(row: HistoryJournalRow): Pair<String, Color>? {
    if (row.session == null) return if (row.latest.type == "ERROR") "Échec" to JournalRed else null
    // A FINISHED SOS counts as "Sécurité confirmée" only when the outcome entry's type is SAFE.
    // Other finished SOS sessions show "Clôturée", also in green.
    return when (row.outcome?.session?.stage) {
        HistorySessionStage.FINISHED -> when (row.kind) {
            HistorySessionKind.ESCORT -> "Arrivée confirmée" to JournalGreen
            HistorySessionKind.VIGILANCE -> "Terminée" to JournalGreen
            else -> if (row.outcome?.type == "SAFE") "Sécurité confirmée" to JournalGreen else "Clôturée" to JournalGreen
        }
        HistorySessionStage.CANCELLED -> "Annulée" to JournalMuted
        HistorySessionStage.LOCAL_ARRIVAL -> "Synchronisation en attente" to JournalAmber
        else -> when {
            // Order matters: a started ESCORT or VIGILANCE row shows "Départ enregistré" before
            // the SENT check. So "Transmis" can only reach SOS rows, rows with no kind, or rows
            // with no start.
            row.kind != HistorySessionKind.SOS && row.startedAt != null -> "Départ enregistré" to JournalMuted
            row.entries.any { it.session?.stage == HistorySessionStage.SENT } -> "Transmis" to JournalAmber
            row.startedAt != null -> "Demande lancée" to JournalMuted
            else -> null
        }
    }
}

/**
 * Zero or negative epoch milliseconds mean "no date" and give null, which feeds the "Date
 * inconnue" group and label.
 */
private fun journalDay(value: Long): LocalDate? =
    value.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).atZone(JournalZone).toLocalDate() }

private fun journalTime(value: Long): String =
    if (value <= 0L) "—" else Instant.ofEpochMilli(value).atZone(JournalZone).format(JournalTime)

/**
 * Combines the day and the time, e.g. "3 mars 2024 · 20:05", or "Date inconnue" for a non-positive
 * value.
 */
private fun journalTimestamp(value: Long): String =
    journalDay(value)?.let { "${it.format(JournalDate)} · ${journalTime(value)}" } ?: "Date inconnue"

private fun exportJournal(context: Context, entries: List<AppHistoryEntry>) {
    // Lines are sorted newest first. Blank titles or details are dropped before joining, so no
    // empty " · " pieces appear.
    val text = buildString {
        appendLine("Historique SafeReturn")
        entries.sortedByDescending { it.createdAt }.forEach { entry ->
            appendLine(listOf(journalTimestamp(entry.createdAt), entry.title, entry.detail).filter { it.isNotBlank() }.joinToString(" · "))
        }
    }
    // Wraps a plain-text ACTION_SEND in a chooser, so the user picks the target app each time.
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Historique SafeReturn")
        putExtra(Intent.EXTRA_TEXT, text)
    }, "Exporter l’historique"))
}
