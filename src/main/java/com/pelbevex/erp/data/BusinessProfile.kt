/*
 * Keeps a catalogue of business activities and the one profile currently applied for a tenant.
 * Each activity names the sections to promote or hide, the helper apps, home actions and setup
 * steps to suggest. The applied profile lives in a Compose state and is mirrored as JSON in
 * per-tenant SharedPreferences, and every write goes through keep so memory and disk stay in step.
 * Until load or sync has filled that state, the section and home queries act as if no profile
 * exists: nothing is hidden, there is no ordering and the lists are empty. A switch can be
 * previewed as a plan, then applied through timed progress steps that end in a single save.
 */
package com.pelbevex.erp.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.core.AppGraph
import java.time.OffsetDateTime
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * نمط الواجهة حسب طبيعة النشاط: أقسام تختفي، وأقسام تُصعَّد للمقدمة،
 * وتطبيقات مقترحة، وإجراءات سريعة على الرئيسية، وخطوات إعداد أولية.
 */
object BusinessProfile {

    /** أقسام لا تُخفى مهما كان النشاط (الأساس + الحوكمة). */
    val protectedSections: Set<String> = setOf(
        "Dashboard", "Accounting", "FinancialManagement", "Users", "Sales",
        "SmartAssistant", "Notifications",
    )

    /**
     * Maps app keys used in each activity's apps list to display names, and plan relies on this
     * lookup. linkedMapOf keeps insertion order, so iterating the map lists apps in the order
     * written here. A key missing from this map is dropped from a plan rather than failing.
     */
    val appNames = linkedMapOf(
        "energy" to "Pelbevex Energy",
        "school" to "Pelbevex Schools",
        "transport" to "Pelbevex Transport",
        "afya" to "Pelbevex Health",
        "employees" to "Pelbevex Employees",
        "store" to "المتجر الإلكتروني",
        "sender" to "Pelbevex Sender",
    )

