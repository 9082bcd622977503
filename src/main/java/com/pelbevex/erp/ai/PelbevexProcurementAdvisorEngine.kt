/*
 * Builds Arabic procurement reports from an ERP snapshot: a ranked purchase plan, a reorder list,
 * quantity advice for one product, supplier comparisons and short suggestion prompts. The public
 * functions clamp the horizon and limit, then take demand-based recommendations from
 * ProcurementInventoryProjection. Each item is enriched with a supplier ranking computed here from
 * purchase invoices and purchase returns. When the projection has nothing for a product, local
 * helpers recompute 90-day net demand, open purchase-order quantity and a fallback order quantity.
 * Urgency, timing and cover wording all come from days of cover compared with safety days. The
 * object holds no state, and every call rereads the snapshot and today's date.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.ProcurementInventoryProjection
import com.pelbevex.erp.data.PurchasePlanSettings
import com.pelbevex.erp.data.SmartPurchaseRecommendation
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.purchasePlan
import com.pelbevex.erp.data.smartRecommendations
import com.pelbevex.erp.data.suppliers
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale

object PelbevexProcurementAdvisorEngine {
    /**
     * History window in days. It is passed to the projection as historyDays and is also the
     * divisor that turns net units sold into a daily rate in averageDailyDemand.
     */
    private const val LOOKBACK_DAYS = 90L

    /**
     * One supplier's aggregated purchase record for a single product. score is a 0..1 weighted
     * blend, shown as a percentage after multiplying by 100.
     */
    internal data class SupplierOption(
        val code: String,
        val name: String,
        val averageUnitCost: Double,
        val purchasedQuantity: Double,
        val invoiceCount: Int,
        val returnRate: Double,
        val expenseRate: Double,
        val score: Double
    )

    /**
     * Lists the most urgent projected purchases with the best-scored supplier, an estimated cost
     * and a budget check. It returns a fixed short report when the projection yields nothing.
     */
    fun procurementPlan(snapshot: NativeErpSnapshot, horizonDays: Int = 30, limit: Int = 8): PelbevexAnalysisReport {
        /**
         * Horizon is clamped to 14..60 days, so for example 90 becomes 60 and 7 becomes 14.
         */
        val horizon = horizonDays.coerceIn(14, 60)
        /**
         * Safety days are a third of the horizon, held within 7..14. For example, 30 gives 10, 14
         * gives 4.67 raised to 7, and 60 gives 20 capped at 14.
         */
        val safetyDays = (horizon / 3.0).coerceAtLeast(7.0).coerceAtMost(14.0)
        val settings = planSettings(horizon)
        val today = LocalDate.now()
        /**
         * today is captured once, so the projection and the rest of this report work from the same
         * date.
         */
        val items = ProcurementInventoryProjection.smartRecommendations(snapshot, settings, today)
        if (items.isEmpty()) {
            return PelbevexAnalysisReport(
                "لا تظهر حاليًا كميات شراء مطلوبة وفق مبيعات آخر 90 يومًا، المخزون الحالي، وأوامر الشراء المفتوحة. سأبقي حد إعادة الطلب والمخزون النافد ضمن المراقبة.",
                listOf("smart-procurement-stage961", "erp-local-cache", "demand-history", "open-po-netting"),
                listOf("افحص نواقص المخزون", "قارن الموردين لصنف", "حلّل تكلفة الاحتفاظ بالمخزون")
            )
        }
        /**
         * Ordered by urgency first, then projection confidence, then order value (quantity × unit
         * cost). The limit is clamped to 3..15 items.
         */
        val top = items
            .sortedWith(
                compareByDescending<SmartPurchaseRecommendation> { urgencyScore(it.onHand, it.averageDailyDemand, safetyDays) }
                    .thenByDescending { it.confidence }
                    .thenByDescending { it.suggestedQuantity * it.estimatedUnitCost }
            )
            .take(limit.coerceIn(3, 15))
        val totalEstimated = top.sumOf { item ->
            val supplier = supplierOptions(snapshot, item.productCode).firstOrNull()
            val unitCost = supplier?.averageUnitCost?.takeIf { it > 0.0 } ?: item.estimatedUnitCost
            item.suggestedQuantity * unitCost
        }
        /**
         * The budget figure comes from the first top item that carries one. When none does, the
         * budget line and the verdict are both omitted.
         */
        val budgetRemaining = top.firstNotNullOfOrNull { it.budgetRemaining }
        /**
         * The 0.0001 tolerance keeps rounding noise from reporting an overrun. The overrun amount
         * is clamped so it never prints negative.
         */
        val budgetVerdict = budgetRemaining?.let { remaining ->
            if (totalEstimated <= remaining + 0.0001) "ضمن المتبقي"
            else "تتجاوز المتبقي بنحو ${money((totalEstimated - remaining).coerceAtLeast(0.0))} ر.س"
        }
        /**
         * Counts the shown items that have any purchase history for their product. Every
         * supplierOptions call rescans all purchase invoices.
         */
        val resolvedSuppliers = top.count { supplierOptions(snapshot, it.productCode).isNotEmpty() }

        val body = buildString {
            append("خطة الشراء الذكية من PELBEVEX:")
            append('\n')
            append("• نافذة الطلب: ")
            append(horizon)
            append(" يوم تشغيل + ")
            append(one(safetyDays))
            append(" يوم أمان، اعتمادًا على آخر 90 يومًا من الحركة.")
            append('\n')
            append("• أصناف تحتاج شراء: ")
            append(items.size)
            append("؛ أعرض الآن أعلى ")
            append(top.size)
            append(" أولوية بتكلفة تقديرية ")
            append(money(totalEstimated))
            append(" ر.س.")
            append('\n')
            if (budgetRemaining != null) {
                append("• المتبقي من موازنة المشتريات المسجلة: ")
                append(money(budgetRemaining))
                append(" ر.س؛ الخطة المعروضة ")
                append(budgetVerdict)
                append(".")
                append('\n')
            }
            append("الأولويات:")
            append('\n')
            // One numbered line per item: quantity, timing, supplier, cost and confidence.
            top.forEachIndexed { index, item ->
                val supplier = supplierOptions(snapshot, item.productCode).firstOrNull()
                // The supplier name falls back from the top-scored supplier, to the projection's
                // supplier name, to a fixed "unresolved supplier" label.
                val supplierName = supplier?.name?.takeIf { it.isNotBlank() } ?: item.supplierName?.takeIf { it.isNotBlank() } ?: "مورد غير محسوم"
                val estimatedCost = item.suggestedQuantity * (supplier?.averageUnitCost?.takeIf { it > 0.0 } ?: item.estimatedUnitCost)
                // Cover is null when there is no demand, which makes timingText ask for a manual
                // review.
                val cover = daysCover(item.onHand, item.averageDailyDemand)
                append(index + 1)
                append(". ")
                append(item.productName)
                append(": اشترِ ")
                append(qty(item.suggestedQuantity))
                append(" ")
                append(item.unit)
                append(" — ")
                append(timingText(item.onHand, cover, safetyDays))
                append(" — المورد المقترح ")
                append(supplierName)
                append(" — تكلفة تقريبية ")
                append(money(estimatedCost))
                append(" ر.س — ثقة ")
                append(percent(item.confidence))
                append(".")
                append('\n')
            }
            append("• تم ترشيح مورد من تاريخ الشراء الفعلي لـ ")
            append(resolvedSuppliers)
            append(" من ")
            append(top.size)
            append(" توصية. التقييم يستخدم السعر المرصود والمرتجعات ومصروفات الشراء وحجم التاريخ فقط.")
            append('\n')
            append("هذه توصيات قراءة فقط؛ لا ينشئ PELBEVEX أمر شراء أو التزامًا ماليًا دون صلاحية وموافقة صريحة.")
        }
        /**
         * trim drops the trailing newline left by the last appended line.
         */
        return PelbevexAnalysisReport(
            message = body.trim(),
            tools = listOf("smart-procurement-stage961", "erp-local-cache", "90d-demand", "reorder-safety-stock", "supplier-evidence-score", "purchase-budget-check", "open-po-netting"),
            suggestions = listOf("من أي مورد أشتري أهم صنف؟", "ما الكمية المناسبة للشراء؟", "متى أطلب نواقص المخزون؟")
        )
    }

    /**
     * Lists inventory-tracked products that hit a stock trigger or that the projection recommends,
     * most urgent first, with a suggested quantity for each.
     */
    fun reorderPlan(snapshot: NativeErpSnapshot, horizonDays: Int = 30, limit: Int = 10): PelbevexAnalysisReport {
        val horizon = horizonDays.coerceIn(14, 60)
        val safetyDays = (horizon / 3.0).coerceAtLeast(7.0).coerceAtMost(14.0)
        val today = LocalDate.now()
        val recommendations = ProcurementInventoryProjection
            .smartRecommendations(snapshot, planSettings(horizon), today)
            .associateBy { it.productCode.lowercase(Locale.ROOT) }
        // Products that do not track inventory are never considered.
        val candidates = snapshot.products.asSequence()
            .filter { it.trackInventory }
            .mapNotNull { product ->
                val recommendation = recommendations[product.code.lowercase(Locale.ROOT)]
                // A product qualifies if it is at or below a positive reorder level, out of stock,
                // or recommended by the projection. For example, reorder level 0, quantity 5 and
                // no recommendation is skipped.
                val triggered = (product.reorderLevel > 0 && product.quantity <= product.reorderLevel) || product.quantity <= 0 || recommendation != null
                if (!triggered) null else product to recommendation
            }
            .sortedByDescending { (product, recommendation) -> urgencyScore(product.quantity, recommendation?.averageDailyDemand ?: 0.0, safetyDays) }
            .take(limit.coerceIn(3, 20))
            .toList()

        if (candidates.isEmpty()) {
            return PelbevexAnalysisReport(
                "لا توجد الآن إشارة إعادة طلب عاجلة من حدود المخزون أو حركة آخر 90 يومًا.",
                listOf("smart-reorder-stage961", "erp-local-cache"),
                listOf("اعمل خطة شراء ذكية", "حلّل المخزون", "قيّم الموردين")
            )
        }

        val body = buildString {
            append("إعادة الطلب الذكية:")
            append('\n')
            candidates.forEachIndexed { index, (product, recommendation) ->
                val averageDaily = recommendation?.averageDailyDemand ?: averageDailyDemand(snapshot, product.code)
                val cover = daysCover(product.quantity, averageDaily)
                val supplier = supplierOptions(snapshot, product.code).firstOrNull()
                // The fallback only runs when recommendation is null. Open quantity then always
                // comes from openPurchaseQuantity.
                val quantity = recommendation?.suggestedQuantity ?: fallbackSuggestedQuantity(product, averageDaily, horizon, safetyDays, recommendation?.openPurchaseQuantity ?: openPurchaseQuantity(snapshot, product.code))
                append(index + 1)
                append(". ")
                append(productName(product))
                append(" — المتاح ")
                append(qty(product.quantity))
                append(" ")
                append(product.unit)
                // The reorder level is shown only when it is positive.
                if (product.reorderLevel > 0) {
                    append("، حد إعادة الطلب ")
                    append(qty(product.reorderLevel))
                }
                append(" — ")
                append(coverText(cover))
                append(" — ")
                append(timingText(product.quantity, cover, safetyDays))
                append(" — كمية مقترحة ")
                append(qty(quantity))
                // A supplier is named only when the product has purchase history.
                if (supplier != null) append(" — ").append(supplier.name)
                append('.')
                append('\n')
            }
            append("الكمية المقترحة تخص التخطيط التشغيلي وليست أمر شراء معتمدًا.")
        }
        return PelbevexAnalysisReport(
            body.trim(),
            listOf("smart-reorder-stage961", "erp-local-cache", "90d-demand", "open-po-netting", "safety-stock"),
            listOf("اعمل خطة شراء ذكية", "من أي مورد أشتري؟", "هل الخطة ضمن الموازنة؟")
        )
    }

    /**
     * Explains the suggested purchase quantity for one product: demand, cover, target stock, open
     * orders, cost and the strongest supplier.
     */
    fun quantityAdvice(
        snapshot: NativeErpSnapshot,
        product: Product?,
        horizonDays: Int = 30,
        limit: Int = 8
    ): PelbevexAnalysisReport {
        // With no product, this returns the full procurement plan instead.
        if (product == null) return procurementPlan(snapshot, horizonDays, limit)
        val horizon = horizonDays.coerceIn(14, 60)
        val safetyDays = (horizon / 3.0).coerceAtLeast(7.0).coerceAtMost(14.0)
        val today = LocalDate.now()
        // Uses purchasePlan rather than smartRecommendations, matches the product code
        // case-insensitively, and drops zero-quantity entries so the local fallback takes over.
        val recommendation = ProcurementInventoryProjection
            .purchasePlan(snapshot, planSettings(horizon), today)
            .firstOrNull { it.productCode.equals(product.code, ignoreCase = true) }
            ?.takeIf { it.suggestedQuantity > 0.0 }
        val averageDaily = recommendation?.averageDailyDemand ?: averageDailyDemand(snapshot, product.code)
        val openPo = recommendation?.openPurchaseQuantity ?: openPurchaseQuantity(snapshot, product.code)
        val suggested = recommendation?.suggestedQuantity ?: fallbackSuggestedQuantity(product, averageDaily, horizon, safetyDays, openPo)
        // The fallback target is (horizon + safety) × daily demand. For example, (30 + 10) × 2.5 =
        // 100 units.
        val target = recommendation?.targetStock ?: ((horizon + safetyDays) * averageDaily)
        val supplier = supplierOptions(snapshot, product.code).firstOrNull()
        // The unit cost falls back from the supplier's average, to the projection estimate, to the
        // product cost clamped at zero.
        val unitCost = supplier?.averageUnitCost?.takeIf { it > 0.0 }
            ?: recommendation?.estimatedUnitCost
            ?: product.cost.coerceAtLeast(0.0)
        val estimatedValue = suggested * unitCost
        val cover = daysCover(product.quantity, averageDaily)

        val body = buildString {
            append("كمية الشراء المقترحة لـ ")
            append(productName(product))
            append(":")
            append('\n')
            append("• المتاح ")
            append(qty(product.quantity))
            append(" ")
            append(product.unit)
            append("، ومتوسط الطلب اليومي ")
            append(qty(averageDaily))
            append(" وفق آخر 90 يومًا.")
            append('\n')
            append("• تغطية المخزون الحالية: ")
            append(coverText(cover))
            append("؛ الهدف التشغيلي ")
            append(qty(target))
            append(" ")
            append(product.unit)
            append(" (")
            append(horizon)
            append(" يوم + ")
            append(one(safetyDays))
            append(" يوم أمان).")
            append('\n')
            // The open-order line appears only when some quantity is already on order.
            if (openPo > 0.0) {
                append("• يوجد ")
                append(qty(openPo))
                append(" ")
                append(product.unit)
                append(" في أوامر شراء مفتوحة وقد تم خصمها من الاحتياج.")
                append('\n')
            }
            append("• الكمية المقترحة: ")
            append(qty(suggested))
            append(" ")
            append(product.unit)
            append("، بتكلفة تقريبية ")
            append(money(estimatedValue))
            append(" ر.س.")
            append('\n')
            // The supplier block appears only when purchase history exists for the product.
            if (supplier != null) {
                append("• المورد الأقوى من البيانات الحالية: ")
                append(supplier.name)
                append("، متوسط تكلفة ")
                append(money(supplier.averageUnitCost))
                append(" ر.س، درجة أدلة ")
                // The 0..1 score is printed as a percentage with one decimal, for example 0.7525
                // gives 75.3.
                append(one(supplier.score * 100.0))
                append("%.")
                append('\n')
            }
            append("لا أعتمد الطلب تلقائيًا؛ راجع الموازنة وشروط المورد ثم وافق على أي إجراء شراء.")
        }
        return PelbevexAnalysisReport(
            body.trim(),
            listOf("purchase-quantity-stage961", "erp-local-cache", "90d-demand", "open-po-netting", "supplier-evidence-score"),
            listOf("قارن الموردين لهذا الصنف", "متى أطلبه؟", "اعمل خطة شراء لكل النواقص")
        )
    }

    /**
     * Without a product, this summarises the projection's supplier list. With one, it ranks that
     * product's suppliers by evidence score.
     */
    fun supplierAdvice(snapshot: NativeErpSnapshot, product: Product?, limit: Int = 5): PelbevexAnalysisReport {
        if (product == null) {
            // The supplier list is cut to a limit clamped to 3..10.
            val items = ProcurementInventoryProjection.suppliers(snapshot).take(limit.coerceIn(3, 10))
            val body = if (items.isEmpty()) {
                "لا يوجد تاريخ شراء كافٍ لتقييم الموردين. اذكر صنفًا محددًا بعد تسجيل فواتير شراء حتى أقارن السعر والمرتجعات ومصروفات الشراء على أساس متجانس."
            } else buildString {
                append("قراءة الموردين من البيانات الحالية:")
                append('\n')
                items.forEachIndexed { index, supplier ->
                    append(index + 1)
                    append(". ")
                    // A blank supplier name falls back to the supplier code.
                    append(supplier.supplierName.ifBlank { supplier.supplierCode })
                    append(" — مشتريات ")
                    append(money(supplier.purchasedValue))
                    append(" ر.س، مرتجعات ")
                    append(percent(supplier.returnRate))
                    append(", مصروفات شراء ")
                    append(percent(supplier.expenseRate))
                    append('.')
                    append('\n')
                }
                append("لا أرتب السعر بين موردين يبيعون سلال أصناف مختلفة؛ اذكر الصنف لأعطيك مقارنة سعرية عادلة.")
            }.trim()
            return PelbevexAnalysisReport(
                body,
                listOf("supplier-analysis-stage961", "erp-local-cache"),
                listOf("قارن الموردين لصنف محدد", "اعمل خطة شراء ذكية", "ما نواقص المخزون؟")
            )
        }

        // Options arrive sorted best first. The limit is clamped to 2..8.
        val options = supplierOptions(snapshot, product.code).take(limit.coerceIn(2, 8))
        if (options.isEmpty()) {
            // The supplier on the product card is only mentioned here, never scored.
            val registeredSupplier = product.supplier?.takeIf { it.isNotBlank() }
            val body = buildString {
                append("لا يوجد تاريخ شراء كافٍ لـ ")
                append(productName(product))
                append(" لتقييم الموردين حسابيًا.")
                if (registeredSupplier != null) {
                    append(" المورد المسجل على بطاقة الصنف: ")
                    append(registeredSupplier)
                    append("، لكنه ليس تقييم أداء.")
                }
                append(" أحتاج فواتير شراء فعلية لهذا الصنف قبل ترشيح مورد بالسعر والمرتجعات.")
            }
            return PelbevexAnalysisReport(
                body,
                listOf("supplier-analysis-stage961", "erp-local-cache"),
                listOf("ما الكمية المناسبة للشراء؟", "اعمل خطة شراء ذكية")
            )
        }

        val body = buildString {
            append("مقارنة الموردين لـ ")
            append(productName(product))
            append(":")
            append('\n')
            options.forEachIndexed { index, option ->
                append(index + 1)
                append(". ")
                append(option.name)
                append(" — متوسط تكلفة ")
                append(money(option.averageUnitCost))
                append(" ر.س — مرتجعات ")
                append(percent(option.returnRate))
                append(" — مصروفات شراء ")
                append(percent(option.expenseRate))
                append(" — ")
                append(option.invoiceCount)
                append(" فاتورة/فواتير — درجة الأدلة ")
                append(one(option.score * 100.0))
                append("%.")
                append('\n')
            }
            append("الترشيح الحالي: ")
            // The recommendation is the top-scored option.
            append(options.first().name)
            // The percentages in this text match the weights applied in supplierOptions.
            append(" وفق مزيج السعر المرصود (55%)، المرتجعات (20%)، مصروفات الشراء (15%)، وعمق التاريخ (10%).")
            append('\n')
            append("لا توجد حاليًا حقول موثوقة لقياس جودة المورد أو زمن التوريد في نموذج البيانات، لذلك لا أخمّنهما. عند إضافتهما سنُدخلهما في التقييم.")
        }
        return PelbevexAnalysisReport(
            body.trim(),
            listOf("supplier-evidence-score-stage961", "erp-local-cache", "purchase-history", "purchase-returns"),
            listOf("ما الكمية المناسبة لهذا الصنف؟", "متى أطلبه؟", "اعمل خطة شراء لكل النواقص")
        )
    }

    /**
     * Returns up to three prompts, in fixed order: shortages, then supplier choice, then budget.
     * Each is added only if the snapshot has the matching data.
     */
    fun dynamicSuggestions(snapshot: NativeErpSnapshot): List<String> {
        val products = snapshot.products.filter { it.trackInventory }
        // Zero or negative stock counts as out of stock.
        val outCount = products.count { it.quantity <= 0.0 }
        val belowReorder = products.count { it.reorderLevel > 0 && it.quantity <= it.reorderLevel }
        return buildList {
            if (outCount > 0 || belowReorder > 0) add("اعمل خطة شراء ذكية لنواقص المخزون")
            if (snapshot.purchaseInvoices.isNotEmpty()) add("من أي مورد أشتري الأصناف الأهم؟")
            if (snapshot.purchaseBudgets.isNotEmpty()) add("هل توصيات الشراء ضمن الموازنة؟")
        }.take(3)
    }

    /**
     * Applies the fixed 90-day history and uses the already clamped horizon as the coverage days.
     */
    private fun planSettings(horizon: Int): PurchasePlanSettings = PurchasePlanSettings(
        lookbackDays = LOOKBACK_DAYS.toInt(),
        reviewDays = horizon
    )

    /**
     * Scores every supplier that sold this product, using invoice lines with a positive quantity.
     * The result is best score first, with the cheaper average cost winning a tie. It is empty
     * when there is no history.
     */
    private fun supplierOptions(snapshot: NativeErpSnapshot, productCode: String): List<SupplierOption> {
        // Unscored per-supplier totals, turned into SupplierOption once the cheapest cost is
        // known.
        class Raw(
            val code: String,
            val name: String,
            val avgCost: Double,
            val qty: Double,
            val invoices: Int,
            val returnRate: Double,
            val expenseRate: Double
        )

        // Pairs each invoice with each of its lines for this product, matching the code
        // case-insensitively.
        val purchases = snapshot.purchaseInvoices.flatMap { invoice ->
            invoice.lines
                .filter { it.productCode.equals(productCode, ignoreCase = true) && it.quantity > 0.0 }
                .map { invoice to it }
        }
        if (purchases.isEmpty()) return emptyList()
        // Groups by supplier code, or by supplier name when the code is blank.
        val itemizedPurchases = purchases
            .groupBy { (invoice, _) -> invoice.supplierCode.ifBlank { invoice.supplierName } }
            .mapNotNull { (key, pairs) ->
                val quantity = pairs.sumOf { (_, line) -> line.quantity }
                // Groups whose total quantity is negligible are dropped, so later divisions by
                // quantity are safe.
                if (quantity <= 0.0001) return@mapNotNull null
                // Quantity-weighted average cost. For example, 10 units at 5 and 30 units at 7
                // give (50 + 210) / 40 = 6.5.
                val averageCost = pairs.sumOf { (_, line) -> line.quantity * line.unitCost } / quantity
                // Deduplicating by invoiceNo counts an invoice with several lines for the product
                // only once.
                val invoices = pairs.map { it.first }.distinctBy { it.invoiceNo }
                val code = invoices.firstOrNull()?.supplierCode.orEmpty().ifBlank { key }
                // The name falls back from the invoice, to the supplier directory's arabicName
                // looked up by code, to the code itself.
                val name = invoices.firstOrNull()?.supplierName.orEmpty()
                    .ifBlank { snapshot.suppliers.firstOrNull { it.code.equals(code, ignoreCase = true) }?.arabicName.orEmpty() }
                    .ifBlank { code }
                // Returns count when they match the supplier code, or the name when the return has
                // no code. Only this product's lines are summed, with negative quantities clamped
                // to zero.
                val returnedQuantity = snapshot.purchaseReturns
                    .filter { it.supplierCode.equals(code, ignoreCase = true) || (it.supplierCode.isBlank() && it.supplierName.equals(name, ignoreCase = true)) }
                    .flatMap { it.lines }
                    .filter { it.productCode.equals(productCode, ignoreCase = true) }
                    .sumOf { it.quantity.coerceAtLeast(0.0) }
                // The return rate is held to 0..1. For example, 4 returned out of 40 bought gives
                // 0.1.
                val returnRate = if (quantity <= 0.0) 0.0 else (returnedQuantity / quantity).coerceIn(0.0, 1.0)
                // The expense rate uses whole-invoice expenses and subtotals, not just this
                // product's lines.
                val subtotalBase = invoices.sumOf { it.subtotal.coerceAtLeast(0.0) }
                val expenseRate = if (subtotalBase <= 0.0) 0.0 else (invoices.sumOf { it.expensesTotal.coerceAtLeast(0.0) } / subtotalBase).coerceAtLeast(0.0)
                Raw(code, name, averageCost, quantity, invoices.size, returnRate, expenseRate)
            }
        // The baseline is the cheapest positive average cost among the suppliers, or 0 if there is
        // none.
        val baseline = itemizedPurchases.map { it.avgCost }.filter { it > 0.0 }.minOrNull() ?: 0.0
        return itemizedPurchases.map { raw ->
            val averageCost = raw.avgCost
            // Price score is baseline / own cost. For example, baseline 6 and own cost 8 give
            // 0.75, and the cheapest supplier gets 1. It is a neutral 0.5 when either cost is not
            // positive.
            val priceScore = if (baseline <= 0.0 || averageCost <= 0.0) 0.5 else (baseline / averageCost).coerceIn(0.0, 1.0)
            val returnScore = (1.0 - raw.returnRate).coerceIn(0.0, 1.0)
            // Expenses are penalised fourfold: a 5% rate scores 0.8 and 25% or more scores 0.
            val expenseScore = (1.0 - raw.expenseRate * 4.0).coerceIn(0.0, 1.0)
            // History depth saturates at 5 invoices. For example, 2 invoices score 0.4.
            val historyScore = (raw.invoices / 5.0).coerceIn(0.0, 1.0)
            // Weighted blend: price 55%, returns 20%, purchase expenses 15%, history depth 10%
            val score = 0.55 * priceScore + 0.20 * returnScore + 0.15 * expenseScore + 0.10 * historyScore
            // Example: price 0.75, returns 0.9, expenses 0.8 and history 0.4 give 0.4125 + 0.18 +
            // 0.12 + 0.04 = 0.7525.
            SupplierOption(
                code = raw.code,
                name = raw.name,
                averageUnitCost = averageCost,
                purchasedQuantity = raw.qty,
                invoiceCount = raw.invoices,
                returnRate = raw.returnRate,
                expenseRate = raw.expenseRate,
                score = score
            )
        }.sortedWith(compareByDescending<SupplierOption> { it.score }.thenBy { it.averageUnitCost })
    }

    /**
     * Net units sold over the last 90 days, counting today, divided by 90. For example, 180 sold
     * and 27 returned give 153 / 90 = 1.7 per day.
     */
    private fun averageDailyDemand(snapshot: NativeErpSnapshot, productCode: String): Double {
        val today = LocalDate.now()
        // Going back 89 days makes the window 90 days including today.
        val start = today.minusDays(LOOKBACK_DAYS - 1)
        val sold = snapshot.salesInvoices.filter { invoice ->
            val date = invoice.invoiceDate.trim().take(10).let { runCatching { LocalDate.parse(it) }.getOrNull() }
            date != null && !date.isBefore(start) && !date.isAfter(today)
        }.flatMap { it.lines }
            .filter { it.productCode.equals(productCode, ignoreCase = true) }
            .sumOf { it.quantity.coerceAtLeast(0.0) }
        val returned = snapshot.salesReturns.filter { ret ->
            val date = ret.returnDate.trim().take(10).let { runCatching { LocalDate.parse(it) }.getOrNull() }
            date != null && !date.isBefore(start) && !date.isAfter(today)
        }.flatMap { it.lines }
            .filter { it.productCode.equals(productCode, ignoreCase = true) }
            .sumOf { it.quantity.coerceAtLeast(0.0) }
        // Net demand is clamped at zero, so returns exceeding sales never produce a negative rate.
        return (sold - returned).coerceAtLeast(0.0) / LOOKBACK_DAYS.toDouble()
    }

    // Only orders that are not closed, cancelled or completed count as open
    private fun openPurchaseQuantity(snapshot: NativeErpSnapshot, productCode: String): Double =
        snapshot.purchaseOrders
            .filterNot { it.status.contains("مغلق", true) || it.status.contains("ملغ", true) || it.status.contains("مكتمل", true) }
            .flatMap { it.lines }
            .filter { it.productCode.equals(productCode, ignoreCase = true) }
            .sumOf { it.quantity.coerceAtLeast(0.0) }

    /**
     * Computes an order quantity when the projection gives none: target stock minus stock on hand
     * minus open orders, never below zero.
     */
    private fun fallbackSuggestedQuantity(
        product: Product,
        averageDaily: Double,
        horizon: Int,
        safetyDays: Double,
        openPo: Double
    ): Double {
        // Demand-based target. For example, (30 + 10) × 0.5 = 20 units.
        val byDemand = (horizon + safetyDays) * averageDaily
        // The target falls back to the reorder level when there is no demand. With no level
        // either, it is the current stock, which yields 0 unless stock is negative.
        val target = when {
            byDemand > 0.0001 -> byDemand
            product.reorderLevel > 0 -> product.reorderLevel
            product.quantity < 0 -> 0.0
            else -> product.quantity
        }
        // Example: target 20, on hand 6 and open 4 give 10. Stock of -3 with no demand or level
        // gives 0 - (-3) - 0 = 3.
        return (target - product.quantity - openPo).coerceAtLeast(0.0)
    }

    /**
     * Cover is null for near-zero demand. Negative stock counts as zero cover.
     */
    private fun daysCover(onHand: Double, averageDaily: Double): Double? =
        if (averageDaily <= 0.000001) null else onHand.coerceAtLeast(0.0) / averageDaily

    /**
     * Scores urgency from 0 to 100. Out-of-stock items always score 100, and items with no demand
     * score 20.
     */
    internal fun urgencyScore(onHand: Double, averageDaily: Double, safetyDays: Double): Double {
        if (onHand <= 0.0) return 100.0
        val cover = daysCover(onHand, averageDaily) ?: return 20.0
        // The score falls by 45 points per safety period of cover. For example, cover 10 with
        // safety 10 gives 55, and cover 25 gives -12.5, clamped to 0.
        return (100.0 - (cover / safetyDays.coerceAtLeast(1.0) * 45.0)).coerceIn(0.0, 100.0)
    }

    /**
     * The timing bands are: out of stock, no demand, cover within safety days, within safety plus
     * 7 days, and later.
     */
    private fun timingText(onHand: Double, cover: Double?, safetyDays: Double): String = when {
        onHand <= 0.0 -> "اطلب الآن (المخزون نافد)"
        cover == null -> "راجع يدويًا؛ لا توجد حركة مبيعات كافية لتوقيت آلي"
        cover <= safetyDays -> "اطلب الآن"
        cover <= 7.0 + safetyDays -> "اطلب خلال 7 أيام"
        else -> "يمكن التخطيط خلال ${(cover - safetyDays).coerceAtMost(30.0).toInt().coerceAtLeast(1)} يومًا"
    }

    /**
     * Null cover gets a fixed "not computed" phrase. Otherwise cover is printed with one decimal.
     */
    private fun coverText(value: Double?): String = if (value == null) {
        "تغطية غير محسوبة لغياب طلب كافٍ"
    } else {
        "تغطية ${one(value)} يوم"
    }

    /**
     * The display name falls back from Arabic, to English, to the product code.
     */
    private fun productName(product: Product): String = product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }
    /**
     * US grouping with two decimals, so 1234.5 prints as "1,234.50".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)
    /**
     * A value within 0.0001 of its truncated whole part prints as an integer, for example 3.00005
     * as "3". Otherwise it prints with two decimals, for example 2.5 as "2.50".
     */
    private fun qty(value: Double): String = if (kotlin.math.abs(value - value.toLong()) < 0.0001) value.toLong().toString() else String.format(Locale.US, "%.2f", value)
    private fun one(value: Double): String = String.format(Locale.US, "%.1f", value)
    /**
     * Takes a 0..1 fraction with negatives clamped to zero, so 0.125 prints as "12.5%".
     */
    private fun percent(value: Double): String = "${one(value.coerceAtLeast(0.0) * 100.0)}%"
}
