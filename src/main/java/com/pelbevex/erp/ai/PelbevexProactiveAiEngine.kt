/*
 * Turns an ERP snapshot into a short, ranked list of proactive insights for one user. Alerts from
 * AlertEngine and findings from PelbevexBusinessAnomalyEngine are filtered by severity and by the
 * user's permissions, mapped to Insight, deduplicated and sorted. evaluate is the core.
 * notificationCenter merges its output back into the base alert list, and report turns it into a
 * text answer. All three functions are stateless, and each call rebuilds everything from the
 * snapshot it is given.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.AlertEngine
import com.pelbevex.erp.data.AlertSeverity
import com.pelbevex.erp.data.OperationalAlert
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot

object PelbevexProactiveAiEngine {

    /**
     * rank sets the sort order in evaluate, highest first. label is the text shown in brackets in
     * each line of report.
     */
    enum class Priority(val rank: Int, val label: String, val cooldownHours: Int) {
        CRITICAL(4, "حرج", 6),
        HIGH(3, "مرتفع", 12),
        MEDIUM(2, "متوسط", 24),
    }

    /**
     * id carries an "ops:" or "anomaly:" prefix, so the two sources cannot collide when evaluate
     * deduplicates by id.
     */
    data class Insight(
        val id: String,
        val priority: Priority,
        val title: String,
        val message: String,
        val category: String,
        val routeKey: String,
        val action: String,
        val confidence: Int,
    ) {
        /**
         * The "proactive:" prefix keeps this alert distinct from the base alert it came from. For
         * example, base "X" becomes "proactive:ops:X", so notificationCenter keeps both.
         */
        fun asOperationalAlert(): OperationalAlert = OperationalAlert(
            id = "proactive:$id",
            title = title,
            message = buildString {
                append(message)
                // The suggested action goes on its own line, and only when there is one.
                if (action.isNotBlank()) append("\nالإجراء المقترح: $action")
            },
            severity = when (priority) {
                Priority.CRITICAL -> AlertSeverity.CRITICAL
                // HIGH and MEDIUM both become WARNING, so the difference between them is not kept
                // in alert form.
                Priority.HIGH, Priority.MEDIUM -> AlertSeverity.WARNING
            },
            routeKey = routeKey,
            category = category,
        )
    }

    fun evaluate(snapshot: NativeErpSnapshot, user: AuthUser?): List<Insight> {
        // A null user, or one without dashboard permission and without owner rights, gets no
        // insights. report then gives its no-signal answer, and notificationCenter shows only base
        // alerts.
        if (!hasPermission(user, "CanViewDashboard")) return emptyList()
        // INFO alerts are dropped. Operational insights get a fixed confidence of 100, so they
        // sort ahead of anomalies of the same priority.
        val operational = AlertEngine.build(snapshot, user)
            .filter { it.severity != AlertSeverity.INFO }
            .map { alert ->
                Insight(
                    id = "ops:${alert.id}",
                    priority = when (alert.severity) {
                        AlertSeverity.CRITICAL -> Priority.CRITICAL
                        AlertSeverity.WARNING -> Priority.HIGH
                        AlertSeverity.INFO -> Priority.MEDIUM
                    },
                    title = alert.title,
                    message = alert.message,
                    category = alert.category,
                    routeKey = alert.routeKey,
                    action = operationalAction(alert),
                    confidence = 100,
                )
            }
        // Findings pass three filters in turn: the listed codes are excluded, the user needs view
        // permission for the category, and the severity must be at least HIGH, or MEDIUM with
        // confidence 90 or more. A MEDIUM finding at 89 is dropped, while one at 90 is kept as
        // Priority.MEDIUM.
        val anomalies = PelbevexBusinessAnomalyEngine.scan(snapshot)
            .filter { it.code != "SYNC_PENDING" && it.code != "INVENTORY_NEGATIVE" && it.code != "INVENTORY_OUT" && it.code != "RECEIVABLE_OVERDUE" && it.code != "PAYABLE_PRESSURE" }
            .filter { findingVisibleToUser(it.category, user) }
            .filter { finding ->
                finding.severity.rank >= PelbevexBusinessAnomalyEngine.Severity.HIGH.rank ||
                    (finding.severity == PelbevexBusinessAnomalyEngine.Severity.MEDIUM && finding.confidence >= 90)
            }
            .map { finding ->
                Insight(
                    id = "anomaly:${finding.code}",
                    priority = when (finding.severity) {
                        PelbevexBusinessAnomalyEngine.Severity.CRITICAL -> Priority.CRITICAL
                        PelbevexBusinessAnomalyEngine.Severity.HIGH -> Priority.HIGH
                        PelbevexBusinessAnomalyEngine.Severity.MEDIUM,
                        PelbevexBusinessAnomalyEngine.Severity.LOW -> Priority.MEDIUM
                    },
                    title = finding.title,
                    message = finding.evidence,
                    category = finding.category,
                    routeKey = routeForCategory(finding.category),
                    action = finding.action,
                    confidence = finding.confidence,
                )
            }
        // distinctBy keeps the first occurrence, and operational insights come first. Sorting is
        // by priority rank, then confidence (both descending), then category and title. Only the
        // top 20 are returned.
        return (operational + anomalies)
            .distinctBy { it.id }
            .sortedWith(compareByDescending<Insight> { it.priority.rank }.thenByDescending { it.confidence }.thenBy { it.category }.thenBy { it.title })
            .take(20)
    }

    /**
     * The base list still includes INFO alerts. Proactive alerts are listed first, so they win any
     * id tie. The final order is critical, warning, info, then category, then title.
     */
    fun notificationCenter(snapshot: NativeErpSnapshot, user: AuthUser?): List<OperationalAlert> {
        val base = AlertEngine.build(snapshot, user)
        val proactive = evaluate(snapshot, user).map { it.asOperationalAlert() }
        return (proactive + base)
            .distinctBy { it.id }
            .sortedWith(compareBy<OperationalAlert>({ alert -> when (alert.severity) { AlertSeverity.CRITICAL -> 0; AlertSeverity.WARNING -> 1; AlertSeverity.INFO -> 2 } }, { it.category }, { it.title }))
    }

    fun report(snapshot: NativeErpSnapshot, user: AuthUser?): PelbevexAnalysisReport {
        val insights = evaluate(snapshot, user)
        // When nothing passes, the answer is fixed, with generic follow-up questions.
        if (insights.isEmpty()) {
            return PelbevexAnalysisReport(
                message = "لا توجد الآن إشارة عالية الأولوية تستحق مقاطعتك وفق آخر بيانات ERP المصرح بها. سأبقي المراقبة محلية، وغياب التنبيه لا يعني غياب كل المخاطر.",
                tools = listOf("proactive-ai-stage970", "erp-local-monitor", "permission-aware-alerting"),
                suggestions = listOf("افحص أعمالي وابحث عن أي شيء غير طبيعي", "أعطني الصورة التنفيذية الكاملة", "توقع المبيعات والسيولة والمخزون 30 يوم"),
            )
        }
        // These counts cover all insights, up to 20, not just the five shown.
        val critical = insights.count { it.priority == Priority.CRITICAL }
        val high = insights.count { it.priority == Priority.HIGH }
        val shown = insights.take(5)
        val answer = buildString {
            append("مراقب PELBEVEX الاستباقي وجد ${insights.size} إشارة تستحق الانتباه الآن")
            // Only one count is mentioned, and critical wins. With 2 critical and 3 high, only "2
            // critical" appears.
            if (critical > 0) append("، منها $critical حرجة") else if (high > 0) append("، منها $high مرتفعة")
            append(".").append('\n')
            shown.forEachIndexed { index, insight ->
                append("${index + 1}. [${insight.priority.label}] ${insight.title}").append('\n')
                append("   السبب: ${insight.message}").append('\n')
                append("   الإجراء المقترح: ${insight.action}").append('\n')
            }
            // With 8 insights, 5 are listed and the line reports 3 more.
            if (insights.size > shown.size) append("• توجد ${insights.size - shown.size} إشارة إضافية في مركز التنبيهات.").append('\n')
            append("لن ينفذ PELBEVEX أي إجراء تلقائيًا؛ التنفيذ يبقى عبر المعاينة والتأكيد الصريح.")
        }.trim()
        // In this branch shown always has a first item, so the questions are the fixed one, a
        // category question and "open alerts". distinct and take(3) cap the list at three.
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf("proactive-ai-stage970", "business-anomaly-detector-stage960", "erp-local-monitor", "permission-aware-alerting", "cooldown-dedup"),
            suggestions = (listOf("اشرح لي أعلى تنبيه") + shown.firstOrNull()?.let { listOf("ما الإجراء الأنسب لـ ${it.category}؟") }.orEmpty() + listOf("افتح التنبيهات والرسائل")).distinct().take(3),
        )
    }

    /**
     * Picks an advice text from the alert category. Unknown categories get the generic fallback.
     */
    private fun operationalAction(alert: OperationalAlert): String {
        return when (alert.category) {
            "المخزون" -> "راجع الصنف وحركة المخزون قبل إنشاء أي طلب شراء أو تسوية."
            "الموارد البشرية" -> "راجع السجل المعني واتخذ الإجراء من شاشة الموارد البشرية."
            "المبيعات" -> "راجع الاستحقاق والعميل وحدد متابعة تحصيل مناسبة."
            "المحاسبة" -> "راجع القيود ومصدر الفرق قبل الإقفال أو الترحيل."
            "المزامنة" -> "راجع الاتصال والمزامنة قبل الاعتماد على آخر الأرقام."
            "المشتريات" -> "راجع الاستحقاق والمورد وتأثير السداد على السيولة."
            else -> "افتح القسم المرتبط وراجع الدليل قبل اتخاذ القرار."
        }
    }

    /**
     * Maps a finding category to the view permission it needs. Categories not listed need
     * dashboard permission.
     */
    private fun findingVisibleToUser(category: String, user: AuthUser?) = when (category) {
        "المخزون" -> hasPermission(user, "CanViewInventory")
        "الموارد البشرية" -> hasPermission(user, "CanViewPayroll")
        "المبيعات", "الفواتير", "التحصيل" -> hasPermission(user, "CanViewSales")
        "المشتريات", "الموردون" -> hasPermission(user, "CanViewPurchases")
        "المحاسبة", "السيولة" -> hasPermission(user, "CanViewAccounting")
        else -> hasPermission(user, "CanViewDashboard")
    }

    /**
     * Uses the same category groups as findingVisibleToUser, plus the sync category, which leads
     * to Home. Anything else goes to Dashboard.
     */
    private fun routeForCategory(category: String) = when (category) {
        "المخزون" -> "Inventory"
        "الموارد البشرية" -> "HumanResources"
        "المبيعات", "الفواتير", "التحصيل" -> "Sales"
        "المشتريات", "الموردون" -> "Purchases"
        "المحاسبة", "السيولة" -> "Accounting"
        "المزامنة" -> "Home"
        else -> "Dashboard"
    }

    /**
     * System and tenant owners pass every check. A null user never passes.
     */
    private fun hasPermission(user: AuthUser?, code: String): Boolean = user != null && (user.isSystemOwner || user.isTenantOwner || user.permissions.contains(code))
}
