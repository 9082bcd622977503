/*
 * Turns a NativeErpSnapshot into one DesktopDashboardSection per dashboard key, each holding four
 * metrics, a trend, a top-six breakdown, a 0–1 highlight ratio and up to six recent rows. build
 * dispatches on the key to a per-section builder. Most builders first narrow their records with
 * inPeriod, then feed the narrowed list to the shared helpers monthly, grouped and rate. Nothing
 * is cached or mutated, so each call recomputes everything from the snapshot it is given. Dates
 * are handled as "yyyy-MM-dd" text throughout, both for period filtering and for sorting recent
 * rows.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object DesktopDashboardProjection {
    /**
     * Ordered pairs of section key and display title. Every key here has a matching branch in
     * build and equals the key field of the section that branch returns, so adding a section means
     * changing both places.
     */
    val sections: List<Pair<String, String>> = listOf(
        "sales" to "المبيعات",
        "purchases" to "المشتريات",
        "inventory" to "المخزون",
        "accounting" to "المحاسبة والإدارة المالية",
        "marketing" to "التسويق والعملاء",
        "company" to "الإدارة",
        "hr" to "الموارد البشرية",
        "manufacturing" to "التصنيع",
        "projects" to "المشاريع",
        "pos" to "نقطة البيع",
        "onlineStore" to "المتجر الإلكتروني"
    )

    /**
     * Picks the builder for key, and any key not listed, including a blank one, falls back to the
     * sales section instead of failing. The manufacturing and projects builders get no custom
     * bounds and do not filter by period, so those two sections always reflect the whole snapshot.
     */
    fun build(
        snapshot: NativeErpSnapshot,
        key: String,
        period: DashboardPeriod,
        customFrom: String? = null,
        customTo: String? = null
    ): DesktopDashboardSection = when (key) {
        "sales" -> sales(snapshot, period, customFrom, customTo)
        "purchases" -> purchases(snapshot, period, customFrom, customTo)
        "inventory" -> inventory(snapshot, period, customFrom, customTo)
        "accounting" -> accounting(snapshot, period, customFrom, customTo)
        "marketing" -> marketing(snapshot, period, customFrom, customTo)
        "company" -> company(snapshot, period, customFrom, customTo)
        "hr" -> hr(snapshot, period, customFrom, customTo)
        "manufacturing" -> manufacturing(snapshot, period)
        "projects" -> projects(snapshot, period)
        "pos" -> pos(snapshot, period, customFrom, customTo)
        "onlineStore" -> onlineStore(snapshot, period, customFrom, customTo)
        else -> sales(snapshot, period, customFrom, customTo)
    }

    private fun sales(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        // Only invoices whose invoiceDate passes inPeriod count toward the figures below. A short
        // or unparsable date drops the invoice for every period except ALL.
        val rows = s.salesInvoices.filter { inPeriod(it.invoiceDate, p, customFrom, customTo) }
        val total = rows.sumOf { it.total }
        val paid = rows.sumOf { it.paidAmount }
        // An invoice counts as open only when more than 0.005 remains, so a rounding residue such
        // as 0.004 left after full payment does not keep it open.
        val open = rows.count { it.remainingAmount > 0.005 }
        // The recent list sorts on the raw date strings, which gives date order because the text
        // is "yyyy-MM-dd". The highlight is paid over total, so 750 collected on 1000 invoiced
        // shows 0.75. Sales includes POS and web invoices as well, because nothing here filters by
        // invoice prefix.
        return DesktopDashboardSection(
            key = "sales",
            title = "المبيعات",
            overviewTitle = "نظرة عامة على المبيعات",
            metrics = listOf(
                DesktopDashboardMetric("إجمالي المبيعات", total, true),
                DesktopDashboardMetric("عدد الفواتير", rows.size.toDouble()),
                DesktopDashboardMetric("المبالغ المحصلة", paid, true),
                DesktopDashboardMetric("فواتير مفتوحة", open.toDouble())
            ),
            trendTitle = "حجم المبيعات",
            trend = monthly(rows.map { it.invoiceDate to it.total }),
            breakdownTitle = "المبيعات حسب طريقة الدفع",
            breakdown = grouped(rows, { it.paymentMethod.ifBlank { "غير محدد" } }, { it.total }),
            rateTitle = "معدل التحصيل",
            rate = rate(paid, total),
            tableTitle = "أحدث فواتير المبيعات",
            rows = rows.sortedByDescending { it.invoiceDate }.take(6).map {
                DesktopDashboardRow(it.invoiceNo, it.customerName.ifBlank { "عميل نقدي" }, it.total, it.status.ifBlank { "مسجلة" })
            }
        )
    }

    private fun purchases(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        // Same shape as the sales builder, but over purchase invoices, with the breakdown grouped
        // by supplier name.
        val rows = s.purchaseInvoices.filter { inPeriod(it.invoiceDate, p, customFrom, customTo) }
        val total = rows.sumOf { it.total }
        val paid = rows.sumOf { it.paidAmount }
        val open = rows.count { it.remainingAmount > 0.005 }
        return DesktopDashboardSection(
            key = "purchases",
            title = "المشتريات",
            overviewTitle = "نظرة عامة على المشتريات",
            metrics = listOf(
                DesktopDashboardMetric("إجمالي المشتريات", total, true),
                DesktopDashboardMetric("عدد الفواتير", rows.size.toDouble()),
                DesktopDashboardMetric("المبالغ المسددة", paid, true),
                DesktopDashboardMetric("فواتير غير مسددة", open.toDouble())
            ),
            trendTitle = "حجم المشتريات",
            trend = monthly(rows.map { it.invoiceDate to it.total }),
            breakdownTitle = "المشتريات حسب المورد",
            breakdown = grouped(rows, { it.supplierName.ifBlank { "غير محدد" } }, { it.total }),
            rateTitle = "معدل السداد",
            rate = rate(paid, total),
            tableTitle = "أحدث فواتير المشتريات",
            rows = rows.sortedByDescending { it.invoiceDate }.take(6).map {
                DesktopDashboardRow(it.invoiceNo, it.supplierName.ifBlank { "مورد" }, it.total, it.status.ifBlank { "مسجلة" })
            }
        )
    }

    private fun inventory(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        // Only the movement count and the trend depend on the period. Stock value, item counts,
        // the category breakdown and the follow-up list use all products as they stand.
        val movements = s.inventoryMovements.filter { inPeriod(it.movementDate, p, customFrom, customTo) }
        // Value is quantity times cost for each product, so a product with negative quantity
        // lowers the total.
        val stockValue = s.products.sumOf { it.quantity * it.cost }
        // Products at or below zero, including negative stock, count as out of stock. Healthy is
        // the rest, so healthy plus zero always equals the product count.
        val zero = s.products.count { it.quantity <= 0.0 }
        val healthy = s.products.size - zero
        // The trend sums absolute movement quantities, so an outflow of -5 and an inflow of 5 each
        // add 5 to their month. The breakdown counts products per category instead of summing
        // amounts. The recent list sorts ascending by quantity, so the emptiest items come first.
        return DesktopDashboardSection(
            key = "inventory",
            title = "المخزون",
            overviewTitle = "نظرة عامة على المخزون",
            metrics = listOf(
                DesktopDashboardMetric("قيمة المخزون", stockValue, true),
                DesktopDashboardMetric("عدد الأصناف", s.products.size.toDouble()),
                DesktopDashboardMetric("أصناف نافدة", zero.toDouble()),
                DesktopDashboardMetric("حركات المخزون", movements.size.toDouble())
            ),
            trendTitle = "حجم حركة المخزون",
            trend = monthly(movements.map { it.movementDate to abs(it.quantity) }),
            breakdownTitle = "الأصناف حسب التصنيف",
            breakdown = grouped(s.products, { it.mainCategory.ifBlank { "غير محدد" } }, { 1.0 }),
            rateTitle = "سلامة المخزون",
            rate = rate(healthy.toDouble(), s.products.size.toDouble()),
            tableTitle = "الأصناف التي تحتاج متابعة",
            rows = s.products.sortedBy { it.quantity }.take(6).map {
                DesktopDashboardRow(it.arabicName.ifBlank { it.code }, "${it.code} • ${it.unit}", it.quantity, if (it.quantity <= 0.0) "نفد" else "متابعة")
            }
        )
    }

    private fun accounting(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        val entries = s.journalEntries.filter { inPeriod(it.entryDate, p, customFrom, customTo) }
        val debit = entries.sumOf { it.getDebitTotal() }
        val credit = entries.sumOf { it.getCreditTotal() }
        // Balanced and unbalanced split the filtered entries between them, so the highlight is the
        // balanced share. Nine balanced entries out of ten gives 0.9, and no entries gives 0.
        val balanced = entries.count { it.isBalanced() }
        val unbalanced = entries.count { !it.isBalanced() }
        // The trend plots debit totals per month, while the breakdown counts entries per source
        // module instead of summing amounts.
        return DesktopDashboardSection(
            key = "accounting",
            title = "المحاسبة والإدارة المالية",
            overviewTitle = "نظرة عامة مالية",
            metrics = listOf(
                DesktopDashboardMetric("إجمالي المدين", debit, true),
                DesktopDashboardMetric("إجمالي الدائن", credit, true),
                DesktopDashboardMetric("عدد القيود", entries.size.toDouble()),
                DesktopDashboardMetric("قيود غير متوازنة", unbalanced.toDouble())
            ),
            trendTitle = "حجم القيود",
            trend = monthly(entries.map { it.entryDate to it.getDebitTotal() }),
            breakdownTitle = "القيود حسب المصدر",
            breakdown = grouped(entries, { it.sourceModule.ifBlank { "غير محدد" } }, { 1.0 }),
            rateTitle = "توازن القيود",
            rate = rate(balanced.toDouble(), entries.size.toDouble()),
            tableTitle = "أحدث القيود اليومية",
            rows = entries.sortedByDescending { it.entryDate }.take(6).map {
                // When the description is blank, the reference number is shown in its place.
                DesktopDashboardRow(it.entryNo, it.description.ifBlank { it.referenceNo }, it.getDebitTotal(), it.status.ifBlank { "مسجل" })
            }
        )
    }

    private fun marketing(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        val invoices = s.salesInvoices.filter { inPeriod(it.invoiceDate, p, customFrom, customTo) }
        // Invoices are keyed by customer code, falling back to the name when the code is blank.
        // All invoices with both fields blank therefore fall into a single group.
        val customerGroups = invoices.groupBy { it.customerCode.ifBlank { it.customerName } }
        // A repeat customer has more than one invoice inside the period; invoices outside the
        // period are not seen.
        val repeat = customerGroups.values.count { it.size > 1 }
        // Negative customer balances are clamped to zero, so credits held by some customers do not
        // offset what others owe.
        val receivables = s.customers.sumOf { it.balance.coerceAtLeast(0.0) }
        // The highlight divides repeat customers in the period by all customers in the snapshot,
        // so 3 repeaters among 40 customers shows 0.075. The trend counts invoices per month
        // instead of summing their totals.
        return DesktopDashboardSection(
            key = "marketing",
            title = "التسويق والعملاء",
            overviewTitle = "نظرة عامة على العملاء والمبيعات",
            metrics = listOf(
                DesktopDashboardMetric("العملاء", s.customers.size.toDouble()),
                DesktopDashboardMetric("مبيعات الفترة", invoices.sumOf { it.total }, true),
                DesktopDashboardMetric("ذمم العملاء", receivables, true),
                DesktopDashboardMetric("عملاء متكررون", repeat.toDouble())
            ),
            trendTitle = "نشاط المبيعات",
            trend = monthly(invoices.map { it.invoiceDate to 1.0 }),
            breakdownTitle = "أفضل العملاء",
            breakdown = grouped(invoices, { it.customerName.ifBlank { "عميل نقدي" } }, { it.total }),
            rateTitle = "معدل تكرار العملاء",
            rate = rate(repeat.toDouble(), s.customers.size.toDouble()),
            tableTitle = "أحدث نشاط العملاء",
            rows = invoices.sortedByDescending { it.invoiceDate }.take(6).map {
                DesktopDashboardRow(it.customerName.ifBlank { "عميل نقدي" }, it.invoiceNo, it.total, it.status.ifBlank { "مسجلة" })
            }
        )
    }

    private fun company(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        // Attendance records and journal entries use the same period filter and are joined into
        // one activity trend, where each record adds 1 to its month.
        val attendance = s.hrAttendance.filter { inPeriod(it.attendanceDate, p, customFrom, customTo) }
        val entries = s.journalEntries.filter { inPeriod(it.entryDate, p, customFrom, customTo) }
        // An employee counts as active when the status is blank, contains the Arabic status text,
        // or equals "active", ignoring case. hr repeats this test, so the two sections agree only
        // while both copies match.
        val active = s.employees.count { it.status.isBlank() || it.status.contains("نشط", true) || it.status.equals("active", true) }
        // The customer, supplier and pending-operation counts come straight from the snapshot and
        // ignore the period.
        return DesktopDashboardSection(
            key = "company",
            title = "الإدارة",
            overviewTitle = "نظرة عامة",
            metrics = listOf(
                DesktopDashboardMetric("الموظفون النشطون", active.toDouble()),
                DesktopDashboardMetric("العملاء", s.customers.size.toDouble()),
                DesktopDashboardMetric("الموردون", s.suppliers.size.toDouble()),
                DesktopDashboardMetric("عمليات مزامنة معلقة", s.pendingOperations.toDouble())
            ),
            trendTitle = "النشاط",
            trend = monthly(attendance.map { it.attendanceDate to 1.0 } + entries.map { it.entryDate to 1.0 }),
            breakdownTitle = "الموظفون حسب الإدارة",
            breakdown = grouped(s.employees, { it.department.ifBlank { "غير محدد" } }, { 1.0 }),
            rateTitle = "نسبة الموظفين النشطين",
            rate = rate(active.toDouble(), s.employees.size.toDouble()),
            tableTitle = "أحدث نشاطات النظام",
            rows = entries.sortedByDescending { it.entryDate }.take(6).map {
                // Recent rows show the source module, or the description when the module is blank.
                DesktopDashboardRow(it.entryNo, it.sourceModule.ifBlank { it.description }, it.getDebitTotal(), it.status.ifBlank { "مسجل" })
            }
        )
    }

    private fun hr(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        val attendance = s.hrAttendance.filter { inPeriod(it.attendanceDate, p, customFrom, customTo) }
        // Uses the same active test as company, kept as a list here because payroll sums the
        // salaries of exactly these employees.
        val active = s.employees.filter { it.status.isBlank() || it.status.contains("نشط", true) || it.status.equals("active", true) }
        // Inactive employees still appear in the headcount and the department breakdown, but not
        // in the payroll total.
        val payroll = active.sumOf { it.basicSalary }
        return DesktopDashboardSection(
            key = "hr",
            title = "الموارد البشرية",
            overviewTitle = "نظرة عامة على الموارد البشرية",
            metrics = listOf(
                DesktopDashboardMetric("إجمالي الموظفين", s.employees.size.toDouble()),
                DesktopDashboardMetric("الموظفون النشطون", active.size.toDouble()),
                DesktopDashboardMetric("الرواتب الأساسية", payroll, true),
                DesktopDashboardMetric("سجلات الحضور", attendance.size.toDouble())
            ),
            trendTitle = "نشاط الحضور",
            trend = monthly(attendance.map { it.attendanceDate to 1.0 }),
            breakdownTitle = "الموظفون حسب الإدارة",
            breakdown = grouped(s.employees, { it.department.ifBlank { "غير محدد" } }, { 1.0 }),
            rateTitle = "نسبة النشاط",
            rate = rate(active.size.toDouble(), s.employees.size.toDouble()),
            tableTitle = "الموظفون",
            rows = s.employees.take(6).map {
                // Recent rows are the first six employees in snapshot order, not sorted by any
                // field, and a blank status is shown as active.
                DesktopDashboardRow(it.fullName, "${it.department} • ${it.position}", it.basicSalary, it.status.ifBlank { "نشط" })
            }
        )
    }

    /**
     * Builds from every manufacturing order, whatever period is passed.
     */
    private fun manufacturing(s: NativeErpSnapshot, p: DashboardPeriod): DesktopDashboardSection {
        val orders = s.manufacturingOrders
        val plannedQty = orders.sumOf { it.plannedQuantity }
        val completedQty = orders.sumOf { it.completedQuantity }
        val cost = orders.sumOf { it.actualCompletedTotal }
        // The trend here is per order, not per month: the last eight orders in snapshot order each
        // become one point of progressPercent, labelled by order number or product code. The
        // highlight is completed over planned quantity, so 30 of 120 gives 0.25, and
        // over-completion is capped at 1.
        return DesktopDashboardSection(
            key = "manufacturing",
            title = "التصنيع",
            overviewTitle = "نظرة عامة على التصنيع",
            metrics = listOf(
                DesktopDashboardMetric("أوامر التصنيع", orders.size.toDouble()),
                DesktopDashboardMetric("الكمية المخططة", plannedQty),
                DesktopDashboardMetric("الكمية المنجزة", completedQty),
                DesktopDashboardMetric("التكلفة الفعلية", cost, true)
            ),
            trendTitle = "إنجاز أوامر التصنيع",
            trend = orders.takeLast(8).map { DesktopDashboardPoint(it.orderNo.ifBlank { it.productCode }, it.progressPercent) },
            breakdownTitle = "أوامر التصنيع حسب الحالة",
            breakdown = grouped(orders, { it.status.ifBlank { "غير محدد" } }, { 1.0 }),
            rateTitle = "نسبة الإنجاز",
            rate = rate(completedQty, plannedQty),
            tableTitle = "أوامر التصنيع",
            rows = orders.takeLast(6).reversed().map {
                // Rows list the last six orders, newest by snapshot position first, with
                // progressPercent as the value.
                DesktopDashboardRow(it.orderNo, it.productName.ifBlank { it.productCode }, it.progressPercent, it.status, false)
            }
        )
    }

    private fun projects(s: NativeErpSnapshot, p: DashboardPeriod): DesktopDashboardSection {
        // Actual cost is summed per project number and then across all groups, so a cost whose
        // project number matches no listed project is still counted.
        val costByProject = s.projectCosts.groupBy { it.projectNo }
            .mapValues { entry -> entry.value.sumOf { it.amount } }
        // A project is active unless its status contains the Arabic completed text or equals
        // "completed", ignoring case; a blank status counts as active.
        val active = s.projects.count { !it.status.contains("مكتمل", true) && !it.status.equals("completed", true) }
        // A plain average of progressPercent, with 0 for an empty list so nothing is divided by
        // zero.
        val progress = if (s.projects.isEmpty()) 0.0 else s.projects.sumOf { it.progressPercent } / s.projects.size
        val planned = s.projects.sumOf { it.plannedCost }
        val actual = costByProject.values.sum()
        // The highlight turns the average from percent into the 0–1 scale that rate produces
        // elsewhere. Projects at 40 and 80 average 60 and show 0.6, and an average above 100 is
        // capped at 1.
        return DesktopDashboardSection(
            key = "projects",
            title = "المشاريع",
            overviewTitle = "نظرة عامة على المشاريع",
            metrics = listOf(
                DesktopDashboardMetric("إجمالي المشاريع", s.projects.size.toDouble()),
                DesktopDashboardMetric("مشاريع نشطة", active.toDouble()),
                DesktopDashboardMetric("التكلفة المخططة", planned, true),
                DesktopDashboardMetric("التكلفة الفعلية", actual, true)
            ),
            trendTitle = "تقدم المشاريع",
            trend = s.projects.takeLast(8).map { DesktopDashboardPoint(it.projectName.ifBlank { it.projectNo }, it.progressPercent) },
            breakdownTitle = "المشاريع حسب الحالة",
            breakdown = grouped(s.projects, { it.status.ifBlank { "غير محدد" } }, { 1.0 }),
            rateTitle = "متوسط الإنجاز",
            rate = progress.coerceIn(0.0, 100.0) / 100.0,
            tableTitle = "المشاريع",
            rows = s.projects.takeLast(6).reversed().map {
                DesktopDashboardRow(it.projectName.ifBlank { it.projectNo }, it.projectNo, it.progressPercent, it.status, false)
            }
        )
    }

    private fun pos(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        // POS invoices are recognised only by the prefix of their invoice number, then narrowed to
        // the period.
        val rows = s.salesInvoices.filter { it.invoiceNo.isPos() && inPeriod(it.invoiceDate, p, customFrom, customTo) }
        // Held as a set so the return and payment checks below test membership without scanning a
        // list.
        val posNos = rows.map { it.invoiceNo }.toSet()
        // A return counts only if its original invoice is one of this period's POS invoices and
        // its own return date is also in the period.
        val returns = s.salesReturns.filter { it.originalInvoiceNo in posNos && inPeriod(it.returnDate, p, customFrom, customTo) }
        val total = rows.sumOf { it.total }
        val paid = rows.sumOf { it.paidAmount }
        // Payments carry no date filter of their own. They count for any invoice in the period's
        // POS set, so an invoice paid in three parts adds 3.
        val payments = s.posPayments.count { it.invoiceNo in posNos }
        return DesktopDashboardSection(
            key = "pos",
            title = "نقطة البيع",
            overviewTitle = "نظرة عامة على نقطة البيع",
            metrics = listOf(
                DesktopDashboardMetric("مبيعات نقطة البيع", total, true),
                DesktopDashboardMetric("عدد الفواتير", rows.size.toDouble()),
                DesktopDashboardMetric("عمليات الدفع", payments.toDouble()),
                DesktopDashboardMetric("المرتجعات", returns.size.toDouble())
            ),
            trendTitle = "حجم عمليات نقطة البيع",
            trend = monthly(rows.map { it.invoiceDate to it.total }),
            breakdownTitle = "مبيعات POS حسب الدفع",
            breakdown = grouped(rows, { it.paymentMethod.ifBlank { "غير محدد" } }, { it.total }),
            rateTitle = "تحصيل نقطة البيع",
            rate = rate(paid, total),
            tableTitle = "أحدث فواتير نقطة البيع",
            rows = rows.sortedByDescending { it.invoiceDate }.take(6).map {
                // The status column shows the payment method, and the invoice status only when the
                // method is blank.
                DesktopDashboardRow(it.invoiceNo, it.customerName.ifBlank { "عميل نقدي" }, it.total, it.paymentMethod.ifBlank { it.status })
            }
        )
    }

    private fun onlineStore(s: NativeErpSnapshot, p: DashboardPeriod, customFrom: String?, customTo: String?): DesktopDashboardSection {
        // Online-store orders are sales invoices whose number starts with a web prefix, then
        // narrowed to the period.
        val rows = s.salesInvoices.filter { it.invoiceNo.isWeb() && inPeriod(it.invoiceDate, p, customFrom, customTo) }
        val total = rows.sumOf { it.total }
        val paid = rows.sumOf { it.paidAmount }
        // Distinct buyers are keyed by code, or else by name, and an order with both blank is not
        // counted as a customer.
        val customers = rows.map { it.customerCode.ifBlank { it.customerName } }.filter { it.isNotBlank() }.distinct().size
        // Line quantities are summed across every order, so orders of 3 and 2 units give 5.
        val items = rows.sumOf { row -> row.lines.sumOf { line -> line.quantity } }
        // Unlike the sales section, the breakdown counts orders per payment method instead of
        // summing their totals.
        return DesktopDashboardSection(
            key = "onlineStore",
            title = "المتجر الإلكتروني",
            overviewTitle = "نظرة عامة على المتجر الإلكتروني",
            metrics = listOf(
                DesktopDashboardMetric("مبيعات المتجر", total, true),
                DesktopDashboardMetric("الطلبات", rows.size.toDouble()),
                DesktopDashboardMetric("العملاء", customers.toDouble()),
                DesktopDashboardMetric("القطع المباعة", items)
            ),
            trendTitle = "حجم طلبات المتجر",
            trend = monthly(rows.map { it.invoiceDate to it.total }),
            breakdownTitle = "طلبات المتجر حسب الدفع",
            breakdown = grouped(rows, { it.paymentMethod.ifBlank { "غير محدد" } }, { 1.0 }),
            rateTitle = "تحصيل المتجر",
            rate = rate(paid, total),
            tableTitle = "أحدث طلبات المتجر",
            rows = rows.sortedByDescending { it.invoiceDate }.take(6).map {
                DesktopDashboardRow(it.invoiceNo, it.customerName.ifBlank { "عميل" }, it.total, it.status.ifBlank { "مسجلة" })
            }
        )
    }

    /**
     * Matches after trimming and upper-casing in the root locale, so " pos_17" qualifies and the
     * result does not depend on the device locale.
     */
    private fun String.isPos(): Boolean = trim().uppercase(Locale.ROOT).let { it.startsWith("POS-") || it.startsWith("POS_") }
    /**
     * Uses the same normalisation as isPos with the two web prefixes, so " ec-5" qualifies.
     */
    private fun String.isWeb(): Boolean = trim().uppercase(Locale.ROOT).let { it.startsWith("WEB-") || it.startsWith("EC-") }

    /**
     * Always returns twelve points labelled "1" to "12", each holding the sum of amounts for that
     * month of the year. Values with no month key are dropped, and months without data read 0.0.
     */
    private fun monthly(values: List<Pair<String, Double>>): List<DesktopDashboardPoint> {
        // The year is ignored, so with the ALL period the same month from two different years
        // lands in one point.
        val grouped = values.mapNotNull { (date, amount) -> monthKey(date)?.let { it to amount } }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.sum() }
        return (1..12).map { month ->
            val key = "%02d".format(Locale.US, month)
            DesktopDashboardPoint(month.toString(), grouped[key] ?: 0.0)
        }
    }

    /**
     * Returns the two characters after the dash of a "yyyy-MM-dd" style value, for example "03"
     * for a March date. Text shorter than seven characters, or without a dash as its fifth
     * character, gives null. The characters are not checked to be digits, so a key like "3-" is
     * kept but never matches one of the twelve months.
     */
    private fun monthKey(value: String): String? {
        val clean = value.trim()
        if (clean.length < 7 || clean.getOrNull(4) != '-') return null
        return clean.substring(5, 7)
    }

    /**
     * Groups items by label, sums value per group and keeps only the six largest groups. Smaller
     * groups are dropped, not folded into a remainder bucket.
     */
    private fun <T> grouped(
        items: List<T>,
        label: (T) -> String,
        value: (T) -> Double
    ): List<DesktopDashboardBreakdown> {
        // Blank labels fall back here too, so a label lambda that returns blank still lands in the
        // shared fallback group. Ties keep first-seen order because the sort is stable.
        return items.groupBy { label(it).ifBlank { "غير محدد" } }
            .map { (key, rows) -> DesktopDashboardBreakdown(key, rows.sumOf { value(it) }) }
            .sortedByDescending { it.value }
            .take(6)
    }

    /**
     * Ratio of part to total, clamped to 0..1. It returns 0 whenever total is zero or negative, so
     * an empty period never divides by zero, and 1200 paid on 1000 billed shows 1.0.
     */
    private fun rate(part: Double, total: Double): Double {
        if (total <= 0.0) return 0.0
        return (part / total).coerceIn(0.0, 1.0)
    }

    /**
     * Tests whether a date string falls in period. ALL accepts anything and CUSTOM compares text.
     * The other periods parse the date and compare it with the start of a window that ends now.
     */
    fun inPeriod(
        value: String,
        period: DashboardPeriod,
        customFrom: String? = null,
        customTo: String? = null
    ): Boolean {
        if (period == DashboardPeriod.ALL) return true
        if (period == DashboardPeriod.CUSTOM) {
            // Dates are compared as "yyyy-MM-dd" strings; a missing bound accepts every dated value
            val date = value.trim().take(10)
            // For custom ranges, values shorter than ten characters after trimming are rejected,
            // even when no bounds are set.
            if (date.length < 10) return false
            // A bound shorter than ten characters counts as absent. As soon as either bound is
            // absent the whole range is open, even if the other bound is set.
            val from = customFrom?.takeIf { it.length >= 10 }?.take(10) ?: return true
            val to = customTo?.takeIf { it.length >= 10 }?.take(10) ?: return true
            // Bounds given in reverse are swapped, so a from on the 31st and a to on the 1st still
            // select that month. The range is inclusive, and since any time suffix was cut off
            // above, a timestamped value on the last day still matches.
            val start = minOf(from, to)
            val end = maxOf(from, to)
            return date >= start && date <= end
        }
        // A date that fails strict parsing is outside every period other than ALL.
        val timestamp = parseDateMillis(value) ?: return false
        // The window is built from the current moment in the default time zone, the same zone
        // parseDateMillis uses, so both sides refer to local midnights.
        val cal = Calendar.getInstance(TimeZone.getDefault())
        when (period) {
            // TODAY starts at local midnight of the current day.
            DashboardPeriod.TODAY -> {
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
            }
            DashboardPeriod.WEEK -> {
                // Going back six days and then to midnight gives a seven-day window that includes
                // today.
                cal.add(Calendar.DAY_OF_YEAR, -6)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
            }
            DashboardPeriod.MONTH -> {
                // MONTH starts at midnight on the first day of the current month.
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
            }
            DashboardPeriod.YEAR -> {
                // YEAR starts at midnight on the first day of the current year.
                cal.set(Calendar.DAY_OF_YEAR, 1)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
            }
            // Both cases already returned above, so this branch never runs.
            DashboardPeriod.CUSTOM,
            DashboardPeriod.ALL -> {
            }
        }
        // Only the start of the window is compared, so any later timestamp, including one after
        // today, counts as inside.
        return timestamp >= cal.timeInMillis
    }

    /**
     * Parses the first ten characters as "yyyy-MM-dd" into epoch millis at local midnight. It
     * returns null when the text is too short or is not a real calendar date.
     */
    private fun parseDateMillis(value: String): Long? {
        val clean = value.trim().take(10)
        if (clean.length < 10) return null
        val pattern = "yyyy-MM-dd"
        return runCatching {
            // Non-lenient parsing rejects out-of-range parts, such as month 13 or day 30 of
            // February, instead of rolling them into the next month. A new formatter is made on
            // each call because SimpleDateFormat keeps mutable state. runCatching turns the parse
            // exception into null.
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(clean)?.time
        }.getOrNull()
    }
}
