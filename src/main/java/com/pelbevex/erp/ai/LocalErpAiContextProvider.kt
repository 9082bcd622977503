/*
 * Turns the tenant's locally synced ERP snapshot into a plain-text key=value digest for the smart
 * assistant, or returns null when it cannot. The build method first resolves the user and tenant
 * and checks permissions. It then loads the snapshot and appends one section per permitted domain:
 * dashboard, sales, purchases, inventory, accounting and HR. The private helpers format numbers,
 * parse dates, estimate maturities and pick period windows for those sections. Free-text values
 * are stripped of separator characters so each line stays splittable on "|", "," and "=".
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.model.buildHrAdvancedProjection
import com.pelbevex.erp.data.model.toHrDashboardProjection
import com.pelbevex.erp.data.sync.NativeSyncRepository
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Builds ERP business context for the assistant from the local snapshot.
 * Every domain is disclosed only when the user has the matching ERP permission;
 * hidden domains are excluded from the context.
 */
class LocalErpAiContextProvider(
    private val authRepository: AuthRepository,
    private val syncRepository: NativeSyncRepository
) {
    /**
     * Returns null when there is no user, no usable tenant, a tenant mismatch, no assistant
     * permission or no snapshot. Otherwise it returns the digest, cut to its first 32,000
     * characters, so the closing currency and instruction lines are the first to be dropped when
     * the text is longer.
     */
    suspend fun build(request: AiRequest): String? {
        // Prefers the cached session user and only falls back to currentUser, whose failure
        // becomes null through getOrNull.
        val user = authRepository.cachedSessionUser() ?: authRepository.currentUser().getOrNull() ?: return null
        // A non-blank tenant on the request wins over the user's own tenant; blank values on both
        // sides end the build with null.
        val tenant = request.tenantId?.takeIf { it.isNotBlank() } ?: user.tenantId?.takeIf { it.isNotBlank() } ?: return null
        // Only a system owner may read a tenant other than their own.
        if (!user.isSystemOwner && user.tenantId != tenant) return null
        // System and tenant owners pass every check; everyone else needs the permission name in
        // their list, compared case-insensitively.
        fun allowed(permission: String): Boolean = user.isSystemOwner || user.isTenantOwner || user.permissions.any { it.equals(permission, ignoreCase = true) }
        if (!allowed("CanUseSmartAssistant")) return null
        val canDashboard = allowed("CanViewDashboard")
        val canSales = allowed("CanViewSales")
        val canPurchases = allowed("CanViewPurchases")
        val canInventory = allowed("CanViewInventory")
        val canAccounting = allowed("CanViewAccounting")
        val canHr = allowed("CanViewPayroll")
        // Tries peekSnapshot first and then cachedSnapshot, turning any exception from the latter
        // into null so a failed load yields no context rather than an error.
        val data = syncRepository.peekSnapshot(tenant) ?: runCatching { syncRepository.cachedSnapshot(tenant) }.getOrNull() ?: return null
        // One shared "today" keeps every period window and today's attendance aligned, even if the
        // build runs across midnight.
        val today = LocalDate.now()
        return buildString {
            appendLine("PELBEVEX ERP LOCAL CONTEXT")
            appendLine("accessUser=${safe(user.id)}; accessScoped=true")
            // The list is printed so the assistant can tell which domains were withheld.
            appendLine("allowedDomains=${listOfNotNull(if(canDashboard)"dashboard"else null,if(canSales)"sales"else null,if(canPurchases)"purchases"else null,if(canInventory)"inventory"else null,if(canAccounting)"accounting"else null,if(canHr)"hr"else null).joinToString(",")}")
            if(canDashboard) appendLine("sync=${if (data.online) "online" else "offline"}; pendingOperations=${data.pendingOperations}")
            // Remaining amounts are clamped at zero, so an overpaid invoice cannot reduce total
            // receivables.
            if(canSales) appendLine("salesInvoices=${data.salesInvoices.size}; salesTotal=${money(data.salesInvoices.sumOf { it.total })}; salesPaid=${money(data.salesInvoices.sumOf { it.paidAmount })}; receivables=${money(data.salesInvoices.sumOf { it.remainingAmount.coerceAtLeast(0.0) })}")
            if(canPurchases) appendLine("purchaseInvoices=${data.purchaseInvoices.size}; purchaseTotal=${money(data.purchaseInvoices.sumOf { it.total })}; purchasePaid=${money(data.purchaseInvoices.sumOf { it.paidAmount })}; payables=${money(data.purchaseInvoices.sumOf { it.remainingAmount.coerceAtLeast(0.0) })}")
            // Each period name is matched by inPeriod and becomes a suffix on the sales and
            // purchase keys, adding up to thirteen sets of period lines per permitted domain.
            listOf("today","yesterday","day_before_yesterday","this_week","last_week","this_month","last_month","this_year","last_year","last_7_days","previous_7_days","last_30_days","previous_30_days").forEach { period ->
                if(canSales){
                    // Invoices whose date cannot be parsed fall into no period, because inPeriod
                    // rejects them.
                    val salesInPeriod = data.salesInvoices.filter { inPeriod(it.invoiceDate, period, today) }
                    val salesCount = salesInPeriod.size
                    val total = money(salesInPeriod.sumOf { it.total })
                    val salesPaid = money(salesInPeriod.sumOf { it.paidAmount })
                    appendLine("salesInvoices_${period}=${salesCount}; salesTotal_${period}=${total}; salesPaid_${period}=${salesPaid}; receivables_${period}=${money(salesInPeriod.sumOf { it.remainingAmount.coerceAtLeast(0.0) })}")
                    // Lines are grouped by product code, or by name when the code is blank. Each
                    // group is labelled with the first line's name, falling back to its code. For
                    // example, two lines with code P1 and totals 100 and 50 give "name=150.00".
                    // Only the six largest groups are kept.
                    val topProducts = salesInPeriod.flatMap { invoice -> invoice.lines }
                        .groupBy { it.productCode.ifBlank { it.productName } }
                        .map { (_, lines) -> (lines.firstOrNull()?.productName ?: "").ifBlank { lines.firstOrNull()?.productCode ?: "" } to lines.sumOf { it.lineTotal } }
                        .sortedByDescending { it.second }
                        .take(6)
                    if (topProducts.isNotEmpty()) appendLine("topProductsBySales_${period}=${topProducts.joinToString(" | ") { "${it.first}=${money(it.second)}" }}")
                    // Invoices with neither customer name nor code are left out instead of forming
                    // a blank group; grouping and labelling follow the same code-then-name rule as
                    // products.
                    val topCustomers = salesInPeriod
                        .filter { it.customerName.isNotBlank() || it.customerCode.isNotBlank() }
                        .groupBy { it.customerCode.ifBlank { it.customerName } }
                        .map { (_, invoices) -> (invoices.firstOrNull()?.customerName ?: "").ifBlank { invoices.firstOrNull()?.customerCode ?: "" } to invoices.sumOf { it.total } }
                        .sortedByDescending { it.second }
                        .take(6)
                    if (topCustomers.isNotEmpty()) appendLine("topCustomersBySales_${period}=${topCustomers.joinToString(" | ") { "${it.first}=${money(it.second)}" }}")
                }
                if(canPurchases){
                    val purchasesInPeriod = data.purchaseInvoices.filter { inPeriod(it.invoiceDate, period, today) }
                    appendLine("purchaseInvoices_${period}=${purchasesInPeriod.size}; purchaseTotal_${period}=${money(purchasesInPeriod.sumOf { it.total })}; purchasePaid_${period}=${money(purchasesInPeriod.sumOf { it.paidAmount })}; payables_${period}=${money(purchasesInPeriod.sumOf { it.remainingAmount.coerceAtLeast(0.0) })}")
                    // Follows the same rules as the customer ranking, using supplier fields and
                    // purchase totals.
                    val topSuppliers = purchasesInPeriod
                        .filter { it.supplierName.isNotBlank() || it.supplierCode.isNotBlank() }
                        .groupBy { it.supplierCode.ifBlank { it.supplierName } }
                        .map { (_, invoices) -> (invoices.firstOrNull()?.supplierName ?: "").ifBlank { invoices.firstOrNull()?.supplierCode ?: "" } to invoices.sumOf { it.total } }
                        .sortedByDescending { it.second }
                        .take(6)
                    if (topSuppliers.isNotEmpty()) appendLine("topSuppliersByPurchases_${period}=${topSuppliers.joinToString(" | ") { "${it.first}=${money(it.second)}" }}")
                }
            }
            if(canInventory){
                // The cost value counts every product, tracked or not, while the stock-out and
                // reorder counts only look at tracked products.
                val inventoryValue = data.products.sumOf { it.quantity * it.cost }
                val outOfStock = data.products.count { it.trackInventory && it.quantity <= 0.0 }
                val reorder = data.products.filter { it.trackInventory && it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel }
                    .sortedBy { it.quantity }
                appendLine("products=${data.products.size}; inventoryCostValue=${money(inventoryValue)}; outOfStock=$outOfStock; atOrBelowReorder=${reorder.size}")
                val topInventory = data.products
                    .filter { it.trackInventory }
                    .sortedByDescending { it.quantity * it.cost }
                    .take(8)
                if (topInventory.isNotEmpty()) appendLine("topInventoryByCostValue=${topInventory.joinToString(" | ") { p -> "${p.arabicName.ifBlank { p.code }}=${money(p.quantity * p.cost)}" }}")
                if (reorder.isNotEmpty()) appendLine("reorderCandidates=${reorder.take(12).joinToString(" | ") { p -> "${p.arabicName.ifBlank { p.code }} qty=${qty(p.quantity)} reorder=${qty(p.reorderLevel)}" }}")
                if (canSales) {
                    // Demand always uses the fixed last_30_days window, whatever periods were
                    // listed above.
                    val recentSales = data.salesInvoices.filter { inPeriod(it.invoiceDate, "last_30_days", today) }
                    // Codes are trimmed and lowercased on both sides so "P1 " and "p1" match.
                    // Negative line quantities are clamped to zero, so they never reduce sold
                    // volume.
                    val soldQtyByCode = recentSales.flatMap { it.lines }
                        .groupBy { it.productCode.trim().lowercase() }
                        .mapValues { (_, rows) -> rows.sumOf { it.quantity.coerceAtLeast(0.0) } }
                    // A tracked product is listed if it sold in the window or sits at or below its
                    // reorder level. This includes zero-level products with zero or negative
                    // stock. The twenty best sellers are kept.
                    val demandRows = data.products
                        .filter { it.trackInventory }
                        .map { product -> product to (soldQtyByCode[product.code.trim().lowercase()] ?: 0.0) }
                        .filter { (product, sold30) -> sold30 > 0.0 || product.quantity <= product.reorderLevel }
                        .sortedByDescending { it.second }
                        .take(20)
                    // Each row is comma-separated, and separators in code, name and unit are
                    // replaced with spaces. The purchase unit is shown when it is non-blank,
                    // otherwise the base unit.
                    if (demandRows.isNotEmpty()) appendLine("productDemand30d=${demandRows.joinToString(" | ") { (p, sold30) ->
                        "${p.code.replace("|", " ")},${(p.arabicName.ifBlank { p.code }).replace("|", " ").replace(";", " ").replace("=", " ")},sold30=${qty(sold30)},qty=${qty(p.quantity)},reorder=${qty(p.reorderLevel)},max=${qty(p.maximumStock)},cost=${money(p.cost)},unit=${(p.purchaseUnit?.takeIf { it.isNotBlank() } ?: p.unit).replace("|", " ")}"
                    }}")
                }
            }
            if(canSales){
                // The 0.005 threshold ignores sub-cent rounding leftovers. Invoices with no
                // maturity date sort last through LocalDate.MAX, and at most forty are listed.
                val openReceivables = data.salesInvoices.filter { it.remainingAmount > 0.005 }
                    .sortedWith(compareBy<SalesInvoice> { maturityDate(it.dueDate, it.invoiceDate).first ?: LocalDate.MAX })
                    .take(40)
                // Each entry reads date, exact or estimated, party, invoice number and remaining
                // amount; a missing date prints as NA.
                if (openReceivables.isNotEmpty()) appendLine("receivableMaturities=${openReceivables.joinToString(" | ") { invoice ->
                    val (date, estimated) = maturityDate(invoice.dueDate, invoice.invoiceDate)
                    "${date ?: "NA"},${if (estimated) "estimated" else "exact"},${safe(invoice.customerName.ifBlank { invoice.customerCode })},${safe(invoice.invoiceNo)},${money(invoice.remainingAmount.coerceAtLeast(0.0))}"
                }}")
                appendLine("customers=${data.customers.size}")
                // Same ranking rules as the per-period product ranking, but over all invoices,
                // keeping eight.
                val topProductsAllTime = data.salesInvoices.flatMap { invoice -> invoice.lines }
                    .groupBy { it.productCode.ifBlank { it.productName } }
                    .map { (_, lines) -> (lines.firstOrNull()?.productName ?: "").ifBlank { lines.firstOrNull()?.productCode ?: "" } to lines.sumOf { it.lineTotal } }
                    .sortedByDescending { it.second }
                    .take(8)
                if (topProductsAllTime.isNotEmpty()) appendLine("topProductsBySales=${topProductsAllTime.joinToString(" | ") { "${it.first}=${money(it.second)}" }}")
                val topCustomersAllTime = data.salesInvoices
                    .filter { it.customerName.isNotBlank() || it.customerCode.isNotBlank() }
                    .groupBy { it.customerCode.ifBlank { it.customerName } }
                    .map { (_, invoices) -> (invoices.firstOrNull()?.customerName ?: "").ifBlank { invoices.firstOrNull()?.customerCode ?: "" } to invoices.sumOf { it.total } }
                    .sortedByDescending { it.second }
                    .take(8)
                if (topCustomersAllTime.isNotEmpty()) appendLine("topCustomersBySales=${topCustomersAllTime.joinToString(" | ") { "${it.first}=${money(it.second)}" }}")
            }
            if(canPurchases){
                // Mirrors the receivable maturities with purchase invoices and supplier names.
                val openPayables = data.purchaseInvoices.filter { it.remainingAmount > 0.005 }
                    .sortedWith(compareBy<PurchaseInvoice> { maturityDate(it.dueDate, it.invoiceDate).first ?: LocalDate.MAX })
                    .take(40)
                if (openPayables.isNotEmpty()) appendLine("payableMaturities=${openPayables.joinToString(" | ") { invoice ->
                    val (date, estimated) = maturityDate(invoice.dueDate, invoice.invoiceDate)
                    "${date ?: "NA"},${if (estimated) "estimated" else "exact"},${safe(invoice.supplierName.ifBlank { invoice.supplierCode })},${safe(invoice.invoiceNo)},${money(invoice.remainingAmount.coerceAtLeast(0.0))}"
                }}")
                appendLine("suppliers=${data.suppliers.size}")
                // All-time supplier ranking, eight entries, using the same name-or-code grouping
                // as the per-period version.
                val topSuppliersAllTime = data.purchaseInvoices
                    .filter { it.supplierName.isNotBlank() || it.supplierCode.isNotBlank() }
                    .groupBy { it.supplierCode.ifBlank { it.supplierName } }
                    .map { (_, invoices) -> (invoices.firstOrNull()?.supplierName ?: "").ifBlank { invoices.firstOrNull()?.supplierCode ?: "" } to invoices.sumOf { it.total } }
                    .sortedByDescending { it.second }
                    .take(8)
                if (topSuppliersAllTime.isNotEmpty()) appendLine("topSuppliersByPurchases=${topSuppliersAllTime.joinToString(" | ") { "${it.first}=${money(it.second)}" }}")
            }
            if(canAccounting){
                val entries = data.journalEntries
                val unbalancedEntries = entries.filterNot { it.isBalanced() }
                val finance = FinancialManagementProjection.dashboard(data)
                appendLine("chartAccounts=${data.chartOfAccounts.size}; journalEntries=${entries.size}; unbalancedEntries=${unbalancedEntries.size}")
                appendLine("financialAssets=${money(finance.assets)}; financialLiabilities=${money(finance.liabilities)}; financialEquity=${money(finance.equity)}; financialRevenue=${money(finance.revenue)}; financialExpenses=${money(finance.expenses)}; financialNetResult=${money(finance.netResult)}")
                // Ratios that the projection leaves null print as NA; the others have four
                // decimals.
                appendLine("cashAndBank=${money(finance.cashAndBank)}; workingCapital=${money(finance.workingCapital)}; trialDifference=${money(finance.trialDifference)}; currentRatio=${finance.currentRatio?.formatRatio() ?: "NA"}; liabilitiesToAssetsPct=${finance.liabilitiesToAssets?.formatRatio() ?: "NA"}; grossMarginPct=${finance.grossMargin?.formatRatio() ?: "NA"}; netMarginPct=${finance.netMargin?.formatRatio() ?: "NA"}; derivedJournalCount=${finance.derivedJournalCount}")
                if (unbalancedEntries.isNotEmpty()) appendLine("unbalancedEntryNos=${unbalancedEntries.take(10).joinToString(",") { it.entryNo }}")
                // Pairs from the watchdog engine are appended unchanged as key=value lines.
                PelbevexFinancialWatchdogEngine.contextExport(data).forEach { (key, value) -> appendLine("$key=$value") }
            }
            if(canHr){
                val hr = data.employees.toHrDashboardProjection()
                val adv = buildHrAdvancedProjection(
                    data.hrDocuments,
                    data.hrLeaves,
                    data.hrLoans,
                    data.hrRewards,
                    data.hrPerformanceReviews,
                    data.hrAttendance,
                    data.hrBiometricDevices
                )
                // Rows whose date fails to parse give null, which never equals today, so they are
                // dropped.
                val todayRows = data.hrAttendance.filter { dateOf(it.attendanceDate) == today }
                // Absence is a case-insensitive contains on an Arabic marker or an exact match on
                // "absent".
                val absentToday = todayRows.count {
                    it.status.contains("غائب", true) ||
                        it.status.equals("absent", true)
                }
                // Lateness matches any of three Arabic markers or "late" anywhere in the status,
                // so a row can count as both absent and late.
                val lateToday = todayRows.count {
                    it.status.contains("متأخر", true) ||
                        it.status.contains("تاخير", true) ||
                        it.status.contains("تأخير", true) ||
                        it.status.contains("late", true)
                }
                appendLine("employees=${hr.totalEmployees}; activeEmployees=${hr.activeEmployees}; monthlyBasicSalaryTotal=${money(hr.monthlyBasicSalaryTotal)}; avgBasicSalary=${money(hr.averageBasicSalary)}")
                if (hr.departments.isNotEmpty()) appendLine("hrDepartments=${hr.departments.take(8).joinToString(" | ") { "${it.name}=${it.employees}" }}")
                if (hr.branches.isNotEmpty()) appendLine("hrBranches=${hr.branches.take(8).joinToString(" | ") { "${it.name}=${it.employees}" }}")
                appendLine("pendingLeaves=${adv.pendingLeaves}; activeLoans=${adv.activeLoans}; expiredHrDocuments=${adv.expiredDocuments}; payrollRecords=${data.hrPayroll.size}")

                // Today's attendance counts and names from the ERP snapshot.
                appendLine("attendancePresent_today=${(todayRows.size - absentToday).coerceAtLeast(0)}; attendanceAbsent_today=$absentToday; attendanceLate_today=$lateToday")
                // The name falls back to the employee number; rows with both blank are skipped,
                // and each list stops at twelve.
                val absentNames = todayRows
                    .filter { it.status.contains("غائب", true) || it.status.equals("absent", true) }
                    .map { it.employeeName.ifBlank { it.employeeNo } }
                    .filter { it.isNotBlank() }
                    .take(12)
                // Uses the same status markers as the late count above, so the names agree with
                // attendanceLate_today.
                val lateNames = todayRows
                    .filter {
                        it.status.contains("متأخر", true) ||
                            it.status.contains("تاخير", true) ||
                            it.status.contains("تأخير", true) ||
                            it.status.contains("late", true)
                    }
                    .map { it.employeeName.ifBlank { it.employeeNo } }
                    .filter { it.isNotBlank() }
                    .take(12)
                if (absentNames.isNotEmpty()) {
                    appendLine("attendanceAbsentNames_today=" + absentNames.joinToString(" | "))
                }
                if (lateNames.isNotEmpty()) {
                    appendLine("attendanceLateNames_today=" + lateNames.joinToString(" | "))
                }

                // HR engine pairs are appended verbatim, like the watchdog export.
                PelbevexHrIntelligenceEngine.contextExport(data).forEach { (key, value) -> appendLine("$key=$value") }
            }
            // The currency label is fixed and does not come from the snapshot.
            append("currency=SAR")
            appendLine()
            append("Use only the domains listed in allowedDomains. Missing domains are intentionally withheld by ERP permissions; never infer or reconstruct them.")
        }.take(32_000)
    }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    private fun Double.formatRatio(): String = String.format(Locale.US, "%.4f", this)
    /**
     * Whole quantities drop their decimals, while others keep two places: 5.0 gives "5" and 2.5
     * gives "2.50".
     */
    private fun qty(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.2f", value)
    private fun money(value: Double): String = String.format(Locale.US, "%.2f", value)
    /**
     * Only the first ten characters are parsed as an ISO yyyy-MM-dd date, so a trailing time part
     * is ignored. Blank or malformed input gives null.
     */
    private fun dateOf(raw: String): java.time.LocalDate? = runCatching { java.time.LocalDate.parse(raw.trim().take(10)) }.getOrNull()
    /**
     * The Boolean means "estimated". A parseable due date is exact. Otherwise the invoice date
     * plus 30 days is used, and when neither parses the result is null, still flagged as
     * estimated.
     */
    private fun maturityDate(explicitDueDate: String, invoiceDate: String): Pair<java.time.LocalDate?, Boolean> {
        val exact = dateOf(explicitDueDate)
        if (exact != null) return exact to false
        val invoiceBased = dateOf(invoiceDate)
        return if (invoiceBased != null) invoiceBased.plusDays(30) to true else null to true
    }
    /**
     * Replaces the separators used by the digest lines with spaces so party names and invoice
     * numbers cannot break a row.
     */
    private fun safe(value: String): String = value.replace("|", " ").replace(",", " ").replace("=", " ").trim()
    /**
     * Unparseable dates are never in a period, and an unrecognized period name accepts every date.
     */
    private fun inPeriod(raw: String, period: String, today: LocalDate): Boolean {
        val date = dateOf(raw) ?: return false
        return when (period) {
            "today" -> date == today
            "yesterday" -> date == today.minusDays(1)
            "day_before_yesterday" -> date == today.minusDays(2)
            "this_week" -> {
                // The week runs from the latest Sunday, or today if today is Sunday, through the
                // six days that follow.
                val saturday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                date >= saturday && date <= saturday.plusDays(6)
            }
            "last_week" -> {
                // The previous seven-day block, starting one week before the current week's start.
                val lastSaturday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).minusWeeks(1)
                date >= lastSaturday && date <= lastSaturday.plusDays(6)
            }
            "this_month" -> date.year == today.year && date.monthValue == today.monthValue
            "last_month" -> {
                // minusMonths rolls across the year, so in January this targets December of the
                // previous year.
                val target = today.minusMonths(1)
                date.year == target.year && date.monthValue == target.monthValue
            }
            "this_year" -> date.year == today.year
            "last_year" -> date.year == today.year - 1
            "last_7_days" -> date >= today.minusDays(6) && date <= today
            "previous_7_days" -> date >= today.minusDays(13) && date <= today.minusDays(7)
            "last_30_days" -> date >= today.minusDays(29) && date <= today
            "previous_30_days" -> date >= today.minusDays(59) && date <= today.minusDays(30)
            else -> true
        }
    }
}
