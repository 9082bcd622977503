/*
 * Builds a direct-method cash flow statement from journal entries. It shows the result either as a
 * grouped statement or as a searchable list of single cash movements. Cash accounts are picked by
 * code prefix and name words, plus the role codes. Each journal's cash lines are netted: entries
 * before the period start roll into the opening balance, and the rest become CashMove records
 * classified by their largest non-cash line. One computed Built value feeds both the on-screen
 * cards and the export lambda handed to the report sink, and paren formats every amount the same
 * way.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.ReportTone
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.data.finance.FinPeriod
import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchaseSand
import com.pelbevex.erp.ui.theme.PelbevexTabRow
import kotlin.math.abs

/**
 * قائمة التدفقات النقدية بالطريقة المباشرة، تُبنى من حركات حسابات النقد
 * والبنوك خلال الفترة، وكل حركة منها تصنَّف إلى
 * (تشغيلي / استثماري / تمويلي) بحسب الحساب المقابل لها.
 */

private val cashWords = listOf("صندوق", "خزينة", "خزنة", "بنك", "مصرف", "نقد", "النقدية", "الشبكة", "مدى", "عهدة")

/**
 * Plain substring test that is true if any word occurs anywhere in name, so a short word also
 * matches inside a longer name. An empty word list gives false.
 */
private fun has(name: String, vararg words: String) = words.any { name.contains(it) }

/**
 * Maps a counter account to an activity and a statement line, and inflow picks between the receive
 * and pay wording. Branches are tried top to bottom and the first match wins, so a name that hits
 * both the loan words and the tax words lands in Financing. For example, a code "5" account whose
 * name has no listed word reaches the expenses line, and anything unmatched falls to the other
 * receipts and payments line.
 */
private fun classify(code: String, name: String, inflow: Boolean): Pair<Activity, String> {
    when {
        // Checked first, so a name with this word is Operating even if it also names fixed assets
        // or loans.
        has(name, "مجمع") -> return Activity.Operating to "مقبوضات ومدفوعات أخرى"
        // The "12" prefix alone is enough unless the name mentions customers or debtors. Those
        // accounts fall through to the receivables branch, e.g. a "1205" debtor account ends as
        // money received from customers.
        has(name, "أصول ثابتة", "أصل ثابت", "آلات", "معدات", "سيارات", "مركبات", "مبان", "مباني", "أراض", "أثاث", "حاسب", "استثمار", "تحت التنفيذ", "برامج") ||
            (code.startsWith("12") && !has(name, "عملاء", "مدين")) ->
            return Activity.Investing to if (inflow) "متحصلات من بيع أصول واستثمارات" else "مدفوعات لشراء أصول واستثمارات"
        has(name, "قرض", "قروض", "تمويل", "سلفة بنكية") ->
            return Activity.Financing to if (inflow) "قروض مستلمة" else "سداد قروض"
        // Any code starting with "3" is Financing whatever its name; only the sign of the cash
        // movement chooses the line.
        code.startsWith("3") || has(name, "رأس المال", "رأسمال", "مسحوبات", "جاري الشريك", "جاري المالك", "أرباح موزعة", "توزيعات") ->
            return Activity.Financing to if (inflow) "زيادة رأس المال" else "مسحوبات وتوزيعات"
        has(name, "ضريبة", "زكاة") -> return Activity.Operating to "الضرائب والزكاة"
        code.startsWith("4") || has(name, "عملاء", "مدينون", "ذمم مدينة", "مبيعات") ->
            return Activity.Operating to "المقبوض من العملاء"
        has(name, "موردين", "موردون", "دائنون", "ذمم دائنة", "مخزون", "بضاعة", "مشتريات") ->
            return Activity.Operating to "المدفوع للموردين"
        has(name, "رواتب", "أجور", "موظف", "مكافآت", "بدلات") -> return Activity.Operating to "المدفوع للموظفين"
        // Reached only when no name word matched above, so a "5" or "6" account named with a tax
        // or salary word gets that more specific line instead.
        code.startsWith("5") || code.startsWith("6") -> return Activity.Operating to "المدفوع للمصروفات"
        else -> return Activity.Operating to "مقبوضات ومدفوعات أخرى"
    }
}

