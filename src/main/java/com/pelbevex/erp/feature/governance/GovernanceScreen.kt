/*
 * Government platforms: countries by region ("Countries"), the platforms of one country grouped
 * by GovernanceGroups and filtered by sector ("Country:xx"), and the platforms the user pinned
 * ("Pins", kept in SharedPreferences). A platform opens in the browser; a sector with no listed
 * platform offers its search links instead. Icons are the hosts' favicons through GovIcons.
 */
package com.pelbevex.erp.feature.governance

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Agriculture
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Mosque
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.Diversity3
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.GovernanceCountries
import com.pelbevex.erp.data.model.GovernanceGroups
import com.pelbevex.erp.data.model.GovernancePlatform
import com.pelbevex.erp.data.model.GovernancePlatforms
import com.pelbevex.erp.data.model.GovernanceRegions
import com.pelbevex.erp.data.model.GovernanceSectors
import com.pelbevex.erp.ui.theme.toned

/**
 * These are getters, so toned runs on every read instead of once at load.
 */
internal val ink: Color get() = toned(0xFF1F1E1DL)
internal val muted: Color get() = toned(0xFF65676BL)

/** One icon per sector key of GovernanceSectors. */
internal val SectorIcons: Map<String, ImageVector> = mapOf(
    "services" to Icons.Default.AccountBalance, "travel" to Icons.Default.Flight, "visas" to Icons.Default.Badge,
    "investment" to Icons.Default.TrendingUp, "trade" to Icons.Default.Storefront, "customs" to Icons.Default.LocalShipping,
    "tax" to Icons.Default.Receipt, "labour" to Icons.Default.Work, "companies" to Icons.Default.Business,
    "smes" to Icons.Default.RocketLaunch, "banking" to Icons.Default.AccountBalance, "social" to Icons.Default.Diversity3,
    "foreign" to Icons.Default.Public, "education" to Icons.Default.School, "health" to Icons.Default.LocalHospital,
    "legal" to Icons.Default.Gavel, "realestate" to Icons.Default.Apartment, "transport" to Icons.Default.LocalShipping,
    "security" to Icons.Default.Security, "industry" to Icons.Default.Factory, "agriculture" to Icons.Default.Agriculture,
    "tech" to Icons.Default.Wifi, "standards" to Icons.Default.VerifiedUser, "culture" to Icons.Default.TheaterComedy,
    "religion" to Icons.Default.Mosque, "stats" to Icons.Default.Analytics, "integrity" to Icons.Default.Policy,
)

/**
 * Pins are kept under this key in the "pelbevex_governance" preferences file.
 */
private const val PINS = "pinned"

/**
 * The returned set is copied, so later edits never touch the instance held by SharedPreferences.
 */
private fun pins(context: Context): Set<String> =
    context.getSharedPreferences("pelbevex_governance", Context.MODE_PRIVATE).getStringSet(PINS, emptySet()).orEmpty().toSet()

/**
 * apply() writes in the background; the in-memory state is already updated by then.
 */
private fun savePins(context: Context, ids: Set<String>) =
    context.getSharedPreferences("pelbevex_governance", Context.MODE_PRIVATE).edit().putStringSet(PINS, ids).apply()

/**
 * runCatching swallows the failure when no app can open the link; the new-task flag lets the call
 * work from a non-activity context.
 */
