/*
 * The accounting screen: one page per AccountingTab over the tenant's sync snapshot. The chart of
 * accounts (activate, stop, delete), receipt and payment vouchers, manual journal entries, the
 * general ledger, the trial balance, income statement, financial position and changes in equity,
 * the cash flow statement, the notes to the statements (server drafts), VAT, cost centres,
 * financial analysis, period closing and currencies. Writes go through NativeSyncRepository and
 * sync like every other local change; each page can be shared as a PDF report.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.finance.FinancialStatements
import com.pelbevex.erp.data.finance.StatementReport
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.templates.LocalCompanyName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth

/** Reloads the snapshot from the server and reports the sync message (or the failure). */
internal fun refresh(
    tenantId: String,
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    graph: AppGraph,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
) {
    // The flag is the only guard against overlapping reloads: while one request is in flight,
    // further taps return here without launching a second coroutine.
    if (refreshingState.value) return
    refreshingState.value = true
    // runCatching turns any exception from the reload into a failure value, so the flag reset at
    // the end of this coroutine runs whether the reload succeeded or failed.
    scope.launch {
        // On success both the snapshot and the message are replaced. On failure the snapshot keeps
        // its last value and only the message changes, falling back to the fixed text when the
        // exception has no message.
        runCatching { graph.nativeSyncRepository.snapshot(tenantId, true) }
            .onSuccess { snapshotState.value = it; messageState.value = it.syncMessage }
            .onFailure { messageState.value = it.message ?: "تعذر التحديث." }
        // Cleared only after the result is applied, so the next refresh always starts from a
        // finished state.
        refreshingState.value = false
    }
}

/** Movement of the equity accounts (class 3) from the journals: opening before [from], then the period. */
internal fun equityRows(journals: List<JournalEntry>, accounts: List<ChartAccount>, from: LocalDate, to: LocalDate): List<EquityRow> {
    // Lookup from account code to Arabic name; if two chart accounts share a code, associate keeps
    // the later one.
    val names = accounts.associate { it.code to it.arabicName }
    // Every line inherits its entry's parsed date, and only accounts whose code starts with "3"
    // are kept. A line whose date does not parse stays in the list with a null date.
    val lines = journals.flatMap { j -> j.lines.map { parseLedgerDate(j.entryDate) to it } }.filter { it.second.accountCode.startsWith("3") }
    // One row per account code that has at least one line, so equity accounts with no journal
    // lines produce no row.
    return lines.groupBy { it.second.accountCode }.map { (code, ls) ->
        val before = ls.filter { (d, _) -> d != null && d.isBefore(from) }.sumOf { it.second.credit - it.second.debit }
        // The period window includes both ends. Undated lines fall into neither the opening nor
        // the period.
        val inside = ls.filter { (d, _) -> d != null && !d.isBefore(from) && !d.isAfter(to) }
        // Credits are reported as increase and debits as decrease, matching the credit-minus-debit
        // opening. For example, before-from lines of credit 1000 and debit 200 give opening 800,
        // and in-period credit 300 and debit 100 give increase 300 and decrease 100. The name
        // falls back to the first line's own account name when the code is not in the chart.
        EquityRow(code, names[code] ?: ls.first().second.accountName, before, inside.sumOf { it.second.credit }, inside.sumOf { it.second.debit })
    }.sortedBy { it.code }
}

/**
 * The first column holds the line title at weight 2, followed by one numeric column per entry in
 * titles. Each row keeps the line's indent, and its values are formatted with FinFormat.amount in
 * the same order as titles.
 */
private fun statementSection(title: String, s: StatementReport) = ReportSection.Table(
    title,
    listOf(ReportColumn("البند", 2f)) + s.titles.map { ReportColumn(it, 1f, ReportAlign.Number) },
    s.lines.map { l -> ReportRow(listOf(l.title) + l.values.map { FinFormat.amount(it) }, indent = l.indent) },
)