    /**
     * Catalogue looked up by key through activity(). "general" has empty primary and hidden lists,
     * so choosing it promotes and hides nothing. In the other entries primary is an ordered list,
     * because its index becomes the section rank. Hidden sets may name sections that are also
     * protected, since every reader subtracts protectedSections first. Setup targets are kept as
     * plain strings and are not interpreted in this object.
     */
    val activities: List<BusinessActivity> = listOf(
        BusinessActivity(
            "general", "شامل", "كل الأقسام بترتيبها المعتاد، دون إخفاء.",
            Icons.Default.Apps, Color(0xFF475569),
            primary = emptyList(), hidden = emptySet(),
            apps = listOf("employees", "sender"), actions = emptyList(),
            steps = listOf(SetupStep("دليل الحسابات", "راجع الحسابات قبل أول قيد", "AccountingChart")),
        ),
        BusinessActivity(
            "retail", "تجارة تجزئة", "محلات وسوبرماركت ومعارض: البيع والمخزون والعروض.",
            Icons.Default.Storefront, Color(0xFF16A34A),
            hidden = setOf("Manufacturing", "Transport", "RealEstate"),
            apps = listOf("store", "employees", "sender"),
            primary = listOf(
                "Sales", "Inventory", "Purchases", "Accounting",
                "OnlineStore", "Marketing", "HumanResources",
            ),
            actions = listOf(
                "PointOfSale", "NewProduct", "Customers", "InventoryCounts",
                "PurchaseEntry", "Promotions",
            ),
            steps = listOf(
                SetupStep("الأصناف والباركود", "أدخل أصنافك وأسعارها", "Products"),
                SetupStep("نقاط البيع", "الصندوق والكاشير", "PointOfSale"),
                SetupStep("العروض", "خصومات وعروض المواسم", "Promotions"),
                SetupStep("المتجر الإلكتروني", "بيع عبر الإنترنت", "OnlineStore"),
            ),
        ),
        BusinessActivity(
            "wholesale", "جملة وتوزيع", "موزعون ومستوردون: أوامر البيع والشراء والمستودعات وأسعار العملاء.",
            Icons.Default.Warehouse, Color(0xFF0E7490),
            hidden = setOf("Manufacturing", "RealEstate"),
            apps = listOf("transport", "employees", "store", "sender"),
            primary = listOf(
                "Sales", "Purchases", "Inventory", "Accounting",
                "Transport", "Marketing", "HumanResources",
            ),
            actions = listOf(
                "SalesOrders", "PurchaseOrders", "Customers", "Warehouses",
                "InventoryCounts",
            ),
            steps = listOf(
                SetupStep("المستودعات", "مستودعاتك وفروعها", "Warehouses"),
                SetupStep("أسعار مجموعات العملاء", "سعر الجملة لكل مجموعة", "CustomerGroupPrices"),
                SetupStep("أوامر الشراء", "من الموردين", "PurchaseOrders"),
            ),
        ),
        BusinessActivity(
            "restaurant", "مطاعم ومقاهي", "الطلبات والكاشير والمكونات ووصفات الأصناف.",
            Icons.Default.Restaurant, Color(0xFFEA580C),
            hidden = setOf("Transport", "RealEstate"),
            apps = listOf("store", "employees", "sender"),
            primary = listOf(
                "Sales", "Inventory", "Purchases", "Manufacturing",
                "HumanResources", "Accounting", "OnlineStore",
            ),
            actions = listOf(
                "PointOfSale", "NewProduct", "InventoryCounts", "PurchaseEntry",
                "HrAttendance",
            ),
            steps = listOf(
                SetupStep("قائمة الطعام", "الوجبات والمشروبات كأصناف", "Products"),
                SetupStep("مكونات الوجبات", "وصفة كل صنف لخصم مكوناته", "MfgBom"),
                SetupStep("نقاط البيع", "الكاشير", "PointOfSale"),
            ),
        ),
        BusinessActivity(
            "fuel", "محطات وقود", "المحطات والمضخات والخزانات والورديات والأساطيل.",
            Icons.Default.LocalGasStation, Color(0xFF0E7490),
            hidden = setOf("Manufacturing", "OnlineStore", "RealEstate", "Design"),
            apps = listOf("energy", "employees", "sender"),
            primary = listOf(
                "Sales", "Inventory", "Purchases", "Accounting",
                "FinancialManagement", "HumanResources",
            ),
            actions = listOf(
                "PointOfSale", "PurchaseEntry", "InventoryCounts",
                "AccountingReceipt", "HrAttendance",
            ),
            steps = listOf(
                SetupStep("المحطات والمضخات", "إعداد Pelbevex Energy", "app:energy"),
                SetupStep("عاملو المضخات", "ادعهم من «المستخدمون والوصول»", "Users"),
                SetupStep("جوال الإرسال", "رموز العملاء على واتساب", "app:sender"),
            ),
        ),
        BusinessActivity(
            "transport", "نقل وشحن", "الرحلات والحجوزات والطرود والسائقون والتسويات.",
            Icons.Default.DirectionsBus, Color(0xFF1F7AE0),
            hidden = setOf("Manufacturing", "OnlineStore", "RealEstate", "Design"),
            apps = listOf("transport", "employees", "sender"),
            primary = listOf(
                "Transport", "Sales", "Accounting", "HumanResources",
                "Purchases", "FinancialManagement",
            ),
            actions = listOf(
                "Transport", "Customers", "AccountingReceipt",
                "AccountingPayment", "HrAttendance",
            ),
            steps = listOf(
                SetupStep("الخطوط والمحطات", "على الخريطة", "Transport"),
                SetupStep("السائقون والوكلاء", "ادعهم إلى Pelbevex Transport", "Users"),
                SetupStep("التطبيق", "Pelbevex Transport", "app:transport"),
            ),
        ),
        BusinessActivity(
            "school", "مدارس وتعليم", "الطلاب والفصول والرسوم والحضور والمعلمون.",
            Icons.Default.School, Color(0xFF4F46E5),
            hidden = setOf("Manufacturing", "OnlineStore", "RealEstate", "Design"),
            apps = listOf("school", "employees", "transport", "sender"),
            primary = listOf(
                "HumanResources", "Accounting", "FinancialManagement",
                "Sales", "Transport",
            ),
            actions = listOf(
                "AccountingReceipt", "HrEmployees", "HrAttendance", "HrPayroll",
            ),
            steps = listOf(
                SetupStep("المدرسة والفصول", "إعداد Pelbevex Schools", "app:school"),
                SetupStep("المعلمون", "ادعهم من «المستخدمون والوصول»", "Users"),
                SetupStep("الرواتب", "مسير الرواتب", "HrPayroll"),
            ),
        ),
        BusinessActivity(
            "clinic", "عيادات ومراكز طبية", "المرضى والزيارات والصيدلية والمتابعة المنزلية.",
            Icons.Default.LocalHospital, Color(0xFFDC2626),
            hidden = setOf("Manufacturing", "Transport", "OnlineStore", "RealEstate", "Design"),
            apps = listOf("afya", "employees", "sender"),
            primary = listOf(
                "Medical", "Sales", "Accounting", "Inventory",
                "HumanResources", "Purchases",
            ),
            actions = listOf(
                "MedPatients", "MedVisits", "AccountingReceipt", "HrAttendance",
            ),
            steps = listOf(
                SetupStep("المرضى", "ملفات المرضى", "MedPatients"),
                SetupStep("المتابعة المنزلية", "Pelbevex Health", "app:afya"),
                SetupStep("الصيدلية", "الأدوية والمخزون", "MedPharmacy"),
            ),
        ),
        BusinessActivity(
            "manufacturing", "تصنيع", "قوائم المواد وأوامر الإنتاج والجودة والتكاليف.",
            Icons.Default.PrecisionManufacturing, Color(0xFF9333EA),
            hidden = setOf("RealEstate"),
            apps = listOf("employees", "transport", "sender"),
            primary = listOf(
                "Manufacturing", "Inventory", "Purchases", "Sales",
                "Accounting", "HumanResources", "Transport",
            ),
            actions = listOf(
                "MfgOrders", "MfgBom", "PurchaseEntry", "InventoryCounts",
                "FactoryQuality",
            ),
            steps = listOf(
                SetupStep("قوائم المواد", "مكونات كل منتج", "MfgBom"),
                SetupStep("أوامر الإنتاج", "ما يُصنع ومتى", "MfgOrders"),
                SetupStep("التكاليف", "تكلفة المنتج", "MfgCosts"),
            ),
        ),
        BusinessActivity(
            "contracting", "مقاولات ومشاريع", "المشروعات ومراكز التكلفة والمشتريات والعمالة.",
            Icons.Default.Engineering, Color(0xFFCA8A04),
            hidden = setOf("OnlineStore", "Manufacturing"),
            apps = listOf("employees", "sender"),
            primary = listOf(
                "Projects", "Purchases", "Accounting", "HumanResources",
                "Inventory", "FinancialManagement",
            ),
            actions = listOf(
                "Projects", "PurchaseEntry", "HrAttendance", "AccountingPayment",
            ),
            steps = listOf(
                SetupStep("المشروعات", "كل مشروع بميزانيته", "Projects"),
                SetupStep("مراكز التكلفة", "لكل مشروع مركز", "AccountingCostCenters"),
            ),
        ),
        BusinessActivity(
            "realestate", "عقارات وإدارة أملاك", "الأراضي والمباني والوحدات وعقود الإيجار والتحصيل.",
            Icons.Default.HomeWork, Color(0xFF0F766E),
            hidden = setOf("Manufacturing", "Inventory", "OnlineStore", "Transport"),
            apps = listOf("employees", "sender"),
            primary = listOf(
                "RealEstate", "Sales", "Accounting", "FinancialManagement",
                "HumanResources",
            ),
            actions = listOf(
                "EstateUnits", "EstateContracts", "AccountingReceipt", "Customers",
            ),
            steps = listOf(
                SetupStep("الوحدات", "الشقق والمحلات", "EstateUnits"),
                SetupStep("العقود", "عقود الإيجار وأقساطها", "EstateContracts"),
            ),
        ),
        BusinessActivity(
            "services", "خدمات واستشارات", "عروض الأسعار والفواتير والمشروعات والعملاء.",
            Icons.Default.WorkOutline, Color(0xFF2563EB),
            hidden = setOf("Manufacturing", "Inventory", "Transport", "OnlineStore"),
            apps = listOf("employees", "sender"),
            primary = listOf(
                "Sales", "Projects", "Accounting", "Marketing", "HumanResources",
            ),
            actions = listOf(
                "SalesQuotations", "SalesInvoices", "Customers", "HrAttendance",
            ),
            steps = listOf(
                SetupStep("عروض الأسعار", "عرض ثم فاتورة", "SalesQuotations"),
                SetupStep("العملاء", "عملاؤك وعقودهم", "Customers"),
            ),
        ),
        BusinessActivity(
            "ecommerce", "تجارة إلكترونية", "المتجر والطلبات والشحن والتسويق.",
            Icons.Default.ShoppingBag, Color(0xFFE11D48),
            hidden = setOf("Manufacturing", "RealEstate"),
            apps = listOf("store", "transport", "sender"),
            primary = listOf(
                "OnlineStore", "Sales", "Inventory", "Marketing",
                "Purchases", "Accounting", "Transport",
            ),
            actions = listOf(
                "OnlineStore", "NewProduct", "Promotions", "InventoryCounts",
                "Customers",
            ),
            steps = listOf(
                SetupStep("المتجر", "تفعيله وتصميمه", "OnlineStore"),
                SetupStep("الأصناف", "صورها وأسعارها", "Products"),
                SetupStep("التسويق", "حملات العملاء", "Marketing"),
            ),
        ),
    )

