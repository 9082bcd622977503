/*
 * Defines the factory area of the app. A page key either opens the separate floor screen or
 * selects a title and tab set from Pages, falling back to the orders page. FactoryScreen
 * subscribes to the tenant's sync snapshot and refreshes the FactoryLookup name maps from it. It
 * then hands the tabs and FactoryModule to RecordModulePage. The helpers below read SyncedRecord
 * fields to decide lateness, maintenance due, expiry badges and status colours. They parse dates
 * from the first ten characters and treat an unparseable date as absent.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Recycling
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.FactoryLookup
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.RecordTab
import com.pelbevex.erp.feature.records.num
import com.pelbevex.erp.ui.theme.toned

/** صفحات المصنع: عنوان كل صفحة وتبويباتها حسب مفتاحها. */
private val Pages: Map<String, FactoryPage> = mapOf(
    "Products" to FactoryPage("المنتجات والتركيبات", listOf(
        RecordTab("MfgProducts", "المنتجات", Icons.Default.Inventory2),
        RecordTab("MfgBoms", "قوائم المواد", Icons.Default.AccountTree),
        RecordTab("MfgBomLines", "المكوّنات", Icons.Default.Category),
        RecordTab("MfgRoutings", "المسارات", Icons.Default.Route),
        RecordTab("MfgRoutingSteps", "المراحل", Icons.Default.FormatListNumbered))),
    "Orders" to FactoryPage("أوامر التصنيع والتنفيذ", listOf(
        RecordTab("MfgOrders", "أوامر التصنيع", Icons.Default.PrecisionManufacturing),
        RecordTab("MfgWorkOrders", "العمليات", Icons.Default.Engineering),
        RecordTab("MfgWorkSessions", "جلسات العمل", Icons.Default.Timer),
        RecordTab("MfgSubcontracts", "التصنيع لدى الغير", Icons.Default.LocalShipping),
        RecordTab("MfgMaterialReservations", "حجز المواد", Icons.Default.Inventory),
        RecordTab("MfgMpsLines", "خطة الإنتاج", Icons.Default.CalendarMonth))),
    "Quality" to FactoryPage("الجودة والفاقد", listOf(
        RecordTab("MfgQualityChecks", "فحوص الجودة", Icons.Default.FactCheck),
        RecordTab("MfgMeasurements", "القياسات", Icons.Default.Straighten),
        RecordTab("MfgQualityPlans", "خطط الجودة", Icons.Default.Checklist),
        RecordTab("MfgQualityPlanPoints", "نقاط الفحص", Icons.Default.Rule),
        RecordTab("MfgScrap", "التالف", Icons.Default.DeleteSweep),
        RecordTab("MfgReworkOrders", "إعادة التشغيل", Icons.Default.Autorenew),
        RecordTab("MfgByProducts", "المنتجات الثانوية", Icons.Default.Recycling))),
    "Resources" to FactoryPage("الموارد والصيانة والتكلفة", listOf(
        RecordTab("MfgWorkCenters", "مراكز العمل", Icons.Default.Factory),
        RecordTab("MfgShifts", "الورديات", Icons.Default.Schedule),
        RecordTab("MfgMachines", "الآلات", Icons.Default.PrecisionManufacturing),
        RecordTab("MfgMachineReadings", "قراءات العدّادات", Icons.Default.Speed),
        RecordTab("MfgMaintenance", "الصيانة", Icons.Default.Build),
        RecordTab("MfgSparePartUses", "قطع الغيار", Icons.Default.Handyman),
        RecordTab("MfgCostEntries", "عناصر التكلفة", Icons.Default.Calculate))),
    "Trace" to FactoryPage("التتبع: الدفعات والأرقام التسلسلية", listOf(
        RecordTab("MfgMaterialLots", "دفعات المواد", Icons.Default.Inventory),
        RecordTab("MfgLots", "دفعات الإنتاج", Icons.Default.QrCode2),
        RecordTab("MfgLotConsumptions", "صرف الدفعات", Icons.Default.CallSplit),
        RecordTab("MfgSerials", "الأرقام التسلسلية", Icons.Default.Numbers))))

/**
 * These are getters, not stored values, so each read calls toned or RecordPalette again and picks
 * up whatever those return at that moment.
 */
internal val Violet: Color get() = toned(0xFF9333EA)
internal val Green: Color get() = RecordPalette.green
internal val Red: Color get() = RecordPalette.red
internal val Amber: Color get() = RecordPalette.amber
internal val Blue: Color get() = RecordPalette.blue
internal val Slate: Color get() = RecordPalette.slate

@Composable
fun FactoryScreen(graph: AppGraph, user: AuthUser?, page: String, onBack: () -> Unit) {
    // «التشغيل» شاشة مستقلة، لا صفحة تبويبات.
    if (page == "Floor") { FactoryFloorScreen(graph, user, onBack); return }
    // An unknown page key falls back to the orders page; getValue cannot throw here because
    // "Orders" is a key in the Pages literal.
    val spec = Pages[page] ?: Pages.getValue("Orders")
    // Any one of the two permissions or either owner flag grants management; with a null user the
    // owner checks are false because of the == true comparison.
    val canManage = hasPermission(user, "CanManageInventoryMovements")
        || hasPermission(user, "CanManageSettings") || user?.isTenantOwner == true || user?.isSystemOwner == true
    // The initial value is the cached snapshot for the tenant, using an empty id when there is no
    // user; produceState restarts its block whenever tenantId changes.
    val snapshot by produceState<NativeErpSnapshot?>(
        graph.nativeSyncRepository.peekSnapshot(user?.tenantId.orEmpty()), user?.tenantId
    ) {
        val tenant = user?.tenantId.orEmpty()
        // With a blank tenant nothing is collected, so the state keeps the peeked initial value.
        if (tenant.isNotBlank()) graph.nativeSyncRepository.observeSnapshots(tenant).collect { value = it }
    }
    // تسميات مشتقة من اللقطة — صفّ الجلسة يحمل معرّفات خام فقط.
    snapshot?.records?.let { records ->
        FactoryLookup.productNames = records.rows("MfgProducts").associate { p -> p.key to p.get("ProductName") }
        // Both lookup maps are global and are rebuilt on every recomposition that has a snapshot;
        // associate keeps the last row when a key repeats.
        FactoryLookup.orderNumbers = records.rows("MfgOrders").associate { o -> o.key to o.get("OrderNo") }
    }
    RecordModulePage(graph, user, spec.title, spec.tabs, FactoryModule, canManage, onBack)
}