/**
 * Owns the tab selection, message, refresh and saving flags, the dialogs and the top bar. Pages
 * below receive the state holders and write through them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountingScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onReports: () -> Unit,
    initialTab: AccountingTab = AccountingTab.Chart,
    standalone: Boolean = false,
    createNew: Boolean = false,
) {
    // A missing user gives an empty tenant id, which is still passed to every snapshot and
    // cost-centre call below.
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded synchronously from peekSnapshot so a snapshot already in memory can show on the first
    // frame. Null here shows the loading placeholder until the effect below fills it.
    val snapshotState = remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // Keyed on initialTab, so a caller passing a different tab resets the selection, while taps on
    // the tab row only change this state.
    val tabState = remember(initialTab) { mutableStateOf(initialTab) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // The voucher dialog opens immediately only when createNew is set and the starting tab is one
    // of the three voucher pages.
    val creatingVoucher = remember { mutableStateOf(createNew && (initialTab == AccountingTab.Receipt || initialTab == AccountingTab.Payment || initialTab == AccountingTab.Vouchers)) }
    // Receipt and payment pages preselect their voucher type; the combined vouchers page leaves it
    // null.
    val voucherType = remember { mutableStateOf<String?>(when (initialTab) { AccountingTab.Receipt -> "قبض"; AccountingTab.Payment -> "صرف"; else -> null }) }
    // The journal dialog opens on entry only when createNew is set and the screen starts on the
    // journals tab.
    val creatingJournal = remember { mutableStateOf(createNew && initialTab == AccountingTab.Journals) }
    var query by remember { mutableStateOf("") }
    // Each page assigns sink.build while it composes, and the share button calls whichever builder
    // was set last. Pages that never assign it leave the share button doing nothing, as long as
    // the tab switch cleared it.
    val sink = remember { AccountingReportSink() }
    // Shared with the pages through LocalAccFilters below; pages set how many filters exist and
    // how many are active.
    val filters = remember { AccFilters() }
    // Runs again whenever the tenant changes. The cached snapshot goes first, then cost centres
    // load and sync, then snapshot updates are collected. Both runCatching steps ignore failures,
    // so a missing cache or a failed cost-centre sync still reaches the collection. The collection
    // stays last because collect suspends the effect until the flow completes.
    LaunchedEffect(tenant) {
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshotState.value = it }
        runCatching { CostCenters.load(context, tenant); CostCenters.sync(context, graph, tenant) }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshotState.value = it }
    }
    val snapshot = snapshotState.value
    val tab = tabState.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tab.title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
                actions = {
                    if (filters.available > 0) {
                        // The filter icon appears only when the current page declared filters, and
                        // the badge appears only while at least one is active.
                        BadgedBox(badge = { if (filters.active > 0) Badge { Text("${filters.active}") } }) {
                            // Only the open flag is flipped here; the page that owns the filters
                            // draws the sheet from it.
                            IconButton(onClick = { filters.open = !filters.open }) { Icon(Icons.Default.FilterList, "تصفية") }
                        }
                    }
                    IconButton(onClick = refreshAction(tenant, scope, refreshing, graph, snapshotState, messageState)) { Icon(Icons.Default.Refresh, "تحديث") }
                    IconButton(onClick = {
                        val build = sink.build ?: return@IconButton
                        scope.launch { shareReportWithMessage(context, build(), messageState) }
                    }) { Icon(Icons.Default.Share, "مشاركة") }
                    IconButton(onClick = onReports) { Icon(Icons.Default.Assessment, "التقارير") }
                },
            )
        },
        floatingActionButton = {
            when (tab) {
                // The add button depends on the tab: journals open the entry dialog, the three
                // voucher pages open the voucher dialog, and the rest have none.
                AccountingTab.Journals -> FloatingActionButton(onClick = { creatingJournal.value = true }) { Icon(Icons.Default.Add, "قيد جديد") }
                // The type is worked out again from the current tab on each tap. Opening from the
                // combined page therefore clears a type left over from an earlier receipt or
                // payment.
                AccountingTab.Receipt, AccountingTab.Payment, AccountingTab.Vouchers -> FloatingActionButton(onClick = {
                    voucherType.value = when (tab) { AccountingTab.Receipt -> "قبض"; AccountingTab.Payment -> "صرف"; else -> null }
                    creatingVoucher.value = true
                }) { Icon(Icons.Default.Add, "سند جديد") }
                else -> {}
            }
        },
    ) { padding ->
        CompositionLocalProvider(LocalAccFilters provides filters) {
            // Page content is wrapped in LocalAccFilters so every page below reads the same filter
            // holder as the top bar.
            Column(Modifier.padding(padding).fillMaxSize()) {
                if (!standalone) {
                    // selectedTabIndex is the enum ordinal, so it stays correct only while the tab
                    // row lists AccountingTab.entries in declaration order.
                    ScrollableTabRow(selectedTabIndex = tab.ordinal, edgePadding = 8.dp) {
                        // Clearing the builder on a tab switch stops the share button from
                        // exporting the previous page before the new page has set its own.
                        AccountingTab.entries.forEach { t -> Tab(selected = t == tab, onClick = { tabState.value = t; sink.build = null }, text = { Text(t.title) }) }
                    }
                }
                // The message line is dismissed by tapping it. Otherwise it stays until the next
                // refresh or save replaces it.
                messageState.value?.let { Text(it, color = purchaseMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).clickable { messageState.value = null }) }
                // The search field is hidden on four pages. Query state is kept across tab
                // switches, so text typed on one page still filters the next page that reads it.
                if (tab != AccountingTab.CostCenters && tab != AccountingTab.CashFlow && tab != AccountingTab.Currencies && tab != AccountingTab.Notes) {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp), singleLine = true, placeholder = { Text("بحث") })
                }
                // return@Column leaves only the column content. The dialogs further down still
                // compose, and with no snapshot their account list is empty.
                if (snapshot == null) {
                    PurchaseEmpty("جارٍ تحميل البيانات المحاسبية…")
                    return@Column
                }
                // The snapshot and message holders are passed through so page actions can replace
                // the snapshot and report results without going back through this screen.
                AccountingPage(tab, snapshot, graph, tenant, user, query, { query = it }, sink, snapshotState, messageState, saving)
            }
        }
    }
    // The dialogs work out the account list again from the same snapshot, independently of the
    // page's remembered copy.
    val accounts = snapshot?.let { AccountingProjection.accounts(it) }.orEmpty()
    // Only posting accounts that are also active can be picked in either dialog.
    if (creatingVoucher.value) {
        VoucherDialog(
            accounts = accounts.filter { it.isPosting && it.isActive },
            initialType = voucherType.value,
            busy = saving.value,
            onDismiss = { creatingVoucher.value = false },
        ) { type, amount, code, name, description, costCenter ->
            saving.value = true
            // saving is raised before launch. The job receives the dialog, type, tab and saving
            // holders, together with the standalone flag and the current tab.
            scope.launch {
                createVoucherAndUpdate(graph, tenant, type, amount, code, name, description, costCenter, standalone, tab,
                    snapshotState, tabState, messageState, creatingVoucher, voucherType, saving)
            }
        }
    }
    // Composed after the Scaffold, so the dialog draws over whichever page is showing.
    if (creatingJournal.value) {
        JournalDialog(accounts.filter { it.isPosting && it.isActive }, saving.value, { creatingJournal.value = false }) { description, reference, lines ->
            saving.value = true
            // Follows the same pattern as the voucher save: raise saving, then hand every holder
            // the job may update to createJournalAndUpdate.
            scope.launch { createJournalAndUpdate(graph, tenant, description, reference, lines, snapshotState, tabState, messageState, creatingJournal, saving) }
        }
    }
}

/**
 * Each branch either builds its content inline or delegates to a page composable. Branches that
 * can be shared reassign sink.build on every composition, so the builder always closes over the
 * current rows.
 */