@Composable
fun AccountingCashFlowPage(
    journals: List<JournalEntry>,
    accounts: List<ChartAccount>,
    roleCodes: Set<String>,
    query: String,
    onQuery: (String) -> Unit,
    sink: AccountingReportSink
) {
    // rememberSaveable keeps the tab across recreation, unlike period below, which is only
    // remembered and resets to ThisYear.
    var view by rememberSaveable { mutableIntStateOf(0) } // 0 قائمة، 1 حركات
    var period by remember { mutableStateOf(FinPeriod.ThisYear) }
    // from may be null, in which case no entry counts as opening and the opening balance stays
    // zero.
    val (from, to) = period.range()
    // Passes 1 when the period differs from the default ThisYear and 0 otherwise, plus a callback
    // that resets the period to ThisYear.
    AccFilterSheet(if (period != FinPeriod.ThisYear) 1 else 0, { period = FinPeriod.ThisYear }) {
        FilterPeriod(period) { period = it }
    }

    // Code-to-name lookup that falls back to the English name when the Arabic one is blank. With
    // duplicate codes, the later account wins.
    val names = remember(accounts) { accounts.associate { it.code to it.arabicName.ifBlank { it.englishName } } }
    // Cash accounts are posting accounts under "1" whose Arabic name contains a cash word and none
    // of the excluded words. The role codes and "1010" are always added, and the set removes
    // duplicates.
    val cashCodes = remember(accounts, roleCodes) {
        val byWords = accounts.filter { it.code.startsWith("1") && it.isPosting }
            .filter { has(it.arabicName, *cashWords.toTypedArray()) && !has(it.arabicName, "شيكات", "تحت التحصيل") }
            .map { it.code }
        (byWords + roleCodes + "1010").toSet()
    }

    // Recomputed only when the journals, the account names, the cash account set or the period change.
    val built = remember(journals, names, cashCodes, period) {
        val moves = mutableListOf<CashMove>()
        var opening = 0.0
        val balances = LinkedHashMap<String, Double>()
        for (j in journals) {
            val d = FinanceBook.parseDate(j.entryDate)
            // Entries after the end date are ignored. An entry whose date does not parse has d
            // null, so it is never skipped here, never counted as opening, and always reaches the
            // period moves.
            if (d != null && d.isAfter(to)) continue
            val cash = j.lines.filter { it.accountCode in cashCodes }
            if (cash.isEmpty()) continue
            // Balances are updated before the opening and zero-net checks. They therefore include
            // pre-period entries and transfers between cash accounts, giving each account's
            // balance as at the end date.
            cash.forEach { l -> balances[l.accountCode] = (balances[l.accountCode] ?: 0.0) + l.debit - l.credit }
            // Positive net means cash was debited, that is, an inflow.
            val net = cash.sumOf { it.debit - it.credit }
            if (from != null && d != null && d.isBefore(from)) { opening += net; continue }
            // A journal that only moves money between cash accounts nets to about zero and is
            // dropped. For example, 500 debit to one cash account and 500 credit to another gives
            // net 0.
            if (abs(net) < 0.005) continue
            // the counter account is the non-cash line with the largest amount
            val counter = j.lines.filter { it.accountCode !in cashCodes }
                .maxByOrNull { abs(it.debit - it.credit) } ?: continue
            // Uses the line's own account name, then the chart name, then an empty string.
            val cname = counter.accountName.ifBlank { names[counter.accountCode].orEmpty() }
            val (activity, line) = classify(counter.accountCode, cname, net > 0)
            moves += CashMove(d, j.entryNo, j.description.ifBlank { counter.accountName }, activity, line, net)
        }
        // Moves are sorted newest first, and null dates compare lower than any date, so they sit
        // at the end. Closing is opening plus the period moves. Parts keeps accounts with a
        // non-zero balance, labelled "code name" and sorted by that label.
        Built(moves.sortedByDescending { it.date }, opening, opening + moves.sumOf { it.amount },
            balances.filterValues { abs(it) >= 0.005 }.map { (c, b) -> "$c ${names[c].orEmpty()}".trim() to b }
                .sortedBy { it.first })
    }

    // Every Activity gets an entry, even with an empty list, so each section is always drawn.
    val byActivity = Activity.entries.associateWith { a -> built.moves.filter { it.activity == a } }
    val netOf = remember(byActivity) { { a: Activity -> byActivity[a].orEmpty().sumOf { it.amount } } }
    // Equals the sum of all period moves, because closing was built as opening plus that sum.
    val change = built.closing - built.opening

    // The report is wrapped in a lambda, so it is assembled only when the sink invokes it. The
    // keys rebuild the lambda when the computed figures change.
    val build = remember(built, change, byActivity, netOf) {
        {
            PelbevexReport(
                title = "قائمة التدفقات النقدية",
                subtitle = "الطريقة المباشرة",
                period = period.text(),
                kpis = listOf(
                    ReportKpi("النقد أول الفترة", FinFormat.money(built.opening)),
                    ReportKpi("صافي التغير", FinFormat.money(change),
                        if (change < 0) ReportTone.Bad else ReportTone.Good),
                    ReportKpi("النقد آخر الفترة", FinFormat.money(built.closing), ReportTone.Accent)
                ),
                sections = listOf(
                    ReportSection.Table(
                        "التدفقات النقدية",
                        listOf(ReportColumn("البند", 3.2f), ReportColumn("المبلغ", 1.2f, ReportAlign.Number)),
                        buildList {
                            // Report lines keep groupBy order, which is first appearance in the
                            // newest-first move list, while the on-screen card sorts lines by
                            // amount.
                            for (activity in Activity.entries) {
                                // Group rows leave the amount cell empty; the activity total comes
                                // from the Subtotal row after its lines.
                                add(ReportRow(listOf(activity.title, ""), RowStyle.Group))
                                byActivity[activity].orEmpty().groupBy { it.line }.forEach { (ln, ms) ->
                                    add(ReportRow(listOf(ln, paren(ms.sumOf { m -> m.amount })), indent = 1))
                                }
                                add(ReportRow(listOf(activity.net, paren(netOf(activity))), RowStyle.Subtotal))
                            }
                            add(ReportRow(listOf("صافي الزيادة (النقص) في النقد", paren(change)), RowStyle.Total))
                            add(ReportRow(listOf("النقد وما في حكمه أول الفترة", paren(built.opening))))
                            add(ReportRow(listOf("النقد وما في حكمه آخر الفترة", paren(built.closing)), RowStyle.Total))
                        }
                    )
                ),
                code = "CF"
            )
        }
    }
    // Runs on every recomposition, so the sink always holds the lambda for the current figures.
    sink.build = build

    fun money(v: Double) = FinFormat.money(v)

    Column(Modifier.fillMaxSize().background(purchasePage)) {
        PelbevexTabRow(selectedTabIndex = view) {
            listOf("القائمة", "الحركات").forEachIndexed { i, t ->
                Tab(selected = view == i, onClick = { view = i }, text = { Text(t, maxLines = 1) })
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The search box appears only in the movements tab, while the period line below shows
            // in both tabs.
            if (view == 1) item(key = "search") {
                PurchaseSearchBox(query, onQuery, "ابحث بالبيان أو رقم القيد")
            }
            item(key = "period") { PeriodLine(period.text(), "الطريقة المباشرة") }

            if (view == 0) {
                item(key = "statement") {
                    PurchaseCard {
                        Row(Modifier.fillMaxWidth()) {
                            Text("البند", modifier = Modifier.weight(1f), color = purchaseMuted, fontSize = 11.sp)
                            // The 110dp width matches the amount column in CfLine, so the header
                            // lines up with the values.
                            Text("المبلغ", modifier = Modifier.width(110.dp), color = purchaseMuted, fontSize = 11.sp,
                                textAlign = TextAlign.Right)
                        }
                        for (activity in Activity.entries) {
                            Text(activity.title, color = purchaseInk, fontSize = 14.sp,
                                fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                            // Sorted by signed total, so the largest inflow comes first and the
                            // largest outflow comes last.
                            val grouped = byActivity[activity].orEmpty().groupBy { it.line }
                                .map { (ln, ms) -> ln to ms.sumOf { it.amount } }
                                .sortedByDescending { it.second }
                            // The subtotal below is still drawn for an empty activity and shows a
                            // dash, since paren turns zero into one.
                            if (grouped.isEmpty()) Text("لا تدفقات", color = purchaseMuted, fontSize = 12.sp,
                                modifier = Modifier.padding(start = 12.dp))
                            grouped.forEach { (ln, a) -> CfLine(ln, a, indent = true) }
                            CfLine(activity.net, netOf(activity), strong = true, band = true)
                        }
                        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = purchaseHairline)
                        CfLine("صافي الزيادة (النقص) في النقد", change, strong = true)
                        CfLine("النقد وما في حكمه أول الفترة", built.opening, plain = true)
                        CfLine("النقد وما في حكمه آخر الفترة", built.closing, strong = true, band = true, plain = true)
                    }
                }
                // Lists the per-account balances at the end date collected in the loop, not the
                // period's opening or change.
                item(key = "parts") {
                    PurchaseCard {
                        Text("مكونات النقد وما في حكمه", color = purchaseInk, fontSize = 14.sp,
                            fontWeight = FontWeight.Bold)
                        if (built.parts.isEmpty()) Text("لا أرصدة على حسابات النقد والبنوك.",
                            color = purchaseMuted, fontSize = 12.sp)
                        built.parts.forEach { (label, bal) -> CfLine(label, bal, plain = true) }
                    }
                }
            } else {
                // Case-insensitive match of the trimmed query against the description, entry
                // number and line; a blank query shows every move.
                val visible = built.moves.filter {
                    query.isBlank() || "${it.text} ${it.entryNo} ${it.line}".contains(query.trim(), true)
                }
                // The message tells apart a period with no moves from a search that matched
                // nothing.
                if (visible.isEmpty()) item(key = "empty") {
                    PurchaseEmpty(if (built.moves.isEmpty()) "لا تدفقات نقدية في هذه الفترة." else "لا نتائج.")
                }
                // The item key joins the entry number with the amount's text.
                items(visible.size, key = { visible[it].entryNo + visible[it].amount }) { idx ->
                    val m = visible[idx]
                    PurchaseCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(m.text.ifBlank { "قيد" }, color = purchaseInk, fontSize = 13.5.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${m.entryNo} • ${m.line}", color = purchaseMuted, fontSize = 11.5.sp)
                            }
                            // The amount is never exactly zero here because near-zero nets were
                            // dropped, so the sign is always + or −. Left-to-right direction keeps
                            // the sign before the digits.
                            Text(
                                (if (m.amount > 0) "+" else "−") + money(abs(m.amount)),
                                color = if (m.amount > 0) InColor else OutColor,
                                fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                style = TextStyle(textDirection = TextDirection.Ltr)
                            )
                        }
                        // Moves whose date could not be parsed show no date line.
                        m.date?.let {
                            Text(it.toString(), color = purchaseMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Values under 0.005 in absolute value show as a dash, and negatives are wrapped in parentheses.
 * For example, -1500 becomes "(" + money(1500) + ")", while 1500 shows plainly.
 */
private fun paren(v: Double) = if (abs(v) < 0.005) "—" else if (v < 0) "(${FinFormat.money(-v)})" else FinFormat.money(v)

/**
 * Draws one label/amount row. indent shifts the label, strong enlarges both texts and adds
 * vertical padding, band adds a rounded sand background with side padding, and plain keeps the
 * amount in ink.
 */
@Composable
private fun CfLine(label: String, value: Double, indent: Boolean = false, strong: Boolean = false,
                   band: Boolean = false, plain: Boolean = false) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (band) purchaseSand else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = if (band) 8.dp else 0.dp, vertical = if (strong) 6.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label, modifier = Modifier.weight(1f).padding(start = if (indent) 12.dp else 0.dp),
            color = purchaseInk, fontSize = if (strong) 13.5.sp else 12.5.sp,
            fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
        // Near-zero or plain values use ink; otherwise positives use the inflow color and
        // negatives the outflow color.
        val vc = when {
            plain || abs(value) < 0.005 -> purchaseInk
            value > 0 -> InColor
            else -> OutColor
        }
        val s = paren(value)
        // Forced left-to-right so the parentheses and digits keep their order inside the
        // right-to-left layout.
        Text(
            s, color = vc, fontSize = if (strong) 13.5.sp else 12.5.sp,
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Right, modifier = Modifier.width(110.dp),
            style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr)
        )
    }
}

/**
 * Result of the cash computation: moves newest first, opening and closing cash, and the non-zero
 * per-account balances as label/amount pairs.
 */
private data class Built(
    val moves: List<CashMove>,
    val opening: Double,
    val closing: Double,
    val parts: List<Pair<String, Double>>
)