    /**
     * Returns the first activity whose key matches, or null for an unknown or blank key; sync uses
     * the null result to ignore server values that are not in the catalogue.
     */
    fun activity(key: String): BusinessActivity? = activities.firstOrNull { it.key == key }

    /**
     * Backing Compose state, so composables reading current recompose whenever keep replaces the
     * value; null means no profile has been loaded or applied.
     */
    private val state = mutableStateOf<AppliedProfile?>(null)
    val current: AppliedProfile? get() = state.value

    /**
     * One preferences file per tenant. A blank tenant becomes "default", and any character outside
     * letters, digits, underscore and hyphen becomes an underscore, so tenant "acme.co" uses file
     * suffix "acme_co". The application context is used so that a short-lived context passed in is
     * not held.
     */
    private fun prefs(c: Context, tenant: String): SharedPreferences = c.applicationContext.getSharedPreferences(
        "pelbevex_business_profile_" + tenant.ifBlank { "default" }.replace(Regex("[^A-Za-z0-9_-]"), "_"),
        Context.MODE_PRIVATE,
    )

    /**
     * Replaces the in-memory profile with whatever is stored for this tenant; it must be called
     * when switching tenants, otherwise current still reflects the previous one.
     */
    fun load(c: Context, tenant: String) {
        val raw = prefs(c, tenant).getString("applied", null)
        // A missing record or JSON that fails to parse both leave the state null rather than
        // throwing, so a corrupt record behaves like "no profile".
        state.value = raw?.let { runCatching { decode(JSONObject(it)) }.getOrNull() }
    }

