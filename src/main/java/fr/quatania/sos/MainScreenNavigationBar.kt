/*
 * Fills a navigation bar row with one item for each known tab found in visibleTabs. Items always
 * appear in the fixed order HOME, HISTORY, ESCORT, REPERES, SETTINGS, whatever the order of the
 * list. Each item is highlighted when it equals selectedTab and sends its own tab to openTab on
 * click. The caller changes the selection, so the highlight only moves after selectedTab is
 * updated and the bar recomposes. Each tab gets its own accent color through navigationColors.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MainScreenNavigationBar(
    visibleTabs: List<MainAppTab>,
    selectedTab: MainAppTab,
    openTab: (MainAppTab) -> Unit
) {
    // Example: visibleTabs [SETTINGS, HOME] draws HOME first and SETTINGS second, because these
    // checks run in order. A tab listed twice still yields only one item.
    if (visibleTabs.contains(MainAppTab.HOME)) {
        // selected is recomputed on every composition rather than stored, so it always reflects
        // the current selectedTab.
        NavigationBarItem(
            selected = selectedTab == MainAppTab.HOME,
            onClick = { openTab(MainAppTab.HOME) },
            icon = { Icon(Icons.Outlined.Home, null) },
            label = { Text("Aide") },
            colors = navigationColors(helpBlue)
        )
    }
    if (visibleTabs.contains(MainAppTab.HISTORY)) {
        NavigationBarItem(
            selected = selectedTab == MainAppTab.HISTORY,
            onClick = { openTab(MainAppTab.HISTORY) },
            icon = { Icon(Icons.Outlined.List, null) },
            label = { Text("Historique") },
            colors = navigationColors(historyAccentBlue)
        )
    }
    if (visibleTabs.contains(MainAppTab.ESCORT)) {
        NavigationBarItem(
            selected = selectedTab == MainAppTab.ESCORT,
            onClick = { openTab(MainAppTab.ESCORT) },
            icon = { Icon(Icons.Outlined.Person, null) },
            label = { Text("Escorte") },
            colors = navigationColors(escortBlue)
        )
    }
    if (visibleTabs.contains(MainAppTab.REPERES)) {
        NavigationBarItem(
            selected = selectedTab == MainAppTab.REPERES,
            onClick = { openTab(MainAppTab.REPERES) },
            icon = { Icon(Icons.Outlined.LocationOn, null) },
            label = { Text("Repères") },
            colors = navigationColors(reperesIndigo)
        )
    }
    // If visibleTabs holds none of these five tabs, the row stays empty and nothing can be
    // clicked.
    if (visibleTabs.contains(MainAppTab.SETTINGS)) {
        NavigationBarItem(
            selected = selectedTab == MainAppTab.SETTINGS,
            onClick = { openTab(MainAppTab.SETTINGS) },
            icon = { Icon(Icons.Outlined.Settings, null) },
            label = { Text("Paramètres") },
            colors = navigationColors(settingsViolet)
        )
    }
}
