/*
 * Decides whether a user holds a given permission.
 */
/*
 * Turns a synced ERP snapshot into the dashboard's analytics model for one user. build reads the
 * user's permissions once and empties the sales, purchase and product lists the user may not see.
 * Every section is then derived from those filtered lists, so the KPIs, the period series and the
 * rankings all honour the same visibility. Period keys come from periodKey, and numbers inside
 * detail texts are formatted by fmt.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.projectReportRows
import com.pelbevex.erp.data.model.toHrDashboardProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlin.math.abs


/**
 * A null user fails, owners pass outright, and other users need a permission that matches ignoring
 * case.
 */
internal fun AuthUser?.can(permission: String): Boolean =
    this != null &&
        (isSystemOwner || isTenantOwner || permissions.any { it.equals(permission, ignoreCase = true) })

object InsightsProjection {
    fun build(
        snapshot: NativeErpSnapshot,
        user: AuthUser?
    ): AnalyticsProjection {
        val canSales = user.can("CanViewSales")
        val canPurchases = user.can("CanViewPurchases")
        val canInventory = user.can("CanViewInventory")
        val canAccounting = user.can("CanViewAccounting")
        val canHr = user.can("CanViewPayroll")
        // Project rankings are gated by the dashboard permission, not by a project-specific one.
        val canProjects = user.can("CanViewDashboard")
        // Manufacturing rankings use the inventory permission, so one flag shows or hides both
        // stock and production orders.
        val canManufacturing = user.can("CanViewInventory")

        // Emptying these lists keeps hidden invoices out of the period series, which has no flag
        // of its own. A user with neither permission gets an empty series.
        val sales = if (canSales) snapshot.salesInvoices else emptyList()
        val purchases = if (canPurchases) snapshot.purchaseInvoices else emptyList()
        val products = if (canInventory) snapshot.products else emptyList()

        // Each ranked section keeps at most ten entries, highest value first, except
        // hrByDepartment, which keeps whatever order and count toHrDashboardProjection returns.
        // Rows are grouped by code and name together, so one name under two codes gives two rows,
        // and a blank name shows the code instead. A ratio without a value ranks as 0.0 while its
        // detail says it is unavailable.
        return AnalyticsProjection(
            kpis = buildList {
                if (canSales) {
                    add(KpiMetric("المبيعات", sales.sumOf { it.total }))
                    add(KpiMetric("الذمم المدينة", sales.sumOf { it.remainingAmount }))
                }
                if (canPurchases) add(KpiMetric("المشتريات", purchases.sumOf { it.total }))
                if (canInventory) {
                    // Stock value is each product's quantity times its cost, summed, so negative
                    // quantities lower the total.
                    add(KpiMetric("قيمة المخزون", products.sumOf { it.quantity * it.cost }))
                    // Counts products at zero or below, so items with negative stock are included.
                    add(KpiMetric("أصناف نافدة", products.count { it.quantity <= 0.0 }.toDouble(), KpiKind.COUNT))
                }
                if (canHr) add(KpiMetric("الموظفون", snapshot.employees.size.toDouble(), KpiKind.COUNT))
                // These two counts are added for every user, whatever the permissions, and they
                // read the unfiltered snapshot.
                add(KpiMetric("المشاريع", snapshot.projects.size.toDouble(), KpiKind.COUNT))
                add(KpiMetric("أوامر التصنيع", snapshot.manufacturingOrders.size.toDouble(), KpiKind.COUNT))
            },
            periods = (sales.mapNotNull { it.invoiceDate.periodKey() } + purchases.mapNotNull { it.invoiceDate.periodKey() })
                .distinct()
                .sortedDescending()
                .take(8)
                .reversed()
                .map { period ->
                    PeriodMetric(
                        period = period,
                        sales = sales.filter { it.invoiceDate.periodKey() == period }.sumOf { it.total },
                        purchases = purchases.filter { it.invoiceDate.periodKey() == period }.sumOf { it.total }
                    )
                },
            topProducts = if (!canSales) emptyList() else sales
                .flatMap { it.lines }
                .groupBy { it.productCode to it.productName }
                .map { (key, items) ->
                    RankedMetric(
                        label = key.second.ifBlank { key.first },
                        value = items.sumOf { it.lineTotal },
                        secondary = "كمية ${fmt(items.sumOf { it.quantity })}"
                    )
                }
                .sortedByDescending { it.value }
                .take(10),
            topCustomers = if (!canSales) emptyList() else sales
                .groupBy { it.customerCode to it.customerName }
                .map { (key, items) ->
                    RankedMetric(
                        label = key.second.ifBlank { key.first },
                        value = items.sumOf { it.total },
                        secondary = "${items.size} فاتورة"
                    )
                }
                .sortedByDescending { it.value }
                .take(10),
            topSuppliers = if (!canPurchases) emptyList() else purchases
                .groupBy { it.supplierCode to it.supplierName }
                .map { (key, items) ->
                    RankedMetric(
                        label = key.second.ifBlank { key.first },
                        value = items.sumOf { it.total },
                        secondary = "${items.size} فاتورة • متبقي ${fmt(items.sumOf { it.remainingAmount })}"
                    )
                }
                .sortedByDescending { it.value }
                .take(10),
            inventoryByCategory = if (!canInventory) emptyList() else products
                .groupBy { it.mainCategory.ifBlank { "غير مصنف" } }
                .map { (category, items) ->
                    RankedMetric(category, items.sumOf { it.quantity * it.cost }, "${items.size} صنف")
                }
                .sortedByDescending { it.value }
                .take(10),
            projectPerformance = if (!canProjects) emptyList() else projectReportRows(
                projects = snapshot.projects,
                tasks = snapshot.projectTasks,
                costs = snapshot.projectCosts
            ).map { row ->
                RankedMetric(
                    label = row.project.projectName.ifBlank { row.project.projectNo },
                    value = row.project.progressPercent.coerceIn(0.0, 100.0),
                    secondary = "تكلفة ${fmt(row.actualCost)} • متأخر ${row.overdueTasks}"
                )
            }.sortedByDescending { it.value }.take(10),
            manufacturingPerformance = if (!canManufacturing) emptyList() else snapshot.manufacturingOrders.map { order ->
                RankedMetric(
                    label = order.productName.ifBlank { order.orderNo },
                    value = order.progressPercent,
                    secondary = "${order.orderNo} • انحراف ${fmt(order.completedVariance)}"
                )
            }.sortedByDescending { it.value }.take(10),
            hrByDepartment = if (!canHr) emptyList() else snapshot.employees.toHrDashboardProjection().departments.map { department ->
                RankedMetric(
                    label = department.name,
                    value = department.employees.toDouble(),
                    secondary = "رواتب أساسية ${fmt(department.basicSalaryTotal)}"
                )
            },
            financialRatios = if (!canAccounting) emptyList() else AccountingProjection.financialRatios(snapshot).map { ratio ->
                RankedMetric(
                    label = ratio.name,
                    value = ratio.value ?: 0.0,
                    secondary = ratio.value?.let { "${fmt(it)} ${ratio.unit} • ${ratio.note}" } ?: "غير متاح • ${ratio.note}"
                )
            }
        )
    }

    /**
     * Uses a date's first seven characters as its period and returns null for shorter strings,
     * which drops those invoices from the series. The series merges sales and purchase keys,
     * removes duplicates, sorts them as text from newest to oldest, keeps eight and reverses them.
     * For example, with ten distinct keys the two smallest are dropped.
     */
    private fun String.periodKey(): String? = takeIf { it.length >= 7 }?.take(7)

    /**
     * Prints whole numbers without decimals and other values with two decimals. For example,
     * 12.00005 is within 0.0001 of 12 and prints as 12. toLong truncates toward zero, so -2.00001
     * prints as -2.
     */
    private fun fmt(value: Double): String =
        if (abs(value - value.toLong()) < 0.0001) value.toLong().toString() else "%.2f".format(value)
}