    /**
     * Single write path: persists or removes the record and then updates the state, so the UI
     * never sees a profile that was not also written; apply() commits asynchronously.
     */
    private fun keep(c: Context, tenant: String, p: AppliedProfile?) {
        if (p == null) prefs(c, tenant).edit().remove("applied").apply()
        else prefs(c, tenant).edit().putString("applied", encode(p).toString()).apply()
        // Set after the write is queued, so observers triggered by this change already find the
        // same value on disk when load runs later.
        state.value = p
    }

    /**
     * Serialises a profile for storage; setAt is whatever string the caller put there, which the
     * callers in this object produce with OffsetDateTime.toString() (ISO-8601 with offset).
     */
    private fun encode(p: AppliedProfile) = JSONObject()
        .put("activity", p.activity)
        .put("hidden", JSONArray(p.hidden.toList()))
        .put("showAll", p.showAll)
        .put("company", p.company)
        .put("setAt", p.setAt)
        .put("setBy", p.setBy)

    /**
     * Reverse of encode, also used on the server response in sync. Missing string fields become
     * "", a missing showAll becomes false, and a missing company flag defaults to true, so a
     * record without that field counts as company-wide. Blank entries in hidden are dropped.
     */
    private fun decode(o: JSONObject) = AppliedProfile(
        activity = o.optString("activity"),
        hidden = o.optJSONArray("hidden")?.let {
            (0 until it.length()).map { i -> it.optString(i) }.filter { s -> s.isNotBlank() }.toSet()
        } ?: emptySet(),
        showAll = o.optBoolean("showAll"),
        company = o.optBoolean("company", true),
        setAt = o.optString("setAt"),
        setBy = o.optString("setBy"),
    )

