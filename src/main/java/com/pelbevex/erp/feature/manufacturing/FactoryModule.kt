/*
 * Supplies per-table behaviour for the factory (Mfg*) tables by overriding RecordModule hooks,
 * each of which switches on the table name. When a record is saved, validate returns the first
 * Arabic error message or null, and prepare then fills derived, status and timestamp fields.
 * cascade lists the child rows that go with a parent when canDelete allows the deletion.
 * Cross-table rules and displayed figures read sibling tables through RecordData.rows and
 * RecordData.find, linking rows by key fields such as orderKey, bomKey, routingKey and
 * workOrderKey. Metrics and Card are composables that turn the same rows into summary tiles and
 * per-record cards.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.FactoryCatalog
import com.pelbevex.erp.data.model.FactoryLookup
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.num

import java.time.LocalDate

/**
 * منطق المصنع — الإظهار والتحقق والتجهيز والحذف المتدرّج لجداوله.
 */
object FactoryModule : RecordModule(
    VioletColor,
    emptyHint = "لا توجد سجلات بعد. ما تضيفه هنا يظهر في ويندوز، وما يُضاف في ويندوز يظهر هنا."
) {

    // Returns the field the list can be filtered on and its option pairs from FactoryCatalog, or
    // null when the table has no filter. Finished lots and material lots share one lot-state list,
    // and BOMs and routings share the document states. Product lists filter on ProductKind and
    // quality checks on Decision, not on Status.
    override fun filterOptions(table: String): Pair<String, List<Pair<String, String>>>? =
        when (table) {
            "MfgOrders" -> "Status" to FactoryCatalog.orderStates
            "MfgWorkOrders" -> "Status" to FactoryCatalog.workStates
            "MfgLots" -> "Status" to FactoryCatalog.lotStates
            "MfgMaterialLots" -> "Status" to FactoryCatalog.lotStates
            "MfgBoms", "MfgRoutings" -> "Status" to FactoryCatalog.docStates
            "MfgProducts" -> "ProductKind" to FactoryCatalog.productKinds
            "MfgQualityChecks" -> "Decision" to FactoryCatalog.decisions
            "MfgMaintenance" -> "Status" to FactoryCatalog.maintenanceStates
            else -> null
        }

    /** ترتيب افتراضي لكل جدول. */
    override fun sort(table: String, rows: List<SyncedRecord>): List<SyncedRecord> = when (table) {
        "MfgOrders" -> rows.sortedWith(compareByDescending<SyncedRecord> { it.get("StartDate") }
            .thenBy { it.get("OrderNo") })
        "MfgQualityChecks" -> rows.sortedByDescending { it.get("CheckedAt") }
        "MfgMaintenance" -> rows.sortedBy { it.get("ScheduledDate") }
        "MfgWorkOrders" -> rows.sortedWith(
            compareBy({ FactoryLookup.orderNumbers[it.get("orderKey")] ?: "" }, { it.int("Sequence") })
        )
        "MfgQualityPlanPoints", "MfgRoutingSteps" -> rows.sortedBy { it.int("Sequence") }
        "MfgCostEntries", "MfgScrap" -> rows.sortedByDescending { it.get("EntryDate") }
        else -> rows.sortedBy { it.title }
    }

    /** جداول لا تُحذف سجلاتها، وأوامر التصنيع الجارية أو المكتملة لا تُحذف. */
    override fun canDelete(record: SyncedRecord): Boolean = when (record.table) {
        "MfgProducts", "MfgWorkCenters", "MfgLotConsumptions", "MfgSparePartUses" -> false
        "MfgOrders" -> record.get("Status") !in setOf("قيد التصنيع", "مكتمل")
        else -> true
    }

    // الاستهلاك والصرف لا يُضافان مباشرة.
    override fun canAdd(table: String): Boolean =
        table != "MfgLotConsumptions" && table != "MfgSparePartUses"

    // Seeds a new row with defaults before the form opens. Generated numbers come from shortCode
    // with a table-specific prefix, and date fields get today or a timestamp. Orders and
    // subcontracts get a due or expected date seven days after today, so a fresh record already
    // passes the date-order checks in validate. Tables not listed get a plain created record.
    override fun newRecord(table: String): SyncedRecord = when (table) {
        "MfgProducts" -> SyncedRecord.create(table)
            .with("ProductCode", shortCode("FP-"))
            .with("UpdatedAt", stamp())
        "MfgBoms" -> SyncedRecord.create(table).with("EffectiveFrom", today())
        "MfgOrders" -> SyncedRecord.create(table)
            .with("OrderNo", shortCode("MO-"))
            .with("StartDate", today())
            .with("DueDate", LocalDate.now().plusDays(7).toString())
            .with("UpdatedAt", stamp())
        "MfgLots" -> SyncedRecord.create(table)
            .with("LotNo", shortCode("LOT-")).with("ProductionDate", today())
        "MfgQualityChecks" -> SyncedRecord.create(table)
            .with("CheckNo", shortCode("QC-")).with("CheckedAt", stamp())
        "MfgMaterialLots" -> SyncedRecord.create(table)
            .with("LotNo", shortCode("RM-")).with("ReceivedDate", today())
        "MfgMaintenance" -> SyncedRecord.create(table).with("ScheduledDate", today())
        "MfgSubcontracts" -> SyncedRecord.create(table)
            .with("ContractNo", shortCode("SUB-")).with("SentDate", today())
            .with("ExpectedDate", LocalDate.now().plusDays(7).toString())
        "MfgMachineReadings" -> SyncedRecord.create(table).with("ReadAt", stamp())
        "MfgScrap" -> SyncedRecord.create(table).with("EntryDate", today())
        "MfgCostEntries" -> SyncedRecord.create(table).with("EntryDate", today())
        "MfgMeasurements" -> SyncedRecord.create(table).with("MeasuredAt", stamp())
        "MfgMpsLines" -> SyncedRecord.create(table).with("PeriodStart", today())
        "MfgSerials" -> SyncedRecord.create(table).with("SerialNo", shortCode("SN-"))
        else -> SyncedRecord.create(table)
    }

    // ---------- التحقق ----------

    override fun validate(record: SyncedRecord, data: RecordData): String? {
        // Local helper that returns the "choose <label>" message when the field is blank and null
        // otherwise. This lets each table's rules chain with ?: so that checking stops at the
        // first failure.
        fun need(field: String, label: String) =
            if (record.get(field).isBlank()) "اختر $label." else null

        // Each branch yields at most one message. Rules chained with ?: or placed in ordered when
        // arms report only the first failure. Tables without a branch always pass.
        return when (record.table) {
            "MfgBoms" -> {
                // A BOM can be saved in any other status without lines. Saving it as "معتمد"
                // requires at least one MfgBomLines row whose bomKey equals this record's key, so
                // components must exist before approval.
                need("productKey", "المنتج")
                    ?: if (record.get("Status") == "معتمد" &&
                        data.rows("MfgBomLines").none { it.get("bomKey") == record.key }
                    ) "لا يمكن اعتماد قائمة مواد بدون مكوّنات." else null
            }

            "MfgBomLines" -> {
                // A component needs its BOM and a strictly positive Quantity. WastePercent must
                // fall in the closed range 0..100, so both 0 and 100 are accepted and 100.5 is
                // refused.
                need("bomKey", "قائمة المواد")
                    ?: if (record.number("Quantity") <= 0) "كمية المكوّن يجب أن تكون أكبر من صفر."
                    else if (record.number("WastePercent") !in 0.0..100.0) "نسبة الهدر بين 0 و100."
                    else null
            }

            "MfgRoutings" -> {
                // Same approval rule as BOMs, checked against MfgRoutingSteps rows linked through
                // routingKey.
                need("productKey", "المنتج")
                    ?: if (record.get("Status") == "معتمد" &&
                        data.rows("MfgRoutingSteps").none { it.get("routingKey") == record.key }
                    ) "لا يمكن اعتماد مسار بدون مراحل." else null
            }

            "MfgRoutingSteps" -> need("routingKey", "المسار")

            "MfgOrders" -> {
                // Order rules run only once a product is chosen, and then in the order of the when
                // arms below.
                need("productKey", "المنتج")
                    ?: run {
                        // Only the first ten characters are parsed, so a value that carries a time
                        // part still yields its date. Blank or malformed text becomes null through
                        // runCatching instead of throwing.
                        val start = runCatching { LocalDate.parse(record.get("StartDate").take(10)) }.getOrNull()
                        val due = runCatching { LocalDate.parse(record.get("DueDate").take(10)) }.getOrNull()
                        // The quality checks linked to this order by orderKey. Only the completion
                        // rules below use them.
                        val checks = data.rows("MfgQualityChecks").filter { it.get("orderKey") == record.key }
                        when {
                            // Planned quantity must be strictly positive. Zero is refused here
                            // even though produced and scrap may be zero.
                            record.number("PlannedQty") <= 0 -> "الكمية المخططة يجب أن تكون أكبر من صفر."
                            // A null on either side covers both a missing date and one that failed
                            // to parse.
                            start == null || due == null -> "حدد تاريخ البدء وتاريخ التسليم."
                            // Equal dates pass. Only a due date strictly before the start date is
                            // refused.
                            due.isBefore(start) -> "تاريخ التسليم قبل تاريخ البدء."
                            // Produced and scrap quantities may be zero but not negative.
                            record.number("ProducedQty") < 0 || record.number("ScrapQty") < 0 -> "الكميات لا تكون سالبة."
                            // Completing an order needs no "رفض" decision among its checks. This
                            // arm comes first, so an order with one accepted and one rejected
                            // check is still blocked, and with the rejection message.
                            record.get("Status") == "مكتمل" &&
                                checks.any { it.get("Decision") == "رفض" } ->
                                "لا يمكن إكمال الأمر مع وجود نتيجة جودة مرفوضة."
                            // Completion also needs at least one "قبول" check. An order with no
                            // checks at all, or with only pending ones, cannot be saved as
                            // "مكتمل".
                            record.get("Status") == "مكتمل" &&
                                checks.none { it.get("Decision") == "قبول" } ->
                                "يلزم تسجيل فحص جودة مقبول قبل إكمال أمر التصنيع."
                            else -> null
                        }
                    }
            }

            "MfgWorkOrders" -> {
                // A work order needs its parent order. Produced, scrap and actual minutes may be
                // zero, and any negative value among them yields one shared message.
                need("orderKey", "أمر التصنيع")
                    ?: if (record.number("ProducedQty") < 0 || record.number("ScrapQty") < 0 ||
                        record.number("ActualMinutes") < 0
                    ) "الكميات والأوقات لا تكون سالبة." else null
            }

            "MfgWorkSessions" -> {
                // A work session needs its operation. Minutes, produced and scrap quantities are
                // held to the same non-negative rule as work orders.
                need("workOrderKey", "العملية")
                    ?: if (record.number("Minutes") < 0 || record.number("ProducedQty") < 0 ||
                        record.number("ScrapQty") < 0
                    ) "الكميات والأوقات لا تكون سالبة." else null
            }

            "MfgLots" -> need("productKey", "المنتج")

            "MfgSerials" -> need("productKey", "المنتج")

            "MfgQualityPlanPoints" -> need("planKey", "خطة الجودة")

            "MfgMaterialLots" -> when {
                // A material lot must receive a strictly positive quantity. The remaining-quantity
                // rule below depends on this bound.
                record.number("ReceivedQty") <= 0 -> "كمية الدفعة يجب أن تكون أكبر من صفر."
                // RemainingQty must lie within 0..ReceivedQty inclusive. For example, receiving 50
                // allows any remainder from 0 to 50 but refuses 51 or -1.
                record.number("RemainingQty") < 0 || record.number("RemainingQty") > record.number("ReceivedQty") ->
                    "المتبقي بين صفر والكمية المستلمة."
                // Expiry is optional. When present, its date prefix is compared as text with the
                // receipt prefix, which orders yyyy-MM-dd values by date. An expiry on the day of
                // receipt passes.
                record.get("ExpiryDate").isNotBlank() &&
                    record.get("ExpiryDate").take(10) < record.get("ReceivedDate").take(10) ->
                    "تاريخ الانتهاء قبل تاريخ الاستلام."
                else -> null
            }

            "MfgMachines" -> {
                // Meter reading and both maintenance intervals (by meter and by days) may be zero
                // but not negative. One message covers all four fields.
                if (listOf("MeterReading", "PmEvery", "LastPmReading", "PmEveryDays")
                        .any { record.number(it) < 0 }) "القيم لا تكون سالبة." else null
            }

            "MfgMachineReadings" -> {
                // A reading must name its machine before the meter floor is checked.
                need("machineKey", "الآلة") ?: run {
                    // The machine's stored meter is the starting floor. A machine that cannot be
                    // found counts as 0.
                    val start = data.find("MfgMachines", record.get("machineKey"))?.number("MeterReading") ?: 0.0
                    // Other readings for the same machine, excluding this record's own key. An
                    // edited reading is therefore judged against the rest, not against its own
                    // previous value.
                    val last = data.rows("MfgMachineReadings")
                        .filter { it.get("machineKey") == record.get("machineKey") && it.key != record.key }
                        .maxOfOrNull { it.number("Reading") } ?: 0.0
                    // The floor is the higher of the stored meter and the largest other reading.
                    // For example, meter 1200 with earlier readings 1250 and 1300 gives a floor of
                    // 1300, so 1290 is refused while 1300 passes.
                    val floor = maxOf(start, last)
                    if (record.number("Reading") < floor)
                        "العدّاد لا يرجع للخلف: القراءة الحالية ${num(floor, 1)}." else null
                }
            }

            "MfgMeasurements" -> when {
                // A measurement needs either a linked plan point or its own test name. prepare can
                // later fill the name from the point.
                record.get("TestName").isBlank() && record.get("pointKey").isBlank() ->
                    "اختر نقطة الفحص أو اكتب اسم الاختبار."
                // The value is trimmed and must parse as a number, so blank or non-numeric text is
                // refused. prepare relies on this when it computes InSpec.
                record.get("Value").trim().toDoubleOrNull() == null -> "القيمة المقاسة رقم."
                else -> null
            }

            "MfgSubcontracts" -> {
                // A subcontract needs its order and a strictly positive quantity sent. ReceivedQty
                // must stay within 0..Quantity. The expected date is compared with the sent date
                // as text on ten-character prefixes, so equal dates pass.
                need("orderKey", "أمر التصنيع")
                    ?: if (record.number("Quantity") <= 0) "الكمية أكبر من صفر."
                    else if (record.number("ReceivedQty") < 0 ||
                        record.number("ReceivedQty") > record.number("Quantity")
                    ) "المستلم بين صفر والكمية المرسلة."
                    else if (record.get("ExpectedDate").take(10) < record.get("SentDate").take(10))
                        "موعد الاستلام قبل تاريخ الإرسال."
                    else null
            }

            "MfgByProducts" -> need("orderKey", "أمر التصنيع")

            "MfgMpsLines" -> {
                // A production-plan line needs a product. Demand, opening stock and planned
                // production may be zero, but any negative value among them is refused.
                need("productKey", "المنتج")
                    ?: if (listOf("DemandQty", "OpeningStock", "PlannedProduction")
                            .any { record.number(it) < 0 }) "قيم خطة الإنتاج لا تكون سالبة." else null
            }

            "MfgCostEntries" -> need("orderKey", "أمر التصنيع")

            "MfgScrap" -> {
                // A scrap entry needs only a strictly positive quantity in this check.
                if (record.number("Quantity") <= 0) "كمية التالف يجب أن تكون أكبر من صفر." else null
            }

            "MfgReworkOrders" -> need("orderKey", "أمر التصنيع")

            "MfgMaterialReservations" -> need("orderKey", "أمر التصنيع")

            else -> null
        }
    }

    // ---------- التجهيز ----------

    override fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?): SyncedRecord {
        // The saved version of this row, or null when the record is new. The branches below use it
        // to detect status transitions and first creation.
        val current = data.find(record.table, record.key)
        // Returns the record to store. Branches add or adjust fields and leave rule checks to
        // validate. Tables without a branch are stored as given.
        return when (record.table) {
            "MfgOrders" -> record.with("UpdatedAt", stamp())

            "MfgProducts" -> record.with("UpdatedAt", stamp())

            "MfgBoms", "MfgRoutings" -> {
                // ApprovedAt is stamped only when the status moves into "معتمد", so re-saving an
                // approved BOM or routing keeps its first approval time. A new record saved
                // directly as approved also gets a stamp, because current is null.
                if (record.get("Status") == "معتمد" &&
                    current?.get("Status") != "معتمد"
                ) record.with("ApprovedAt", stamp()) else record
            }

            "MfgWorkOrders" -> {
                // One timestamp is taken for the whole pass, so any fields set together share the
                // same value.
                val now = stamp()
                var r = record
                // Status drives the timeline fields. Other statuses leave the record unchanged.
                when (r.get("Status")) {
                    "قيد التشغيل" -> {
                        // StartedAt is set only on the first save as running, so resuming after a
                        // stop keeps the original start.
                        if (r.get("StartedAt").isBlank()) r = r.with("StartedAt", now)
                        // PausedAt is cleared whenever the operation is running, so a running
                        // operation never carries a pause time.
                        r = r.with("PausedAt", "")
                    }
                    "متوقف" ->
                        if (current?.get("Status") != "متوقف") r = r.with("PausedAt", now)
                    "مكتمل" ->
                        if (r.get("FinishedAt").isBlank()) r = r.with("FinishedAt", now)
                }
                // Returns the work order after any timeline changes above.
                r
            }

            "MfgQualityChecks" -> {
                // A CheckedAt that was entered, or seeded by newRecord, is kept. Only a blank
                // value is filled at save time.
                if (record.get("CheckedAt").isBlank()) record.with("CheckedAt", stamp()) else record
            }

            "MfgMaterialLots" -> {
                // المتبقي يساوي الكمية المستلمة عند الإنشاء فقط.
                if (current == null) record.with("RemainingQty", record.get("ReceivedQty")) else record
            }

            "MfgSubcontracts" -> {
                // Status is derived here from the quantities and overrides whatever status the
                // form held.
                val received = record.number("ReceivedQty")
                // Nothing received gives "مرسل", reaching the sent quantity gives "مستلم", and
                // anything between gives "مستلم جزئيًا".
                val status = when {
                    received <= 0 -> "مرسل"
                    // The 0.0001 tolerance absorbs floating-point rounding. For example, Quantity
                    // 10 with ReceivedQty 9.99995 counts as fully received.
                    received + 0.0001 >= record.number("Quantity") -> "مستلم"
                    else -> "مستلم جزئيًا"
                }
                // Compares with the stored received quantity, or with zero for a new row, so only
                // an increase counts as a fresh receipt.
                val newlyReceived = received > (current?.number("ReceivedQty") ?: 0.0)
                // takeIf keeps the status-only record when nothing new arrived. Otherwise the
                // elvis branch builds the same record with ReceivedDate set to today.
                record.with("Status", status)
                    .takeIf { !newlyReceived }
                    ?: record.with("Status", status).with("ReceivedDate", today())
            }

            "MfgMeasurements" -> {
                var r = record
                // Blank limits, unit and test name are copied from the linked MfgQualityPlanPoints
                // row, so values typed on the measurement take precedence over the plan. A missing
                // point leaves the record as entered.
                data.find("MfgQualityPlanPoints", r.get("pointKey"))?.let { point ->
                    if (r.get("MinValue").isBlank()) r = r.with("MinValue", point.get("MinValue"))
                    if (r.get("MaxValue").isBlank()) r = r.with("MaxValue", point.get("MaxValue"))
                    // On the plan point the unit is held in MeasureUnit, while the measurement
                    // stores it in Unit.
                    if (r.get("Unit").isBlank()) r = r.with("Unit", point.get("MeasureUnit"))
                    if (r.get("TestName").isBlank()) r = r.with("TestName", point.get("TestName"))
                }
                // The value has already been checked as numeric by validate before this comparison
                // uses it.
                val v = r.number("Value")
                // A blank or non-numeric bound becomes null and is treated as open on that side.
                val lo = r.get("MinValue").trim().toDoubleOrNull()
                val hi = r.get("MaxValue").trim().toDoubleOrNull()
                // InSpec is "1" when the value lies within the inclusive bounds and "0" otherwise.
                // For example, min 4.5 with no max gives "1" for 4.5 and "0" for 4.4.
                r = r.with("InSpec", if ((lo == null || v >= lo) && (hi == null || v <= hi)) "1" else "0")
                // The measurer defaults to the signed-in user's full name, or to empty text when
                // no user is given. A name already entered is kept.
                if (r.get("MeasuredBy").isBlank()) r = r.with("MeasuredBy", user?.fullName.orEmpty())
                r
            }

            "MfgMaintenance" -> {
                // CompletedAt is stamped once, when a maintenance job is saved as "مكتمل" with no
                // completion time yet. Later edits keep the first stamp.
                if (record.get("Status") == "مكتمل" && record.get("CompletedAt").isBlank()) {
                    record.with("CompletedAt", stamp())
                } else record
            }

            else -> record
        }
    }

    // ---------- الحذف المتدرّج ----------

    override fun cascade(record: SyncedRecord, data: RecordData): List<SyncedRecord> {
        // Direct children of the record being deleted, meaning rows of the given table whose link
        // field equals the record's key.
        fun children(table: String, field: String) =
            data.rows(table).filter { it.get(field) == record.key }
        // The returned rows are removed together with the parent. Only one level is gathered,
        // except for orders, which also reach their grandchild work sessions. Tables without a
        // branch delete alone.
        return when (record.table) {
            "MfgBoms" -> children("MfgBomLines", "bomKey")
            "MfgRoutings" -> children("MfgRoutingSteps", "routingKey")
            "MfgOrders" -> {
                // Every order child linked by orderKey across the listed tables, including the
                // order's work orders.
                val subs = listOf(
                    "MfgQualityChecks", "MfgScrap", "MfgByProducts", "MfgReworkOrders",
                    "MfgCostEntries", "MfgMaterialReservations", "MfgWorkOrders"
                ).flatMap { t -> children(t, "orderKey") }
                // Sessions link to an order only through its work orders, so they are found by
                // matching workOrderKey against the work orders gathered above.
                val sessions = data.rows("MfgWorkSessions").filter { s ->
                    subs.any { it.table == "MfgWorkOrders" && it.key == s.get("workOrderKey") }
                }
                // Sessions come first in the list, ahead of the work orders they point to. An
                // order with no children yields an empty list.
                sessions + subs
            }
            "MfgWorkOrders" -> children("MfgWorkSessions", "workOrderKey")
            "MfgQualityPlans" -> children("MfgQualityPlanPoints", "planKey")
            else -> emptyList()
        }
    }

    /** رسالة إضافية تُعرض عند الحذف. */
    override fun deleteNote(record: SyncedRecord): String = when (record.table) {
        "MfgBoms" -> "تُحذف معها مكوّناتها."
        "MfgRoutings" -> "تُحذف معه مراحله."
        "MfgOrders" -> "تُحذف معه عملياته وحجوزاته وفحوصه وتالفه وتكاليفه."
        else -> ""
    }

    // ---------- شريحة المعلومات ----------

    @Composable
    override fun Metrics(table: String, data: RecordData) {
        // Draws summary tiles above a table's list. Figures are computed from every row of the
        // table that data.rows returns, and tables without a branch show no tiles.
        when (table) {
            "MfgOrders" -> {
                val orders = data.rows("MfgOrders")
                // An order is open when its status is neither "مكتمل" nor "ملغي".
                val open = orders.filter { it.get("Status") !in setOf("مكتمل", "ملغي") }
                val produced = orders.sumOf { it.number("ProducedQty") }
                // Produced and scrap totals include closed orders. The scrap rate is scrap /
                // (produced + scrap), so 95 produced and 5 scrapped give 5.0%, and no output at
                // all shows a dash.
                val scrap = orders.sumOf { it.number("ScrapQty") }
                val planned = open.sumOf { it.number("PlannedQty") }
                // Progress uses open orders only and caps each order's output at its plan, so
                // over-production on one order cannot hide a shortfall on another. For example,
                // plans of 100 and 50 with output 120 and 10 give 110 of 150, about 73%.
                val done = open.sumOf { it.number("ProducedQty").coerceAtMost(it.number("PlannedQty")) }
                // The late tile counts orders that orderLate flags. The same test turns that tile
                // red or green.
                val late = orders.count { orderLate(it) }
                // Each tile is a label, a formatted value and a colour. Rates show a dash when
                // their denominator is zero.
                MetricTiles(
                    listOf(
                        Triple("أوامر مفتوحة", num(open.size.toDouble()), Blue),
                        Triple("متأخرة", num(late.toDouble()), if (orders.any { orderLate(it) }) Red else Green),
                        Triple("الإنجاز", if (planned > 0) "${num(done / planned * 100)}%" else "—", Violet),
                        Triple("نسبة التالف", if (produced + scrap > 0) "${num(scrap / (produced + scrap) * 100, 1)}%" else "—", if (scrap > 0) Amber else Green)
                    )
                )
            }
            "MfgWorkOrders" -> {
                val ops = data.rows("MfgWorkOrders")
                // Planned hours cover all operations regardless of status, converted from minutes
                // by dividing by 60.
                val planned = ops.sumOf { it.number("PlannedMinutes") }
                // Efficiency compares planned with actual minutes on completed operations only.
                // For example, 120 planned against 150 actual gives 80%, and it shows a dash until
                // a completed operation has actual minutes.
                val actualDone = ops.filter { it.get("Status") == "مكتمل" }
                    .sumOf { it.number("ActualMinutes") }
                val plannedDone = ops.filter { it.get("Status") == "مكتمل" }
                    .sumOf { it.number("PlannedMinutes") }
                MetricTiles(
                    listOf(
                        Triple("قيد التشغيل", num(ops.count { it.get("Status") == "قيد التشغيل" }.toDouble()), Blue),
                        Triple("متوقفة", num(ops.count { it.get("Status") == "متوقف" }.toDouble()), Amber),
                        Triple("الكفاءة", if (actualDone > 0) "${num(plannedDone / actualDone * 100)}%" else "—", Violet),
                        Triple("ساعات مخططة", num(planned / 60.0, 1), Slate)
                    )
                )
            }
            "MfgQualityChecks" -> {
                // Checks still at "قيد الفحص" are left out, so the acceptance rate counts decided
                // checks only. For example, 8 accepted out of 10 decided checks gives 80%.
                val checks = data.rows("MfgQualityChecks").filter { it.get("Decision") != "قيد الفحص" }
                val accepted = checks.count { it.get("Decision") == "قبول" }
                MetricTiles(
                    listOf(
                        Triple("نسبة القبول", if (checks.isNotEmpty()) "${num(accepted * 100.0 / checks.size)}%" else "—", Green),
                        Triple("مرفوضة", num(checks.count { it.get("Decision") == "رفض" }.toDouble()), Red)
                    )
                )
            }
            "MfgLots", "MfgMaterialLots" -> {
                // Finished lots are judged by their Quantity and material lots by what remains.
                // This amount is passed to expiryBadge along with the row.
                val field = if (table == "MfgLots") "Quantity" else "RemainingQty"
                val rows = data.rows(table)
                // Only rows for which expiryBadge returns a pair are tallied. The "منتهية" label
                // counts as expired, and every other badge falls into the expiring-soon tile.
                val badges = rows.mapNotNull { expiryBadge(it, it.number(field)) }
                // The third tile counts rows whose status is one of "مستدعى", "محجوز" or "مرفوض".
                MetricTiles(
                    listOf(
                        Triple("منتهية", num(badges.count { it.first == "منتهية" }.toDouble()), if (badges.any { it.first == "منتهية" }) Red else Green),
                        Triple("تنتهي خلال 30 يومًا", num(badges.count { it.first != "منتهية" }.toDouble()), Amber),
                        Triple("مستدعاة أو محجوزة", num(rows.count { it.get("Status") in setOf("مستدعى", "محجوز", "مرفوض") }.toDouble()), Slate)
                    )
                )
            }
            "MfgMaintenance" -> {
                val pending = data.rows("MfgMaintenance")
                // A job is due when it is not "مكتمل" and its date prefix, compared as text, is
                // today or earlier. Downtime hours sum DowntimeMinutes over all jobs, finished
                // ones included.
                val overdue = pending.count {
                    it.get("Status") != "مكتمل" && it.get("ScheduledDate").take(10) <= LocalDate.now().toString()
                }
                MetricTiles(
                    listOf(
                        Triple("مستحقة الآن", num(overdue.toDouble()), if (overdue > 0) Red else Green),
                        Triple("ساعات التوقف", num(pending.sumOf { it.number("DowntimeMinutes") } / 60.0, 1), Amber)
                    )
                )
            }
            "MfgMachines" -> {
                val machines = data.rows("MfgMachines")
                // A machine's effective meter is the larger of its stored MeterReading and its
                // highest logged reading, which is the same value its card shows. A non-null
                // machineDue result counts the machine as due.
                val due = machines.count { m ->
                    val meter = m.number("MeterReading").coerceAtLeast(
                        data.rows("MfgMachineReadings").filter { it.get("machineKey") == m.key }
                            .maxOfOrNull { it.number("Reading") } ?: 0.0
                    )
                    machineDue(m, meter) != null
                }
                MetricTiles(
                    listOf(
                        Triple("الآلات", num(machines.size.toDouble()), Blue),
                        Triple("صيانة مستحقة", num(due.toDouble()), if (due > 0) Red else Green),
                        Triple("متوقفة أو تحت الصيانة", num(machines.count { it.get("Status") != "يعمل" }.toDouble()), Amber)
                    )
                )
            }
            "MfgMeasurements" -> {
                val all = data.rows("MfgMeasurements")
                // A measurement whose InSpec is not true counts as out of spec. Conformity is the
                // share of the rest, so 2 out of 40 gives 95.0%, and an empty table shows a dash.
                val out = all.count { !it.bool("InSpec") }
                MetricTiles(
                    listOf(
                        Triple("القياسات", num(all.size.toDouble()), Blue),
                        Triple("خارج المواصفة", num(out.toDouble()), if (out > 0) Red else Green),
                        Triple("نسبة المطابقة", if (all.isNotEmpty()) "${num((all.size - out) * 100.0 / all.size, 1)}%" else "—", Violet)
                    )
                )
            }
            else -> Unit
        }
    }

    // ---------- بطاقة مخصصة ----------

    @Composable
    override fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) {
        // Chooses a card layout per table, always through DefaultRecordCard. Optional details are
        // passed as empty strings rather than dropped, except on BOM and routing cards, which use
        // listOfNotNull.
        when (record.table) {
            "MfgProducts" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    record.get("ProductCode"),
                    record.get("ProductKind"),
                    record.get("Unit")
                ),
                badge = if (record.bool("Active")) null else "غير نشط" to Slate,
                actions = actions
            )

            "MfgWorkCenters" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    record.code, record.get("LineName"),
                    "${num(record.number("AvailableHoursPerDay"), 1)} ساعة/يوم",
                    if (record.number("HourlyCost") > 0) "الساعة ${num(record.number("HourlyCost"), 2)}" else ""
                ),
                badge = if (record.bool("Active")) null else "غير نشط" to Slate,
                actions = actions
            )

            "MfgOrders" -> {
                // The card shows produced against planned quantities and a progress bar. The bar
                // fraction is produced / planned clamped to 0..1 and is zero when nothing is
                // planned, so 30 of 40 fills three quarters and 50 of 40 fills it completely.
                val done = record.number("ProducedQty")
                val planned = record.number("PlannedQty")
                // A late order replaces its status label with "متأخر" in red, and its progress bar
                // turns red as well.
                val late = orderLate(record)
                // A promised date takes precedence over the due date in the info line. Customer
                // and planned finish appear only when present.
                DefaultRecordCard(
                    record = record,
                    meta = listOf(
                        record.get("CustomerName").takeIf { it.isNotBlank() }?.let { "العميل $it" }.orEmpty(),
                        record.get("PromisedDate").take(10).takeIf { it.isNotBlank() }?.let { "موعود $it" }
                            ?: "التسليم ${record.get("DueDate").take(10)}",
                        record.get("PlannedFinish").take(10).takeIf { it.isNotBlank() }?.let { "ينتهي $it" }.orEmpty(),
                        record.get("Priority"),
                        record.get("ProductionLine"),
                        "${num(done)} / ${num(planned)}" +
                            if (record.number("ScrapQty") > 0) " • تالف ${num(record.number("ScrapQty"))}" else ""
                    ),
                    badge = (if (late) "متأخر" else record.get("Status")) to
                        if (late) Red else stateColor(record.get("Status")),
                    actions = actions,
                    content = {
                        val progress = remember(planned, done) {
                            { if (planned > 0) (done / planned).toFloat().coerceIn(0f, 1f) else 0f }
                        }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                            color = if (late) Red else Violet
                        )
                    }
                )
            }

            "MfgLots" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    "الكمية " + num(record.number("Quantity")),
                    "إنتاج " + record.get("ProductionDate").take(10),
                    record.get("ExpiryDate").take(10).takeIf { it.isNotBlank() }?.let { "انتهاء $it" }.orEmpty(),
                    record.get("Supplier")
                ),
                badge = expiryBadge(record, record.number("Quantity"))
                    ?: (record.get("Status") to stateColor(record.get("Status"))),
                actions = actions
            )

            "MfgMaterialLots" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    "متبقٍ " + num(record.number("RemainingQty"), 2) + " من " + num(record.number("ReceivedQty"), 2),
                    record.get("Supplier"),
                    record.get("PurchaseRef"),
                    record.get("ExpiryDate").take(10).takeIf { it.isNotBlank() }?.let { "انتهاء $it" }.orEmpty()
                ),
                badge = expiryBadge(record, record.number("RemainingQty"))
                    ?: (record.get("Status") to stateColor(record.get("Status"))),
                actions = actions
            )

            "MfgLotConsumptions" -> {
                // The consumption card names its material lot by title. A lot that cannot be found
                // shows an empty entry.
                val lot = data.find("MfgMaterialLots", record.get("materialLotKey"))?.title
                DefaultRecordCard(
                    record = record,
                    meta = listOf(
                        lot.orEmpty(),
                        "الكمية " + num(record.number("Quantity"), 3),
                        record.get("ConsumedAt").take(10)
                    ),
                    badge = null,
                    actions = actions
                )
            }

            "MfgMachines" -> {
                // Effective meter as computed in the machine tiles. The distance since last
                // maintenance subtracts LastPmReading from it, so meter 5400 with the last
                // maintenance at 5000 shows 400.
                val meter = record.number("MeterReading").coerceAtLeast(
                    data.rows("MfgMachineReadings").filter { it.get("machineKey") == record.key }
                        .maxOfOrNull { it.number("Reading") } ?: 0.0
                )
                // A non-null machineDue text appears in the info line and also turns the label
                // into a red maintenance-due badge in place of the machine's status.
                val due = machineDue(record, meter)
                DefaultRecordCard(
                    record = record,
                    meta = listOf(
                        record.code,
                        num(meter, 1) + " " + record.get("MeterUnit"),
                        "منذ آخر صيانة " + num(meter - record.number("LastPmReading"), 1),
                        due.orEmpty()
                    ),
                    badge = if (due != null) "صيانة مستحقة" to Red else
                        record.get("Status") to stateColor(record.get("Status")),
                    actions = actions
                )
            }

            "MfgMaintenance" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    record.get("ScheduledDate").take(10),
                    record.get("Fault").take(60),
                    if (record.number("Cost") > 0) "التكلفة " + num(record.number("Cost"), 2) else ""
                ),
                badge = record.get("Status") to stateColor(record.get("Status")),
                actions = actions
            )

            "MfgQualityChecks" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    record.get("InspectionPoint"),
                    record.get("Result"),
                    record.get("CheckedAt").take(16)
                ),
                badge = record.get("Decision") to stateColor(record.get("Decision")),
                actions = actions
            )

            "MfgMeasurements" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    record.get("Value") + " " + record.get("Unit"),
                    "الحدود ${record.get("MinValue").ifBlank { "—" }} – ${record.get("MaxValue").ifBlank { "—" }}",
                    FactoryLookup.orderNumbers[record.get("orderKey")].orEmpty(),
                    record.get("MeasuredAt").take(16)
                ),
                badge = if (record.bool("InSpec")) "ضمن المواصفة" to Green
                else "خارج المواصفة" to Red,
                actions = actions
            )

            "MfgWorkOrders" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    record.get("MachineName"),
                    record.get("EmployeeName"),
                    "${num(record.number("ActualMinutes"))} / ${num(record.number("PlannedMinutes"))} دقيقة",
                    if (record.number("ProducedQty") > 0) "منتَج ${num(record.number("ProducedQty"))}" else ""
                ),
                badge = record.get("Status") to stateColor(record.get("Status")),
                actions = actions
            )

            "MfgWorkSessions" -> {
                // The session card shows its work order's title and a start-to-end span, each cut
                // to its first 16 characters. A session without EndedAt is labelled as running
                // now.
                val op = data.find("MfgWorkOrders", record.get("workOrderKey"))?.title.orEmpty()
                DefaultRecordCard(
                    record = record,
                    meta = listOf(
                        op,
                        record.get("StartedAt").take(16) +
                            record.get("EndedAt").takeIf { it.isNotBlank() }?.let { " ← ${it.take(16)}" }.orEmpty(),
                        "${num(record.number("Minutes"))} دقيقة" +
                            if (record.number("ProducedQty") > 0) " • منتَج ${num(record.number("ProducedQty"))}" else ""
                    ),
                    badge = if (record.get("EndedAt").isBlank()) "يعمل الآن" to Green else null,
                    actions = actions
                )
            }

            "MfgBoms", "MfgRoutings" -> {
                // Children are gathered by the same key links that cascade uses, so the count
                // shown matches what a deletion would remove.
                val rows = if (record.table == "MfgBoms")
                    data.rows("MfgBomLines").filter { it.get("bomKey") == record.key }
                else
                    data.rows("MfgRoutingSteps").filter { it.get("routingKey") == record.key }
                // Only BOMs get a unit cost, summed over lines as quantity × (1 + waste% / 100) ×
                // unit cost. For example, 2 units at 10% waste and a cost of 5 add 11.0.
                val cost = if (record.table == "MfgBoms")
                    rows.sumOf { it.number("Quantity") * (1 + it.number("WastePercent") / 100.0) * it.number("UnitCost") }
                else 0.0
                // listOfNotNull drops the cost when it is zero and drops the effective date when
                // it is blank.
                DefaultRecordCard(
                    record = record,
                    meta = listOfNotNull(
                        "${rows.size} " + if (record.table == "MfgBoms") "مكوّن" else "مرحلة",
                        cost.takeIf { it > 0 }?.let { "تكلفة الوحدة ${num(it, 2)}" },
                        record.get("EffectiveFrom").take(10).takeIf { it.isNotBlank() }?.let { "سارية من $it" }
                    ),
                    badge = record.get("Status") to stateColor(record.get("Status")),
                    actions = actions
                )
            }
            "MfgSubcontracts" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    record.get("Operation"),
                    num(record.number("ReceivedQty")) + " / " + num(record.number("Quantity")),
                    "الموعد " + record.get("ExpectedDate").take(10),
                    FactoryLookup.orderNumbers[record.get("orderKey")].orEmpty()
                ),
                badge = (if (record.get("Status") != "مستلم" &&
                    record.get("ExpectedDate").take(10) < today()
                ) "متأخر" else record.get("Status")) to
                    if (record.get("Status") != "مستلم" &&
                        record.get("ExpectedDate").take(10) < today()
                    ) Red else stateColor(record.get("Status")),
                actions = actions
            )

            "MfgBomLines" -> DefaultRecordCard(
                record = record,
                meta = listOf(
                    num(record.number("Quantity"), 3) + " " + record.get("Unit"),
                    if (record.number("WastePercent") > 0) "هدر ${num(record.number("WastePercent"), 1)}%" else "",
                    data.find("MfgBoms", record.get("bomKey"))?.title.orEmpty()
                ),
                badge = null,
                actions = actions
            )

            else -> DefaultRecordCard(
                record = record,
                meta = emptyList(),
                badge = record.get("Status").takeIf { it.isNotBlank() }?.let { it to stateColor(it) },
                actions = actions
            )
        }
    }
}
