/*
 * Answers a chat request on the device and wraps any failure in a Result, rethrowing only
 * cancellation. The conversational, identity and navigation handlers are tried first, in that
 * order. Conceptual questions are then sent to the knowledge base and the language model. Every
 * other question must be answered from the tenant's locally synced ERP snapshot. Each resolved
 * business intent is stored in conversation memory, so a later follow-up can reuse its period and
 * entity.
 */
package com.pelbevex.erp.ai

import android.content.Context
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.sync.NativeSyncRepository
import java.util.concurrent.CancellationException
import com.pelbevex.erp.data.model.buildHrAdvancedProjection
import com.pelbevex.erp.data.model.toHrDashboardProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale
import com.pelbevex.erp.data.model.Product

class OnDeviceBusinessAiProvider(
    context: Context,
    private val authRepository: AuthRepository,
    private val syncRepository: NativeSyncRepository
) : AiProvider {
    private val nativeIntentModel = PelbevexNativeIntentModel(context.applicationContext)
    private val mobileLanguageModel = PelbevexMobileNanoLm(context.applicationContext)
    private val mobileKnowledge = PelbevexMobileKnowledgeBase(context.applicationContext)
    private val businessNlu = PelbevexArabicBusinessNlu()
    private val conversationMemory = PelbevexConversationMemory()

    override suspend fun chat(request: AiRequest): Result<AiResponse> = runCatching {
        val prompt = normalizePrompt(request.message)
        conversationalResponse(request, prompt)?.let { return@runCatching it }
        identityResponse(request, prompt)?.let { return@runCatching it }
        navigationResponse(request, prompt)?.let { return@runCatching it }
        // Conceptual questions need no tenant or snapshot. The knowledge base is tried before the
        // language model, and if both return null the request fails as unsupported.
        if (isConceptualKnowledgeQuestion(prompt)) {
            return@runCatching mobileKnowledgeResponse(request)
                ?: mobileLanguageResponse(request)
                ?: throw OnDeviceAiUnsupported("PELBEVEX mobile knowledge/LM could not safely answer this conceptual prompt")
        }

        // The request's tenant wins over the cached session user's tenant, and a blank id counts
        // as missing.
        val tenantId = request.tenantId?.takeIf { it.isNotBlank() }
            ?: authRepository.cachedSessionUser()?.tenantId?.takeIf { it.isNotBlank() }
            ?: throw OnDeviceAiUnsupported("No local tenant session")
        // In-memory state is preferred. Without it, state is rebuilt by reparsing the latest user
        // message in the history.
        val rememberedState = conversationMemory.get(request.conversationId)
            ?: previousStateFromHistory(request.history)
        val parsed = businessNlu.parse(request.message, rememberedState)
        val prediction = nativeIntentModel.predict(prompt)
        val explicitBusinessSignal = parsed.intent != null || hasAny(
            prompt,
            "مبيع", "ايراد", "إيراد", "شراء", "مشتريات", "مورد", "مخزون", "صنف", "منتج", "سعر",
            "اغلى", "أغلى", "نفاد", "ينفد", "تنفد", "يخلص", "تخلص", "محاسب", "قيد", "ذمم",
            "تحصيل", "سيولة", "عميل", "راتب", "حضور", "موظف",
            "sales", "revenue", "purchase", "supplier", "inventory", "stock", "price", "stockout", "accounting",
            "journal", "receivable", "payable", "cash", "payroll", "attendance", "employee"
        )
        // The classifier is consulted only when the prompt carries a business keyword, or when it
        // is a follow-up and earlier state exists. Without that gate, an unrelated prompt could be
        // mapped to a business intent.
        val classifierEligible = explicitBusinessSignal || (parsed.followUp && rememberedState != null)
        val semanticIntent = parsed.intent
            ?: if (classifierEligible && prediction.intent != "out_of_domain" && prediction.confidence >= 0.43) {
                prediction.intent
            } else {
                null
            }
        val period = parsed.period

        // A failing cache read counts as a missing projection, but cancellation still propagates.
        val data = syncRepository.peekSnapshot(tenantId)
            ?: runCatching { syncRepository.cachedSnapshot(tenantId) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            ?: throw OnDeviceAiUnsupported("No local ERP projection")

        val response = answerFromSnapshot(request, prompt, semanticIntent, period, parsed, data, rememberedState)
            ?: throw OnDeviceAiUnsupported("No grounded on-device answer for the current question")
        // Memory is written only after a grounded answer exists and an intent was resolved.
        if (semanticIntent != null) {
            val product = resolveProductMention(data, prompt, rememberedState)
            // For the price-ranking intents, the stored entity is the ranked product rather than
            // the one mentioned in the prompt.
            val stableEntity = when (semanticIntent) {
                "highest_product_price" -> highestRetailProduct(data)?.code
                "second_highest_product_price" -> secondHighestRetailProduct(data)?.code
                "product_stockout_forecast" -> product?.code
                else -> product?.code
            }
            conversationMemory.remember(
                request.conversationId,
                semanticIntent,
                period,
                parsed.comparePeriod,
                if (stableEntity != null) "product" else rememberedState?.entityType,
                stableEntity ?: rememberedState?.entityName
            )
        }
        response
    }.onFailure { if (it is CancellationException) throw it }

    private fun previousStateFromHistory(history: List<AiHistoryMessage>): PelbevexConversationMemory.State? {
        // Only the most recent non-blank user message is used, trimmed and capped at 2,000
        // characters.
        val previousUser = history.asReversed()
            .firstOrNull { it.role.equals("user", ignoreCase = true) && !it.content.isNullOrBlank() }
            ?.content
            ?.trim()
            ?.take(2_000)
            ?: return null
        val parsed = businessNlu.parse(previousUser, null)
        // No entity is restored from history, only the intent and the two periods.
        val intent = parsed.intent ?: return null
        return PelbevexConversationMemory.State(intent, parsed.period, parsed.comparePeriod)
    }


    /*
     * Answers small-talk prompts as an on-device AiProvider, using the Arabic business NLU only to
     * normalize the prompt text. conversationalResponse tests that text against phrase groups in a
     * fixed order: blank input, runtime or hearing checks, greetings, then thanks. The first group
     * that matches builds a reply with tags and optional follow-up suggestions.
     */
    // Replies to empty prompts, status checks, greetings and thanks; null for any other prompt.
    private fun conversationalResponse(request: AiRequest, prompt: String): AiResponse? {
        // Every phrase check below runs on this normalized text, not on the raw prompt.
        val normalized = businessNlu.normalize(prompt)
        if (normalized.isBlank()) {
            return response(request, "اكتب سؤالك أو طلبك، وسأساعدك محليًا في الأعمال والمحاسبة والموارد البشرية.", listOf("conversation-control"))
        }
        // Status and hearing checks come before greetings, so a prompt that contains both kinds of
        // phrase gets the status reply.
        if (hasAny(normalized, "هل تعمل", "هل انت تعمل", "هل أنت تعمل", "هل شغال", "هل انت شغال", "شغال", "تعمل الان", "تعمل الآن", "هل النظام يعمل", "هل الذكاء يعمل", "تسمعني", "هل تسمعني", "سامعني", "هل انت سامعني", "هل أنت سامعني", "اسمعني", "أسمعني", "صوتي واضح", "هل صوتي واضح", "are you working", "are you running", "is it working", "test ai") && !isBusinessDomainPrompt(prompt)) {
            return response(request, if (hasAny(normalized, "تسمعني", "سامعني", "اسمعني", "أسمعني", "صوتي واضح")) "نعم، أسمعك. تفضل وتكلم معي مباشرة." else "نعم، أعمل الآن محليًا داخل PELBEVEX. اسألني عن المبيعات أو المشتريات أو المخزون أو المحاسبة أو الموارد البشرية، وسأستخدم بيانات ERP المحلية المصرح بها عند الحاجة.", listOf("conversation-control", "local-runtime-status"), listOf("لخّص حالة أعمالي الآن", "حلّل المخزون", "حلّل الوضع المالي"))
        }
        if (hasAny(normalized, "السلام عليكم", "مرحبا", "مرحباً", "اهلا", "أهلا", "هلا", "hello", " hi ", "hey") && !hasAny(normalized, "هلاك")) {
            return response(request, "مرحبًا بك. أنا PELBEVEX AI المحلي، جاهز لمساعدتك في أعمالك ومحاسبتك ومواردك البشرية.", listOf("conversation-control"), listOf("لخّص حالة أعمالي الآن", "كم مبيعات اليوم؟", "ما وضع المخزون؟"))
        }
        // Thanks is checked last, so a prompt that also contains a greeting or a status phrase
        // never reaches this reply.
        if (hasAny(normalized, "شكرا", "شكراً", "مشكور", "يعطيك العافيه", "يعطيك العافية", "thanks", "thank you")) {
            return response(request, "العفو. أنا جاهز للطلب التالي.", listOf("conversation-control"))
        }
        return null
    }

    /*
     * Answers two kinds of prompt with fixed replies built on the device: questions about the
     * assistant itself and requests to open an app screen. Each private helper checks the prompt with
     * hasAny against Arabic and English phrases and returns null when none is present, so null means
     * the prompt was not handled. A handled prompt becomes an AiResponse through response, carrying
     * reply text, source tags and, for navigation, a screen route.
     */
    /**
     * The identity and navigation helpers keep no state, so each result depends only on the request
     * and prompt passed in.
     */

    private fun identityResponse(request: AiRequest, prompt: String): AiResponse? {
        // Both hamza and spacing variants of the same Arabic question are listed side by side, so
        // either spelling triggers the reply.
        val asksIdentity = hasAny(prompt, "من انت", "من أنت", "ما هو pelbevex ai", "ماهو pelbevex ai", "قدراتك", "ماذا تستطيع", "what can you do")
        if (!asksIdentity) return null
        // The reply is identical whatever was asked, and its suggestions offer Arabic follow-up
        // prompts.
        return response(
            request = request,
            message = "أنا PELBEVEX AI المملوك للشركة. أفهم العربية الطبيعية ولهجات العمل الشائعة، وأحافظ على سياق المحادثة بين الأسئلة المتتابعة. أستخدم على Android نواة أعمال محلية ومعرفة PELBEVEX، وعند توفر عقدة PELBEVEX على اللابتوب أستفيد من سياق أطول وRAG وأدوات ERP المصرح بها. أستطيع تحليل المبيعات والمشتريات والمخزون والمحاسبة والموارد البشرية والتخطيط والاستحقاقات، ومراقبة الشذوذ التشغيلي واكتشاف الفواتير أو الخصومات أو المخزون أو الذمم غير الطبيعية، كما أستطيع جمع عدة وحدات في صورة تنفيذية واحدة وبناء خطة عمل يومية مرتبة حسب المخاطر. وأستطيع أيضًا بناء خطة شراء ذكية تحدد ماذا تشتري وكم ومتى، وترشح المورد من تاريخ السعر والمرتجعات ومصروفات الشراء دون اختلاق بيانات جودة أو توريد غير موجودة. ومن Stage962 أستطيع بناء توقع متكامل للمبيعات والسيولة والمخزون مع نطاق تشغيلي، ثقة مبنية على جودة البيانات، وتوقيت محتمل لنفاد الأصناف. ومن Stage963 أصبح الوكيل التنفيذي يجهّز عمليات ERP الآمنة كمسودة، يتحقق من بياناتها الحية، يعرضها لك، ثم لا ينفذها إلا بعد موافقتك الصريحة ورمز تنفيذ لمرة واحدة؛ وتشمل القائمة الآمنة مسودات المبيعات والمشتريات ونقل المخزون والمصروفات والمهام، بينما تبقى الحذف والدفع والترحيل والإلغاء والاعتماد مقفلة. ومن Stage964 أستطيع العمل كـ Digital CFO محلي: أقرأ السيولة ورأس المال العامل والذمم والاستحقاقات والرواتب، وأقارن أثر قرارات الشراء على الاحتياطي النقدي قبل أي تنفيذ، مع بقاء كل القرار المالي Read-only حتى تطلب التنفيذ عبر Agent وتوافق عليه. ومن Stage965 أستطيع البحث في الويب العام مع مصادر وحاجز خصوصية، ومن Stage966 أستطيع دمج نتائج السوق العامة محليًا مع الصنف داخل ERP لمقارنة سعر السوق وسعر البيع/التكلفة، استكشاف موردين جدد، ومراقبة تغير الأسعار دون إرسال أسعار الشراء أو المخزون أو الموردين الداخليين إلى محرك البحث.",
            tools = listOf("on-device-kernel", "pelbevex-mobile-int8-lm", "erp-local-cache"),
            suggestions = listOf("اعمل لي خطة شراء ذكية", "أعطني الصورة التنفيذية الكاملة", "ما أخطر مشكلة الآن؟")
        )
    }

    // Maps a navigation request to a screen route and its Arabic label.
    private fun navigationResponse(request: AiRequest, prompt: String): AiResponse? {
        val requestsNavigation = hasAny(prompt, "افتح", "اذهب", "انتقل", "روح", "open", "go to", "navigate") && !hasAny(prompt, "open invoice")
        // Without a navigation verb the method stops here, before any screen matching.
        if (!requestsNavigation) return null
        // Branches are tried top to bottom and the first match wins, so "open sales and inventory"
        // goes to Inventory, not Sales.
        val target = when {
            // Each pair is the route passed on as navigateTo and the Arabic label placed in the
            // reply text.
            hasAny(prompt, "المخزون", "مخزون", "inventory", "stock") -> "Inventory" to "المخزون"
            hasAny(prompt, "المبيعات", "مبيعات", "sales") -> "Sales" to "المبيعات"
            hasAny(prompt, "المشتريات", "مشتريات", "purchases", "purchase") -> "Purchases" to "المشتريات"
            hasAny(prompt, "المحاسبة", "الحسابات", "accounting", "ledger") -> "Accounting" to "المحاسبة"
            hasAny(prompt, "الموارد البشرية", "الموظفين", "الموظفون", "hr", "employees") -> "HumanResources" to "الموارد البشرية"
            hasAny(prompt, "الرواتب", "رواتب", "payroll") -> "HrPayroll" to "الرواتب"
            hasAny(prompt, "الحضور", "attendance") -> "HrAttendance" to "الحضور والانصراف"
            hasAny(prompt, "العملاء", "عميل", "customers") -> "Customers" to "العملاء"
            hasAny(prompt, "الموردين", "مورد", "suppliers", "vendors") -> "Suppliers" to "الموردين"
            hasAny(prompt, "الأصناف", "الاصناف", "المنتجات", "products", "items") -> "Products" to "الأصناف"
            else -> null
        }
        // A navigation verb with no recognised screen still yields null. Otherwise the pair is
        // split into route and label.
        return target?.let { (screen, label) ->
            response(
                request = request,
                message = "سأفتح صفحة $label داخل PELBEVEX.",
                tools = listOf("app-navigation"),
                navigationRoute = screen
            )
        }
    }

    /*
     * Answers business questions in Arabic from a local ERP snapshot and returns null when it cannot.
     * answerFromSnapshot first builds shared figures: sales and purchase totals for the period, stock
     * and ledger checks over the whole snapshot, HR projections, and any customer, supplier, employee
     * or product named in the prompt. A single ordered when then picks the first branch that matches.
     * Most branches pass the snapshot and parsed horizon, limit or period to a dedicated engine and
     * forward its reply unchanged, while the rest build their text directly. The lower branches also
     * fire on prompt keywords when no semantic intent was recognised.
     */
    /**
     * Implements AiProvider over NativeErpSnapshot lists held in memory. Every response names its data
     * sources in tool tags such as erp-local-cache, and most also offer follow-up suggestions.
     */

    // Builds the reply for a recognised request from the local ERP snapshot: it gathers the invoice,
    // stock, ledger and staff figures for the period, then picks the reply for the semantic intent.
    // Returns null when no intent or keyword matches.
    private fun answerFromSnapshot(
        request: AiRequest,
        prompt: String,
        semanticIntent: String?,
        period: String,
        parsed: PelbevexArabicBusinessNlu.ParsedQuery,
        data: NativeErpSnapshot,
        previous: PelbevexConversationMemory.State?,
    ): AiResponse? {
        // Currency suffix written after every money(...) amount in the replies built directly
        // here. Engine replies format their own text and do not use it.
        val currency = "ر.س"
        // Read once so that every inPeriod filter and dateForPeriod lookup below measures against
        // the same day.
        val today = LocalDate.now()
        // Only invoices are narrowed by period. Product, journal, HR, customer, supplier and
        // payroll figures below always cover the whole snapshot.
        val salesInPeriod = data.salesInvoices.filter { inPeriod(it.invoiceDate, period, today) }
        val purchasesInPeriod = data.purchaseInvoices.filter { inPeriod(it.invoiceDate, period, today) }
        val salesTotal = salesInPeriod.sumOf { it.total }
        // Negative remaining amounts are clamped to zero before summing, so an overpaid invoice
        // cannot offset others. For example, remainders of 100, -20 and 50 give 150, not 130. The
        // purchase payable two lines below follows the same rule.
        val salesReceivable = salesInPeriod.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val purchaseTotal = purchasesInPeriod.sumOf { it.total }
        val purchasePayable = purchasesInPeriod.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val periodText = periodLabel(period)

        // Cost value over every product, including those whose trackInventory is false. The
        // top_inventory_value ranking keeps tracked products only. For example, 10 units at cost
        // 4.5 add 45.
        val inventoryValue = data.products.sumOf { it.quantity * it.cost }
        // Counts tracked items at zero or negative quantity. Untracked products are never counted
        // as out of stock, whatever their quantity.
        val unavailable = data.products.count { it.trackInventory && it.quantity <= 0.0 }
        // A product qualifies only with a positive reorder level. Quantity 3 with level 5 is
        // included. Quantity 0 with level 0 is left out here and counted only by unavailable.
        val belowReorder = data.products.filter { it.trackInventory && it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel }
        // The balance test is left to isBalanced on each entry. The resulting list feeds the
        // business summary, accounting summary and unbalanced_journal replies.
        val unbalancedEntries = data.journalEntries.filter { !it.isBalanced() }
        // hr supplies head counts, salary totals and the department and branch lists. hrAdvanced
        // supplies pending leaves, active loans and expired documents. Both are built on every
        // call, whichever branch runs.
        val hr = data.employees.toHrDashboardProjection()
        val hrAdvanced = buildHrAdvancedProjection(
            data.hrDocuments, data.hrLeaves, data.hrLoans, data.hrRewards,
            data.hrPerformanceReviews, data.hrAttendance, data.hrBiometricDevices
        )
        // Each lookup keeps the first list element that entityMentioned accepts, so when two
        // customers match the prompt, snapshot order decides.
        val customerMention = data.customers.firstOrNull { customer -> entityMentioned(prompt, customer.arabicName, customer.englishName, customer.code) }
        val supplierMention = data.suppliers.firstOrNull { supplier -> entityMentioned(prompt, supplier.arabicName, supplier.englishName, supplier.code) }
        val employeeMention = data.employees.firstOrNull { employee -> entityMentioned(prompt, employee.fullName, employee.employeeNo) }
        // Unlike the three lookups above, product resolution also receives the previous
        // conversation state, so its result may depend on earlier turns as well as the current
        // prompt.
        val productMention = resolveProductMention(data, prompt, previous)

        // Branches are tested top to bottom and the first true condition wins. Entity cards that
        // require a mention sit above the generic branch for the same intent. A named customer
        // therefore gets a card, while an unnamed one falls through to the count summary.
        return when {
            // Delegating branches pass the snapshot plus only the parsed values that engine takes:
            // horizon days, limit, period, comparison period or scenario percent. They forward the
            // engine's message, tools and suggestions unchanged.
            semanticIntent == "executive_copilot" -> {
                val reply = PelbevexExecutiveCopilotEngine.executiveSnapshot(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "daily_action_plan" -> {
                val reply = PelbevexExecutiveCopilotEngine.dailyActionPlan(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "digital_cfo" -> {
                // Receives the raw request.message rather than the prompt string used for
                // matching. explain_metric below does the same.
                val reply = PelbevexDigitalCfoEngine.digitalCfo(data, request.message, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "business_anomalies" -> {
                val reply = PelbevexBusinessAnomalyEngine.report(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "financial_watchdog" -> {
                val reply = PelbevexFinancialWatchdogEngine.financialWatchdog(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "invoice_anomalies" -> {
                val reply = PelbevexFinancialWatchdogEngine.invoiceAnomalies(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "journal_review" -> {
                val reply = PelbevexFinancialWatchdogEngine.journalReview(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "overdue_receivables_monitor" -> {
                val reply = PelbevexFinancialWatchdogEngine.overdueReceivables(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "month_end_close" -> {
                val reply = PelbevexFinancialWatchdogEngine.monthEndClose(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "explain_metric" -> {
                // The only watchdog call that also receives the period, so the explained metric
                // uses the same window as the prompt.
                val reply = PelbevexFinancialWatchdogEngine.explainMetric(data, request.message, period)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "cash_maturity_plan" -> {
                val reply = PelbevexCashMaturityPlanningEngine.cashMaturityPlan(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "due_collections" -> {
                val reply = PelbevexCashMaturityPlanningEngine.dueCollections(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "due_payments" -> {
                val reply = PelbevexCashMaturityPlanningEngine.duePayments(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "cash_gap_calendar" -> {
                val reply = PelbevexCashMaturityPlanningEngine.fundingGapCalendar(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "supplier_payment_priority" -> {
                val reply = PelbevexCashMaturityPlanningEngine.supplierPaymentPriority(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "collection_purchase_schedule" -> {
                val reply = PelbevexCashMaturityPlanningEngine.collectionPurchaseSchedule(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "budget_variance_monitor" -> {
                val reply = PelbevexPlanningControlEngine.budgetVariance(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "rolling_reforecast" -> {
                val reply = PelbevexPlanningControlEngine.rollingReforecast(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "planning_alerts" -> {
                val reply = PelbevexPlanningControlEngine.planningAlerts(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "financial_operational_plan" -> {
                val reply = PelbevexFinancialOperationalPlanningEngine.integratedPlan(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "sales_budget_plan" -> {
                val reply = PelbevexFinancialOperationalPlanningEngine.salesBudget(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "purchase_budget_plan" -> {
                val reply = PelbevexFinancialOperationalPlanningEngine.purchaseBudget(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "cash_requirement_plan" -> {
                val reply = PelbevexFinancialOperationalPlanningEngine.cashRequirement(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "planning_scenarios" -> {
                val reply = PelbevexFinancialOperationalPlanningEngine.scenarioPlan(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "purchase_liquidity_plan" -> {
                val reply = PelbevexFinancialOperationalPlanningEngine.purchaseLiquidityPlan(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "business_forecast" -> {
                // Forwards parsed.limit as well as the horizon, as inventory_forecast does further
                // down.
                val reply = PelbevexForecastingEngine.businessForecast(data, parsed.horizonDays, parsed.limit)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "product_stockout_forecast" -> {
                // The per-product forecast needs a product code. With no resolved product, the
                // reply asks for a product name and offers price and stock suggestions instead of
                // calling the engine.
                val product = productMention
                if (product == null) {
                    response(request, "أحتاج اسم الصنف المقصود حتى أحسب موعد نفاده بدقة من حركة المبيعات والمخزون. اذكر اسم الصنف أو اسأل أولًا عن صنف محدد.", listOf("erp-local-cache", "inventory-forecast-stage978", "product-context"), listOf("ما أعلى سعر لمنتج عندي؟", "متى ستنفد الأصناف خلال 30 يومًا؟", "افتح الأصناف"))
                } else {
                    val reply = PelbevexForecastingEngine.productInventoryForecast(data, product.code, parsed.horizonDays)
                    response(request, reply.message, reply.tools, reply.suggestions)
                }
            }
            semanticIntent == "inventory_forecast" -> {
                val reply = PelbevexForecastingEngine.inventoryForecast(data, parsed.horizonDays, parsed.limit)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "decision_support" -> {
                val reply = PelbevexDecisionSupportEngine.decisionBrief(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "sales_forecast" -> {
                val reply = PelbevexForecastingEngine.salesForecast(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "what_if_sales" -> {
                // Takes the current period and the parsed scenario percentage rather than a
                // horizon.
                val reply = PelbevexDecisionSupportEngine.whatIfSales(data, period, parsed.scenarioPercent)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "procurement_advisor" -> {
                val reply = PelbevexProcurementAdvisorEngine.procurementPlan(data, parsed.horizonDays, parsed.limit)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "supplier_purchase_choice" -> {
                // productMention is passed even when it is null, so the engine decides how a
                // request without a product is answered.
                val reply = PelbevexProcurementAdvisorEngine.supplierAdvice(data, productMention, parsed.limit)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "reorder_timing" -> {
                val reply = PelbevexProcurementAdvisorEngine.reorderPlan(data, parsed.horizonDays, parsed.limit)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "purchase_quantity" -> {
                val reply = PelbevexProcurementAdvisorEngine.quantityAdvice(data, productMention, parsed.horizonDays, parsed.limit)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "liquidity_outlook" -> {
                val reply = PelbevexForecastingEngine.cashForecast(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "business_analysis" -> {
                // The only engine call here that receives both the current period and
                // parsed.comparePeriod.
                val reply = PelbevexBusinessAnalysisEngine.business(data, period, parsed.comparePeriod)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "financial_analysis" -> {
                val reply = PelbevexBusinessAnalysisEngine.financial(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "liquidity_analysis" -> {
                val reply = PelbevexBusinessAnalysisEngine.liquidity(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "profitability_analysis" -> {
                val reply = PelbevexBusinessAnalysisEngine.profitability(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "collection_analysis" -> {
                val reply = PelbevexBusinessAnalysisEngine.collection(data, period)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "inventory_risk_analysis" -> {
                val reply = PelbevexBusinessAnalysisEngine.inventoryRisk(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            // Two intent names share one overview reply.
            semanticIntent == "hr_intelligence" || semanticIntent == "hr_analysis" -> {
                val reply = PelbevexHrIntelligenceEngine.overview(data, period)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "hr_attendance_risk" -> {
                val reply = PelbevexHrIntelligenceEngine.attendanceRisk(data, period)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "hr_payroll_cost" -> {
                // The grouping dimension comes from prompt wording, checked in order: branch
                // words, then position or job words, then department as the default. A prompt
                // naming both a branch and a job groups by branch.
                val dimension = when {
                    hasAny(prompt, "فرع", "الفروع", "branch") -> "branch"
                    hasAny(prompt, "وظيف", "position", "job") -> "position"
                    else -> "department"
                }
                val reply = PelbevexHrIntelligenceEngine.payrollCost(data, dimension)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "hr_payroll_trend" -> {
                val reply = PelbevexHrIntelligenceEngine.payrollTrend(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "hr_leave_risk" -> {
                val reply = PelbevexHrIntelligenceEngine.leaveRisk(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "hr_document_expiry" -> {
                val reply = PelbevexHrIntelligenceEngine.documentExpiry(data, parsed.horizonDays)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "hr_workforce_distribution" -> {
                val reply = PelbevexHrIntelligenceEngine.workforceDistribution(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "hr_staffing_pressure" -> {
                val reply = PelbevexHrIntelligenceEngine.staffingPressure(data)
                response(request, reply.message, reply.tools, reply.suggestions)
            }

            // Builds an entity card only when the intent matches and a customer was found in the
            // prompt. Otherwise control continues to the generic customers summary lower down.
            semanticIntent == "customers" && customerMention != null -> {
                // The display name falls back from Arabic name to English name to code. It is
                // blank only if all three are blank.
                val name = customerMention.arabicName.ifBlank { customerMention.englishName.ifBlank { customerMention.code } }
                // The phone segment, with its leading separator, is added only for a non-blank
                // phone. Otherwise orEmpty yields an empty string and nothing is appended.
                val phone = customerMention.phone.takeIf { it.isNotBlank() }?.let { "، الهاتف $it" }.orEmpty()
                response(request, "العميل $name — الرمز ${customerMention.code}، الرصيد المسجل ${money(customerMention.balance)} $currency$phone.", listOf("erp-local-cache", "entity-lookup", "customer-card"), listOf("أعطني أعلى العملاء", "ما الذمم المدينة؟", "افتح العملاء"))
            }
            semanticIntent == "suppliers" && supplierMention != null -> {
                val name = supplierMention.arabicName.ifBlank { supplierMention.englishName.ifBlank { supplierMention.code } }
                val phone = supplierMention.phone.takeIf { it.isNotBlank() }?.let { "، الهاتف $it" }.orEmpty()
                response(request, "المورد $name — الرمز ${supplierMention.code}، الرصيد المسجل ${money(supplierMention.balance)} $currency$phone.", listOf("erp-local-cache", "entity-lookup", "supplier-card"), listOf("أعطني أعلى الموردين", "ما المستحق للموردين؟", "افتح الموردين"))
            }
            semanticIntent == "hr_summary" && employeeMention != null -> {
                // Blank HR fields are replaced with placeholder words so every field still appears
                // in the employee card.
                val department = employeeMention.department.ifBlank { "غير محدد" }
                val position = employeeMention.position.ifBlank { "غير محددة" }
                val branch = employeeMention.branch.ifBlank { "غير محدد" }
                val status = employeeMention.status.ifBlank { "غير محددة" }
                response(request, "الموظف ${employeeMention.fullName} — الرقم ${employeeMention.employeeNo}، القسم $department، الوظيفة $position، الفرع $branch، الحالة $status، والراتب الأساسي ${money(employeeMention.basicSalary)} $currency.", listOf("erp-local-cache", "entity-lookup", "employee-card"), listOf("اعرض ملخص الموارد البشرية", "من الغائبين اليوم؟", "افتح الموارد البشرية"))
            }
            semanticIntent == "second_highest_product_price" -> {
                // A null result is answered with a fixed message saying no second product has a
                // positive retail price. The highest-price branch below handles its null result
                // the same way.
                val secondHighest = secondHighestRetailProduct(data)
                if (secondHighest == null) {
                    response(request, "لا يوجد صنف ثانٍ بسعر بيع تجزئة موجب في البيانات المحلية الحالية.", listOf("erp-local-cache", "product-price-ranking"), listOf("افتح الأصناف", "حلّل المخزون"))
                } else {
                    val name = secondHighest.arabicName.ifBlank { secondHighest.englishName.ifBlank { secondHighest.code } }
                    response(request, "الصنف التالي في ترتيب أعلى أسعار البيع هو $name — ${money(secondHighest.retailPrice)} $currency. الرمز ${secondHighest.code}، والكمية الحالية ${formatQty(secondHighest.quantity)} ${secondHighest.unit}.", listOf("erp-local-cache", "product-price-ranking", "conversation-product-context"), listOf("كم باقي منه؟", "متى يخلص؟", "كم أطلب منه لشهر؟"))
                }
            }
            semanticIntent == "highest_product_price" -> {
                val highest = highestRetailProduct(data)
                if (highest == null) {
                    response(request, "لا يوجد سعر بيع تجزئة موجب مسجل لأي صنف في البيانات المحلية الحالية.", listOf("erp-local-cache", "product-price-ranking"), listOf("افتح الأصناف", "حلّل المخزون"))
                } else {
                    val name = highest.arabicName.ifBlank { highest.englishName.ifBlank { highest.code } }
                    response(request, "أعلى سعر بيع تجزئة مسجل عندك هو للصنف $name — ${money(highest.retailPrice)} $currency. الرمز ${highest.code}، التكلفة ${money(highest.cost)} $currency، سعر الجملة ${money(highest.wholesalePrice)} $currency، والكمية الحالية ${formatQty(highest.quantity)} ${highest.unit}.", listOf("erp-local-cache", "product-price-ranking", "product-card"), listOf("متى يتوقع نفادها؟", "كم هامشها التقريبي؟", "افتح هذا الصنف"))
                }
            }
            // Product card only when a product was resolved. Without one, inventory_summary falls
            // through to the catalog-wide stock summary further down.
            semanticIntent == "inventory_summary" && productMention != null -> {
                val name = productMention.arabicName.ifBlank { productMention.englishName.ifBlank { productMention.code } }
                response(request, "الصنف $name — الرمز ${productMention.code}، المتاح ${formatQty(productMention.quantity)} ${productMention.unit}، التكلفة ${money(productMention.cost)} $currency، سعر التجزئة ${money(productMention.retailPrice)} $currency، وحد إعادة الطلب ${formatQty(productMention.reorderLevel)}.", listOf("erp-local-cache", "entity-lookup", "product-card"), listOf("حلّل المخزون", "ما الأصناف التي تحتاج إعادة طلب؟", "افتح الأصناف"))
            }
            semanticIntent == "sales_comparison" -> {
                // An explicit comparison period from the parser wins. Otherwise comparisonFallback
                // derives one from the current period. If that is also null, the user is asked to
                // name the period.
                val compare = parsed.comparePeriod ?: comparisonFallback(period)
                if (compare == null) {
                    response(request, "حدد الفترة التي تريد المقارنة بها، مثل: قارن مبيعات هذا الشهر بالشهر الماضي.", listOf("arabic-business-nlu", "comparison-planner"))
                } else {
                    // The previous total uses the same inPeriod filter and today as the current
                    // total. For example, 1,200 now against 1,000 before gives diff 200, shown
                    // through signedMoney, and changePercentText receives both totals.
                    val previousTotal = data.salesInvoices.filter { inPeriod(it.invoiceDate, compare, today) }.sumOf { it.total }
                    val diff = salesTotal - previousTotal
                    response(request, "مبيعات ${periodLabel(period)}: ${money(salesTotal)} $currency مقابل ${money(previousTotal)} $currency في ${periodLabel(compare)}. الفرق ${signedMoney(diff)} $currency${changePercentText(salesTotal, previousTotal)}.", listOf("erp-local-cache", "arabic-business-nlu", "period-comparison"), listOf("أعطني أكثر الأصناف مبيعًا", "ومن أعلى العملاء؟", "افتح المبيعات"))
                }
            }
            semanticIntent == "purchases_comparison" -> {
                val compare = parsed.comparePeriod ?: comparisonFallback(period)
                if (compare == null) {
                    response(request, "حدد الفترة التي تريد المقارنة بها، مثل: قارن مشتريات هذا الشهر بالشهر الماضي.", listOf("arabic-business-nlu", "comparison-planner"))
                } else {
                    val previousTotal = data.purchaseInvoices.filter { inPeriod(it.invoiceDate, compare, today) }.sumOf { it.total }
                    // The same comparison as for sales, run over purchase invoices, with
                    // purchaseTotal as the current side.
                    val diff = purchaseTotal - previousTotal
                    response(request, "مشتريات ${periodLabel(period)}: ${money(purchaseTotal)} $currency مقابل ${money(previousTotal)} $currency في ${periodLabel(compare)}. الفرق ${signedMoney(diff)} $currency${changePercentText(purchaseTotal, previousTotal)}.", listOf("erp-local-cache", "arabic-business-nlu", "period-comparison"), listOf("ومن أعلى الموردين؟", "ما المستحق للموردين؟", "افتح المشتريات"))
                }
            }
            semanticIntent == "top_products_sales" -> {
                // Local class used only inside this ranking branch.
                data class ProductRank(val name: String, val qty: Double, val total: Double)
                // Lines from in-period invoices are grouped by product code, or by product name
                // when the code is blank, then summed. For example, two lines for code P1 with
                // quantities 2 and 3 and totals 20 and 30 become one rank: quantity 5, total 50.
                val ranks = salesInPeriod
                    .flatMap { invoice -> invoice.lines }
                    .groupBy { line -> line.productCode.ifBlank { line.productName } }
                    .map { (_, lines) ->
                        val name = lines.firstOrNull()?.productName.orEmpty().ifBlank { lines.firstOrNull()?.productCode.orEmpty() }
                        ProductRank(name = name, qty = lines.sumOf { it.quantity }, total = lines.sumOf { it.lineTotal })
                    }
                    .sortedWith(compareByDescending<ProductRank> { if (parsed.sortMetric == "quantity") it.qty else it.total }.thenBy { it.name })
                    .take(parsed.limit)
                // An empty ranking gives a no-sales message. Otherwise numbered lines are appended
                // and the trailing newline is removed by trim.
                val text = if (ranks.isEmpty()) "لا توجد مبيعات في ${periodLabel(period)} لعرض ترتيب الأصناف." else buildString {
                    append("أكثر الأصناف مبيعًا في ${periodLabel(period)}:").append('\n')
                    ranks.forEachIndexed { index, rank -> append("${index + 1}. ${rank.name} — الكمية ${formatQty(rank.qty)}، المبيعات ${money(rank.total)} $currency.").append('\n') }
                }.trim()
                response(request, text, listOf("erp-local-cache", "arabic-business-nlu", "sales-ranking"), listOf("أعطني أعلى العملاء", "قارنها بالفترة السابقة", "افتح المبيعات"))
            }
            semanticIntent == "top_customers_sales" -> {
                data class CustomerRank(val name: String, val total: Double, val balance: Double)
                // Invoices with neither customer name nor code are dropped first, so they cannot
                // form one nameless group under an empty key.
                val ranks = salesInPeriod
                    .filter { invoice -> invoice.customerName.isNotBlank() || invoice.customerCode.isNotBlank() }
                    .groupBy { invoice -> invoice.customerCode.ifBlank { invoice.customerName } }
                    .map { (_, invoices) ->
                        val name = invoices.firstOrNull()?.customerName.orEmpty().ifBlank { invoices.firstOrNull()?.customerCode.orEmpty() }
                        // balance is the clamped unpaid remainder of the grouped invoices, the
                        // same rule as salesReceivable. It becomes the sort key when sortMetric is
                        // balance.
                        CustomerRank(name = name, total = invoices.sumOf { it.total }, balance = invoices.sumOf { it.remainingAmount.coerceAtLeast(0.0) })
                    }
                    .sortedWith(compareByDescending<CustomerRank> { if (parsed.sortMetric == "balance") it.balance else it.total }.thenBy { it.name })
                    .take(parsed.limit)
                // The heading label always matches the metric used as the sort key.
                val metricLabel = if (parsed.sortMetric == "balance") "الرصيد" else "المبيعات"
                val text = if (ranks.isEmpty()) "لا توجد بيانات عملاء مرتبطة بالمبيعات في ${periodLabel(period)}." else buildString {
                    append("أعلى العملاء حسب $metricLabel في ${periodLabel(period)}:").append('\n')
                    ranks.forEachIndexed { index, rank -> append("${index + 1}. ${rank.name} — المبيعات ${money(rank.total)} $currency، المتبقي ${money(rank.balance)} $currency.").append('\n') }
                }.trim()
                response(request, text, listOf("erp-local-cache", "arabic-business-nlu", "customer-ranking"))
            }
            semanticIntent == "top_suppliers_purchases" -> {
                data class SupplierRank(val name: String, val total: Double, val balance: Double)
                // Mirrors the customer ranking over in-period purchase invoices, keyed by supplier
                // code or, when blank, supplier name.
                val ranks = purchasesInPeriod
                    .filter { invoice -> invoice.supplierName.isNotBlank() || invoice.supplierCode.isNotBlank() }
                    .groupBy { invoice -> invoice.supplierCode.ifBlank { invoice.supplierName } }
                    .map { (_, invoices) ->
                        val name = invoices.firstOrNull()?.supplierName.orEmpty().ifBlank { invoices.firstOrNull()?.supplierCode.orEmpty() }
                        SupplierRank(name = name, total = invoices.sumOf { it.total }, balance = invoices.sumOf { it.remainingAmount.coerceAtLeast(0.0) })
                    }
                    .sortedWith(compareByDescending<SupplierRank> { if (parsed.sortMetric == "balance") it.balance else it.total }.thenBy { it.name })
                    .take(parsed.limit)
                val metricLabel = if (parsed.sortMetric == "balance") "الرصيد المستحق" else "المشتريات"
                val text = if (ranks.isEmpty()) "لا توجد بيانات موردين مرتبطة بالمشتريات في ${periodLabel(period)}." else buildString {
                    append("أعلى الموردين حسب $metricLabel في ${periodLabel(period)}:").append('\n')
                    ranks.forEachIndexed { index, rank -> append("${index + 1}. ${rank.name} — المشتريات ${money(rank.total)} $currency، المتبقي ${money(rank.balance)} $currency.").append('\n') }
                }.trim()
                response(request, text, listOf("erp-local-cache", "arabic-business-nlu", "supplier-ranking"))
            }
            semanticIntent == "top_inventory_value" -> {
                // Only tracked products, ordered by quantity times cost. Display names fall back
                // from Arabic name straight to code, skipping the English name.
                val ranks = data.products
                    .filter { it.trackInventory }
                    .sortedByDescending { it.quantity * it.cost }
                    .take(parsed.limit)
                val text = if (ranks.isEmpty()) "لا توجد أصناف مخزنية محلية لعرضها." else buildString {
                    append("أعلى الأصناف حسب قيمة التكلفة في المخزون:").append('\n')
                    ranks.forEachIndexed { index, product ->
                        val name = product.arabicName.ifBlank { product.code }
                        append("${index + 1}. $name — الكمية ${formatQty(product.quantity)}، القيمة ${money(product.quantity * product.cost)} $currency.").append('\n')
                    }
                }.trim()
                response(request, text, listOf("erp-local-cache", "inventory-ranking"))
            }
            semanticIntent == "hr_departments" -> {
                // Departments keep the order the projection returns, and only the first
                // parsed.limit are listed. Branches below follow the same rule.
                val ranks = hr.departments.take(parsed.limit)
                val text = if (ranks.isEmpty()) "لا توجد بيانات أقسام موظفين في النسخة المحلية." else buildString {
                    append("توزيع الموظفين حسب الأقسام:").append('\n')
                    ranks.forEachIndexed { index, summary -> append("${index + 1}. ${summary.name} — ${summary.employees} موظف، رواتب أساسية ${money(summary.basicSalaryTotal)} $currency.").append('\n') }
                }.trim()
                response(request, text, listOf("erp-local-cache", "hr-department-analysis"))
            }
            semanticIntent == "hr_branches" -> {
                val ranks = hr.branches.take(parsed.limit)
                val text = if (ranks.isEmpty()) "لا توجد بيانات فروع موظفين في النسخة المحلية." else buildString {
                    append("توزيع الموظفين حسب الفروع:").append('\n')
                    ranks.forEachIndexed { index, summary -> append("${index + 1}. ${summary.name} — ${summary.employees} موظف، رواتب أساسية ${money(summary.basicSalaryTotal)} $currency.").append('\n') }
                }.trim()
                response(request, text, listOf("erp-local-cache", "hr-branch-analysis"))
            }
            semanticIntent == "attendance_absent" -> {
                // dateForPeriod turns the period into a single day. When it returns null, the
                // query defaults to today.
                val date = dateForPeriod(period, today) ?: today
                val records = data.hrAttendance.filter { record ->
                    dateOf(record.attendanceDate) == date && (record.status.contains("غائب", true) || record.status.equals("absent", true))
                }
                val text = if (records.isEmpty()) "لا يظهر غياب مسجل في $date." else {
                    val names = records.take(parsed.limit).joinToString("، ") { record -> record.employeeName }
                    // Names are capped at parsed.limit and the remainder is counted. For example,
                    // seven absences with a limit of five list five names and report two others.
                    val suffix = if (records.size > parsed.limit) "، وغيرهم ${records.size - parsed.limit}." else "."
                    "الغائبون في $date: $names$suffix"
                }
                response(request, text, listOf("erp-local-cache", "attendance-names"))
            }
            semanticIntent == "attendance_late" -> {
                val date = dateForPeriod(period, today) ?: today
                val records = data.hrAttendance.filter { record ->
                    dateOf(record.attendanceDate) == date && (record.status.contains("متأخر", true) || record.status.contains("تاخير", true) || record.status.contains("تأخير", true) || record.status.contains("late", true))
                }
                val text = if (records.isEmpty()) "لا يظهر تأخير مسجل في $date." else {
                    val names = records.take(parsed.limit).joinToString("، ") { record -> record.employeeName }
                    val suffix = if (records.size > parsed.limit) "، وغيرهم ${records.size - parsed.limit}." else "."
                    "المتأخرون في $date: $names$suffix"
                }
                response(request, text, listOf("erp-local-cache", "attendance-names"))
            }

            // From here on, each summary also answers keyword prompts when no semantic intent was recognised.
            semanticIntent == "business_summary" || (semanticIntent == null && hasAny(prompt, "لخص حالة اعمالي", "لخّص حالة أعمالي", "حالة اعمالي", "حالة أعمالي", "business summary", "ملخص الاعمال", "ملخص الأعمال")) -> {
                // Mixes period-filtered sales and purchases with whole-snapshot stock, ledger and
                // HR figures. periodText only labels the heading.
                val text = buildString {
                    append("ملخص PELBEVEX المحلي ($periodText):").append('\n')
                    append("• المبيعات: ${money(salesTotal)} $currency — المتبقي للتحصيل ${money(salesReceivable)} $currency.").append('\n')
                    append("• المشتريات: ${money(purchaseTotal)} $currency — المتبقي للموردين ${money(purchasePayable)} $currency.").append('\n')
                    append("• المخزون: ${data.products.size} صنفًا بقيمة تقريبية ${money(inventoryValue)} $currency، منها $unavailable نافد و${belowReorder.size} عند/دون حد إعادة الطلب.").append('\n')
                    append("• المحاسبة: ${data.journalEntries.size} قيدًا، ${unbalancedEntries.size} منها يحتاج مراجعة اتزان.").append('\n')
                    append("• الموارد البشرية: ${hr.activeEmployees} موظفًا نشطًا من أصل ${hr.totalEmployees}، وإجمالي الرواتب الأساسية الشهرية ${money(hr.monthlyBasicSalaryTotal)} $currency.")
                }.trim()
                response(request, text, listOf("erp-local-cache", "business-summary"), listOf("حلّل المخزون", "ما المتبقي للتحصيل؟", "اعرض ملخص الموارد البشرية"))
            }
            // Keyword lists are scanned in branch order, so a null-intent prompt matching several
            // lists gets the earliest branch. For example, a prompt holding both a sales word and
            // a purchases word gets the sales summary.
            semanticIntent == "sales_summary" || (semanticIntent == null && hasAny(prompt, "مبيع", "ايراد", "إيراد", "sales", "revenue", "فاتورة بيع")) -> {
                val paid = salesInPeriod.sumOf { it.paidAmount }
                response(request, "مبيعات $periodText: ${salesInPeriod.size} فاتورة بإجمالي ${money(salesTotal)} $currency، المدفوع ${money(paid)} $currency، والمتبقي للتحصيل ${money(salesReceivable)} $currency.", listOf("erp-local-cache", "sales-analysis"), listOf("ما المتبقي للتحصيل؟", "قارن المبيعات بالمشتريات", "افتح المبيعات"))
            }
            semanticIntent == "receivables" || (semanticIntent == null && hasAny(prompt, "المتبقي للتحصيل", "الذمم المدينة", "مدين", "receivable")) -> {
                // An invoice counts as open only with more than 0.005 remaining, so rounding
                // residue is ignored. A remainder of 0.004 is not counted as open, yet it is still
                // included in salesReceivable.
                val openInvoices = salesInPeriod.count { it.remainingAmount > 0.005 }
                response(request, "الذمم المدينة المرتبطة بفواتير $periodText هي ${money(salesReceivable)} $currency. عدد الفواتير التي عليها رصيد $openInvoices.", listOf("erp-local-cache", "receivables"))
            }
            semanticIntent == "purchases_summary" || (semanticIntent == null && hasAny(prompt, "مشتريات", "شراء", "purchase", "supplier invoice")) -> {
                val paid = purchasesInPeriod.sumOf { it.paidAmount }
                response(request, "مشتريات $periodText: ${purchasesInPeriod.size} فاتورة بإجمالي ${money(purchaseTotal)} $currency، المدفوع ${money(paid)} $currency، والمتبقي للموردين ${money(purchasePayable)} $currency.", listOf("erp-local-cache", "purchases-analysis"), listOf("ما المستحق للموردين؟", "حلّل المخزون", "افتح المشتريات"))
            }
            semanticIntent == "payables" || (semanticIntent == null && hasAny(prompt, "المستحق للموردين", "الذمم الدائنة", "دائن", "payable")) -> {
                val openInvoices = purchasesInPeriod.count { it.remainingAmount > 0.005 }
                response(request, "الذمم الدائنة المرتبطة بفواتير $periodText هي ${money(purchasePayable)} $currency. عدد الفواتير التي عليها رصيد $openInvoices.", listOf("erp-local-cache", "payables"))
            }
            semanticIntent == "sales_vs_purchases" || (semanticIntent == null && hasAny(prompt, "قارن المبيعات", "مبيعات والمشتريات", "sales vs", "compare sales")) -> {
                // The difference may be negative and is printed with money, not signedMoney. Its
                // sign picks the wording: sales 800 against purchases 1,000 gives -200 in favour
                // of purchases. Zero counts in favour of sales.
                val difference = salesTotal - purchaseTotal
                val favour = if (difference >= 0.0) "لصالح المبيعات" else "لصالح المشتريات"
                response(request, "في $periodText: المبيعات ${money(salesTotal)} $currency مقابل المشتريات ${money(purchaseTotal)} $currency. الفرق ${money(difference)} $currency $favour. هذه مقارنة تشغيلية وليست صافي ربح محاسبي.", listOf("erp-local-cache", "business-comparison"))
            }
            semanticIntent == "inventory_summary" || (semanticIntent == null && hasAny(prompt, "مخزون", "صنف", "اصناف", "منتج", "inventory", "stock", "product")) -> {
                // Names up to five below-reorder items, lowest quantity first, with each name
                // falling back to the product code.
                val topLow = belowReorder.sortedBy { it.quantity }.take(5)
                val lowText = if (topLow.isEmpty()) "لا توجد أصناف عند حد إعادة الطلب وفق القيم المسجلة." else topLow.joinToString("، ") { product ->
                    "${product.arabicName.ifBlank { product.code }} (${formatQty(product.quantity)})"
                }
                response(request, "المخزون المحلي يحتوي ${data.products.size} صنفًا بقيمة تكلفة تقريبية ${money(inventoryValue)} $currency. النافد $unavailable، وعند/دون حد إعادة الطلب ${belowReorder.size}. أبرزها: $lowText", listOf("erp-local-cache", "inventory-analysis"), listOf("ما الأصناف التي تحتاج إعادة طلب؟", "افتح المخزون", "افتح الأصناف"))
            }
            semanticIntent == "reorder" || (semanticIntent == null && hasAny(prompt, "اعادة طلب", "إعادة طلب", "منخفض المخزون", "ناقص المخزون", "reorder", "low stock")) -> {
                // Same engine call as reorder_timing, so that intent, this one and the reorder
                // keywords all produce one reply.
                val reply = PelbevexProcurementAdvisorEngine.reorderPlan(data, parsed.horizonDays, parsed.limit)
                response(request, reply.message, reply.tools, reply.suggestions)
            }
            semanticIntent == "accounting_summary" || (semanticIntent == null && hasAny(prompt, "قيد", "قيود", "محاسبة", "الحسابات", "ledger", "accounting", "journal")) -> {
                // Counts posting accounts in the chart. It names the first five unbalanced entry
                // numbers in parentheses, or adds nothing when every entry balances.
                val postingAccounts = data.chartOfAccounts.count { it.isPosting }
                val unbalancedText = if (unbalancedEntries.isNotEmpty()) " (" + unbalancedEntries.take(5).joinToString("، ") { entry -> entry.entryNo } + ")" else ""
                response(request, "البيانات المحاسبية المحلية: ${data.chartOfAccounts.size} حسابًا في الدليل، $postingAccounts حساب ترحيل، و${data.journalEntries.size} قيدًا. القيود غير المتزنة حاليًا ${unbalancedEntries.size}$unbalancedText.", listOf("erp-local-cache", "accounting-check"), listOf("افتح المحاسبة", "كم قيد غير متزن؟", "ما الذمم المدينة؟"))
            }
            semanticIntent == "unbalanced_journal" || (semanticIntent == null && hasAny(prompt, "غير متزن", "غير متواز", "unbalanced")) -> {
                // Names up to ten entry numbers, while the count in the text is always the full
                // list size.
                val text = if (unbalancedEntries.isEmpty()) "كل القيود المحفوظة محليًا متزنة حسابيًا ضمن هامش النظام." else "يوجد ${unbalancedEntries.size} قيد غير متزن: " + unbalancedEntries.take(10).joinToString("، ") { entry -> entry.entryNo } + "."
                response(request, text, listOf("erp-local-cache", "journal-balance-check"))
            }
            semanticIntent == "hr_summary" || (semanticIntent == null && hasAny(prompt, "موظف", "الموظفين", "الموظفون", "موارد بشرية", "human resources", "employee", "hr")) -> {
                // Generic HR reply used when no employee was named. It combines hr head counts and
                // salary figures with hrAdvanced leave, loan and document counts.
                response(request, "الموارد البشرية محليًا: ${hr.totalEmployees} موظفًا، منهم ${hr.activeEmployees} نشط. إجمالي الرواتب الأساسية الشهرية ${money(hr.monthlyBasicSalaryTotal)} $currency ومتوسط الراتب الأساسي ${money(hr.averageBasicSalary)} $currency. طلبات الإجازة المعلقة ${hrAdvanced.pendingLeaves}، القروض النشطة ${hrAdvanced.activeLoans}، والوثائق المنتهية ${hrAdvanced.expiredDocuments}.", listOf("erp-local-cache", "hr-analysis"), listOf("ما وضع الحضور اليوم؟", "اعرض الرواتب", "افتح الموارد البشرية"))
            }
            semanticIntent == "payroll" || (semanticIntent == null && hasAny(prompt, "رواتب", "الراتب", "payroll", "salary")) -> {
                // Payroll sums cover every payroll record in the snapshot regardless of period.
                // The monthly basic total comes from the hr projection instead.
                val net = data.hrPayroll.sumOf { it.netSalary }
                val deductions = data.hrPayroll.sumOf { it.deductions }
                response(request, "يوجد ${data.hrPayroll.size} سجل رواتب محلي. صافي الرواتب المسجلة ${money(net)} $currency، وإجمالي الاستقطاعات ${money(deductions)} $currency. الرواتب الأساسية للموظفين النشطين حاليًا ${money(hr.monthlyBasicSalaryTotal)} $currency شهريًا.", listOf("erp-local-cache", "payroll-analysis"), listOf("افتح الرواتب", "اعرض ملخص الموارد البشرية"))
            }
            semanticIntent == "attendance" || (semanticIntent == null && hasAny(prompt, "حضور", "غياب", "attendance", "absent")) -> {
                val todayText = LocalDate.now().toString()
                // A row counts only when its stored date text exactly equals today's ISO-8601
                // string. This branch reads the clock again and ignores the period, unlike
                // attendance_absent, which converts dates with dateOf.
                val todayRows = data.hrAttendance.filter { it.attendanceDate == todayText }
                val absent = todayRows.filter { it.status.contains("غائب", true) || it.status.equals("absent", true) }
                val absentText = if (absent.isNotEmpty()) ": " + absent.take(8).joinToString("، ") { record -> record.employeeName } else "."
                // Every row not classed as absent, late ones included, counts as present or
                // unclassified. At most eight absent names are listed, with no count of the rest.
                response(request, "سجلات الحضور لليوم: ${todayRows.size}. الحاضر/غير المصنف غيابًا ${todayRows.size - absent.size}، والغائب ${absent.size}$absentText", listOf("erp-local-cache", "attendance-analysis"), listOf("افتح الحضور", "اعرض ملخص الموارد البشرية"))
            }
            semanticIntent == "leave" || (semanticIntent == null && hasAny(prompt, "اجاز", "إجاز", "leave")) -> {
                // Reports counts only, and the text states that any approval stays behind system
                // permissions. Nothing in the snapshot is changed.
                response(request, "طلبات الإجازة المحلية ${data.hrLeaves.size}، والمعلقة ${hrAdvanced.pendingLeaves}. سيتم إبقاء أي اعتماد أو تعديل خلف صلاحيات النظام والموافقة الصريحة.", listOf("erp-local-cache", "leave-analysis"))
            }
            semanticIntent == "customers" || (semanticIntent == null && hasAny(prompt, "عميل", "عملاء", "customer")) -> {
                // Totals the balance stored on every customer card, regardless of period or
                // invoice remainders. The supplier branch below does the same for suppliers.
                val balances = data.customers.sumOf { it.balance }
                response(request, "عدد العملاء في آخر بيانات محلية ${data.customers.size}، وإجمالي الأرصدة المسجلة على بطاقات العملاء ${money(balances)} $currency.", listOf("erp-local-cache", "customer-summary"))
            }
            semanticIntent == "suppliers" || (semanticIntent == null && hasAny(prompt, "مورد", "موردين", "supplier", "vendor")) -> {
                val balances = data.suppliers.sumOf { it.balance }
                response(request, "عدد الموردين في آخر بيانات محلية ${data.suppliers.size}، وإجمالي الأرصدة المسجلة على بطاقات الموردين ${money(balances)} $currency.", listOf("erp-local-cache", "supplier-summary"))
            }
            semanticIntent == "sync_status" || (semanticIntent == null && hasAny(prompt, "مزامنة", "اتصال", "sync", "connection")) -> {
                // Reports the snapshot's online flag and pending operation count, then appends its
                // syncMessage as given.
                val connection = if (data.online) "متصلة" else "غير متصلة"
                response(request, "حالة النسخة المحلية: $connection، والعمليات المعلقة ${data.pendingOperations}. ${data.syncMessage}", listOf("erp-local-cache", "sync-status"))
            }
            else -> null
        }
    }


    /*
     * Answers business questions on the device, then wraps each result as an AiResponse marked
     * on-device. The knowledge path searches the knowledge base, first widening a short follow-up with
     * the last user turn. The language-model path accepts only business prompts, builds a tagged
     * transcript and caps how many tokens are generated. The follow-up helpers keep the previous
     * intent or period when a message gives only a period or starts with a continuation word. Keyword
     * checks run in order, so the first branch that matches wins.
     */
    // On-device provider: knowledge-base answers, language-model answers,
    // follow-up intent resolution, period detection and date parsing.

    /**
     * Returns null when the knowledge base has no hit, so the caller can try another path.
     * Otherwise it wraps the hit text with fixed model names and Arabic suggestion chips.
     */
    private fun mobileKnowledgeResponse(request: AiRequest): AiResponse? {
        val hit = mobileKnowledge.search(knowledgeQuery(request)) ?: return null
        return AiResponse(
            request.conversationId,
            hit.text,
            "PELBEVEX Native AI",
            "pelbevex-mobile-rag + pelbevex-nano-lm-v3-mobile-int8",
            listOf("pelbevex-mobile-rag", "on-device-knowledge"),
            true,
            false,
            listOf("اشرح بمثال", "لخّص حالة أعمالي الآن", "حلّل المخزون"),
            null,
        )
    }

    private fun knowledgeQuery(request: AiRequest): String {
        val current = request.message.trim()
        // A message longer than 120 characters is treated as self-contained and searched
        // unchanged.
        if (current.length > 120) return current
        val lower = current.lowercase(Locale.ROOT)
        // A message counts as a short follow-up if it opens with a continuation word or contains a
        // word pointing back. Lowercasing affects only the English phrase, because Arabic letters
        // have no case.
        val shortFollowup = lower.startsWith("و") || lower.startsWith("طيب") || lower.startsWith("ثم") ||
            lower.startsWith("وعن") || lower.startsWith("وماذا") || lower.startsWith("what about") ||
            lower.contains("نفسه") || lower.contains("نفسها") || lower.contains("السابق")
        if (!shortFollowup) return current
        // Scanning the history in reverse finds the most recent user turn. For example, a prior
        // turn "ما هو الربح" and the current message "وعن الإيراد" give the query "ما هو الربح وعن
        // الإيراد".
        val previousUser = request.history.asReversed()
            .firstOrNull { it.role.equals("user", ignoreCase = true) }
            ?.content
            ?.trim()
            .orEmpty()
        // The previous user text is capped at 500 characters to keep the query bounded. If there
        // is no earlier user turn, the current message is used alone.
        return if (previousUser.isBlank()) current else "${previousUser.take(500)} $current"
    }

    private fun mobileLanguageResponse(request: AiRequest): AiResponse? {
        val rawPrompt = request.message.trim()
        val prompt = rawPrompt.lowercase(Locale.ROOT)
        // Returns null for non-business prompts, so generation never runs for them.
        if (!isBusinessDomainPrompt(prompt)) return null
        // Bounded transcript: last four history turns plus the current prompt
        val builder = StringBuilder()
        request.history.takeLast(4).forEach { message ->
            val role = if (message.role.equals("user", ignoreCase = true)) "USER" else "ASSISTANT"
            // Newlines are flattened so each turn stays on a single tagged line. Each turn is cut
            // to 360 characters, and blank turns are skipped.
            val clean = message.content.replace('\n', ' ').take(360).trim()
            if (clean.isNotBlank()) builder.append('[').append(role).append("] ").append(clean).append('\n')
        }
        builder.append("[USER] ").append(rawPrompt.take(520)).append('\n')
        // The open [ASSISTANT] tag at the end makes the model continue as the assistant.
        builder.append("[ASSISTANT] ")
        val turns = builder.toString()
        // The RealtimeVoice module gets 38 tokens and every other module gets 56.
        val maxTokens = if (request.currentModule.equals("RealtimeVoice", ignoreCase = true)) 38 else 56
        val generated = mobileLanguageModel.generate(turns, maxTokens) ?: return null
        return AiResponse(
            request.conversationId,
            generated,
            "PELBEVEX Native AI",
            "pelbevex-nano-lm-v3-mobile-int8",
            listOf("pelbevex-mobile-int8-lm", "on-device-language-model"),
            true,
            false,
            listOf("لخّص حالة أعمالي الآن", "اشرح الذمم المدينة", "ما الفرق بين الإيراد والربح؟"),
            null,
        )
    }

    /**
     * Returns true only when the prompt has business vocabulary and also a question phrase such as
     * explain, meaning or difference, and does not ask to explain a figure of the local data.
     */
    private fun isConceptualKnowledgeQuestion(prompt: String): Boolean {
        if (!isBusinessDomainPrompt(prompt) || businessNlu.parse(prompt).intent == "explain_metric") return false
        return hasAny(
            prompt,
            "ما معنى", "ماذا يعني", "ما المقصود", "اشرح", "فسر", "فسّر", "ما الفرق",
            "لماذا", "كيف نحسب", "كيف يتم", "what is a ", "what is an ", "what is meant", "meaning of", "explain", "difference between",
        )
    }

    private fun isBusinessDomainPrompt(prompt: String): Boolean = hasAny(
        prompt,
        "محاسب", "حساب", "قيد", "ذمم", "ميزان", "ربح", "ايراد", "إيراد", "مصروف", "تكلفة", "مبيع",
        "مشتريات", "مخزون", "صنف", "مورد", "عميل", "فاتورة", "تدفق نقد", "هامش", "موظف", "موارد بشرية",
        "راتب", "رواتب", "حضور", "غياب", "اجاز", "إجاز", "اداء", "أداء", "عقد", "وثيق", "مستند", "تغطية",
        "business", "account", "ledger", "journal", "receivable", "payable", "profit", "revenue",
        "inventory", "sales", "purchase", "supplier", "customer", "invoice", "employee", "payroll", "hr",
    )

    /**
     * The tool list always starts with the intent tag, and distinct removes it if a caller passes
     * it again.
     */
    private fun response(
        request: AiRequest,
        message: String,
        tools: List<String> = emptyList(),
        suggestions: List<String> = emptyList(),
        navigationRoute: String? = null,
    ): AiResponse = AiResponse(
        request.conversationId,
        message,
        "PELBEVEX Native AI",
        "pelbevex-nano-intent-v2",
        (listOf("pelbevex-native-intent-v2") + tools).distinct(),
        true,
        false,
        suggestions,
        navigationRoute,
    )

    private fun resolveFollowupIntent(text: String, predicted: String, previousIntent: String?): String {
        // The order of branches decides ties. Receivables is checked before sales, so "sales
        // receivable" resolves to receivables.
        val direct = when {
            hasAny(text, "الذمم المدينة", "التحصيل", "receivable") -> "receivables"
            hasAny(text, "الذمم الدائنة", "للموردين", "payable") -> "payables"
            hasAny(text, "رواتب", "راتب", "payroll", "salary") -> "payroll"
            hasAny(text, "حضور", "غياب", "attendance", "absent") -> "attendance"
            hasAny(text, "إجاز", "اجاز", "leave") -> "leave"
            hasAny(text, "إعادة طلب", "اعادة طلب", "نواقص", "reorder") -> "reorder"
            hasAny(text, "مخزون", "inventory", "stock") -> "inventory_summary"
            hasAny(text, "مشتريات", "شراء", "purchase") -> "purchases_summary"
            hasAny(text, "مبيعات", "بيع", "sales", "revenue") -> "sales_summary"
            hasAny(text, "محاسبة", "قيود", "accounting", "journal") -> "accounting_summary"
            hasAny(text, "موظف", "الموظفين", "الموظفون", "موارد بشرية", "human resources") -> "hr_summary"
            else -> null
        }
        if (direct != null) return direct
        // A "what is left" question turns a previous sales or receivables intent into receivables,
        // and a previous purchases or payables intent into payables. Any other previous intent
        // falls through.
        if (previousIntent != null && hasAny(text, "المتبقي", "الباقي", "كم باقي", "وش باقي")) {
            if (previousIntent == "sales_summary" || previousIntent == "receivables") return "receivables"
            if (previousIntent == "purchases_summary" || previousIntent == "payables") return "payables"
        }
        // A short message that only names a period reuses the previous intent. For example, "هذا
        // الشهر" has 9 characters, which is within the limit of 28.
        val periodOnly = explicitPeriod(text) != null && text.length <= 28
        if (previousIntent != null && (periodOnly || text.startsWith("و") || text.startsWith("طيب") || text.startsWith("ثم"))) {
            return previousIntent
        }
        return predicted
    }

    /**
     * "today" is checked first, so a message that mentions both today and this month resolves to
     * "today".
     */
    private fun explicitPeriod(prompt: String): String? = when {
        hasAny(prompt, "اليوم", "today") -> "today"
        hasAny(prompt, "أمس", "امس", "البارح", "yesterday") -> "yesterday"
        hasAny(prompt, "هذا الأسبوع", "هذا الاسبوع", "الأسبوع الحالي", "الاسبوع الحالي", "this week") -> "this_week"
        hasAny(prompt, "هذا الشهر", "الشهر الحالي", "this month") -> "this_month"
        hasAny(prompt, "هذه السنة", "هذه السنه", "السنة الحالية", "السنه الحاليه", "this year") -> "this_year"
        else -> null
    }

    /**
     * Falls back to "current" unless the prompt names a period or continues a turn that already
     * had one.
     */
    private fun periodFromPrompt(prompt: String, previousPeriod: String?): String =
        explicitPeriod(prompt) ?: if ((prompt.startsWith("و") || prompt.startsWith("طيب") || prompt.startsWith("ثم")) && previousPeriod != null) previousPeriod else "current"

    /**
     * Only the first ten characters are parsed, so a timestamp that begins with an ISO date yields
     * that date. Any parse failure returns null.
     */
    private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()

    /*
     * Filters records by named date periods and formats answers for an on-device AI provider that
     * works over a native ERP snapshot. Period keys such as "today" or "last_7_days" are tested
     * against record dates by inPeriod, given Arabic labels by periodLabel, and mapped by
     * comparisonFallback to the earlier window they are compared with. Product helpers rank retail
     * prices and work out which product a prompt means, falling back on conversation memory. Text
     * helpers normalize prompts and format money, quantities and percent changes with US number
     * formatting.
     */
    private fun inPeriod(raw: String, period: String, today: LocalDate): Boolean {
        // When no date can be read from the raw value, the record matches only the "current"
        // period.
        val date = dateOf(raw) ?: return period == "current"
        // Windows include today: last_7_days covers today-6 through today, and previous_7_days
        // covers today-13 through today-7, the seven days just before it. Unknown keys accept
        // every dated record.
        return when (period) {
            "today" -> date == today
            "yesterday" -> date == today.minusDays(1)
            "day_before_yesterday" -> date == today.minusDays(2)
            // Weeks start on Sunday.
            "this_week" -> {
                // For a Wednesday the 10th, start is Sunday the 7th and the range runs through
                // Saturday the 13th, both ends inclusive.
                val start = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY))
                date in start..start.plusDays(6)
            }
            "last_week" -> {
                val start = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY)).minusWeeks(1)
                date in start..start.plusDays(6)
            }
            "this_month" -> date.year == today.year && date.monthValue == today.monthValue
            "last_month" -> {
                // In January, minusMonths gives December of the prior year, so the year is
                // compared too.
                val previous = today.minusMonths(1)
                date.year == previous.year && date.monthValue == previous.monthValue
            }
            "this_year" -> date.year == today.year
            "last_year" -> date.year == today.year - 1
            "last_7_days" -> date >= today.minusDays(6) && date <= today
            "last_30_days" -> date >= today.minusDays(29) && date <= today
            "previous_7_days" -> date >= today.minusDays(13) && date <= today.minusDays(7)
            "previous_30_days" -> date >= today.minusDays(59) && date <= today.minusDays(30)
            else -> true
        }
    }

    /**
     * "current" and any unknown key get the generic current-data label.
     */
    private fun periodLabel(period: String): String = when (period) {
        "today" -> "اليوم"
        "yesterday" -> "أمس"
        "day_before_yesterday" -> "قبل أمس"
        "this_week" -> "هذا الأسبوع"
        "last_week" -> "الأسبوع الماضي"
        "this_month" -> "هذا الشهر"
        "last_month" -> "الشهر الماضي"
        "this_year" -> "هذه السنة"
        "last_year" -> "السنة الماضية"
        "last_7_days" -> "آخر 7 أيام"
        "last_30_days" -> "آخر 30 يومًا"
        "previous_7_days" -> "السبعة أيام السابقة"
        "previous_30_days" -> "الثلاثين يومًا السابقة"
        else -> "البيانات الحالية"
    }

    /**
     * Each period maps to the adjacent earlier window of the same length. Periods with no earlier
     * window here return null.
     */
    private fun comparisonFallback(period: String): String? = when (period) {
        "today" -> "yesterday"
        "yesterday" -> "day_before_yesterday"
        "this_week" -> "last_week"
        "this_month" -> "last_month"
        "this_year" -> "last_year"
        "last_7_days" -> "previous_7_days"
        "last_30_days" -> "previous_30_days"
        else -> null
    }

    /**
     * Only single-day periods resolve to one date. Every other period gives null.
     */
    private fun dateForPeriod(period: String, today: LocalDate): LocalDate? = when (period) {
        "today", "current" -> today
        "yesterday" -> today.minusDays(1)
        "day_before_yesterday" -> today.minusDays(2)
        else -> null
    }

    /**
     * The 0.004 margin treats values that round to 0.00 as zero, so the text never shows "+0.00"
     * or "-0.00".
     */
    private fun signedMoney(value: Double): String = when {
        value > 0.004 -> "+${money(value)}"
        value < -0.004 -> "-${money(-value)}"
        else -> money(0.0)
    }

    private fun changePercentText(current: Double, previous: Double): String {
        // A near-zero baseline would divide by about zero, so a text note replaces the percentage.
        if (kotlin.math.abs(previous) < 0.005) {
            return if (kotlin.math.abs(current) < 0.005) {
                "، بدون تغير فعلي"
            } else {
                "، ولا توجد قاعدة سابقة كافية لحساب نسبة تغير موثوقة"
            }
        }
        // Dividing by abs(previous) keeps the sign meaningful: previous -100 and current -50 give
        // +50%, a rise.
        val percent = ((current - previous) / kotlin.math.abs(previous)) * 100.0
        val direction = when {
            percent > 0.05 -> "ارتفاع"
            percent < -0.05 -> "انخفاض"
            else -> "استقرار"
        }
        // Locale.US keeps the decimal point a period on any device locale, for example 12.345
        // becomes "12.3%".
        return "، $direction ${"%.1f".format(Locale.US, kotlin.math.abs(percent))}%"
    }

    /**
     * Products with no positive price are skipped, and equal prices are ordered by Arabic name.
     */
    private fun highestRetailProduct(data: NativeErpSnapshot) =
        data.products.asSequence()
            .filter { it.retailPrice > 0.0 }
            .sortedWith(compareByDescending<Product> { it.retailPrice }.thenBy { it.arabicName })
            .firstOrNull()

    /**
     * Uses the same ordering as highestRetailProduct. With fewer than two priced products it
     * returns null.
     */
    private fun secondHighestRetailProduct(data: NativeErpSnapshot) =
        data.products.asSequence()
            .filter { it.retailPrice > 0.0 }
            .sortedWith(compareByDescending<Product> { it.retailPrice }.thenBy { it.arabicName })
            .drop(1)
            .firstOrNull()

    /**
     * Resolution order: a product named in the prompt, then the product kept in memory, then the
     * top-priced product if the last intent asked for it.
     */
    private fun resolveProductMention(
        data: NativeErpSnapshot,
        prompt: String,
        previous: PelbevexConversationMemory.State?
    ) = data.products.firstOrNull { product ->
        entityMentioned(prompt, product.arabicName, product.englishName, product.code, product.barcode)
    } ?: previous
        ?.takeIf { it.entityType == "product" }
        ?.entityName
        ?.let { previousName ->
            data.products.firstOrNull { product ->
                product.code.equals(previousName, ignoreCase = true) ||
                    product.arabicName.equals(previousName, ignoreCase = true) ||
                    product.englishName.equals(previousName, ignoreCase = true)
            }
        } ?: if (previous?.intent == "highest_product_price") {
            highestRetailProduct(data)
        } else {
            null
        }

    private fun entityMentioned(prompt: String, vararg candidates: String?): Boolean {
        val normalizedPrompt = businessNlu.normalize(prompt)
        return candidates.filterNotNull().any { candidate ->
            val normalizedCandidate = businessNlu.normalize(candidate)
            // The three-character minimum keeps short codes from matching inside unrelated words.
            normalizedCandidate.length >= 3 && normalizedPrompt.contains(normalizedCandidate)
        }
    }

    /**
     * Lines starting with "[" are dropped, ignoring leading spaces. The rest are joined into one
     * lowercase line.
     */
    private fun normalizePrompt(raw: String): String = raw
        .lineSequence()
        .filterNot { it.trimStart().startsWith("[") }
        .joinToString(" ")
        .trim()
        .lowercase()

    /**
     * Only the terms are lowercased, so value must already be lowercase, as normalizePrompt
     * returns it.
     */
    private fun hasAny(value: String, vararg terms: String): Boolean =
        terms.any { term -> value.contains(term.lowercase()) }

    /**
     * With grouping, 1234.5 becomes "1,234.50".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)

    /**
     * Whole numbers lose their decimals: 3.0 gives "3", while 2.5 gives "2.50".
     */
    private fun formatQty(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.2f", value)
}