    /** يطابق ضبط الشركة المخزَّن في الخوادم. */
    suspend fun sync(c: Context, graph: AppGraph, tenant: String) {
        // Any network or parsing failure, or a null body, ends the sync silently and leaves the
        // current profile untouched.
        val json = runCatching { graph.apiClient.get("/api/v1/company/profile").body }.getOrNull() ?: return
        val key = json.optString("activity")
        // A blank or unrecognised activity key is ignored, so the stored profile never points at
        // an activity that activity() cannot resolve.
        if (key.isBlank() || activity(key) == null) return
        val existing = current
        if (existing != null && !existing.company) return // تفضيل جهاز محدود — يُحفظ كما هو
        // The server copy is always stored as company-wide, so later syncs may keep overwriting it
        // until a device-only profile replaces it.
        keep(c, tenant, decode(json).copy(company = true))
    }

    /** يسأل الخوادم إن كان يحق للمستخدم تغيير نشاط المنشأة. */
    suspend fun canChange(graph: AppGraph): Boolean = runCatching {
        // Reads the same endpoint as sync; any failure, or an absent flag, yields false, so the
        // caller sees "not allowed" when offline.
        graph.apiClient.get("/api/v1/company/profile").body.optBoolean("canChange")
    }.getOrDefault(false)

    /**
     * Decides visibility in order: no profile shows everything, showAll shows everything,
     * protected sections always show, and otherwise a section shows unless it is hidden. Under
     * retail, "Manufacturing" is false, "Sales" is true, and "Design" is true because retail does
     * not hide it.
     */
    fun allowsSection(key: String): Boolean {
        val p = current ?: return true
        return p.showAll || key in protectedSections || key !in p.hidden
    }

    fun rank(key: String): Int {
        // Sections in the activity's primary list get their zero-based position; every other
        // section, and every section when no profile or definition exists, gets 1000. Under
        // retail, "Inventory" ranks 1 and "Design" ranks 1000, so an ascending sort keeps the
        // promoted order and puts the rest after it.
        val idx = current?.definition?.primary?.indexOf(key) ?: -1
        return if (idx >= 0) idx else 1000
    }

    /**
     * Both lists come straight from the applied activity's definition and are empty when nothing
     * is applied; the order is the order written in the catalogue.
     */
    fun homeActions(): List<String> = current?.definition?.actions ?: emptyList()
    fun suggestedApps(): List<String> = current?.definition?.apps ?: emptyList()

    /**
     * Preview of a switch: section titles to promote, to hide and to reveal, app display names,
     * and only a count of home actions.
     */
    data class Plan(
        val first: List<String>,
        val hidden: List<String>,
        val shown: List<String>,
        val apps: List<String>,
        val actions: Int,
    )

    /**
     * Computes the preview without changing any state. Keys are turned into titles through
     * sectionTitles, and keys without a title are silently dropped.
     */
    fun plan(a: BusinessActivity, sectionTitles: Map<String, String>): Plan {
        val prev = current
        // A previous profile with showAll on had nothing actually hidden, so it contributes an
        // empty set; without any previous profile the set is also empty.
        val hiddenBefore = if (prev?.showAll == true) emptySet() else prev?.hidden ?: emptySet()
        // Protected sections are removed here exactly as apply does, so the preview matches what
        // will be stored.
        val hiddenNext = a.hidden - protectedSections
        return Plan(
            first = a.primary.mapNotNull(sectionTitles::get),
            hidden = hiddenNext.mapNotNull(sectionTitles::get),
            shown = (hiddenBefore - hiddenNext).mapNotNull(sectionTitles::get),
            apps = a.apps.mapNotNull(appNames::get),
            actions = a.actions.size,
        )
    }

