/*
 * Classifies a spoken or typed ERP request as a screen navigation, a new write action, or an
 * approve, cancel, continue or clarify step on a pending draft. classify trims the input and
 * normalizes it with normalizeArabic, then runs its checks in a fixed order: short approval, short
 * cancellation, write intent, navigation, draft field reply. The first check that matches decides
 * the result. The router keeps no state of its own; the caller passes in how many drafts are open
 * and whether a single draft is ready for approval.
 */
package com.pelbevex.erp.feature.voice

import java.text.Normalizer

class PelbevexVoiceErpActionRouter {

    enum class Kind {
        NONE,
        NAVIGATION,
        WRITE_ACTION,
        CONTINUE_DRAFT,
        APPROVE_DRAFT,
        CANCEL_DRAFT,
        CLARIFY_DRAFT
    }

    /**
     * Which fields are set depends on kind. NAVIGATION fills routeKey, entityType and a display
     * title in message. WRITE_ACTION and CONTINUE_DRAFT carry the trimmed user text in
     * actionCommand. CLARIFY_DRAFT carries an Arabic prompt for the user in message.
     */
    data class Decision(
        val kind: Kind,
        val routeKey: String? = null,
        val actionCommand: String? = null,
        val entityType: String? = null,
        val message: String? = null,
    )

    /**
     * The order of checks matters, because each one returns early. For example, a short approval
     * phrase said while one draft is open becomes APPROVE_DRAFT before any entity or navigation
     * matching runs.
     */
    fun classify(
        raw: String,
        activeDraftCount: Int,
        singleDraftReadyForApproval: Boolean? = null,
    ): Decision {
        /**
         * The trimmed text keeps the user's original wording for actionCommand, while q is the
         * loosened form used only for matching.
         */
        val text = raw.trim()
        if (text.isBlank()) return Decision(Kind.NONE)
        val q = text.normalizeArabic()

        /**
         * Approval is considered only while a draft exists. With two or more open drafts it
         * returns CLARIFY_DRAFT asking which operation to execute, so nothing is approved for the
         * wrong draft.
         */
        if (activeDraftCount > 0 && q.isShortApproval()) {
            return if (activeDraftCount == 1) {
                Decision(Kind.APPROVE_DRAFT, actionCommand = "")
            } else {
                Decision(
                    Kind.CLARIFY_DRAFT,
                    message = "لدي أكثر من مسودة عملية مفتوحة. حدد العملية التي تريد تنفيذها قبل أن أرسل أي موافقة.",
                )
            }
        }
        /**
         * This runs after the approval check, so a phrase that matches both phrase sets is treated
         * as an approval.
         */
        if (activeDraftCount > 0 && q.isShortCancellation()) {
            return if (activeDraftCount == 1) {
                Decision(Kind.CANCEL_DRAFT, actionCommand = "")
            } else {
                Decision(
                    Kind.CLARIFY_DRAFT,
                    message = "لدي أكثر من مسودة عملية مفتوحة. حدد العملية التي تريد إلغاءها حتى لا ألغي مسودة بالخطأ.",
                )
            }
        }

        val entityType = detectEntityType(q)
        /**
         * While any draft is open, a new write command is not started. It returns CLARIFY_DRAFT
         * telling the user to execute or cancel the current draft first, so a pending draft is
         * never silently replaced.
         */
        if (looksLikeWriteIntent(q, entityType)) {
            return if (activeDraftCount > 0) {
                Decision(
                    Kind.CLARIFY_DRAFT,
                    entityType = entityType,
                    message = "لدي مسودة عملية معلقة تحتاج قرارك أولًا. قل نفذ أو إلغاء للمسودة الحالية، ثم أعطني الأمر الجديد.",
                )
            } else {
                Decision(Kind.WRITE_ACTION, actionCommand = text, entityType = entityType)
            }
        }

        /**
         * Navigation is checked after write intent. A sentence that names an entity and contains
         * an execution verb therefore becomes WRITE_ACTION even if it also names a screen.
         */
        navigationRoute(q)?.let { route ->
            return Decision(
                Kind.NAVIGATION,
                routeKey = route.first,
                entityType = route.third,
                message = route.second,
            )
        }

        /**
         * Field replies are checked last. With one draft, CONTINUE_DRAFT needs
         * singleDraftReadyForApproval to be exactly false. For example, a count of 1 with a null
         * or true flag yields NONE.
         */
        if (activeDraftCount > 0 && q.looksLikeDraftFieldReply()) {
            return if (activeDraftCount > 1) {
                Decision(
                    Kind.CLARIFY_DRAFT,
                    message = "لدي أكثر من مسودة مفتوحة. حدد المسودة التي تريد استكمال بياناتها أولًا.",
                )
            } else if (singleDraftReadyForApproval == false) {
                Decision(Kind.CONTINUE_DRAFT, actionCommand = text)
            } else {
                Decision(Kind.NONE)
            }
        }

        return Decision(Kind.NONE)
    }