@Composable
private fun AccountingPage(
    tab: AccountingTab,
    snapshot: NativeErpSnapshot,
    graph: AppGraph,
    tenant: String,
    user: AuthUser?,
    query: String,
    onQuery: (String) -> Unit,
    sink: AccountingReportSink,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Save, toggle, delete and closing jobs run in this page's scope.
    val scope = rememberCoroutineScope()
    // Accounts and journals are projected again only when a new snapshot instance arrives, not on
    // every query keystroke.
    val accounts = remember(snapshot) { AccountingProjection.accounts(snapshot) }
    val journals = remember(snapshot) { AccountingProjection.effectiveJournals(snapshot) }
    when (tab) {
        AccountingTab.Chart -> {
            // Matching is a case-insensitive substring test on code, Arabic name and English name
            // joined together.
            val rows = accounts.filter { query.isBlank() || "${it.code} ${it.arabicName} ${it.englishName}".contains(query, true) }
            // The chart report receives the full account list and the query, not the already
            // filtered rows.
            sink.build = { AccountingReports.chart(accounts, query) }
            // Expansion state lives inside this tab's branch, so leaving the chart tab drops it
            // and every node starts collapsed on return.
            val expanded = remember { mutableStateMapOf<String, Boolean>() }
            // Children are grouped by parent code among the matching rows only, and root accounts
            // collect under the empty key.
            val byParent = rows.groupBy { it.parentCode.orEmpty() }
            // With a query, every matching row shows flat. Without one, an account shows only when
            // every ancestor found in the chart is expanded. The walk starts at the parent code,
            // looks up each parent's own parent and ends at null. For an account C under B under
            // A, C shows only when both B and A are expanded. Ancestor codes missing from the
            // chart never hide a row.
            val visible = if (query.isNotBlank()) rows else rows.filter { a ->
                generateSequence(a.parentCode) { p -> accounts.firstOrNull { it.code == p }?.parentCode }.all { expanded[it] == true || accounts.none { x -> x.code == it } }
            }
            // A non-null request keeps the chart editor shown. It carries either the account being
            // edited or the parent for a new child.
            val editor = remember { mutableStateOf<ChartEditorRequest?>(null) }
            editor.value?.let { request ->
                ChartAccountEditor(request, { editor.value = null }) { account, originalCode ->
                    scope.launch { saveChartAccountJob(graph, tenant, account, originalCode, snapshotState, messageState, editor) }
                }
            }
            LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                // The account code is the lazy key, so each code must appear once in the list.
                items(visible, key = { it.code }) { a ->
                    val menuOpen = remember(a.code) { mutableStateOf(false) }
                    // Indent is (level − 1) clamped to 0..6, times 14 dp: level 3 gives 28 dp, and
                    // anything past level 7 stays at 84 dp. Editing is offered only to a signed-in
                    // user. The helper returns a composable, which the trailing call invokes.
                    ChartAccountRowContent(
                        ((a.level - 1).coerceIn(0, 6) * 14).dp, byParent[a.code].orEmpty().isNotEmpty(), a, user != null, expanded, menuOpen,
                        onEdit = { editor.value = ChartEditorRequest(account = a) },
                        onAddChild = { editor.value = ChartEditorRequest(parent = a) },
                        onToggleActive = { saving.value = true; scope.launch { saveChartAccountToggle(graph, tenant, it, snapshotState, messageState, saving) } },
                        onDelete = { saving.value = true; scope.launch { deleteChartAccountJob(graph, tenant, it, snapshotState, messageState, saving) } },
                    )()
                }
            }
        }
        // The voucher projection is remembered per snapshot; the query is applied inside
        // VouchersContent and the report builder.
        AccountingTab.Receipt, AccountingTab.Payment, AccountingTab.Vouchers -> {
            val all = remember(snapshot) { AccountingProjection.vouchers(snapshot) }
            val rows = when (tab) {
                // Type matching is a substring test on voucherType, so any type text containing
                // the receipt or payment word is counted on that page.
                AccountingTab.Receipt -> all.filter { it.voucherType.contains("قبض") }
                AccountingTab.Payment -> all.filter { it.voucherType.contains("صرف") }
                else -> all
            }
            sink.build = { AccountingReports.vouchers(tab.title, rows, query) }
            VouchersContent(rows, query, templates = snapshot)
        }
        AccountingTab.Journals -> {
            // The query is a case-insensitive substring test on entry number, description and
            // reference. Sorting uses the raw date string, so the order is textual.
            val rows = journals.filter { query.isBlank() || "${it.entryNo} ${it.description} ${it.referenceNo}".contains(query, true) }
                .sortedByDescending { it.entryDate }
            LazyColumn(contentPadding = PaddingValues(12.dp, 8.dp, 12.dp, 96.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (rows.isEmpty()) item { PurchaseEmpty("لا توجد قيود بعد.") }
                // Entry numbers are the lazy keys and must be unique among the shown rows.
                items(rows, key = { it.entryNo }) { e ->
                    PurchaseCard {
                        // The card total is the sum of the entry's debits, and the header shows
                        // only the first ten characters of the date.
                        AccountingJournalsCardContent(e.lines.sumOf { it.debit }, listOf(e), "${e.entryNo} • ${e.entryDate.take(10)} • ${e.description}")(this)
                        e.lines.forEach { l -> Text("${l.accountCode} ${l.accountName}: ${FinFormat.money(l.debit)} / ${FinFormat.money(l.credit)}", color = purchaseMuted, fontSize = 12.sp) }
                    }
                }
            }
        }
        // The ledger period runs from 1 January of the device's current year to today.
        AccountingTab.Ledger -> {
            val today = LocalDate.now()
            val from = today.withDayOfYear(1)
            // Journals are indexed by trimmed, lowercased entry number so ledger lines can find
            // their entry's details.
            val meta = journals.associateBy { it.entryNo.trim().lowercase() }
            val lines = remember(snapshot) { AccountingProjection.ledger(snapshot) }
            // Accounts are filtered by a substring of the code or the chart's Arabic name. An
            // account missing from the chart can match only by code.
            val byAccount = lines.groupBy { it.accountCode }
                .filterKeys { code -> query.isBlank() || code.contains(query) || accounts.any { it.code == code && it.arabicName.contains(query, true) } }
            // The shared report holds exactly the accounts left on screen, with no period passed.
            sink.build = { AccountingReports.ledger(lines.filter { it.accountCode in byAccount.keys }, null) }
            LazyColumn(contentPadding = PaddingValues(12.dp, 8.dp, 12.dp, 96.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (byAccount.isEmpty()) item { PurchaseEmpty("لا حركات في دفتر الأستاذ.") }
                // toSortedMap orders the account codes as strings.
                byAccount.toSortedMap().forEach { (code, ls) ->
                    item(key = code) {
                        val dated = ls.map { parseLedgerDate(it.entryDate) to it }
                        // The ledger opening is debit minus credit, the opposite sign to the
                        // equity rows above.
                        val opening = dated.filter { (d, _) -> d != null && d.isBefore(from) }.sumOf { it.second.debit - it.second.credit }
                        // Unlike the opening, undated lines fall into the period, so no line is
                        // dropped from the card.
                        val period = dated.filter { (d, _) -> d == null || !d.isBefore(from) }.map { it.second }
                        // Closing is the opening plus the period's net debit. For example, opening
                        // 500 with period debit 300 and credit 100 closes at 700. The last date is
                        // the latest parseable period date, or null when none parses.
                        val summary = LedgerAccountSummary(code, ls.first().accountName, opening, period.sumOf { it.debit }, period.sumOf { it.credit },
                            opening + period.sumOf { it.debit - it.credit }, period.size, period.mapNotNull { parseLedgerDate(it.entryDate) }.maxOrNull())
                        // Tapping a line shows its entry number and description in the screen's
                        // message line.
                        PurchaseCard { LedgerAccountCardContent(from, today, summary, period, meta) { e -> messageState.value = "${e.entryNo}: ${e.description}" } }
                    }
                }
            }
        }
        AccountingTab.Trial -> {
            val rows = remember(snapshot) { AccountingProjection.trialBalance(snapshot) }
                .filter { query.isBlank() || "${it.accountCode} ${it.accountName}".contains(query, true) }
            sink.build = { AccountingReports.trial(rows) }
            // The report is built once here for the screen and again by the sink each time it is
            // shared.
            ReportView(AccountingReports.trial(rows))
        }
        AccountingTab.Income, AccountingTab.Position -> {
            var book by remember { mutableStateOf<FinanceBook?>(null) }
            // The book loads again for each new snapshot. Until the first load finishes the
            // placeholder shows, and after that the previous book stays visible while a reload
            // runs.
            LaunchedEffect(snapshot) { book = loadFinanceBook(snapshot) }
            val b = book ?: return PurchaseEmpty("جارٍ إعداد القوائم…")
            val today = LocalDate.now()
            val statement = if (tab == AccountingTab.Income) "income" else "position"
            // The statement runs from 1 January to today and is rebuilt only when the book, tab or
            // query changes.
            val report = remember(b, tab, query) { FinancialStatements.build(b, statement, "previousYear", false, false, query, today.withDayOfYear(1), today) }
            // Each statement becomes one table section, with a report code that differs between
            // the two tabs.
            val built = PelbevexReport(title = tab.title, period = FinFormat.date(today), sections = listOf(statementSection(tab.title, report)), code = if (tab == AccountingTab.Income) "IS" else "FP")
            sink.build = { built }
            ReportView(built)
        }
        AccountingTab.Equity -> {
            val today = LocalDate.now()
            // Equity movement uses the same year-to-date window as the other statements.
            val rows = equityRows(journals, accounts, today.withDayOfYear(1), today)
            val built = PelbevexReport(
                title = tab.title, period = FinFormat.date(today), code = "EQ",
                sections = listOf(ReportSection.Table(
                    "حقوق الملكية",
                    listOf(ReportColumn("الحساب", 2f), ReportColumn("أول الفترة", 1f, ReportAlign.Number), ReportColumn("الزيادة", 1f, ReportAlign.Number),
                        ReportColumn("النقص", 1f, ReportAlign.Number), ReportColumn("آخر الفترة", 1f, ReportAlign.Number)),
                    rows.map { ReportRow(listOf("${it.code} ${it.name}", a(it.opening), a(it.increase), a(it.decrease), a(it.closing))) },
                )),
            )
            sink.build = { built }
            ReportView(built)
        }
        // Accounts whose codes start with either prefix are passed to the cash-flow page as a set
        // of codes.
        AccountingTab.CashFlow -> AccountingCashFlowPage(journals, accounts, accounts.filter { it.code.startsWith("111") || it.code.startsWith("112") }.map { it.code }.toSet(), query, onQuery, sink)
        // This page reads from the server API through its own store, not from the sync snapshot.
        AccountingTab.Notes -> NotesPage(graph)
        AccountingTab.Vat -> {
            val vat = remember(snapshot) { AccountingProjection.vatSummary(snapshot) }
            sink.build = { AccountingReports.vat(vat) }
            VatContent(vat)
        }
        AccountingTab.CostCenters -> AccountingCostCentersPage(journals, query, onQuery, sink, graph, tenant)
        AccountingTab.Analysis -> {
            val common = remember(snapshot) { AccountingProjection.commonSize(snapshot) }
            val comparison = remember(snapshot) { AccountingProjection.periodComparison(snapshot) }
            val ratios = remember(snapshot) { AccountingProjection.financialRatios(snapshot) }
            sink.build = { AccountingReports.analysis(common, comparison, ratios) }
            FinancialAnalysisContent(common, comparison, ratios, query)
        }
        AccountingTab.Closing -> {
            // The default is the previous month in YearMonth text form. It is remembered without a
            // key, so a chosen period survives snapshot changes while the preview recomputes.
            val period = remember { mutableStateOf(YearMonth.now().minusMonths(1).toString()) }
            val preview = remember(snapshot, period.value) { AccountingProjection.closingPreview(snapshot, period.value) }
            sink.build = { AccountingReports.closing(preview) }
            // Posting needs a signed-in user, a period not already posted and at least one closing
            // line.
            ClosingContent(preview, period.value, { period.value = it }, user != null && !preview.alreadyPosted && preview.lines.isNotEmpty(), saving.value) {
                saving.value = true
                scope.launch { postPeriodClosingJob(graph, tenant, preview, period, snapshotState, messageState, saving) }
            }
        }
        AccountingTab.Currencies -> CurrencyCapabilityContent()
    }
}

/** A report's sections drawn on screen: facts, tables and paragraphs. */
@Composable
private fun ReportView(report: PelbevexReport) {
    // Every section becomes one or more items of a single list, so long reports scroll as a whole.
    LazyColumn(contentPadding = PaddingValues(12.dp, 8.dp, 12.dp, 96.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        report.sections.forEach { section ->
            when (section) {
                is ReportSection.Facts -> item {
                    PurchaseCard {
                        Text(section.title, fontWeight = FontWeight.Bold, color = purchaseInk)
                        section.facts.forEach { (k, v) -> Row { Text(k, Modifier.weight(1f), color = purchaseMuted); Text(v, color = purchaseInk) } }
                    }
                }
                is ReportSection.Paragraph -> item { Text(section.text, color = purchaseInk) }
                is ReportSection.Table -> {
                    item { Text(section.title, fontWeight = FontWeight.Bold, color = purchaseInk) }
                    // An empty table shows the placeholder and then still draws its header row.
                    if (section.rows.isEmpty()) item { PurchaseEmpty(section.empty) }
                    // The whole table is one item inside a horizontal scroll. Each column is 110
                    // dp per unit of weight, so weight 2 gives 220 dp.
                    item {
                        val hs = rememberScrollState()
                        Column(Modifier.horizontalScroll(hs)) {
                            Row { section.columns.forEach { c -> Text(c.title, Modifier.width((110 * c.weight).dp), fontWeight = FontWeight.SemiBold, color = purchaseMuted, fontSize = 12.sp) } }
                            section.rows.forEach { r ->
                                Row {
                                    r.cells.forEachIndexed { i, cell ->
                                        val w = section.columns.getOrNull(i)?.weight ?: 1f
                                        // Indent applies to the first cell only, at 10 dp per
                                        // level.
                                        Text(cell, Modifier.width((110 * w).dp).padding(start = if (i == 0) (r.indent * 10).dp else 0.dp), fontSize = 12.5.sp, color = purchaseInk)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The notes to the statements: the approved notes and policies, the pending draft and its approval. */
@Composable
private fun NotesPage(graph: AppGraph) {
    // The store is remembered without a key and loaded once per entry into the page. Approve,
    // reject and propose act on this same instance.
    val store = remember { FinancialNotes() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val showDraft = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { store.load(graph.apiClient) }
    if (!store.loaded) return PurchaseEmpty("جارٍ تحميل الإيضاحات…")
    // The draft shows only while the toggle is on and a draft exists. Once a draft is approved or
    // rejected, the view falls back to the approved edits even if the toggle is still set.
    val view = if (showDraft.value && store.hasDraft) store.draftEdits.orEmpty() else store.edits
    // Numbering comes from the shown view, so hidden or added notes can renumber the list between
    // the draft and the approved set.
    val numbers = store.numbers(view)
    LazyColumn(contentPadding = PaddingValues(12.dp, 8.dp, 12.dp, 96.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        problem.value?.let { item { Text(it, color = OutColor) } }
        if (store.hasDraft) item {
            PurchaseCard {
                Text("مسودة مقترحة من ${store.draftBy} • ${store.draftAt}", color = purchaseInk, fontWeight = FontWeight.SemiBold)
                if (store.draftSummary.isNotBlank()) Text(store.draftSummary, color = purchaseMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { showDraft.value = !showDraft.value }) { Text(if (showDraft.value) "عرض المعتمد" else "عرض المسودة") }
                    if (store.canApprove) {
                        // Success on either action returns to the approved view. A failure puts
                        // its message at the top of the list.
                        Button(onClick = { scope.launch { store.approve(graph.apiClient).onSuccess { showDraft.value = false }.onFailure { problem.value = it.message } } }) { Text("اعتماد") }
                        OutlinedButton(onClick = { scope.launch { store.reject(graph.apiClient).onSuccess { showDraft.value = false }.onFailure { problem.value = it.message } } }) { Text("رفض") }
                    }
                }
            }
        }
        // Built-in notes keep their fixed order first, followed by custom notes from the shown
        // view.
        val keys = builtNotes.map { it.key } + view.values.filter { it.custom }.map { it.key }
        items(keys, key = { it }) { key ->
            val built = builtNotes.firstOrNull { it.key == key }
            val edit = store.edit(key, view)
            // Cards open the editor only when the store allows editing.
            PurchaseCard(onClick = if (store.canEdit) ({ editing = key }) else null) {
                // Blank edited titles and texts fall back to the built-in note. A hidden note is
                // still listed, greyed out.
                Text("${numbers[key]?.let { "$it. " }.orEmpty()}${edit.title.ifBlank { built?.title.orEmpty() }}", color = purchaseInk, fontWeight = FontWeight.Bold)
                Text(edit.text.ifBlank { built?.text.orEmpty() }, color = if (edit.hidden) purchaseMuted else purchaseInk, fontSize = 12.5.sp)
                if (edit.files.isNotEmpty()) NoteFiles(edit.files) { f -> scope.launch { runCatching { openNoteFile(context, graph.apiClient, f) }.onFailure { problem.value = it.message } } }
            }
        }
    }
    // The editor is composed after the list and only while a key is being edited.
    val key = editing ?: return
    val built = builtNotes.firstOrNull { it.key == key }
    // The edit is read from the same view the user sees, so a change made while viewing the draft
    // builds on the draft.
    val edit = store.edit(key, view)
    NoteEditorSheet(
        heading = "تعديل الإيضاح",
        title = edit.title.ifBlank { built?.title.orEmpty() },
        text = edit.text.ifBlank { built?.text.orEmpty() },
        hidden = edit.hidden,
        files = edit.files,
        titleEditable = edit.custom,
        api = graph.apiClient,
        placeholder = built?.text.orEmpty(),
        onDelete = null,
        onDismiss = { editing = null },
    ) { title, text, hidden, files ->
        val next = view + (key to edit.copy(title = title, text = text, hidden = hidden, files = files))
        scope.launch {
            // Policies come from the draft when the draft is shown, otherwise from the approved
            // set, otherwise from defaults. On success the page switches to the draft view to show
            // the proposal.
            store.propose(graph.apiClient, next, store.draftPolicies.takeIf { showDraft.value && store.hasDraft } ?: store.policies ?: defaultPolicies("المتوسط المرجح"), "تعديل ${title}")
                .onSuccess { editing = null; showDraft.value = true }
                .onFailure { problem.value = it.message }
        }
    }
}

/** A manual journal entry: description, reference and balanced debit and credit lines. */
@Composable
private fun JournalDialog(
    accounts: List<ChartAccount>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, List<JournalEntryLine>) -> Unit,
) {
    var description by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    val lines = remember { mutableStateListOf(JournalDraftLine(), JournalDraftLine()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Totals count only lines with an account chosen, and an amount that does not parse counts as
    // zero.
    val debit = lines.filter { it.accountCode.isNotBlank() }.sumOf { it.debit.toDoubleOrNull() ?: 0.0 }
    val credit = lines.filter { it.accountCode.isNotBlank() }.sumOf { it.credit.toDoubleOrNull() ?: 0.0 }
    AccountingWindow("قيد يومية", onDismiss, "حفظ وترحيل", busy, onConfirm = {
        val built = lines.filter { it.accountCode.isNotBlank() }.map { l ->
            JournalEntryLine(l.accountCode, accounts.firstOrNull { it.code == l.accountCode }?.arabicName.orEmpty(),
                l.debit.toDoubleOrNull() ?: 0.0, l.credit.toDoubleOrNull() ?: 0.0, l.costCenter, l.description.ifBlank { description })
        }
        error = when {
            // The checks run in order, and the first one that fails sets the message shown under
            // the lines.
            description.isBlank() -> "اكتب بيان القيد."
            built.size < 2 -> "القيد يحتاج سطرين على الأقل."
            // Balance allows a gap of up to 0.005: debit 100.00 against credit 99.996 passes. A
            // zero total fails even when both sides match.
            kotlin.math.abs(debit - credit) > 0.005 || debit <= 0.0 -> "القيد غير متوازن."
            else -> null
        }
        if (error == null) onSave(description.trim(), reference.trim(), built)
    }) {
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("البيان") })
        OutlinedTextField(reference, { reference = it }, Modifier.fillMaxWidth(), label = { Text("المرجع") }, singleLine = true)
        // Each edit replaces the element at its index with a copy, which makes the state list
        // recompose that row.
        lines.forEachIndexed { i, l ->
            AccountingSection("السطر ${i + 1}") {
                AccountPickerField("الحساب", accounts, l.accountCode) { a -> lines[i] = l.copy(accountCode = a.code) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.weight(1f)) { AmountField("مدين", l.debit, { v -> lines[i] = l.copy(debit = v) }) }
                    Box(Modifier.weight(1f)) { AmountField("دائن", l.credit, { v -> lines[i] = l.copy(credit = v) }) }
                }
            }
        }
        // New lines start empty and stay out of the totals until an account is picked.
        OutlinedButton(onClick = { lines.add(JournalDraftLine()) }) { Text("إضافة سطر") }
        // The running totals turn to the out colour under the same 0.005 tolerance that the save
        // check uses.
        Text("مدين ${FinFormat.money(debit)} • دائن ${FinFormat.money(credit)}", color = if (kotlin.math.abs(debit - credit) > 0.005) OutColor else InColor)
        error?.let { Text(it, color = OutColor) }
    }
}
