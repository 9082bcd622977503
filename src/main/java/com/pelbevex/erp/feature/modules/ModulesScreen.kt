/*
 * Shows the sections screen. It has a paged grid of section tiles, filtered by subscription,
 * business profile and work profile, and a page of actions that slides in when a section with
 * several actions is opened. ModulesScreen keeps the open section key in local state and copies it
 * into OpenSection.key, so the last open section comes back on a later visit. SectionsGrid sends
 * taps back through onSectionClick, which does one of three things: it shows a dialog, it leaves
 * through onOpen, or it sets the key that switches AnimatedContent to ModuleActionsPage. Every
 * exit to another destination goes through leaveModules, and the whole screen is laid out
 * right-to-left.
 */
package com.pelbevex.erp.feature.modules

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.CompanySubscription
import com.pelbevex.erp.data.WorkProfile
import com.pelbevex.erp.feature.home.PelbevexPrimaryBottomNavigationBar
import com.pelbevex.erp.feature.home.PrimaryDestination
import com.pelbevex.erp.ui.theme.PelbevexScrollableTabRow
import com.pelbevex.erp.ui.theme.PelbevexTone
import com.pelbevex.erp.ui.theme.toned
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModulesScreen(
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onHome: () -> Unit,
    onInventory: () -> Unit,
    onStore: () -> Unit,
    onAccount: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    // The column count is worked out from the screen width on every recomposition: a 700dp screen
    // gets 5 columns, a 400dp screen gets 3, and 1200dp or more gets 8.
    val columns = when {
        configuration.screenWidthDp >= 1200 -> 8
        configuration.screenWidthDp >= 840 -> 6
        configuration.screenWidthDp >= 600 -> 5
        else -> 3
    }
    val layout = rememberSectionsLayout()
    // When true, both the grid and the action page switch to narrow list rows instead of tiles.
    val rowsView = layout.value == SectionsLayout.Rows
    // A non-null entry here is what shows WindowsSectionDialog, and dismissing the dialog sets it
    // back to null.
    var windowsNotice by remember { mutableStateOf<SectionEntry?>(null) }
    // يستعيد آخر قسم مفتوح إذا كان يعرض أكثر من نشاط واحد.
    var openKey by remember {
        val route = OpenSection.key
        // The saved key is restored only when it resolves to more than one action. A single-action
        // key never shows as a page, so it and an empty key both start on the grid.
        mutableStateOf(if (moduleHubRouteEntries(route).size > 1) route else "")
    }
    // The search covers every group without the plan or profile filters. It yields null when
    // openKey is empty or unknown, which hides the back arrow and keeps the default title.
    val openEntry = sectionGroups.flatMap { it.entries }.firstOrNull { it.key == openKey }

    // The local state and OpenSection.key are always written together, and passing an empty key
    // returns to the grid and forgets the section.
    fun openModule(key: String) {
        openKey = key
        OpenSection.key = key
    }

    // The remembered section is cleared before leaving, so the next visit opens on the grid rather
    // than inside a section.
    fun leaveModules(action: () -> Unit) {
        OpenSection.key = ""
        action()
    }

    fun onSectionClick(entry: SectionEntry) {
        // Entries marked windowsOnly never navigate; they only raise the dialog.
        if (entry.windowsOnly) { windowsNotice = entry; return }
        // أقسام المحركات تُفتح مباشرة. وإلا فإن القسم الذي يعرض نشاطاً واحداً
        // يفتح مسار ذلك النشاط مباشرة.
        val directEngine = entry.key == "Engines" ||
            entry.key == "Courses" ||
            entry.key == "EngineHealth" ||
            entry.key == "AutoMessaging" ||
            entry.key.startsWith("Engine:")
        // These keys go to onOpen unchanged, skip the action lookup, and leave OpenSection.key
        // untouched.
        if (directEngine) {
            onOpen(entry.key)
            return
        }
        // singleOrNull gives null both for no actions and for several. So a section with zero
        // actions still opens its page, and that page shows the empty message.
        val singleAction = moduleHubRouteEntries(entry.key).singleOrNull()
        if (singleAction != null) {
            onOpen(singleAction.routeKey)
        } else {
            openModule(entry.key)
        }
    }

    // الرجوع يغلق القسم المفتوح أولاً، ثم يغادر شاشة الأقسام.
    BackHandler {
        // Back closes an open section first, so leaving the screen takes a second back press.
        if (openKey.isNotEmpty()) {
            openModule("")
        } else {
            leaveModules(onBack)
        }
    }

    // The dialog is composed alongside the Scaffold and stays until its dismiss callback clears
    // windowsNotice.
    windowsNotice?.let { entry ->
        WindowsSectionDialog(entry) { windowsNotice = null }
    }

    // شاشة الأقسام تُعرض من اليمين إلى اليسار.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
    // The Home, Inventory, Store and Account entries in the bottom bar all go through
    // leaveModules. Pressing Sections only returns to the grid.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(openEntry?.title ?: "الأقسام", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleLarge)
                },
                navigationIcon = {
                    // "‹" = الرجوع إلى الأقسام.
                    if (openEntry != null) IconButton(onClick = { openModule("") }) { Text("‹", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Black, fontSize = 34.sp) }
                },
                actions = { SectionsLayoutButton(layout) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SectionsWhite),
            )
        },
        bottomBar = {
            PelbevexPrimaryBottomNavigationBar(
                selected = PrimaryDestination.Sections,
                onHome = { leaveModules(onHome) },
                onSections = { openModule("") },
                onInventory = { leaveModules(onInventory) },
                onStore = { leaveModules(onStore) },
                onAccount = { leaveModules(onAccount) },
            )
        },
        containerColor = SectionsWhite,
    ) { sectionsPadding ->
    AnimatedContent(
        targetState = openKey,
        modifier = Modifier.fillMaxSize().padding(sectionsPadding).background(SectionsWhite),
        transitionSpec = {
            if (targetState.isNotEmpty()) {
                (slideInHorizontally(tween(240, 0, FastOutSlowInEasing)) { fromRight -> -fromRight } + fadeIn(tween(240)))
                    .togetherWith(slideOutHorizontally(tween(240, 0, FastOutSlowInEasing)) { fromLeft -> fromLeft / 4 } + fadeOut(tween(120)))
            } else {
                (slideInHorizontally(tween(240, 0, FastOutSlowInEasing)) { fromLeft -> fromLeft / 4 } + fadeIn(tween(240)))
                    .togetherWith(slideOutHorizontally(tween(240, 0, FastOutSlowInEasing)) { fromRight -> -fromRight } + fadeOut(tween(120)))
            }
        },
        label = "sections",
    ) { route ->
        if (route.isEmpty()) {
            // The grid is given a reference to the local onSectionClick, so every tile tap is
            // routed by the rules above.
            SectionsGrid(columns, rowsView, ::onSectionClick)
        } else {
            // Choosing an action stores this route in OpenSection.key without going through
            // leaveModules, so coming back reopens this same action page.
            ModuleActionsPage(route, rowsView, moduleHubRouteEntries(route), columns) { action -> OpenSection.key = route; onOpen(action) }
        }
    }
    }
    }
}

