/*
 * Holds a fixed chart of accounts as one immutable list of ChartAccount records, built once when
 * the object is first used. It also keeps a code set derived from that list and a list of account
 * type labels. Each record points to its parent by code, so the tree is rebuilt by following
 * parent codes, not list position. Every parent appears earlier in the list than its children, but
 * the entries added at the end break numeric code order, so callers that need code order must
 * sort. The nature flips for contra accounts, such as the credit-natured depreciation group 1202
 * under the debit-natured assets root.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.ChartAccount

/**
 * دليل الحسابات الافتراضي.
 *
 * المجموعات الرئيسية حسب الحساب العام:
 * 1  الأصول
 * 2  الالتزامات
 * 3  حقوق الملكية
 * 4  الإيرادات
 * 5  تكلفة الإيرادات
 * 6  المصروفات
 */
object OdooChartCatalog {

    /**
     * The positional arguments are code, Arabic name, English name, top group label, nature,
     * parent code, and a flag that is true exactly on the entries whose hasChildren is false.
     * Roots have a null parent and level 1. Each child's level is its parent's level plus one, and
     * its code starts with the parent's code, but code length does not fix the level: 310101 sits
     * at level 2 under 3, while 110101 sits at level 4 under 1101. reconcile is true only on a few
     * leaves, such as 110201, 210101, 110205 and 210403. A new entry must keep parent, level and
     * hasChildren consistent by hand.
     */
    val items: List<ChartAccount> = listOf(
        // ═══════════════════════════════════════════════════════════════
        // 1. الأصول
        // ═══════════════════════════════════════════════════════════════
        ChartAccount("1", "الأصول", "Assets", "الأصول", "مدين", null, false,
            level = 1,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("11", "الأصول المتداولة", "Current Assets", "الأصول", "مدين", "1", false,
            level = 2,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("1101", "النقدية وما في حكمها", "Cash and Cash Equivalents", "الأصول", "مدين", "11", false,
            level = 3,
            isGroupAccount = true,
            accountType = "نقدية وبنوك",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110101", "الخزينة الرئيسية", "Main Safe", "الأصول", "مدين", "1101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "نقدية وبنوك",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110102", "صندوق المبيعات (الكاشير)", "Sales Cash Box", "الأصول", "مدين", "1101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "نقدية وبنوك",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110103", "البنك - الحساب الجاري", "Bank - Current Account", "الأصول", "مدين", "1101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "نقدية وبنوك",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110104", "مدى والبطاقات (الشبكة)", "Mada and Cards", "الأصول", "مدين", "1101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "نقدية وبنوك",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110105", "تحويلات في الطريق", "Transfers in Transit", "الأصول", "مدين", "1101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "نقدية وبنوك",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 1102 Receivables + Customers
        // ──────────────────────────────────────────────────────────────
        ChartAccount("1102", "الذمم المدينة", "Receivables", "الأصول", "مدين", "11", false,
            level = 3,
            isGroupAccount = true,
            accountType = "ذمم مدينة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110201", "العملاء", "Customers", "الأصول", "مدين", "1102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "ذمم مدينة",
            reconcile = true,
            origin = "PELBEVEX"
        ),
        ChartAccount("110202", "أوراق القبض", "Notes Receivable", "الأصول", "مدين", "1102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "ذمم مدينة",
            reconcile = true,
            origin = "PELBEVEX"
        ),
        ChartAccount("110203", "سلف وعهد الموظفين", "Employee Advances", "الأصول", "مدين", "1102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = true,
            origin = "PELBEVEX"
        ),
        ChartAccount("110204", "مخصص الديون المشكوك فيها", "Allowance for Doubtful Debts", "الأصول", "دائن", "1102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "ذمم مدينة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 1103 Inventory
        // ──────────────────────────────────────────────────────────────
        ChartAccount("1103", "المخزون", "Inventory", "الأصول", "مدين", "11", false,
            level = 3,
            isGroupAccount = true,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110301", "مخزون البضاعة", "Merchandise Inventory", "الأصول", "مدين", "1103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110302", "مخزون المواد الخام", "Raw Materials", "الأصول", "مدين", "1103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110303", "مخزون المنتجات التامة", "Finished Goods", "الأصول", "مدين", "1103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110304", "إنتاج تحت التشغيل", "Work in Process", "الأصول", "مدين", "1103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110305", "مخزون مواد التغليف", "Packaging Materials", "الأصول", "مدين", "1103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110306", "بضاعة في الطريق", "Goods in Transit", "الأصول", "مدين", "1103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 1104 Tax Receivables
        // ──────────────────────────────────────────────────────────────
        ChartAccount("1104", "الضرائب المدينة", "Tax Receivables", "الأصول", "مدين", "11", false,
            level = 3,
            isGroupAccount = true,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110401", "ضريبة القيمة المضافة - مدخلات", "Input VAT", "الأصول", "مدين", "1104", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 1105 Prepayments
        // ──────────────────────────────────────────────────────────────
        ChartAccount("1105", "المدفوعات المقدمة", "Prepayments", "الأصول", "مدين", "11", false,
            level = 3,
            isGroupAccount = true,
            accountType = "مدفوعات مقدمة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110501", "مصروفات مدفوعة مقدمًا", "Prepaid Expenses", "الأصول", "مدين", "1105", true,
            level = 4,
            isGroupAccount = false,
            accountType = "مدفوعات مقدمة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110502", "دفعات مقدمة للموردين", "Advances to Suppliers", "الأصول", "مدين", "1105", true,
            level = 4,
            isGroupAccount = false,
            accountType = "مدفوعات مقدمة",
            reconcile = true,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 12 Non-current Assets
        // ──────────────────────────────────────────────────────────────
        ChartAccount("12", "الأصول غير المتداولة", "Non-current Assets", "الأصول", "مدين", "1", false,
            level = 2,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("1201", "الأصول الثابتة", "Fixed Assets", "الأصول", "مدين", "12", false,
            level = 3,
            isGroupAccount = true,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120101", "أراضٍ", "Land", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120102", "مبانٍ", "Buildings", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120103", "سيارات ووسائل نقل", "Vehicles", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120104", "أثاث ومعدات مكتبية", "Furniture and Office Equipment", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120105", "أجهزة حاسب وبرامج", "Computers and Software", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120106", "آلات ومعدات", "Machinery and Equipment", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 1202 Accumulated Depreciation
        // ──────────────────────────────────────────────────────────────
        ChartAccount("1202", "مجمع الإهلاك", "Accumulated Depreciation", "الأصول", "دائن", "12", false,
            level = 3,
            isGroupAccount = true,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120201", "مجمع إهلاك المباني", "Acc. Depreciation - Buildings", "الأصول", "دائن", "1202", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120202", "مجمع إهلاك السيارات", "Acc. Depreciation - Vehicles", "الأصول", "دائن", "1202", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120203", "مجمع إهلاك الأثاث والمعدات", "Acc. Depreciation - Furniture", "الأصول", "دائن", "1202", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120204", "مجمع إهلاك الحاسب", "Acc. Depreciation - Computers", "الأصول", "دائن", "1202", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120205", "مجمع إهلاك الآلات", "Acc. Depreciation - Machinery", "الأصول", "دائن", "1202", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ═══════════════════════════════════════════════════════════════
        // 2. الالتزامات
        // ═══════════════════════════════════════════════════════════════
        ChartAccount("2", "الالتزامات", "Liabilities", "الالتزامات", "دائن", null, false,
            level = 1,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("21", "الالتزامات المتداولة", "Current Liabilities", "الالتزامات", "دائن", "2", false,
            level = 2,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("2101", "الذمم الدائنة", "Payables", "الالتزامات", "دائن", "21", false,
            level = 3,
            isGroupAccount = true,
            accountType = "ذمم دائنة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210101", "الموردون", "Suppliers", "الالتزامات", "دائن", "2101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "ذمم دائنة",
            reconcile = true,
            origin = "PELBEVEX"
        ),
        ChartAccount("210102", "بضاعة مستلمة لم تصل فاتورتها", "Goods Received Not Invoiced", "الالتزامات", "دائن", "2101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = true,
            origin = "PELBEVEX"
        ),
        ChartAccount("210103", "أوراق الدفع", "Notes Payable", "الالتزامات", "دائن", "2101", true,
            level = 4,
            isGroupAccount = false,
            accountType = "ذمم دائنة",
            reconcile = true,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 2102 Taxes and Zakat
        // ──────────────────────────────────────────────────────────────
        ChartAccount("2102", "الضرائب والزكاة", "Taxes and Zakat", "الالتزامات", "دائن", "21", false,
            level = 3,
            isGroupAccount = true,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210201", "ضريبة القيمة المضافة - مخرجات", "Output VAT", "الالتزامات", "دائن", "2102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210202", "صافي ضريبة القيمة المضافة المستحقة", "Net VAT Payable", "الالتزامات", "دائن", "2102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210203", "الزكاة المستحقة", "Zakat Payable", "الالتزامات", "دائن", "2102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 2103 Accruals
        // ──────────────────────────────────────────────────────────────
        ChartAccount("2103", "المستحقات", "Accruals", "الالتزامات", "دائن", "21", false,
            level = 3,
            isGroupAccount = true,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210301", "رواتب مستحقة", "Salaries Payable", "الالتزامات", "دائن", "2103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210302", "مصروفات مستحقة", "Accrued Expenses", "الالتزامات", "دائن", "2103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210303", "دفعات مقدمة من العملاء", "Customer Advances", "الالتزامات", "دائن", "2103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210304", "التأمينات الاجتماعية المستحقة", "GOSI Payable", "الالتزامات", "دائن", "2103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 22 Non-current Liabilities
        // ──────────────────────────────────────────────────────────────
        ChartAccount("22", "الالتزامات غير المتداولة", "Non-current Liabilities", "الالتزامات", "دائن", "2", false,
            level = 2,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("220101", "مخصص مكافأة نهاية الخدمة", "End of Service Provision", "الالتزامات", "دائن", "22", true,
            level = 3,
            isGroupAccount = false,
            accountType = "خصوم غير متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("220102", "قروض طويلة الأجل", "Long-term Loans", "الالتزامات", "دائن", "22", true,
            level = 3,
            isGroupAccount = false,
            accountType = "خصوم غير متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ═══════════════════════════════════════════════════════════════
        // 3. حقوق الملكية
        // ═══════════════════════════════════════════════════════════════
        ChartAccount("3", "حقوق الملكية", "Equity", "حقوق الملكية", "دائن", null, false,
            level = 1,
            isGroupAccount = true,
            accountType = "حقوق ملكية",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("310101", "رأس المال", "Capital", "حقوق الملكية", "دائن", "3", true,
            level = 2,
            isGroupAccount = false,
            accountType = "حقوق ملكية",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("310102", "جاري الشركاء", "Partners Current Account", "حقوق الملكية", "دائن", "3", true,
            level = 2,
            isGroupAccount = false,
            accountType = "حقوق ملكية",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("310103", "الاحتياطي النظامي", "Statutory Reserve", "حقوق الملكية", "دائن", "3", true,
            level = 2,
            isGroupAccount = false,
            accountType = "حقوق ملكية",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("310104", "الأرباح المحتجزة", "Retained Earnings", "حقوق الملكية", "دائن", "3", true,
            level = 2,
            isGroupAccount = false,
            accountType = "حقوق ملكية",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("310105", "أرباح العام الحالي", "Current Year Earnings", "حقوق الملكية", "دائن", "3", true,
            level = 2,
            isGroupAccount = false,
            accountType = "أرباح العام",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("310106", "أرصدة افتتاحية", "Opening Balances", "حقوق الملكية", "دائن", "3", true,
            level = 2,
            isGroupAccount = false,
            accountType = "حقوق ملكية",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ═══════════════════════════════════════════════════════════════
        // 4. الإيرادات
        // ═══════════════════════════════════════════════════════════════
        ChartAccount("4", "الإيرادات", "Revenue", "الإيرادات", "دائن", null, false,
            level = 1,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("41", "إيرادات النشاط", "Operating Revenue", "الإيرادات", "دائن", "4", false,
            level = 2,
            isGroupAccount = true,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("410101", "مبيعات البضاعة", "Sales of Goods", "الإيرادات", "دائن", "41", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("410102", "إيرادات الخدمات", "Service Revenue", "الإيرادات", "دائن", "41", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("410103", "مردودات المبيعات", "Sales Returns", "الإيرادات", "مدين", "41", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("410104", "الخصم المسموح به", "Sales Discounts", "الإيرادات", "مدين", "41", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 42 Other Income
        // ──────────────────────────────────────────────────────────────
        ChartAccount("42", "إيرادات أخرى", "Other Income", "الإيرادات", "دائن", "4", false,
            level = 2,
            isGroupAccount = true,
            accountType = "إيرادات أخرى",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("420101", "إيرادات متنوعة", "Miscellaneous Income", "الإيرادات", "دائن", "42", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات أخرى",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("420102", "زيادة الصندوق", "Cash Overage", "الإيرادات", "دائن", "42", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات أخرى",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("420103", "الخصم المكتسب", "Purchase Discounts", "الإيرادات", "دائن", "42", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات أخرى",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("420104", "أرباح فروق العملة", "Exchange Gains", "الإيرادات", "دائن", "42", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات أخرى",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ═══════════════════════════════════════════════════════════════
        // 5. تكلفة الإيرادات
        // ═══════════════════════════════════════════════════════════════
        ChartAccount("5", "تكلفة الإيرادات", "Cost of Revenue", "تكلفة المبيعات", "مدين", null, false,
            level = 1,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("51", "تكلفة المبيعات", "Cost of Sales", "تكلفة المبيعات", "مدين", "5", false,
            level = 2,
            isGroupAccount = true,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("510101", "تكلفة البضاعة المباعة", "Cost of Goods Sold", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("510102", "فروقات أسعار الشراء", "Purchase Price Differences", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("510103", "تكلفة الخدمات", "Cost of Services", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("510104", "المشتريات", "Purchases", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("510105", "مصروفات الشراء والشحن الوارد", "Freight In", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 52 Inventory and Cash Differences
        // ──────────────────────────────────────────────────────────────
        ChartAccount("52", "فروقات المخزون والنقدية", "Inventory and Cash Differences", "تكلفة المبيعات", "مدين", "5", false,
            level = 2,
            isGroupAccount = true,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("520101", "فروقات الجرد والتسويات", "Inventory Adjustments", "تكلفة المبيعات", "مدين", "52", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("520102", "التالف والهالك", "Scrap and Spoilage", "تكلفة المبيعات", "مدين", "52", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("520103", "عجز الصندوق", "Cash Shortage", "تكلفة المبيعات", "مدين", "52", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ═══════════════════════════════════════════════════════════════
        // 6. المصروفات
        // ═══════════════════════════════════════════════════════════════
        ChartAccount("6", "المصروفات", "Expenses", "المصروفات", "مدين", null, false,
            level = 1,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 61 Operating Expenses
        // ──────────────────────────────────────────────────────────────
        ChartAccount("61", "المصروفات التشغيلية", "Operating Expenses", "المصروفات", "مدين", "6", false,
            level = 2,
            isGroupAccount = true,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610101", "الرواتب والأجور", "Salaries and Wages", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610102", "التأمينات الاجتماعية", "GOSI", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610103", "الإيجارات", "Rent", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610104", "الكهرباء والمياه", "Utilities", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610105", "الاتصالات والإنترنت", "Telecom and Internet", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610106", "الصيانة والإصلاح", "Maintenance", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610107", "مصروفات تشغيلية واستهلاك داخلي", "Operating Supplies", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("610108", "النقل والشحن الصادر", "Freight Out", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 62 Selling and Marketing
        // ──────────────────────────────────────────────────────────────
        ChartAccount("62", "مصروفات البيع والتسويق", "Selling and Marketing", "المصروفات", "مدين", "6", false,
            level = 2,
            isGroupAccount = true,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("620101", "الدعاية والإعلان", "Advertising", "المصروفات", "مدين", "62", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("620102", "العينات والهدايا", "Samples and Gifts", "المصروفات", "مدين", "62", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("620103", "عمولات البيع", "Sales Commissions", "المصروفات", "مدين", "62", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("620104", "رسوم بوابات الدفع", "Payment Gateway Fees", "المصروفات", "مدين", "62", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 63 Administrative Expenses
        // ──────────────────────────────────────────────────────────────
        ChartAccount("63", "المصروفات الإدارية", "Administrative Expenses", "المصروفات", "مدين", "6", false,
            level = 2,
            isGroupAccount = true,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("630101", "الرسوم الحكومية والتراخيص", "Government Fees", "المصروفات", "مدين", "63", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("630102", "الأتعاب المهنية", "Professional Fees", "المصروفات", "مدين", "63", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("630103", "القرطاسية والمطبوعات", "Stationery", "المصروفات", "مدين", "63", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("630104", "الرسوم البنكية", "Bank Charges", "المصروفات", "مدين", "63", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("630105", "الزكاة", "Zakat Expense", "المصروفات", "مدين", "63", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 64 Depreciation
        // ──────────────────────────────────────────────────────────────
        ChartAccount("64", "الإهلاك", "Depreciation", "المصروفات", "مدين", "6", false,
            level = 2,
            isGroupAccount = true,
            accountType = "إهلاك",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("640101", "مصروف إهلاك الأصول الثابتة", "Depreciation Expense", "المصروفات", "مدين", "64", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إهلاك",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // 65 Finance Costs
        // ──────────────────────────────────────────────────────────────
        ChartAccount("65", "المصروفات المالية", "Finance Costs", "المصروفات", "مدين", "6", false,
            level = 2,
            isGroupAccount = true,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("650101", "فوائد وعمولات التمويل", "Finance Charges", "المصروفات", "مدين", "65", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("650102", "خسائر فروق العملة", "Exchange Losses", "المصروفات", "مدين", "65", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ═══════════════════════════════════════════════════════════════
        // حسابات إضافية
        // ═══════════════════════════════════════════════════════════════

        // ──────────────────────────────────────────────────────────────
        // أصول متداولة إضافية
        // ──────────────────────────────────────────────────────────────
        ChartAccount("110205", "محتجزات ضمان لدى العملاء", "Retention Receivable", "الأصول", "مدين", "1102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "ذمم مدينة",
            reconcile = true,
            origin = "PELBEVEX"
        ),
        ChartAccount("110206", "أرصدة مدينة أخرى", "Other Receivables", "الأصول", "مدين", "1102", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("110307", "عقارات ووحدات معدة للبيع", "Properties Held for Sale", "الأصول", "مدين", "1103", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // الأصول غير المتداولة إضافية
        // ──────────────────────────────────────────────────────────────
        ChartAccount("120107", "الأصول غير الملموسة", "Intangible Assets", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("120108", "مشروعات تحت التنفيذ", "Projects in Progress", "الأصول", "مدين", "1201", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // مجمع إهلاك إضافي
        ChartAccount("120206", "مجمع إهلاك الأصول الأخرى", "Other Accumulated Depreciation", "الأصول", "دائن", "1202", true,
            level = 4,
            isGroupAccount = false,
            accountType = "أصول ثابتة",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // خصوم متداولة إضافية
        // ──────────────────────────────────────────────────────────────
        ChartAccount("2104", "القروض والمطلوبات الأخرى", "Loans and Other Liabilities", "الالتزامات", "دائن", "21", false,
            level = 3,
            isGroupAccount = true,
            accountType = "",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210401", "قروض قصيرة الأجل", "Short-term Loans", "الالتزامات", "دائن", "2104", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210402", "أرصدة دائنة أخرى", "Other Payables", "الالتزامات", "دائن", "2104", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("210403", "محتجزات ضمان المقاولين", "Retention Payable", "الالتزامات", "دائن", "2104", true,
            level = 4,
            isGroupAccount = false,
            accountType = "خصوم متداولة",
            reconcile = true,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // إيرادات إضافية
        // ──────────────────────────────────────────────────────────────
        ChartAccount("410105", "إيرادات العقود والمشروعات", "Contract Revenue", "الإيرادات", "دائن", "41", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("410106", "إيرادات بيع الوحدات العقارية", "Real Estate Sales", "الإيرادات", "دائن", "41", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("410107", "إيرادات الإيجارات", "Rental Income", "الإيرادات", "دائن", "41", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // إيرادات أخرى إضافية
        ChartAccount("420105", "أرباح بيع أصول", "Gain on Sale of Assets", "الإيرادات", "دائن", "42", true,
            level = 3,
            isGroupAccount = false,
            accountType = "إيرادات أخرى",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // تكلفة المبيعات إضافية
        // ──────────────────────────────────────────────────────────────
        ChartAccount("510106", "تكاليف المشروعات", "Project Costs", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("510107", "تكلفة الوحدات العقارية المباعة", "Cost of Property Sold", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("510108", "تكاليف الإنتاج", "Production Costs", "تكلفة المبيعات", "مدين", "51", true,
            level = 3,
            isGroupAccount = false,
            accountType = "تكلفة الإيرادات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // ──────────────────────────────────────────────────────────────
        // مصروفات إضافية
        // ──────────────────────────────────────────────────────────────
        ChartAccount("610109", "مصروفات صيانة العقارات", "Property Maintenance", "المصروفات", "مدين", "61", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // مصروفات بيع إضافية
        ChartAccount("620105", "تكاليف تسويقية أخرى", "Other Marketing Costs", "المصروفات", "مدين", "62", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // مصروفات إدارية إضافية
        ChartAccount("630106", "مصروفات إدارية وعمومية", "General and Administrative Expenses", "المصروفات", "مدين", "63", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("630107", "مصروفات إدارية متنوعة", "Miscellaneous Administrative Expenses", "المصروفات", "مدين", "63", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),

        // مصروفات مالية إضافية
        ChartAccount("650103", "أعباء وخسائر أخرى", "Other Charges and Losses", "المصروفات", "مدين", "65", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        ),
        ChartAccount("650104", "خسائر بيع أصول", "Loss on Sale of Assets", "المصروفات", "مدين", "65", true,
            level = 3,
            isGroupAccount = false,
            accountType = "مصروفات",
            reconcile = false,
            origin = "PELBEVEX"
        )
    )

    /**
     * This must stay below items, because object properties initialise in textual order, and items
     * would still be null if this ran first. It is built once as a hash set, so checking whether a
     * code exists takes constant time. All codes in items are currently distinct, so the set's
     * size equals the list's size. If a duplicate code were added later, it would collapse into
     * one element here without any error.
     */
    val codes: Set<String> = items.map { it.code }.toSet()

    /**
     * أنواع الحسابات المتاحة
     */
    val accountTypes: List<String> = listOf(
        "نقدية وبنوك",
        "ذمم مدينة",
        "أصول متداولة",
        "مدفوعات مقدمة",
        "أصول ثابتة",
        "أصول غير متداولة",
        "ذمم دائنة",
        "خصوم متداولة",
        "خصوم غير متداولة",
        "حقوق ملكية",
        "أرباح العام",
        "إيرادات",
        "إيرادات أخرى",
        "تكلفة الإيرادات",
        "مصروفات",
        "إهلاك",
        "خارج الميزانية"
    )
}