    /**
     * Accepts short replies of one to ten non-blank words. It rejects replies that open like a
     * question or analysis request, and replies that contain any navigation verb as a standalone
     * word.
     */
    private fun String.looksLikeDraftFieldReply(): Boolean {
        val words = split(*charArrayOf()).filter { it.isNotBlank() }
        if (words.isEmpty() || words.size > 10) return false
        if (startsWith("") || startsWith("")) return false
        if (questionOrAnalysisStarts.any { startsWith(it) }) return false
        return navigationVerbs.none { containsWordLike(this, it) }
    }

    /**
     * Needs both a detected entity and an execution verb as a standalone word. Text that opens
     * with an educational prefix such as "how " or "explain" is treated as a question instead.
     */
    private fun looksLikeWriteIntent(q: String, entityType: String?): Boolean {
        if (entityType == null) return false
        if (educationalPrefixes.any { q.startsWith(it) }) return false
        return executionVerbs.any { containsWordLike(q, it) }
    }

    /**
     * Returns routeKey, display title and entity type. The text must first show explicit
     * navigation intent; after that, the first matching branch wins. Specific phrases therefore
     * sit before general ones: "sales invoices" reaches SalesInvoices before the plain "sales"
     * branch.
     */
    private fun navigationRoute(q: String): Triple<String, String, String>? {
        val explicitNavigation = navigationVerbs.any { containsWordLike(q, it) } ||
                ((q.contains("") || q.contains("") || q.contains("page") || q.contains("screen")) && (q.contains("") || q.contains("show")))
        if (!explicitNavigation) return null
        return when {
            q.hasAny("فواتير المبيعات", "فواتير البيع", "sales invoices") ->
                Triple("SalesInvoices", "فواتير المبيعات", "sales_invoice")
            q.hasAny("تقرير المبيعات", "تقارير المبيعات", "sales report") ->
                Triple("SalesReport", "تقرير المبيعات", "sales_report")
            q.hasAny("مرتجعات المبيعات", "مرتجعات البيع", "sales returns") ->
                Triple("SalesReturns", "مرتجعات المبيعات", "sales_return")
            q.hasAny("مبيعات الاصناف", "مبيعات المنتجات", "product sales") ->
                Triple("ProductSales", "مبيعات الأصناف", "product_sales")
            q.hasAny("نقطه البيع", "", "point of sale", "pos") ->
                Triple("PointOfSale", "نقطة البيع", "pos")
            q.hasAny("فواتير الشراء", "فواتير المشتريات", "purchase invoices") ->
                Triple("Purchases", "فواتير الشراء", "purchase_invoice")
            q.hasAny("طلبات الشراء", "طلب الشراء", "purchase requisitions") ->
                Triple("PurchaseRequisitions", "طلبات الشراء", "purchase_requisition")
            q.hasAny("اوامر الشراء", "امر الشراء", "purchase orders") ->
                Triple("PurchaseOrders", "أوامر الشراء", "purchase_order")
            q.hasAny("مرتجعات الشراء", "مرتجعات المشتريات", "purchase returns") ->
                Triple("PurchaseReturns", "مرتجعات الشراء", "purchase_return")
            q.hasAny("", "صفحه العملاء", "customers") ->
                Triple("Customers", "صفحة العملاء", "customer")
            q.hasAny("", "صفحه الموردين", "suppliers", "vendors") ->
                Triple("Suppliers", "صفحة الموردين", "supplier")
            q.hasAny("", "", "صفحه الاصناف", "products", "items") ->
                Triple("Products", "صفحة الأصناف", "product")
            q.hasAny("", "inventory", "stock") ->
                Triple("Inventory", "", "inventory")
            // This generic branch is reached only when none of the more specific sales branches
            // above matched.
            q.hasAny("", "sales") ->
                Triple("Sales", "", "sales")
            q.hasAny("", "purchases", "purchase") ->
                Triple("Purchases", "", "purchases")
            q.hasAny("", "", "accounting", "ledger") ->
                Triple("Accounting", "", "accounting")
            q.hasAny("الاداره الماليه", "", "financial management", "finance") ->
                Triple("FinancialManagement", "الإدارة المالية", "finance")
            q.hasAny("الموارد البشريه", "", "human resources", "employees", "") ->
                Triple("HumanResources", "الموارد البشرية", "")
            q.hasAny("", "payroll") ->
                Triple("HrPayroll", "", "payroll")
            q.hasAny("", "attendance") ->
                Triple("HrAttendance", "الحضور والانصراف", "attendance")
            q.hasAny("", "reports") ->
                Triple("Reports", "", "reports")
            q.hasAny("", "settings") ->
                Triple("Settings", "", "settings")
            q.hasAny("", "online store", "store") ->
                Triple("OnlineStore", "المتجر الإلكتروني", "store")
            q.hasAny("", "projects") ->
                Triple("Projects", "", "projects")
            q.hasAny("", "manufacturing") ->
                Triple("Manufacturing", "", "manufacturing")
            else -> null
        }
    }