private fun openUrl(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** [page]: "Countries", "Pins" or "Country:<code>". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GovernanceScreen(page: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the route's page, so a new route resets the inner navigation.
    var current by remember(page) { mutableStateOf(page) }
    // Pins are read from storage once; after that, this state is the source and every toggle
    // writes it back.
    var pinned by remember { mutableStateOf(pins(context)) }
    var query by remember { mutableStateOf("") }
    // Keyed on current, so entering another country or page resets the sector filter to all.
    var sector by remember(current) { mutableStateOf(GovernanceSectors.ALL) }
    // Only a page that starts with "Country:" yields a country; everything after the prefix is the
    // code passed to GovernanceCountries.
    val country = current.removePrefix("Country:").takeIf { current.startsWith("Country:") }?.let { GovernanceCountries.of(it) }
    // Toggling adds the id when it is absent and removes it when it is present, then persists the
    // whole set.
    fun togglePin(p: GovernancePlatform) {
        pinned = if (p.id in pinned) pinned - p.id else pinned + p.id
        savePins(context, pinned)
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(country?.let { "${it.flag} ${it.arabicName}" } ?: if (current == "Pins") "المنصات المثبتة" else "المنصات الحكومية") },
            navigationIcon = { IconButton(onClick = { if (country != null) current = "Countries" else onBack() }, content = ComposableSingletons.backIcon) },
            actions = { IconButton(onClick = { current = if (current == "Pins") "Countries" else "Pins" }) { Icon(Icons.Default.PushPin, "المثبتة") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 12.dp)) {
            // The clear button appears only while there is text to clear.
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(vertical = 6.dp), singleLine = true,
                placeholder = { Text("بحث") },
                trailingIcon = if (query.isNotEmpty()) ({ IconButton(onClick = { query = "" }, content = ComposableSingletons.clearIcon) }) else null)
            // A country page takes priority, then the pins page; anything else shows the region
            // list.
            when {
                country != null -> {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        item {
                            // The "all" chip is highlighted only while no sector is chosen.
                            Surface(shape = MaterialTheme.shapes.medium, color = if (sector == GovernanceSectors.ALL) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                                modifier = Modifier.clickable { sector = GovernanceSectors.ALL }, content = ComposableSingletons.allSectorsChip)
                        }
                        items(GovernanceSectors.all, key = { it.key }) { s ->
                            val on = s.key == sector
                            // Each sector chip shows how many of the country's platforms serve it,
                            // before the search text is applied.
                            val n = GovernancePlatforms.of(country).count { GovernanceSectors.serves(it, s) }
                            Surface(shape = MaterialTheme.shapes.medium, color = if (on) ink else MaterialTheme.colorScheme.surfaceVariant,
                                modifier = Modifier.clickable { sector = if (on) GovernanceSectors.ALL else s.key }) {
                                SectorsSheetItem(s.key, on, s, n)
                            }
                        }
                    }
                    val chosen = GovernanceSectors.of(sector)
                    // A null chosen keeps every platform. Search text matches either name or the
                    // purpose, ignoring case; sortedBy is stable, so platforms keep their listed
                    // order within a group.
                    val list = GovernancePlatforms.of(country)
                        .filter { chosen == null || GovernanceSectors.serves(it, chosen) }
                        .filter { query.isBlank() || "${it.arabicName} ${it.englishName} ${it.purpose}".contains(query, true) }
                        .sortedBy { GovernanceGroups.rank(it.group) }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                        items(list, key = { it.id }) { p -> PlatformRow(p, p.id in pinned, { togglePin(p) }) { openUrl(context, p.url) } }
                        // A chosen sector's search links follow its platforms, keyed by label, so
                        // the labels must be unique within a sector.
                        if (chosen != null) items(chosen.searches, key = { it.first }) { (label, template) ->
                            Text("بحث: $label", color = ink, modifier = Modifier.fillMaxWidth().clickable {
                                openUrl(context, GovernanceSectors.searchUrl(country, template))
                            }.padding(10.dp))
                        }
                    }
                }
                // Pins are resolved by id across every country, so a pinned id that no country
                // lists any more is simply not shown.
                current == "Pins" -> {
                    // A country without listed platforms offers its portal (GovernancePlatforms.of), which can be pinned too.
                    val list = GovernanceCountries.all.flatMap { GovernancePlatforms.of(it) }.filter { it.id in pinned }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The hint replaces the list only when nothing pinned is found.
                        if (list.isEmpty()) item(content = ComposableSingletons.pinnedEmptyHint)
                        items(list, key = { it.id }) { p -> PlatformRow(p, true, { togglePin(p) }) { openUrl(context, p.url) } }
                    }
                }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Regions appear in their declared order; a region whose countries all fail
                    // the search gets no header.
                    GovernanceRegions.all.forEach { (region, title) ->
                        val countries = GovernanceCountries.all.filter { it.region == region }
                            .filter { query.isBlank() || it.arabicName.contains(query, true) || it.englishName.contains(query, true) }
                        if (countries.isNotEmpty()) item(key = region) { Text(title, color = muted, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp)) }
                        // Country codes key the rows, so a code may appear in only one region.
                        items(countries, key = { it.code }) { c ->
                            Text("${c.flag}  ${c.arabicName}", color = ink, modifier = Modifier.fillMaxWidth().clickable { current = "Country:${c.code}" }.padding(10.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PlatformRow(p: GovernancePlatform, isPinned: Boolean, onPin: () -> Unit, onOpen: () -> Unit) {
    val context = LocalContext.current
    // A cached icon shows at once; the state is keyed on host, so a reused row does not keep the
    // previous host's icon.
    var icon by remember(p.host) { mutableStateOf<ImageBitmap?>(GovIcons.cached(p.host)) }
    // The load runs only when nothing was cached.
    LaunchedEffect(p.host) { if (icon == null) icon = GovIcons.load(context, p.host) }
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Until an icon loads, or if none can be had, a square in the platform's own colour
            // takes its place.
            icon?.let { Image(it, contentDescription = null, modifier = Modifier.size(32.dp)) }
                ?: Surface(color = Color(p.color), shape = MaterialTheme.shapes.small, modifier = Modifier.size(32.dp)) {}
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(p.arabicName, color = ink, fontWeight = FontWeight.SemiBold)
                // When a platform has no purpose, its host is shown instead.
                Text(p.purpose.ifBlank { p.host }, color = muted, style = MaterialTheme.typography.bodySmall)
            }
            // The filled pin marks a pinned platform, and the outlined pin an unpinned one.
            IconButton(onClick = onPin) { Icon(if (isPinned) Icons.Default.PushPin else Icons.Outlined.PushPin, "تثبيت") }
        }
    }
}