// ── الطوابع الزمنية والرموز القصيرة ────────────────────────────────────
internal fun stamp() = SyncedRecord.nowStamp()

internal fun today() = SyncedRecord.today()

/**
 * Appends "M" and the current epoch seconds in uppercase base 36 to the prefix, so at 36 seconds
 * the prefix "X" gives "XM10".
 */
internal fun shortCode(prefix: String): String =
    "${prefix}M" + (System.currentTimeMillis() / 1000).toString(36).uppercase()

// ── منطق الحالات المشتقة ─────────────────────────────────────────────────

/** متأخر = وعد التسليم عدّى والأمر لم يُنجز، أو الاكتمال المخطط تجاوز الوعد. */
internal fun orderLate(o: SyncedRecord): Boolean {
    // Orders in the "مكتمل" or "ملغي" statuses are never late, whatever their dates.
    if (o.get("Status") in setOf("مكتمل", "ملغي")) return false
    // PromisedDate wins and DueDate is used only when it is blank; if neither parses, the order is
    // not late.
    val promised = runCatching {
        java.time.LocalDate.parse(o.get("PromisedDate").take(10).ifBlank { o.get("DueDate").take(10) })
    }.getOrNull() ?: return false
    // A missing or bad PlannedFinish only disables the second test and does not stop the date
    // check.
    val finish = runCatching {
        java.time.LocalDate.parse(o.get("PlannedFinish").take(10))
    }.getOrNull()
    // Late if the promise is strictly before today, or the planned finish falls after the promise;
    // a promise next week with a finish a day later counts as late.
    return promised.isBefore(java.time.LocalDate.now())
        || (finish != null && finish.isAfter(promised))
}

/** مستحق الصيانة الدورية = عدّاد الساعات/الوحدات تجاوز دورتها، أو مرّت الأيام المحددة. */
internal fun machineDue(m: SyncedRecord, reading: Double): String? {
    val reasons = mutableListOf<String>()
    // A PmEvery of zero or less turns the meter test off.
    val every = m.number("PmEvery")
    // For example, every 500 with the last reading 1200 and the current reading 1750 gives a run
    // of 550, which is at least 500, so the meter reason is added.
    if (every > 0 && reading - m.number("LastPmReading") >= every)
        reasons.add("${num(reading - m.number("LastPmReading"), 1)} ${m.get("MeterUnit")} من ${num(every, 1)}")
    val days = m.int("PmEveryDays")
    if (days > 0) {
        // A missing or unparseable LastPmDate makes elapsed null, which counts as due with the "no
        // maintenance recorded" reason.
        val last = runCatching { java.time.LocalDate.parse(m.get("LastPmDate").take(10)) }.getOrNull()
        val elapsed = last?.let { java.time.temporal.ChronoUnit.DAYS.between(it, java.time.LocalDate.now()) }
        if (elapsed == null || elapsed >= days) reasons.add(if (elapsed == null) "لا صيانة مسجلة" else "$elapsed يومًا من $days")
    }
    // Returns null when neither test fired; otherwise both reasons are joined with the Arabic
    // semicolon.
    return reasons.takeIf { it.isNotEmpty() }?.joinToString("؛ ")
}

/** شارة صلاحية من صف دفعة: منتهية أو تنتهي قريبًا — null إن سليمة/مستهلكة/لا تاريخ. */
internal fun expiryBadge(r: SyncedRecord, left: Double): Pair<String, Color>? {
    // No badge when nothing is left or the lot is in one of the three listed closed statuses.
    if (left <= 0 || r.get("Status") in setOf("مستهلك", "مستدعى", "مرفوض")) return null
    val expiry = runCatching { java.time.LocalDate.parse(r.get("ExpiryDate").take(10)) }.getOrNull() ?: return null
    // Counts days from today to the expiry date, so a past expiry gives a negative number.
    val days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), expiry)
    // Worked cases: -1 gives red "منتهية", 0 and 12 give the amber countdown, and 31 gives no
    // badge.
    return when {
        days < 0 -> "منتهية" to Red
        days <= 30 -> "تنتهي بعد $days يوم" to Amber
        else -> null
    }
}

/**
 * Matches the exact status text, and any status not listed falls to Slate.
 */
internal fun stateColor(state: String): Color = when (state) {
    "قيد التصنيع", "جاهز", "قيد التشغيل", "قيد التنفيذ" -> Blue
    "يعمل", "قبول", "مستلم", "معتمد", "مكتمل", "متاح" -> Green
    "مرفوض", "رفض", "ملغي", "مستدعى" -> Red
    "متوقف", "موقوف", "مخطط", "قيد الفحص", "محجوز" -> Amber
    else -> Slate
}