    /**
     * The first matching branch wins, so compound types come before generic ones. For example,
     * "create sales invoice" yields sales_invoice, not invoice. Because matching is by plain
     * substring, "customers" also matches "customer".
     */
    private fun detectEntityType(q: String): String? = when {
        q.hasAny("فاتوره مبيعات", "فاتوره بيع", "sales invoice") -> "sales_invoice"
        q.hasAny("فاتوره شراء", "فاتوره مشتريات", "purchase invoice") -> "purchase_invoice"
        q.hasAny("", "invoice") -> "invoice"
        q.hasAny("عرض سعر", "quotation", "quote") -> "quotation"
        q.hasAny("امر بيع", "sales order") -> "sales_order"
        q.hasAny("امر شراء", "purchase order") -> "purchase_order"
        q.hasAny("طلب شراء", "purchase requisition", "requisition") -> "purchase_requisition"
        q.hasAny("نقل مخزون", "تحويل مخزون", "stock transfer", "inventory transfer") -> "inventory_transfer"
        q.hasAny("", "", "expense") -> "expense"
        q.hasAny("", "", "price", "prices") -> "price"
        q.hasAny("", "record") -> "record"
        q.hasAny("", "journal") -> "journal"
        q.hasAny("", "payment voucher", "receipt voucher") -> "voucher"
        q.hasAny("", "customer") -> "customer"
        q.hasAny("", "supplier", "vendor") -> "supplier"
        q.hasAny("", "", "product", "item", "") -> "product"
        q.hasAny("", "inventory", "stock") -> "inventory"
        q.hasAny("", "task") -> "task"
        q.hasAny("", "employee") -> "employee"
        q.hasAny("", "salary", "payroll") -> "salary"
        q.hasAny("", "account") -> "account"
        else -> null
    }

    /**
     * Each term is normalized before comparison, so list entries written with hamza forms or ta
     * marbuta still match normalized input. The receiver is expected to be normalized already.
     */
    private fun String.hasAny(vararg terms: String): Boolean = terms.any { contains(it.normalizeArabic()) }

    /**
     * The input must split into at most five parts. It must then equal an approval phrase exactly,
     * or start with one followed by a space. Entries are compared unnormalized, so they must
     * already be in normalized form.
     */
    private fun String.isShortApproval(): Boolean = split(*charArrayOf()).size <= 5 && (approvalPhrases.contains(this) || approvalPhrases.any { startsWith("$it ") })

    /**
     * Has the same shape as isShortApproval, plus two excluded prefixes that block cancellation.
     */
    private fun String.isShortCancellation(): Boolean = split(*charArrayOf()).size <= 5 && !startsWith("") && !startsWith("") && (cancellationPhrases.contains(this) || cancellationPhrases.any { startsWith("$it ") })

    // Folds marks, case and Arabic letter variants so phrases can be compared loosely.
    private fun String.normalizeArabic(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace("".toRegex(), "")
        .lowercase()
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace('ة', 'ه')
        .replace("".toRegex(), " ")
        .replace("".toRegex(), " ")
        .trim()

    /**
     * Matches a token only at space boundaries: the whole string, a leading word, a trailing word
     * or an interior word. For example, "show" matches "show sales" but not "showroom". The token
     * is normalized here, but q must already be normalized by the caller.
     */
    private fun containsWordLike(q: String, token: String): Boolean {
        val t = token.normalizeArabic()
        return q == t || q.startsWith("$t ") || q.endsWith(" $t") || q.contains(" $t ")
    }

    /**
     * Phrase lists shared by the matching helpers. Lists checked through startsWith or set
     * membership are compared without normalization, so their entries must be written in
     * normalized lowercase form.
     */
    private companion object {
        /**
         * Matched with startsWith against normalized text, which is why "ما معني" is written with
         * ي rather than ى.
         */
        val educationalPrefixes = listOf(
            "", "", "", "ما معني", "ما الفرق", "", "اعطني خطوات",
            "how ", "explain", "what ", "why ", "show me steps",
        )

        val questionOrAnalysisStarts = listOf(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
        )

        /**
         * Matched through containsWordLike, which normalizes each entry before comparing.
         */
        val executionVerbs = listOf(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
        )

        /**
         * Used both to detect explicit navigation and to reject draft field replies that look like
         * navigation.
         */
        val navigationVerbs = listOf("", "", "", "", "", "", "", "")

        /**
         * Matched only by isShortApproval, as an exact match or as a leading phrase followed by a
         * space.
         */
        val approvalPhrases = setOf(
            "", "", "", "", "", "", "", "", "", "", "",
        )
        /**
         * Matched only by isShortCancellation, using the same exact-or-leading-phrase rule.
         */
        val cancellationPhrases = setOf(
            "", "", "", "", "", "",
        )
    }
}
