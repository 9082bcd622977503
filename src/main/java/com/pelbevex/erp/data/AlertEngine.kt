/*
 * Turns an ERP snapshot into a sorted list of operational alerts for the current user. build
 * checks the dashboard permission first, then walks each snapshot collection behind its own
 * permission gate and appends one OperationalAlert per matching record, then orders the list by
 * severity, category and title. Each alert id joins a kind prefix with the record key, so one
 * record yields at most one alert per kind. The route carries a screen key such as Inventory or
 * Sales, and the title, message and category are Arabic display text.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ManufacturingOrder
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.Instant
import kotlin.math.abs

object AlertEngine {
    /**
     * Returns an empty list when the dashboard permission is missing, so no other check runs.
     * Otherwise the result depends on the snapshot, the user's permissions and, for manufacturing
     * orders, the current time.
     */
    fun build(snapshot: NativeErpSnapshot, user: AuthUser?): List<OperationalAlert> {
        if (!user.can("CanViewDashboard")) return emptyList()

        val alerts = mutableListOf<OperationalAlert>()

        if (!snapshot.online) {
            alerts += OperationalAlert(
                id = "sync:offline",
                title = "الجهاز غير متصل",
                message = snapshot.syncMessage,
                severity = AlertSeverity.WARNING,
                routeKey = "Home",
                category = "المزامنة",
            )
        }

        // The count is part of the id, so a change in the number of pending operations gives the
        // alert a new id; for example, sync:pending:3 becomes sync:pending:4.
        if (snapshot.pendingOperations > 0) {
            alerts += OperationalAlert(
                id = "sync:pending:${snapshot.pendingOperations}",
                title = "عمليات بانتظار المزامنة",
                message = "يوجد ${snapshot.pendingOperations} عملية محفوظة محليًا لم تصل إلى الخادم بعد.",
                severity = AlertSeverity.WARNING,
                routeKey = "Home",
                category = "المزامنة",
            )
        }

        // Negative and zero quantities are checked in separate passes, so a product gets at most
        // one of the two alerts. Negative stock is CRITICAL, exactly zero is WARNING, and positive
        // quantities give none. The message falls back to the code when the Arabic name is blank.
        if (user.can("CanViewInventory")) {
            snapshot.products
                .filter { product -> product.quantity < 0.0 }
                .forEach { product ->
                    alerts += OperationalAlert(
                        id = "stock:negative:${product.code}",
                        title = "رصيد مخزون سالب",
                        message = product.arabicName.ifBlank { product.code } + ": ${product.quantity}",
                        severity = AlertSeverity.CRITICAL,
                        routeKey = "Inventory",
                        category = "المخزون",
                    )
                }

            snapshot.products
                .filter { product -> product.quantity == 0.0 }
                .forEach { product ->
                    alerts += OperationalAlert(
                        id = "stock:zero:${product.code}",
                        title = "صنف نافد",
                        message = product.arabicName.ifBlank { product.code },
                        severity = AlertSeverity.WARNING,
                        routeKey = "Inventory",
                        category = "المخزون",
                    )
                }
        }

        if (user.can("CanViewSales")) {
            // The 0.0001 threshold ignores floating-point residue in remainders. An invoice with
            // 0.00005 left produces no alert, while 0.01 left does, and the amount is shown with
            // two decimals.
            snapshot.salesInvoices
                .filter { invoice -> invoice.remainingAmount > 0.0001 }
                .forEach { invoice ->
                    alerts += OperationalAlert(
                        id = "sales:due:${invoice.invoiceNo}",
                        title = "فاتورة مبيعات غير محصلة",
                        message = "${invoice.invoiceNo} • ${invoice.customerName} • متبقي ${"%.2f".format(invoice.remainingAmount)}",
                        severity = AlertSeverity.WARNING,
                        routeKey = "Sales",
                        category = "المبيعات",
                    )
                }
        }

        if (user.can("CanViewPurchases")) {
            // This uses the same threshold as sales, but unpaid purchase invoices are only INFO,
            // so they sort after every sales warning.
            snapshot.purchaseInvoices
                .filter { invoice -> invoice.remainingAmount > 0.0001 }
                .forEach { invoice ->
                    alerts += OperationalAlert(
                        id = "purchase:due:${invoice.invoiceNo}",
                        title = "فاتورة شراء غير مسددة",
                        message = "${invoice.invoiceNo} • ${invoice.supplierName} • متبقي ${"%.2f".format(invoice.remainingAmount)}",
                        severity = AlertSeverity.INFO,
                        routeKey = "Purchases",
                        category = "المشتريات",
                    )
                }
        }

        if (user.can("CanViewDashboard")) {
            snapshot.projectTasks
                .filter { task -> task.isOverdue }
                .forEach { task ->
                    alerts += OperationalAlert(
                        id = "project:overdue:${task.taskNo}",
                        title = "مهمة مشروع متأخرة",
                        message = "${task.taskName} • المشروع ${task.projectNo} • ${task.assignedTo}",
                        severity = AlertSeverity.WARNING,
                        routeKey = "Projects",
                        category = "المشاريع",
                    )
                }
        }

        // All three HR passes share the payroll permission. The expired and expiring passes run
        // independently, and their distinct id prefixes keep their alerts apart.
        if (user.can("CanViewPayroll")) {
            snapshot.hrDocuments
                .filter { document -> document.isExpired }
                .forEach { document ->
                    alerts += OperationalAlert(
                        id = "hr:doc-expired:${document.documentNo}",
                        title = "مستند موظف منتهي",
                        message = "${document.employeeName} • ${document.documentType} • ${document.expiryDate}",
                        severity = AlertSeverity.CRITICAL,
                        routeKey = "HrDocuments",
                        category = "الموارد البشرية",
                    )
                }

            snapshot.hrDocuments
                .filter { document -> document.isExpiringSoon }
                .forEach { document ->
                    alerts += OperationalAlert(
                        id = "hr:doc-expiring:${document.documentNo}",
                        title = "مستند موظف يقترب من الانتهاء",
                        message = "${document.employeeName} • ${document.documentType} • خلال ${document.daysUntilExpiry} يوم",
                        severity = AlertSeverity.WARNING,
                        routeKey = "HrDocuments",
                        category = "الموارد البشرية",
                    )
                }

            // A leave counts as pending when its status contains the Arabic waiting marker or
            // equals pending, with case ignored; every other status produces nothing.
            snapshot.hrLeaves
                .filter { leave ->
                    leave.status.contains("انتظار", ignoreCase = true) ||
                        leave.status.equals("pending", ignoreCase = true)
                }
                .forEach { leave ->
                    alerts += OperationalAlert(
                        id = "hr:leave-pending:${leave.leaveNo}",
                        title = "طلب إجازة بانتظار الاعتماد",
                        message = "${leave.employeeName} • ${leave.leaveType} • ${leave.days} يوم",
                        severity = AlertSeverity.INFO,
                        routeKey = "HrLeaves",
                        category = "الموارد البشرية",
                    )
                }
        }

        // Manufacturing alerts reuse the inventory permission. Progress is formatted to a whole
        // percent with half-up rounding, so 62.5 prints as 63.
        if (user.can("CanViewInventory")) {
            snapshot.manufacturingOrders
                .filter { order -> order.isOverdue() }
                .forEach { order ->
                    alerts += OperationalAlert(
                        id = "manufacturing:overdue:${order.orderNo}",
                        title = "أمر تصنيع متأخر",
                        message = "${order.orderNo} • ${order.productName.ifBlank { order.productCode }} • إنجاز ${"%.0f".format(order.progressPercent)}%",
                        severity = AlertSeverity.WARNING,
                        routeKey = "Manufacturing",
                        category = "التصنيع",
                    )
                }
        }

        if (user.can("CanViewAccounting")) {
            // The trial balance is built only when accounting is visible. Movement debits and
            // credits are summed over all rows: 100.00 against 99.98 differs by 0.02, which is
            // above the 0.01 tolerance, so one CRITICAL alert shows 0.02.
            val trialBalance = AccountingProjection.trialBalance(snapshot)
            val debit = trialBalance.sumOf { it.movementDebit }
            val credit = trialBalance.sumOf { it.movementCredit }
            if (abs(debit - credit) > 0.01) {
                alerts += OperationalAlert(
                    id = "accounting:unbalanced",
                    title = "ميزان المراجعة غير متوازن",
                    message = "الفرق ${"%.2f".format(abs(debit - credit))}",
                    severity = AlertSeverity.CRITICAL,
                    routeKey = "Accounting",
                    category = "المحاسبة",
                )
            }
        }

        // Most severe first, then by category and title.
        return alerts.sortedWith(compareBy<OperationalAlert> { alert ->
            when (alert.severity) {
                // An explicit rank is used instead of enum order because AlertSeverity declares
                // INFO first, and this mapping puts CRITICAL at the top.
                AlertSeverity.CRITICAL -> 0
                AlertSeverity.WARNING -> 1
                AlertSeverity.INFO -> 2
            }
        }.thenBy { alert -> alert.category }.thenBy { alert -> alert.title })
    }

    /**
     * An order is overdue only when it has a due date, is below 100 percent, and its status is not
     * completed in either Arabic or English.
     */
    private fun ManufacturingOrder.isOverdue(): Boolean {
        if (dueDate.isBlank() || progressPercent >= 100.0 || status.contains("مكتمل", ignoreCase = true) || status.equals("completed", ignoreCase = true)) return false
        // The due date must parse as an ISO-8601 instant, such as a UTC timestamp ending in Z. A
        // date without a time part, or any malformed text, makes Instant.parse throw, and
        // runCatching turns that into false.
        return runCatching { Instant.parse(dueDate).isBefore(Instant.now()) }.getOrDefault(false)
    }
}
