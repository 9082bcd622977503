/*
 * Shows a module's hub screen: a white scaffold whose top bar has a back button and a layout
 * toggle, with the body handed to ModuleHubBody along with the actions, the shared layout state
 * and the scaffold padding.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.pelbevex.erp.domain.ModuleCatalog
import com.pelbevex.erp.feature.platforms.globalPlatform
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.CompanySubscription
import com.pelbevex.erp.data.WorkProfile

@Composable
fun ModuleHubScreen(key: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Yields null when no catalog entry has this key, which makes the title fall back.
    val module = ModuleCatalog.all.find { it.key == key }
    // Keyed on key, so the actions are rebuilt only when the module changes, not on every
    // recomposition.
    val actions = remember(key) { hubActions(key) }
    // The same layout state goes to the top-bar button and the body, so a toggle in the bar
    // changes the body.
    val layout = rememberSectionsLayout()
    Scaffold(
        topBar = {
            TopAppBar(
                // Title falls back to the global platform title, then to the raw key
                title = { Text(module?.ar ?: globalPlatform(key)?.title ?: key, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = { SectionsLayoutButton(layout) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SectionsWhite, scrolledContainerColor = SectionsWhite),
            )
        },
        containerColor = SectionsWhite,
    ) { inner ->
        ModuleHubScreenContent(key, layout, actions, onOpen, inner)
    }
}



/*
 * Shows a section's actions in a lazy adaptive grid, drawing each one as a wide row or a compact
 * card depending on the layout state. The caller owns that MutableState, and reading its value
 * here makes the grid recompose when it changes. A click sends the action's routeKey to onOpen.
 */
/*
 * Content of the hub screen: a column with a grid of section actions, each shown
 * as a row or a grid card depending on the chosen layout; a click opens the
 * action's route.
 */
@Composable
private fun ModuleHubScreenContent(
    key: String,
    layout: MutableState<SectionsLayout>,
    actions: List<HubAction>,
    onOpen: (String) -> Unit,
    padding: PaddingValues,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val accent = sectionColor(key)
        // Rows mode uses a 320dp minimum cell width, so a 360dp screen, after 28dp of side
        // padding, has 332dp and gets one column. Grid mode gets four columns there, since
        // 4×72+3×8=312 fits but five columns need 392.
        val minCell = if (layout.value == SectionsLayout.Rows) 320.dp else 72.dp
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minCell),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(if (layout.value == SectionsLayout.Rows) 2.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each item key joins the section key, routeKey and title, so that combination must be
            // unique within the list.
            items(
                actions.size,
                key = { "$key:${actions[it].routeKey}:${actions[it].title}" },
            ) { index ->
                val a = actions[index]
                val c = pageColor(a.title, accent, index)
                if (layout.value == SectionsLayout.Rows) {
                    // remember keyed on onOpen and the action keeps the same click lambda across
                    // recompositions. The icon is passed only when the action is a tile.
                    RowCard(a.title, if (a.tile) a.icon else null, c, onClick = remember(onOpen, a) { { onOpen(a.routeKey) } })
                } else {
                    GridCard(a.title, if (a.tile) a.icon else null, c, onClick = remember(onOpen, a) { { onOpen(a.routeKey) } })
                }
            }
        }
    }
}

/**
 * Returns the catalog's ar text for the module whose key matches, or the key itself when no module
 * matches.
 */
private fun moduleTitle(key: String): String =
    ModuleCatalog.all.firstOrNull { it.key == key }?.ar ?: key

/**
 * Whether the current company subscription allows the given route. Without a subscription every
 * route is allowed.
 */
fun routeAllowedBySubscription(routeKey: String): Boolean {
    if (CompanySubscription.current.value == null) return true
    if (routeKey in setOf("Home", "Dashboard", "Profile", "Settings")) return true
    // POS routes require the POS management feature.
    if (routeKey in setOf("PointOfSale", "PaymentDevices", "PosDiscountTax")
        && !CompanySubscription.allowsFeature("Client.PosManagement")
    ) return false
    if (routeKey == "RealtimeVoice" && !CompanySubscription.allowsFeature("Client.Feature.VoiceAssistant")) return false
    val governed = CompanySubscription.getGovernedSections()
    // Sections that are closed by the subscription and contain the route.
    val closedBy = governed.filter { section ->
        !CompanySubscription.allowsSection(section) && routeAllowedBySubscriptionInSection(routeKey, section)
    }
    // A route that no closed section contains stays open.
    if (closedBy.isEmpty()) return true
    // A route in a closed section stays open if an open section also contains it; for example, a
    // route listed under closed section A and open section B is allowed.
    return governed.any { section ->
        CompanySubscription.allowsSection(section) && routeAllowedBySubscriptionInSection(routeKey, section)
    }
}

/**
 * A route belongs to a section when it is the section key itself or one of that section's hub
 * entries.
 */
private fun routeAllowedBySubscriptionInSection(routeKey: String, section: String): Boolean =
    routeKey == section || moduleHubRouteEntries(section).any { it.routeKey == routeKey }

/**
 * Whether the selected work profile allows the given route. Without selected sections every route
 * is allowed.
 */
fun routeAllowedByWork(routeKey: String): Boolean {
    val sections = WorkProfile.sections()
    if (sections.isEmpty() || routeKey in WorkProfile.always || routeKey in sections) return true
    val moduleKeys = ModuleCatalog.all.map { it.key }
    // A module key that is not among the selected sections is blocked outright.
    if (routeKey in moduleKeys) return false
    val owningModules = moduleKeys.filter { module ->
        moduleHubRouteEntries(module).any { it.routeKey == routeKey }
    }
    // A route that no module lists is allowed, and a shared route is allowed if any module that
    // lists it is selected.
    return owningModules.none() || owningModules.any { it in sections }
}
/**
 * Rebuilds each hub action of the module as a drawer action, carrying the subtitle over as the
 * description.
 */
fun moduleHubRouteEntries(key: String): List<ModuleDrawerAction> =
    hubActions(key).map { action ->
        ModuleDrawerAction(
            title = action.title,
            routeKey = action.routeKey,
            icon = action.icon,
            description = action.subtitle,
            tile = action.tile,
        )
    }
