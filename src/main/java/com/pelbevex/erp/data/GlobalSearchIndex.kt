/*
 * Builds an in-memory list of search entries from a synced ERP snapshot and ranks it against
 * free-text queries. `build` walks the module catalog, a fixed set of screen shortcuts and the
 * snapshot's record collections, and adds each group only when the user holds the matching
 * permission. Every entry goes through `addEntry`, which precomputes one lowercased haystack
 * string. `search` takes the list `build` returned and scores each entry per query term. The
 * caller must rebuild the index whenever the snapshot or the user changes, because nothing here
 * refreshes it.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.domain.ModuleCatalog

/**
 * Holds no state: the index lives in the list the caller keeps from `build` and passes back into
 * `search`.
 */
object GlobalSearchIndex {

    /**
     * Entry order is modules first, then screen shortcuts, then snapshot rows grouped by
     * permission. Order matters because an empty query returns the first twelve modules as
     * inserted, and the stable sort in `search` keeps insertion order among entries with equal
     * score and title. Ids are not deduplicated, so two rows with the same code give two entries
     * with the same id.
     */
    fun build(snapshot: NativeErpSnapshot, user: AuthUser?): List<SearchEntry> = buildList {
        // Each module key maps to one permission check, and "Templates" passes on any of three. A
        // key not listed falls to `else` and is always shown, so a newly catalogued module becomes
        // searchable for everyone until a case is added here.
        ModuleCatalog.all.forEach { module ->
            val visible = when (module.key) {
                "Reports" -> user.can("CanViewAuditLog")
                "Projects", "Meetings", "Notifications" -> user.can("CanViewDashboard")
                "Sales", "Customers", "PointOfSale" -> user.can("CanViewSales")
                "Purchases" -> user.can("CanViewPurchases")
                "Inventory", "Manufacturing" -> user.can("CanViewInventory")
                "Accounting" -> user.can("CanViewAccounting")
                "HumanResources" -> user.can("CanViewPayroll")
                "SmartAssistant" -> user.can("CanUseSmartAssistant")
                "Marketing" -> user.can("CanViewSales")
                "Excel" -> user.can("CanViewAuditLog")
                "Templates" -> user.can("CanManageSettings") || user.can("CanViewSales") || user.can("CanViewPurchases")
                else -> true
            }
            // The category label must stay byte-identical to the one `search` filters on for its
            // empty-query fallback. Passing `module.key` as extra text makes the English key
            // searchable even when the titles differ.
            if (visible) addEntry("module:${module.key}", module.ar, module.en, "موديول", module.key, module.key)
        }

        // Fixed screen shortcuts. These first seven are added for every user, and the ones after
        // them depend on a permission or on the owner flag.
        addEntry("native:profile", "الملف الشخصي", "الحساب والجهاز", "إعداد", "Profile", "profile")
        addEntry("native:subscription", "الاشتراك والمنصة", "الحالة والأدوار وFeature Flags", "إعداد", "Subscription", "subscription")
        addEntry("native:messages", "رسائل المنصة", "إشعارات NORVEX الإنتاجية", "منصة", "Messages", "messages notifications")
        addEntry("native:transactions", "العمليات", "ملخص العمليات المتزامنة", "منصة", "Transactions", "transactions")
        addEntry("native:language", "اللغة والإدخال", "تفضيل لغة الإدخال ولوحة المفاتيح", "إعداد", "LanguageInput", "language keyboard")
        addEntry("native:parity", "حالة التكافؤ", "حالة Android Native وقيود التكامل الخارجية", "إعداد", "Parity", "parity migration")
        addEntry("native:pos-policy", "سياسة POS", "الخصم والضريبة والدفع الفعلية", "نقطة البيع", "PosDiscountTax", "discount vat tax")
        if (user.can("CanManageSettings")) addEntry("native:payment-devices", "أجهزة الدفع", "إعداد مزودات وأطراف الدفع", "نقطة البيع", "PaymentDevices", "terminal geidea pax verifone")
        if (user.can("CanViewDashboard")) addEntry("native:meetings", "اجتماعات NORVEX", "جدولة الاجتماعات المتزامنة", "تعاون", "Meetings", "meeting")
        if (user.can("CanViewDashboard")) addEntry("native:store", "المتجر الإلكتروني", "إعداد ملف المتجر المتزامن", "متجر", "OnlineStore", "store ecommerce")
        if (user.can("CanUseSmartAssistant")) addEntry("native:realtime-voice", "المحادثة الصوتية", "NORVEX Voice عبر NORVEX AI", "ذكاء اصطناعي", "RealtimeVoice", "voice realtime")
        if (user.can("CanUseSmartAssistant")) addEntry("native:live-talk", "المحادثة الحية (تجريبية)", "صوت الهاتف + NORVEX AI بالبث والمقاطعة", "ذكاء اصطناعي", "LiveTalk", "live talk voice gemini")
        // The safe call makes a null user compare as not equal to true, so owner-only entries are
        // skipped when there is no user.
        if (user?.isSystemOwner == true) addEntry("native:downloads", "تنزيلات التطبيق", "رابط NORVEX ERP ورمز QR للمشاركة", "منصة", "AppDownloads", "downloads qr share apk")
        if (user?.isSystemOwner == true) addEntry("native:owner-approvals", "اعتمادات المالك", "اعتماد طلبات استعادة النسخ الإنتاجية", "إدارة", "OwnerApprovals", "owner restore approval")

        // The product title falls back from the Arabic name to the English name to the code, so it
        // is never blank unless all three are. A null brand becomes an empty string because the
        // vararg takes only non-null strings.
        if (user.can("CanViewInventory")) {
            snapshot.products.forEach {
                addEntry(
                    id = "product:${it.code}", title = it.arabicName.ifBlank { it.englishName.ifBlank { it.code } },
                    subtitle = "${it.code} • ${it.barcode}", category = "صنف", routeKey = "Products",
                    it.englishName, it.mainCategory, it.brand ?: "",
                )
            }
        }
        // A second block behind the same permission, holding units, categories, warehouses,
        // brands, counts and one analysis shortcut.
        if (user.can("CanViewInventory")) {
            snapshot.units.forEach {
                addEntry(
                    id = "unit:${it.code}", title = it.arabicName.ifBlank { it.code },
                    subtitle = "${it.code} • ${it.symbol}", category = "وحدة", routeKey = "InventoryUnits",
                    it.englishName, it.baseUnitCode,
                )
            }
            // A category with a blank parent code shows a fixed top-level label in its subtitle
            // instead of the parent name.
            snapshot.inventoryCategories.forEach {
                addEntry(
                    id = "inventory-category:${it.code}", title = it.name,
                    subtitle = "${it.code} • ${if (it.parentCode.isBlank()) "فئة رئيسية" else it.parentName}",
                    category = "فئة / قسم", routeKey = "InventoryStoreCategories",
                    it.parentCode, it.status, it.notes,
                )
            }
            snapshot.warehouses.forEach {
                addEntry("warehouse:${it.code}", it.name, "${it.code} • ${it.branch}", "مستودع", "Warehouses", it.location, it.manager)
            }
            // Brands come from generic record rows read by column name rather than from a typed
            // list. The title falls back to the row code when "Name" is blank.
            snapshot.records.rows("InventoryBrands").forEach {
                val title = it["Name"].ifBlank { it.code }
                // Blank parts are dropped before joining, e.g. EnglishName "Acme", Company "" and
                // Country "SA" give "Acme • SA" rather than a dangling separator.
                val subtitle = listOf(it["EnglishName"], it["Company"], it["Country"]).filter(String::isNotBlank).joinToString(" • ")
                addEntry(
                    id = "brand:${it.key}", title = title, subtitle = subtitle,
                    category = if (it["Kind"] == "company") "شركة" else "ماركة", routeKey = "InventoryBrands",
                    it["EnglishName"], it["Company"],
                )
            }
            snapshot.inventoryCounts.forEach {
                addEntry("count:${it.countNo}", it.countNo, "${it.warehouseName} • ${it.status}", "جرد", "InventoryCounts", it.notes, it.countDate)
            }
            // A static analysis shortcut, added once per build whenever the inventory permission
            // holds.
            addEntry("inventory:holding-costs", "تحليل تكاليف الاحتفاظ بالمخزون", "التخزين والتأمين والتلف والتقادم ورأس المال", "تحليل مخزون", "InventoryHoldingCosts", "holding cost", "تكلفة الاحتفاظ")
        }

        // Customer titles fall back only to the English name, so a customer with both names blank
        // gets an empty title and can still be found through its code in the subtitle.
        if (user.can("CanViewSales")) {
            snapshot.customers.forEach {
                addEntry("customer:${it.code}", it.arabicName.ifBlank { it.englishName }, "${it.code} • ${it.phone}", "عميل", "Customers", it.taxNumber, it.englishName)
            }
            snapshot.salesInvoices.forEach {
                addEntry("sale:${it.invoiceNo}", it.invoiceNo, it.customerName, "فاتورة مبيعات", "Sales", it.customerCode, it.paymentMethod, it.status)
            }
            snapshot.salesReturns.forEach {
                // Sales returns route to the point-of-sale screen, not to the sales screen used
                // for invoices.
                addEntry("sales-return:${it.returnNo}", it.returnNo, "مرتجع للفاتورة ${it.originalInvoiceNo}", "مرتجع مبيعات", "PointOfSale", it.customerCode, it.reason, it.status)
            }
            snapshot.salesQuotations.forEach {
                addEntry(
                    id = "quotation:${it.quotationNo}", title = it.quotationNo,
                    subtitle = it.customerName, category = "عرض سعر", routeKey = "SalesQuotations",
                    it.customerCode, it.status, it.validUntil,
                )
            }
            snapshot.salesOrders.forEach {
                addEntry(
                    id = "sales-order:${it.orderNo}", title = it.orderNo,
                    subtitle = it.customerName, category = "أمر بيع", routeKey = "SalesOrders",
                    it.customerCode, it.sourceQuotationNo, it.status,
                )
            }
        }

        // The two purchase analysis shortcuts come before any supplier or document rows.
        if (user.can("CanViewPurchases")) {
            addEntry("purchase:cost-analysis", "تكاليف الشراء", "التكلفة المحملة وتوزيع مصروفات الشراء على الأصناف", "تحليل مشتريات", "PurchaseCosts", "landed cost", "تكلفة محملة")
            addEntry("purchase:smart-recommendations", "توصيات الشراء الذكية", "الكمية والمورد والثقة وأثر الموازنة", "تحليل مشتريات", "SmartPurchaseRecommendations", "اقتراح شراء", "reorder")
            snapshot.suppliers.forEach {
                addEntry("supplier:${it.code}", it.arabicName.ifBlank { it.englishName }, "${it.code} • ${it.phone}", "مورد", "Suppliers", it.taxNumber, it.englishName)
            }
            snapshot.purchaseInvoices.forEach {
                addEntry("purchase:${it.invoiceNo}", it.invoiceNo, it.supplierName, "فاتورة شراء", "Purchases", it.supplierCode, it.status)
            }
            snapshot.purchaseRequisitions.forEach {
                addEntry(
                    id = "purchase-request:${it.requestNo}", title = it.requestNo,
                    subtitle = it.department, category = "طلب شراء", routeKey = "PurchaseRequisitions",
                    it.requestedBy, it.status, it.requiredDate,
                )
            }
            snapshot.purchaseOrders.forEach {
                addEntry(
                    id = "purchase-order:${it.orderNo}", title = it.orderNo,
                    subtitle = it.supplierName, category = "أمر شراء", routeKey = "PurchaseOrders",
                    it.supplierCode, it.sourceRequisitionNo, it.status,
                )
            }
            snapshot.purchaseReturns.forEach {
                addEntry(
                    id = "purchase-return:${it.returnNo}", title = it.returnNo,
                    subtitle = it.supplierName, category = "مرتجع شراء", routeKey = "PurchaseReturns",
                    it.originalInvoiceNo, it.reason, it.status,
                )
            }
            snapshot.purchaseBudgets.forEach {
                addEntry(
                    id = "purchase-budget:${it.budgetNo}", title = it.budgetNo,
                    subtitle = it.period, category = "موازنة مشتريات", routeKey = "PurchaseBudgets",
                    it.status, it.notes,
                )
            }
            snapshot.importShipments.forEach {
                addEntry(
                    id = "import:${it.shipmentNo}", title = it.shipmentNo,
                    subtitle = "${it.supplierName} • ${it.originCountry}", category = "استيراد", routeKey = "Imports",
                    it.purchaseInvoiceNo, it.port, it.status,
                )
            }
        }

        // Five fixed finance entries share one route and differ only by id and text, so whatever
        // opens them must tell them apart by id.
        if (user.can("CanViewAccounting")) {
            addEntry("finance:management", "الإدارة المالية", "الكتاب المالي والتقرير الشامل وتحليل الحساب", "مالية", "FinancialManagement", "لوحة المؤشرات", "الإيضاحات", "Financial Management")
            addEntry("finance:book", "الكتاب المالي", "القيود والأستاذ وميزان المراجعة في عرض موحد", "مالية", "FinancialManagement", "Financial Book")
            addEntry("finance:report", "التقرير المالي الشامل", "مؤشرات وقوائم ونسب وتدفقات وVAT", "مالية", "FinancialManagement", "Comprehensive Financial Report")
            addEntry("finance:notes", "إيضاحات القوائم المالية", "إيضاحات مشتقة من البيانات المتزامنة", "مالية", "FinancialManagement", "Notes")
            addEntry("finance:analysis", "تحليل الحساب", "حركة الحساب والرصيد ومراكز التكلفة", "مالية", "FinancialManagement", "Account Analysis")
            // Accounts come from `AccountingProjection.accounts(snapshot)` rather than a snapshot
            // list. The title joins code and Arabic name, so typing an account code matches at the
            // title-prefix tier.
            AccountingProjection.accounts(snapshot).forEach {
                addEntry("account:${it.code}", "${it.code} - ${it.arabicName}", it.type, "حساب", "Accounting", it.englishName, it.nature)
            }
        }
        if (user.can("CanViewPayroll")) {
            snapshot.employees.forEach {
                addEntry("employee:${it.employeeNo}", it.fullName, "${it.employeeNo} • ${it.department}", "موظف", "HumanResources", it.position, it.branch, it.nationality)
            }
            snapshot.hrDocuments.forEach {
                addEntry(
                    id = "hr-doc:${it.documentNo}", title = it.documentType.ifBlank { it.documentNo },
                    subtitle = "${it.employeeName} • ${it.expiryDate}", category = "مستند موظف", routeKey = "HrDocuments",
                    it.employeeNo, it.documentNumber, it.status,
                )
            }
            snapshot.hrLeaves.forEach {
                addEntry(
                    id = "hr-leave:${it.leaveNo}", title = it.leaveNo,
                    subtitle = "${it.employeeName} • ${it.leaveType}", category = "إجازة", routeKey = "HrLeaves",
                    it.employeeNo, it.startDate, it.endDate, it.status,
                )
            }
            snapshot.hrLoans.forEach {
                addEntry(
                    id = "hr-loan:${it.loanNo}", title = it.loanNo,
                    subtitle = "${it.employeeName} • متبقي ${"%.2f".format(it.remaining)}", category = "سلفة/قرض", routeKey = "HrLoans",
                    it.employeeNo, it.loanType, it.status,
                )
            }
            snapshot.hrRewards.forEach {
                addEntry(
                    id = "hr-reward:${it.rewardNo}", title = it.rewardNo,
                    subtitle = "${it.employeeName} • ${"%.2f".format(it.amount)}", category = "مكافأة", routeKey = "HrRewards",
                    it.employeeNo, it.rewardType, it.period, it.status,
                )
            }
            snapshot.hrPerformanceReviews.forEach {
                addEntry(
                    id = "hr-perf:${it.reviewNo}", title = it.reviewNo,
                    subtitle = "${it.employeeName} • ${"%.1f".format(it.score)}%", category = "تقييم أداء", routeKey = "HrPerformance",
                    it.employeeNo, it.period, it.managerRating, it.status,
                )
            }
            snapshot.hrAttendance.forEach {
                // Attendance titles fall back to the employee number when the name is blank. Date
                // and check-in time form the subtitle, so a typed date matches at the subtitle
                // tier.
                addEntry("hr-att:${it.attendanceNo}", it.employeeName.ifBlank { it.employeeNo }, "${it.attendanceDate} • ${it.checkIn}", "حضور", "HrAttendance", it.employeeNo, it.source, it.deviceNo, it.status)
            }
            snapshot.hrBiometricDevices.forEach {
                // The subtitle joins host and port with a colon, so typing an address finds the
                // device.
                addEntry("hr-device:${it.deviceNo}", it.deviceName.ifBlank { it.deviceNo }, "${it.branch} • ${it.host}:${it.port}", "جهاز بصمة", "HrBiometricDevices", it.protocol, it.status)
            }
        }
        if (user.can("CanViewDashboard")) {
            snapshot.projects.forEach {
                addEntry("project:${it.projectNo}", it.projectName, "${it.projectNo} • ${it.status}", "مشروع", "Projects", it.customerCode)
            }
            snapshot.projectTasks.forEach {
                addEntry("task:${it.taskNo}", it.taskName, "${it.taskNo} • ${it.projectNo}", "مهمة مشروع", "Projects", it.assignedTo, it.status)
            }
        }
        // Manufacturing orders are gated by the inventory permission, the same one the module
        // mapping uses for "Manufacturing".
        if (user.can("CanViewInventory")) snapshot.manufacturingOrders.forEach {
            addEntry("mo:${it.orderNo}", it.productName.ifBlank { it.productCode }, "${it.orderNo} • ${it.status}", "أمر تصنيع", "Manufacturing", it.productCode, it.costingTheory)
        }
        // Either of two permissions opens workbooks and the import and export shortcuts. The
        // subtitle shows the sheet count from `sheets.size`.
        if (user.can("CanViewAuditLog") || user.can("CanManageSettings")) {
            snapshot.spreadsheetWorkbooks.forEach {
                addEntry("workbook:${it.workbookNo}", it.name, "${it.workbookNo} • ${it.sheets.size} ورقة", "مصنف جداول", "ExcelWorkbooks", it.status, it.updatedAt)
            }
            addEntry("excel:import", "استيراد جداول", "XLSX / CSV", "جداول", "ExcelImport", "استيراد Excel CSV")
            addEntry("excel:export", "تصدير جداول", "XLSX / CSV / PDF", "جداول", "ExcelExport", "تصدير Excel PDF")
        }
        // Template rows need the settings permission alone, even though the "Templates" module
        // entry is also shown to sales or purchase users.
        if (user.can("CanManageSettings")) {
            snapshot.documentTemplates.forEach {
                // The route depends on whether the document type text contains the purchase term,
                // and every other type opens the invoice template screen.
                val route = if (it.documentType.contains("شراء")) "PurchaseTemplates" else "InvoiceTemplates"
                addEntry("template:${it.templateNo}", it.name, "${it.documentType} • ${it.paperSize}", "قالب", route, it.templateNo, it.orientation, it.status)
            }
            addEntry("templates:designer", "مصمم القوالب", "A4 وPOS والألوان والشعار وQR", "قوالب", "TemplatesDesigner", "تصميم قالب")
        }
    }