    /**
     * One row of the apply report; note carries either the step's summary or the message of an
     * exception it threw.
     */
    data class Step(val title: String, val done: Boolean, val note: String = "")

    /** يطبّق النمط خطوة بخطوة ثم يحفظه للشركة أو لهذا الجهاز. */
    suspend fun apply(
        c: Context,
        graph: AppGraph,
        tenant: String,
        a: BusinessActivity,
        forCompany: Boolean,
        showAll: Boolean,
        addAccounts: Boolean = false,
        progress: (Int, String) -> Unit,
    ): List<Step> {
        /**
         * Report rows in the order the steps ran, returned to the caller after the profile is
         * saved.
         */
        val steps = mutableListOf<Step>()
        /**
         * Protected sections are subtracted before saving, so allowsSection would show them even
         * if an activity listed them.
         */
        val hidden = a.hidden - protectedSections
        val savedForCompany = kotlin.jvm.internal.Ref.BooleanRef()
        val setBy = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "" }

        // كل خطوة تبلّغ تقدّمها وتستغرق 750 ملّي ثانية على الأقل؛ رسالة الخطأ تصير ملاحظتها.
        suspend fun step(i: Int, title: String, work: suspend () -> String) {
            // progress is called before the work starts, with the same index and title as the row
            // that will be added.
            progress(i, title)
            val started = System.currentTimeMillis()
            val result = runCatching { work() }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            val note = result.getOrElse { it.message ?: "" }
            // Pads each step to at least 750 ms. Work that took 200 ms waits another 550 ms, and
            // work that took 900 ms gives a negative remainder and no delay, so the seven steps
            // take at least 5.25 seconds in all.
            val left = 750L - (System.currentTimeMillis() - started)
            if (left > 0L) delay(left)
            steps += Step(title, result.isSuccess, note)
        }

        step(0, "قراءة نشاط ${a.title}") {
            "أقسام مُصعَّدة ${a.primary.size} — مُخفاة ${a.hidden.size}"
        }

        step(1, "ترتيب الأقسام") {
            // Counts the hidden set after protected sections were removed, not the raw activity
            // set that step 0 counts.
            if (showAll) "كل الأقسام ظاهرة" else "${hidden.size} قسم مخفي"
        }

        step(2, "ضبط الصفحة الرئيسية") { "${a.actions.size} إجراءات سريعة مخصصة للنشاط" }

        step(3, "ربط تطبيقات الشركة") { "${a.apps.size} تطبيقات مساعدة جاهزة" }

        step(4, "تجهيز دليل الحسابات") { accountsSummary(addAccounts, graph, tenant, a) }

        /**
         * The step title depends only on the caller's choice, not on where the profile finally
         * ends up.
         */
        val title = if (forCompany) "حفظ التخصيص للشركة" else "حفظ التخصيص لهذا الجهاز"
        step(5, title, SaveCompanyActivity(forCompany, a, hidden, showAll, graph, savedForCompany, setBy))

        step(6, "التحقق", CompanyActivityCheck(savedForCompany, graph, a))

        /**
         * The only persistent change apply makes, done after every step has run. It stores the
         * filtered hidden set, the caller's showAll and a timestamp taken at this moment.
         */
        keep(c, tenant, AppliedProfile(a.key, hidden, showAll, savedForCompany.element, OffsetDateTime.now().toString(), setBy.element))
        return steps
    }

    /** يُعيد نمط «شامل» محلياً دون أي طلب. */
    fun undo(c: Context, tenant: String) {
        // Stores "general" with showAll on and company false. Because the company flag is false, a
        // later sync keeps this device choice instead of replacing it with the server profile.
        keep(c, tenant, AppliedProfile("general", emptySet(), showAll = true, company = false, setAt = OffsetDateTime.now().toString(), setBy = ""))
    }

    fun setShowAll(c: Context, tenant: String, value: Boolean) {
        // Does nothing when no profile is applied, so there must be a loaded or applied profile
        // before this toggle has any effect.
        val prev = current ?: return
        // Only showAll changes; the activity, hidden set, company flag and the original setAt and
        // setBy are kept.
        keep(c, tenant, prev.copy(showAll = value))
    }
}
