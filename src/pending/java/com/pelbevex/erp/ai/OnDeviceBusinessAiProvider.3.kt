/*
 * Answers two kinds of prompt with fixed replies built on the device: questions about the
 * assistant itself and requests to open an app screen. Each private helper checks the prompt with
 * hasAny against Arabic and English phrases and returns null when none is present, so null means
 * the prompt was not handled. A handled prompt becomes an AiResponse through response, carrying
 * reply text, source tags and, for navigation, a screen route.
 */
package com.pelbevex.erp.ai

/**
 * Has an empty constructor and keeps no state, so each helper's result depends only on the request
 * and prompt passed in.
 */
class OnDeviceBusinessAiProvider() : AiProvider {

    private fun identityResponse(request: AiRequest, prompt: String): AiResponse? {
        // Both hamza and spacing variants of the same Arabic question are listed side by side, so
        // either spelling triggers the reply.
        val asksIdentity = hasAny(prompt, "من انت", "من أنت", "ما هو pelbevex ai", "ماهو pelbevex ai", "قدراتك", "ماذا تستطيع", "what can you do")
        if (!asksIdentity) return null
        // The reply is identical whatever was asked, and its suggestions offer Arabic follow-up
        // prompts.
        return response(
            request = request,
            text = "أنا PELBEVEX AI المملوك للشركة. أفهم العربية الطبيعية ولهجات العمل الشائعة، وأحافظ على سياق المحادثة بين الأسئلة المتتابعة. أستخدم على Android نواة أعمال محلية ومعرفة PELBEVEX، وعند توفر عقدة PELBEVEX على اللابتوب أستفيد من سياق أطول وRAG وأدوات ERP المصرح بها. أستطيع تحليل المبيعات والمشتريات والمخزون والمحاسبة والموارد البشرية والتخطيط والاستحقاقات، ومراقبة الشذوذ التشغيلي واكتشاف الفواتير أو الخصومات أو المخزون أو الذمم غير الطبيعية، كما أستطيع جمع عدة وحدات في صورة تنفيذية واحدة وبناء خطة عمل يومية مرتبة حسب المخاطر. وأستطيع أيضًا بناء خطة شراء ذكية تحدد ماذا تشتري وكم ومتى، وترشح المورد من تاريخ السعر والمرتجعات ومصروفات الشراء دون اختلاق بيانات جودة أو توريد غير موجودة. ومن Stage962 أستطيع بناء توقع متكامل للمبيعات والسيولة والمخزون مع نطاق تشغيلي، ثقة مبنية على جودة البيانات، وتوقيت محتمل لنفاد الأصناف. ومن Stage963 أصبح الوكيل التنفيذي يجهّز عمليات ERP الآمنة كمسودة، يتحقق من بياناتها الحية، يعرضها لك، ثم لا ينفذها إلا بعد موافقتك الصريحة ورمز تنفيذ لمرة واحدة؛ وتشمل القائمة الآمنة مسودات المبيعات والمشتريات ونقل المخزون والمصروفات والمهام، بينما تبقى الحذف والدفع والترحيل والإلغاء والاعتماد مقفلة. ومن Stage964 أستطيع العمل كـ Digital CFO محلي: أقرأ السيولة ورأس المال العامل والذمم والاستحقاقات والرواتب، وأقارن أثر قرارات الشراء على الاحتياطي النقدي قبل أي تنفيذ، مع بقاء كل القرار المالي Read-only حتى تطلب التنفيذ عبر Agent وتوافق عليه. ومن Stage965 أستطيع البحث في الويب العام مع مصادر وحاجز خصوصية، ومن Stage966 أستطيع دمج نتائج السوق العامة محليًا مع الصنف داخل ERP لمقارنة سعر السوق وسعر البيع/التكلفة، استكشاف موردين جدد، ومراقبة تغير الأسعار دون إرسال أسعار الشراء أو المخزون أو الموردين الداخليين إلى محرك البحث.",
            sources = listOf("on-device-kernel", "pelbevex-mobile-int8-lm", "erp-local-cache"),
            suggestions = listOf("اعمل لي خطة شراء ذكية", "أعطني الصورة التنفيذية الكاملة", "ما أخطر مشكلة الآن؟")
        )
    }

    // Maps a navigation request to a screen route and its Arabic label.
    private fun navigationResponse(request: AiRequest, prompt: String): AiResponse? {
        val requestsNavigation = hasAny(prompt, "افتح", "اذهب", "انتقل", "روح", "open", "go to", "navigate")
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
                text = "سأفتح صفحة $label داخل PELBEVEX.",
                sources = listOf("app-navigation"),
                navigateTo = screen
            )
        }
    }
}
