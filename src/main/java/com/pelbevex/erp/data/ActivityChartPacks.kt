/*
 * Keeps fixed lists of suggested accounts for each business activity, and turns one list into a
 * plan against a company's live chart of accounts without writing anything. plan first drops
 * deleted and code-less accounts. For each suggested account it then either reuses an existing
 * posting account whose Arabic name contains one of its match phrases, or picks a grouping parent
 * through parentFor and a fresh code through nextCode. Both helpers rely on rootOf, which climbs
 * parent links to find the leading digit of the top account. One set of taken codes is shared
 * across the whole plan, so new accounts in the same pack never get the same code.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.ChartAccount

/**
 * باقات الأنشطة — قوائم حسابات مُقترحة ثابتة
 * + مُخطّط يعيد استخدام الموجود ويُضيف الناقص تحت الأب المناسب
 * ويحسب الكود التالي بتشابه أشقائه.
 */
object ActivityChartPacks {

    /**
     * DEBIT and CREDIT are the nature labels written onto planned accounts. Discount entries in
     * the packs pass DEBIT as their fifth argument, and that overrides the parent's nature in
     * plan.
     */
    private const val DEBIT = "مدين"
    private const val CREDIT = "دائن"

    // ── باقات الأنشطة ──
    val packs: Map<String, List<PackAccount>> = mapOf(
        "fuel" to listOf(
            PackAccount("مخزون الخزانات الأرضية", "Underground Tanks Inventory", ChartSlot.INVENTORY, listOf("مخزون الخزانات")),
            PackAccount("إيرادات مبيعات الوقود", "Fuel Sales Revenue", ChartSlot.REVENUE, listOf("إيرادات مبيعات الوقود", "مبيعات الوقود")),
            PackAccount("إيرادات الأنشطة المساندة", "Ancillary Activities Revenue", ChartSlot.REVENUE, listOf("إيرادات الأنشطة")),
            PackAccount("تكلفة مبيعات الوقود", "Cost of Fuel Sold", ChartSlot.COST, listOf("تكلفة مبيعات الوقود")),
            PackAccount("عجز/زيادة التبخر", "Evaporation Shortage/Surplus", ChartSlot.INV_DIFF, listOf("التبخر")),
            PackAccount("تسويات مدى المعلقة", "Pending Mada Settlements", ChartSlot.CASH, listOf("تسويات مدى")),
            PackAccount("ذمم عملاء الأساطيل", "Fleet Customers Receivable", ChartSlot.RECEIVABLE, listOf("ذمم عملاء الأساطيل", "ذمم الأساطيل")),
            PackAccount("عجز/زيادة الورديات (ذمم العاملين)", "Shift Shortage/Surplus (Staff)", ChartSlot.RECEIVABLE, listOf("عجز الورديات", "عجز/زيادة الورديات")),
            PackAccount("عجز النقل (مطالبة المورد)", "Transit Loss (Supplier Claim)", ChartSlot.RECEIVABLE, listOf("عجز النقل")),
            PackAccount("أرصدة محافظ العملاء", "Customer Wallet Balances", ChartSlot.CUR_LIAB, listOf("محافظ العملاء", "أرصدة المحافظ")),
            PackAccount("الموردون - شركات التوزيع", "Suppliers - Distribution Companies", ChartSlot.PAYABLE, listOf("شركات التوزيع", "شركة التوزيع")),
        ),
        "transport" to listOf(
            PackAccount("إيرادات النقل", "Passenger Transport Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات النقل", "إيرادات الركاب")),
            PackAccount("إيرادات الشحن", "Freight Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات الشحن")),
            PackAccount("إيرادات مقدمة - تذاكر رحلات لم تتم", "Deferred Revenue - Tickets", ChartSlot.CUR_LIAB, listOf("إيرادات مقدمة", "إيرادات مؤجلة")),
            PackAccount("أمانات الشحن (مبالغ التحصيل)", "Cash on Delivery Held", ChartSlot.CUR_LIAB, listOf("أمانات الشحن", "مبالغ التحصيل")),
            PackAccount("ذمم عملاء الشحن", "Freight Customers Receivable", ChartSlot.RECEIVABLE, listOf("ذمم عملاء الشحن")),
            PackAccount("أجور السائقين", "Drivers' Pay", ChartSlot.OPEX, listOf("أجور السائقين")),
            PackAccount("مصروفات المركبات", "Vehicle Expenses", ChartSlot.OPEX, listOf("مصروفات المركبات")),
            PackAccount("تعويضات الشحن", "Freight Claims", ChartSlot.OPEX, listOf("تعويضات الشحن")),
        ),
        "school" to listOf(
            PackAccount("إيرادات الرسوم الدراسية", "Tuition Fees Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات الرسوم الدراسية", "الرسوم الدراسية")),
            PackAccount("خصومات الرسوم الدراسية", "Tuition Discounts", ChartSlot.SERVICE_REVENUE, listOf("خصومات الرسوم"), DEBIT),
            PackAccount("إيرادات المقصف", "Canteen Revenue", ChartSlot.REVENUE, listOf("إيرادات المقصف")),
            PackAccount("ذمم أولياء الأمور", "Parents Receivable", ChartSlot.RECEIVABLE, listOf("ذمم أولياء الأمور", "ذمم الطلاب")),
            PackAccount("أمانات محافظ الطلاب", "Students' Wallets Held", ChartSlot.CUR_LIAB, listOf("محافظ الطلاب", "أمانات الطلاب")),
            PackAccount("مستحقات بوابة الدفع الإلكتروني", "Payment Gateway Receivable", ChartSlot.RECEIVABLE, listOf("مستحقات بوابة الدفع", "بوابة الدفع")),
        ),
        "restaurant" to listOf(
            PackAccount("مبيعات الطعام والمشروبات", "Food and Beverage Sales", ChartSlot.REVENUE, listOf("مبيعات الطعام")),
            PackAccount("إيرادات التوصيل", "Delivery Revenue", ChartSlot.REVENUE, listOf("إيرادات التوصيل")),
            PackAccount("مخزون المواد الغذائية", "Food Supplies Inventory", ChartSlot.INVENTORY, listOf("مخزون المواد الغذائية", "مواد غذائية")),
            PackAccount("تكلفة الطعام والمشروبات", "Food and Beverage Cost", ChartSlot.COST, listOf("تكلفة الطعام")),
            PackAccount("هالك المواد الغذائية", "Food Waste", ChartSlot.INV_DIFF, listOf("هالك المواد الغذائية")),
            PackAccount("عمولات تطبيقات التوصيل", "Delivery Apps Commissions", ChartSlot.SELLING, listOf("عمولات تطبيقات التوصيل", "تطبيقات التوصيل")),
        ),
        "retail" to listOf(
            PackAccount("خصومات العروض الترويجية", "Promotional Discounts", ChartSlot.REVENUE, listOf("خصومات العروض"), DEBIT),
            PackAccount("عمولات أجهزة نقاط البيع", "POS Terminal Fees", ChartSlot.SELLING, listOf("عمولات أجهزة نقاط البيع", "رسوم نقاط البيع")),
        ),
        "wholesale" to listOf(
            PackAccount("خصومات الكميات", "Volume Discounts", ChartSlot.REVENUE, listOf("خصومات الكميات"), DEBIT),
            PackAccount("ذمم الموزعين", "Distributors Receivable", ChartSlot.RECEIVABLE, listOf("ذمم الموزعين")),
            PackAccount("مصروفات التوزيع", "Distribution Expenses", ChartSlot.SELLING, listOf("مصروفات التوزيع")),
        ),
        "ecommerce" to listOf(
            PackAccount("إيرادات المتجر الإلكتروني", "Online Store Revenue", ChartSlot.REVENUE, listOf("إيرادات المتجر الإلكتروني", "مبيعات المتجر")),
            PackAccount("مستحقات بوابات الدفع", "Payment Gateways Receivable", ChartSlot.RECEIVABLE, listOf("مستحقات بوابات الدفع", "مستحقات بوابة الدفع")),
            PackAccount("رسوم بوابات الدفع", "Payment Gateway Fees", ChartSlot.SELLING, listOf("رسوم بوابات الدفع", "رسوم بوابة الدفع")),
            PackAccount("تكاليف شحن الطلبات", "Order Shipping Costs", ChartSlot.SELLING, listOf("تكاليف شحن الطلبات", "شحن الطلبات")),
        ),
        "clinic" to listOf(
            PackAccount("إيرادات الكشف والاستشارات", "Consultation Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات الكشف")),
            PackAccount("إيرادات الإجراءات الطبية", "Medical Procedures Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات الإجراءات الطبية")),
            PackAccount("إيرادات الصيدلية", "Pharmacy Revenue", ChartSlot.REVENUE, listOf("إيرادات الصيدلية")),
            PackAccount("مخزون الأدوية والمستلزمات الطبية", "Medicines and Medical Supplies", ChartSlot.INVENTORY, listOf("مخزون الأدوية")),
            PackAccount("تكلفة الأدوية والمستلزمات المصروفة", "Cost of Medicines Dispensed", ChartSlot.COST, listOf("تكلفة الأدوية")),
            PackAccount("ذمم شركات التأمين", "Insurance Companies Receivable", ChartSlot.RECEIVABLE, listOf("ذمم شركات التأمين", "شركات التأمين")),
            PackAccount("مطالبات تأمين مرفوضة", "Rejected Insurance Claims", ChartSlot.OPEX, listOf("مطالبات تأمين مرفوضة", "مطالبات مرفوضة")),
        ),
        "manufacturing" to listOf(
            PackAccount("إنتاج تحت التشغيل", "Work in Progress", ChartSlot.INVENTORY, listOf("تحت التشغيل")),
            PackAccount("تكاليف صناعية غير مباشرة", "Manufacturing Overheads", ChartSlot.COST, listOf("تكاليف صناعية غير مباشرة", "غير مباشرة")),
            PackAccount("هالك الإنتاج", "Production Scrap", ChartSlot.INV_DIFF, listOf("هالك الإنتاج")),
        ),
        "contracting" to listOf(
            PackAccount("إيرادات العقود والمشروعات", "Contracts Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات العقود")),
            PackAccount("مستخلصات تحت التحصيل", "Progress Billings Receivable", ChartSlot.RECEIVABLE, listOf("مستخلصات")),
            PackAccount("محتجزات ضمان لدى العملاء", "Retentions Receivable", ChartSlot.RECEIVABLE, listOf("محتجزات ضمان لدى العملاء")),
            PackAccount("محتجزات ضمان المقاولين", "Subcontractors Retentions", ChartSlot.CUR_LIAB, listOf("محتجزات ضمان المقاولين")),
            PackAccount("تكاليف المشروعات", "Project Costs", ChartSlot.COST, listOf("تكاليف المشروعات", "تكاليف المشاريع")),
        ),
        "realestate" to listOf(
            PackAccount("إيرادات الإيجارات", "Rental Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات الإيجارات", "إيجارات دائنة")),
            PackAccount("عمولات الوساطة العقارية", "Brokerage Commissions", ChartSlot.SERVICE_REVENUE, listOf("عمولات الوساطة")),
            PackAccount("ذمم المستأجرين", "Tenants Receivable", ChartSlot.RECEIVABLE, listOf("ذمم المستأجرين")),
            PackAccount("تأمينات المستأجرين", "Tenants' Security Deposits", ChartSlot.CUR_LIAB, listOf("تأمينات المستأجرين", "ودائع المستأجرين")),
            PackAccount("مصروفات صيانة العقارات", "Property Maintenance", ChartSlot.OPEX, listOf("صيانة العقارات")),
        ),
        "services" to listOf(
            PackAccount("إيرادات الاستشارات", "Consulting Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات الاستشارات")),
            PackAccount("إيرادات العقود الشهرية", "Retainer Revenue", ChartSlot.SERVICE_REVENUE, listOf("إيرادات العقود الشهرية")),
            PackAccount("أعمال منفذة لم تُفوتر", "Unbilled Work", ChartSlot.RECEIVABLE, listOf("لم تُفوتر", "لم تفوتر")),
        ),
    )

    /**
     * Only the accounts that survive this filter feed plan's name matching, its parent search and
     * its set of taken codes.
     */
    private fun clean(c: List<ChartAccount>) = c.filterNot { it.isDeleted }.filter { it.code.isNotBlank() }

    /**
     * Returns the first character of the topmost ancestor's code, for example 120101 → 1201 → 12 →
     * 1 (no parent) gives "1". The root digits used below are 1, 2, 4, 5 and 6.
     */
    private fun rootOf(start: ChartAccount, byCode: Map<String, ChartAccount>): String {
        var cur = start
        var guard = 0
        // The guard allows at most 12 climbs, so a cyclic parent chain still ends. If a parent
        // code is missing from byCode, the climb stops at the current account, and its own first
        // digit is used.
        while (!cur.parentCode.isNullOrBlank() && guard++ < 12) cur = byCode[cur.parentCode] ?: break
        return cur.code.take(1)
    }

    /** حساب الأب المناسب للخانة داخل الدليل الحيّ: أب حساب ترحيل مشابه الاسم أولًا، ثم مجموعة بالاسم. */
    private fun parentFor(slot: ChartSlot, chart: List<ChartAccount>): ChartAccount? {
        // The lookup is built from whatever chart is passed in, which is the cleaned live chart
        // when plan calls it.
        val byCode = chart.associateBy { it.code }
        // Only active posting accounts are used as hints for finding a sibling's parent.
        val posting = chart.filter { it.isPosting && it.isActive }
        // Tries the words in priority order. For each word it takes the first posting account in
        // the requested root whose name contains the word and which has a parent. That parent is
        // returned only if it exists and is a non-posting group. Otherwise the next word is tried.
        fun parentOf(root: String, vararg words: String): ChartAccount? {
            for (w in words) {
                val hit = posting.firstOrNull {
                    it.arabicName.contains(w) && rootOf(it, byCode) == root && !it.parentCode.isNullOrBlank()
                }
                val p = hit?.parentCode?.let { byCode[it] }
                // A hit whose parent is itself a posting account is rejected, because a new
                // account must not be placed under a posting account.
                if (p != null && !p.isPosting) return p // أب (تجميعي) لا حساب ترحيل
            }
            return null
        }
        // Searches every non-posting account, active or not, in the requested root. Words are
        // tried in order, and each word tries an exact trimmed name before a substring match.
        fun group(root: String, vararg words: String): ChartAccount? {
            for (w in words) {
                // تطابق تام للاسم أولًا، ثم الاحتواء
                val grp = chart.firstOrNull { !it.isPosting && it.arabicName.trim() == w && rootOf(it, byCode) == root }
                    ?: chart.firstOrNull { !it.isPosting && it.arabicName.contains(w) && rootOf(it, byCode) == root }
                // The first word that finds a group wins, so earlier words take priority even if a
                // later word would match more precisely.
                if (grp != null) return grp
            }
            return null
        }
        // Most slots look for a parent through a sibling account first and fall back to a named
        // group. INVENTORY reverses this order.
        return when (slot) {
            // Cash, receivables and inventory all resolve under root "1".
            ChartSlot.CASH -> parentOf("1", "الصندوق", "الخزينة", "صندوق")
                ?: group("1", "النقدية وما في حكمها", "النقدية")
            ChartSlot.RECEIVABLE -> parentOf("1", "العملاء", "عملاء")
                ?: group("1", "الذمم المدينة", "العملاء والذمم المدينة")
            ChartSlot.INVENTORY -> group("1", "المخزون") ?: parentOf("1", "مخزون")
            // Revenue parents are searched under root "4". Words run from specific to general, so
            // "مبيعات" alone is the last resort.
            ChartSlot.REVENUE -> parentOf("4", "مبيعات البضاعة", "إجمالي مبيعات السلع", "مبيعات")
                ?: group("4", "إيرادات النشاط", "الإيرادات")
            // Falls back to the full REVENUE resolution. REVENUE never recurses, so this cannot
            // loop.
            ChartSlot.SERVICE_REVENUE -> parentOf("4", "إيرادات الخدمات", "إجمالي إيرادات الخدمات") ?: parentFor(ChartSlot.REVENUE, chart)
            // Cost parents are searched under root "5".
            ChartSlot.COST -> parentOf("5", "تكلفة البضاعة المباعة", "تكلفة المبيعات")
                ?: group("5", "تكلفة المبيعات")
            // Inventory differences fall back to the full COST resolution when no shortage or
            // damage account is found.
            ChartSlot.INV_DIFF -> parentOf("5", "فروقات الجرد", "فروق جرد", "التالف", "تلفيات") ?: parentFor(ChartSlot.COST, chart)
            // Operating expenses are searched under root "6". If neither lookup matches, the
            // result is null and plan reports NO_PARENT.
            ChartSlot.OPEX -> parentOf("6", "الكهرباء والمياه", "كهرباء ومياه", "الصيانة", "صيانة")
                ?: group("6", "المصروفات التشغيلية", "مصروفات إدارية وعمومية")
            // This slot has three chances: a sibling's parent, then a selling group, then the
            // whole OPEX resolution.
            ChartSlot.SELLING -> parentOf("6", "الدعاية والإعلان", "دعاية", "عمولات البيع")
                ?: group("6", "مصروفات البيع والتسويق", "مصروفات بيع وتسويق") ?: parentFor(ChartSlot.OPEX, chart)
            // Current liabilities and payables both resolve under root "2".
            ChartSlot.CUR_LIAB -> parentOf("2", "مصروفات مستحقة", "مستحقة")
                ?: group("2", "الالتزامات المتداولة")
            ChartSlot.PAYABLE -> parentOf("2", "الموردون", "موردون")
                ?: group("2", "الذمم الدائنة", "الموردون والذمم الدائنة")
        }
    }

    /**
     * Builds the next code under parent from the numbering pattern of its existing children. It
     * records the chosen code in taken so later calls in the same plan skip it. It returns null
     * when no code of the right width can be found.
     */
    private fun nextCode(parent: ChartAccount, chart: List<ChartAccount>, taken: MutableSet<String>): String? {
        // الإخوة تحت نفس الأب، والمُسيطر تشابه التقنيط بينهم (مثل 1201,1202 ⇒ 1203)
        val siblings = chart.filter { it.parentCode == parent.code }.map { it.code }
            .filter { it.all(Char::isDigit) && it.startsWith(parent.code.take(1)) }
        // The most common code length among the siblings sets the width. It is null only when the
        // parent has no numeric children in its root.
        val len = siblings.groupingBy { it.length }.eachCount().maxByOrNull { it.value }?.key
        val width: Int
        var n: Long
        // Worked case: for parent 12 with no children, width is 4 and the first candidate is 1201.
        // If the parent code is not numeric, toLongOrNull yields null and no code is produced.
        if (len == null) {
            // الأب فارغ (لا أشقاء): الكود الأول تحته = كود الأب + "01"
            width = parent.code.length + 2
            n = (parent.code + "01").toLongOrNull() ?: return null
        } else {
            // With siblings 1201, 1202 and 1203, len is 4 and every candidate is padded to 4
            // digits.
            width = len
            val sameLen = siblings.filter { it.length == len }
            // The prefix is the most frequent code among same-length siblings after dropping its
            // last two digits, "12" in the example.
            val prefix = sameLen.map { it.dropLast(2) }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                ?: parent.code
            // Takes the highest sibling with that prefix and adds one, so 1203 gives 1204. Unlike
            // the empty-parent branch, n here is already one past the current maximum.
            n = (sameLen.filter { it.startsWith(prefix) }.maxOfOrNull { it.toLong() } ?: (prefix + "0".repeat(2)).toLong()) + 1
        }
        // Tries up to 200 consecutive numbers, skipping any code already in taken. Example: if
        // 1204 is used elsewhere, 1205 is tried next.
        repeat(200) {
            val cand = n.toString().padStart(width, '0')
            // padStart only adds zeros on the left. A number that has grown longer than width,
            // such as 9999 + 1 at width 4, gives up with null.
            if (cand.length != width) return null
            // Adding the candidate to taken right away is what stops a later pack entry under the
            // same parent from getting the same code.
            if (cand !in taken) { taken.add(cand); return cand }
            n++
        }
        // Reached only when all 200 candidates were already taken.
        return null
    }

    /** يبني قائمة المُخطّط للباقة في دليل الشركة الحيّ (بلا كتابة) */
    fun plan(activity: String, chart: List<ChartAccount>): List<PlannedAccount> {
        // An unknown activity key or a chart with no usable accounts both give an empty plan
        // rather than an error.
        val pack = packs[activity] ?: return emptyList()
        val live = clean(chart)
        if (live.isEmpty()) return emptyList()
        // Holds every live code. nextCode adds to it as codes are handed out, so it must be shared
        // across the whole map below.
        val taken = live.map { it.code }.toMutableSet()
        // Unlike parentFor's hints, this list includes inactive posting accounts, so an inactive
        // account with a matching name still counts as existing.
        val posting = live.filter { it.isPosting }
        return pack.map { pa ->
            val existing = posting.firstOrNull { a -> pa.match.any { a.arabicName.contains(it) } }
            if (existing != null)
                // The reused account is reported as its code followed by its Arabic name. No new
                // account is built for it.
                PlannedAccount(pa, PlannedAccount.Status.EXISTS, existing = "${existing.code} ${existing.arabicName}")
            else {
                // The parent is resolved against the cleaned chart, not the raw list passed in.
                val parent = parentFor(pa.slot, live)
                // NO_PARENT covers two cases: here, when no suitable group is found, and below,
                // when no free code could be generated.
                if (parent == null) PlannedAccount(pa, PlannedAccount.Status.NO_PARENT)
                else {
                    // This call mutates taken, which is why the order of pack entries decides
                    // which one gets the lower code.
                    val code = nextCode(parent, live, taken)
                    if (code == null) PlannedAccount(pa, PlannedAccount.Status.NO_PARENT)
                    else PlannedAccount(
                        pa, PlannedAccount.Status.NEW,
                        ChartAccount(
                            code = code, arabicName = pa.name, englishName = pa.english,
                            type = parent.type,
                            nature = pa.nature ?: parent.nature.ifBlank {
                                // Nature resolves in order: the pack's own value (DEBIT for
                                // discounts), then the parent's nature, then the parent's root
                                // digit. For example, a blank-natured parent under root "4" gives
                                // CREDIT.
                                val rd = rootOf(parent, live.associateBy { it.code })
                                // Roots "2", "3" and "4" default to credit, and every other root
                                // defaults to debit.
                                if (rd in setOf("2", "3", "4")) CREDIT else DEBIT
                            },
                            parentCode = parent.code,
                            isPosting = true, level = parent.level + 1,
                            isActive = true,
                            notes = "أُضيف بنشاط الشركة (Stage2449)",
                            origin = parent.origin
                        ),
                        parentName = "${parent.code} ${parent.arabicName}"
                    )
                }
            }
        }
    }
}