/**
 * The getter is composable because it reads the theme and PelbevexTone.dark each time it is used.
 */
val SectionsWhite: Color @Composable get() = if (PelbevexTone.dark) MaterialTheme.colorScheme.background else Color.White

@Composable
private fun SectionsGrid(columns: Int, rowsView: Boolean, onSectionClick: (SectionEntry) -> Unit) {
    // مصفوفة الأقسام الكاملة + فلتر الخطة + فلتر الأعمال.
    val subscription = CompanySubscription.current.value
    val businessProfile = BusinessProfile.current
    // The filtered page list is rebuilt only when the subscription or the business profile value
    // changes.
    val visiblePages = remember(subscription, businessProfile) {
        val visibleGroups = sectionGroups.map { group ->
            val allowedEntries = group.entries
                .filter {
                    // An entry stays only if the subscription, business profile and work profile
                    // checks all allow its key.
                    CompanySubscription.allowsSection(it.key) &&
                        BusinessProfile.allowsSection(it.key) &&
                        WorkProfile.allowsSection(it.key)
                }
                .withIndex()
                .sortedWith(compareBy({ BusinessProfile.rank(it.value.key) }, { it.index }))
                .map { it.value }
            // Entries are sorted by business rank, with the original index breaking ties, so equal
            // ranks keep their listed order. For example, A(rank 2), B(1), C(1) becomes B, C, A.
            group.copy(entries = allowedEntries)
        }.filter { it.entries.isNotEmpty() }
        // Pages follow SectionPages.order, and pages left with no visible groups are dropped. The
        // result pairs each page with its groups.
        SectionPages.order.mapNotNull { page ->
            val pageGroups = visibleGroups.filter { it.page == page }
            if (pageGroups.isEmpty()) null else page to pageGroups
        }
    }
    // Nothing is drawn when every section is filtered out.
    if (visiblePages.isEmpty()) return

    // التبويبات تظهر فقط عند وجود أكثر من صفحة، وعناوين المجموعات فقط عند وجود أكثر من مجموعة.
    val openPage = visiblePages.indexOfFirst { it.first == OpenSection.page }.coerceAtLeast(0)
    // The pager starts on the saved OpenSection.page and falls back to the first page when that
    // page is now hidden.
    val pager = rememberPagerState(initialPage = openPage) { visiblePages.size }
    val scope = rememberCoroutineScope()
    // The current page is saved whenever the user swipes or the list changes. getOrNull skips the
    // write when the list has shrunk below the current index.
    LaunchedEffect(pager.currentPage, visiblePages) { visiblePages.getOrNull(pager.currentPage)?.let { OpenSection.page = it.first } }

    Column(Modifier.fillMaxSize()) {
        if (visiblePages.size > 1) {
            // The index is clamped so the tab row never gets an index past the last page after the
            // list shrinks.
            val selectedPage = pager.currentPage.coerceIn(0, visiblePages.lastIndex)
            PelbevexScrollableTabRow(selectedTabIndex = selectedPage, containerColor = SectionsWhite, edgePadding = 4.dp) {
                // The first item of each pair is both the tab title and the pager key.
                visiblePages.forEachIndexed { index, (title, _) ->
                    Tab(selected = pager.currentPage == index, onClick = { scope.launch { pager.animateScrollToPage(index) } }, text = { Text(title, fontWeight = if (pager.currentPage == index) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1) })
                }
            }
        }
        // Keying by page lets pager items follow page identity when pages appear or disappear, and
        // one neighbouring page is composed ahead.
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize(), beyondViewportPageCount = 1, key = { visiblePages[it].first }) { pageIndex ->
            val pageGroups = visiblePages[pageIndex].second
            // In rows view, wide screens with 6 or 8 columns get 2 row columns and everything else
            // gets 1. For example, 5 columns becomes 1.
            val pageColumns = if (!rowsView) columns else if (columns >= 6) 2 else 1
            val gridCells = GridCells.Fixed(pageColumns)
            LazyVerticalGrid(
                columns = gridCells,
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                contentPadding = PaddingValues(top = 12.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(if (rowsView) 2.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Group titles are added only when a page holds more than one group. Each title
                // spans the full row, and only the first title has no top gap.
                pageGroups.forEachIndexed { groupIndex, group ->
                    if (pageGroups.size > 1) item(key = "title:${group.title}", span = { GridItemSpan(maxLineSpan) }) {
                        Text(group.title, modifier = Modifier.padding(start = 4.dp, top = if (groupIndex == 0) 0.dp else 14.dp, bottom = 2.dp), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Entry keys are used as lazy item keys, so they must be unique across all
                    // groups on one page.
                    items(group.entries, key = { it.key }) { entry ->
                        SectionTile(entry, rowsView) { onSectionClick(entry) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ModuleActionsPage(route: String, rowsView: Boolean, actions: List<ModuleDrawerAction>, columns: Int, onSelect: (String) -> Unit) {
    // Columns follow the same rule as the section grid.
    val pageColumns = if (!rowsView) columns else if (columns >= 6) 2 else 1
    // Every action tile on the page shares the one colour taken from the route.
    val base = sectionColor(route)
    // An empty action list shows a centred message instead of an empty grid.
    if (actions.isEmpty()) {
        Box(Modifier.fillMaxSize().background(SectionsWhite), contentAlignment = Alignment.Center) {
            Text("لا توجد عناصر في هذا القسم", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    val gridCells = GridCells.Fixed(pageColumns)
    LazyVerticalGrid(
        columns = gridCells,
        modifier = Modifier.fillMaxSize().background(SectionsWhite).padding(horizontal = 12.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (rowsView) 2.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Lazy keys combine route key and title, so an action list must not repeat the same pair.
        itemsIndexed(actions, key = { _, action -> "${action.routeKey}:${action.title}" }) { index, action ->
            val divider = if (rowsView && actions.getOrNull(index - 1)?.group == action.group) {
                // In rows view, a faint divider is drawn only between consecutive actions of the
                // same group. The first item has no previous action, so getOrNull gives null and
                // the divider stays transparent.
                MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
            } else {
                Color.Transparent
            }
            Column {
                SectionRowDivider(divider, enabled = true)
                // The action is wrapped as a ModuleHubEntry so it reuses the hub tile. A tap
                // passes only its route key to onSelect.
                ModuleHubTile(ModuleHubEntry(action.title, action.title, base, action.icon, action.routeKey, badge = action.badge, badgeColor = action.badgeColor, description = action.description), {}, rowsView) { onSelect(action.routeKey) }
            }
        }
    }
}

@Composable
private fun WindowsSectionDialog(entry: SectionEntry, onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing the button both call onDismiss, which clears the
    // notice.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("حسناً", fontWeight = FontWeight.Bold) } },
        icon = { Icon(entry.icon, null, tint = entry.color) },
        title = { Text(entry.title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("هذا القسم يعمل في تطبيق Acme على ويندوز، وبياناته متزامنة مع حسابك. فيه:")
                // Each page name in windowsPages is shown as its own bulleted line.
                entry.windowsPages.forEach { page -> Text("• $page", color = toned(0xFF334155)) }
            }
        },
    )
}