    /**
     * Written as an extension on the mutable list so it can be called directly inside `buildList`.
     * The extra strings are only searchable and are never displayed.
     */
    private fun MutableList<SearchEntry>.addEntry(
        id: String,
        title: String,
        subtitle: String,
        category: String,
        routeKey: String,
        vararg extraSearch: String,
    ) {
        // `lowercase()` with no argument is locale-independent and `search` lowercases queries the
        // same way, so Latin text matches case-insensitively while Arabic, which has no case, is
        // unchanged. For example, title "Acme" with subtitle "P1 • 123" starts the haystack as
        // "acme p1 • 123".
        add(
            SearchEntry(
                id = id,
                title = title,
                subtitle = subtitle,
                category = category,
                routeKey = routeKey,
                searchText = listOf(title, subtitle, category, *extraSearch).joinToString(" ").lowercase(),
            ),
        )
    }

    /**
     * `index` is expected to be a list produced by `build`. `limit` caps the returned entries
     * after sorting, with a default of 60.
     */
    fun search(index: List<SearchEntry>, query: String, limit: Int = 60): List<SearchEntry> {
        val normalized = query.trim().lowercase()
        // Splitting on runs of whitespace and dropping blanks means a query such as "  inv   2024
        // " gives the two terms "inv" and "2024".
        val terms = normalized.split(Regex("\\s+")).filter(String::isNotBlank)
        // A blank or all-whitespace query does not match everything. It returns at most twelve
        // module entries in catalog order.
        if (terms.isEmpty()) {
            return index.filter { it.category == "موديول" }.take(12)
        }
        // Each term adds only its highest matching tier. For the title "INV-2024-001", the query
        // "inv 2024" scores 5 for the prefix plus 4 for the contained term, a total of 9. Results
        // sort by score from high to low and then by title in natural string order, and sorting
        // happens before `limit` is applied.
        return index.mapNotNull { item ->
            val score = terms.sumOf { t ->
                when {
                    item.title.lowercase().startsWith(t) -> 5
                    item.title.lowercase().contains(t) -> 4
                    item.subtitle.lowercase().contains(t) -> 3
                    // The lowest tier matches text found only in the category or extra fields,
                    // e.g. a product's brand or a customer's tax number.
                    item.searchText.contains(t) -> 1
                    else -> 0
                }
            }
            // Every term has to occur somewhere in the entry.
            if (score == 0 || terms.any { t -> !item.searchText.contains(t) && !item.title.lowercase().contains(t) && !item.subtitle.lowercase().contains(t) }) null else item to score
        }
            .sortedWith(compareByDescending<Pair<SearchEntry, Int>> { it.second }.thenBy { it.first.title })
            .take(limit)
            .map { it.first }
    }
}
