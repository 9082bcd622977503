/*
 * Plugs the sustainability tables into the shared record framework. For each table it picks the
 * rows, filters and sorts them, seeds new records, checks and fills in records before saving, and
 * draws the summary tiles and per-record cards. Every override branches on the same table names
 * and falls back to plain behaviour for any other table. Both validate and prepare start from
 * normalizedNumbers(). prepare copies the chosen factor's values onto an activity, so its card can
 * show them. Materiality is judged in filterValue, Metrics and Card with the same rule: either
 * score at 50 or above.
 */
package com.pelbevex.erp.feature.sustainability

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.RecordField
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.co2eKg
import com.pelbevex.erp.data.model.emissionsByScope
import com.pelbevex.erp.data.model.energyMwh
import com.pelbevex.erp.data.model.financialScore
import com.pelbevex.erp.data.model.impactScore
import com.pelbevex.erp.data.model.materialityTopics
import com.pelbevex.erp.data.model.policies
import com.pelbevex.erp.data.model.resourceTotal
import com.pelbevex.erp.data.model.wasteDiversion
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.normalizedNumbers
import com.pelbevex.erp.feature.records.num

import java.time.LocalDate

/** The record palette under the short names the tiles and cards use. */
private val green: Color get() = RecordPalette.green
private val red: Color get() = RecordPalette.red
private val amber: Color get() = RecordPalette.amber
private val blue: Color get() = RecordPalette.blue
private val slate: Color get() = RecordPalette.slate
private val olive: Color get() = Olive

/** [num] written as an extension, as the tiles call it: 2.5.num(1) == num(2.5, 1). */
private fun Number.num(digits: Int = 0): String = num(this, digits)

/**
 * Sustainability records: emission factors, activities (including those derived
 * from purchases), resources, obligations, policies, incidents and materiality topics.
 */
object SustainabilityModule : RecordModule(
    SustainabilityModule1,
    "لا توجد سجلات بعد.",
) {
    // Option values "1", "2" and "3" are compared with the string that filterValue builds from
    // S.scope(...).toString().
    private val scopes = listOf("1" to "النطاق 1", "2" to "النطاق 2", "3" to "النطاق 3")

    // Returns the filter field and its value-label choices per table, or null when the table has
    // no filter. Names such as "Group", "Material" and "Closed" are resolved by filterValue, not
    // read straight from the record.
    override fun filterOptions(table: String): Pair<String, List<Pair<String, String>>>? = when (table) {
        "SusActivities", "SusFactors" -> "Scope" to scopes
        "SusResources" -> "Group" to listOf(
            "water" to "المياه", "waste" to "النفايات", "energy" to "الطاقة",
            "material" to "المواد", "pollution" to "التلوث")
        "SusObligations" -> "Status" to S.obligationStatuses
        "SusPolicies" -> "Status" to S.policyStatuses
        "SusMateriality" -> "Material" to listOf("1" to "جوهري", "0" to "غير جوهري")
        "SusIncidents" -> "Closed" to listOf("0" to "مفتوحة", "1" to "مغلقة")
        else -> null
    }

    // Turns a record into the value that is matched against filterOptions. "Group" becomes empty
    // when S.resource gives null, so such a record matches no group option. "Material" is "1" when
    // either score reaches 50: impact 60 with financial 10 gives "1", and 49 with 49 gives "0".
    // Any other field is read as stored.
    override fun filterValue(record: SyncedRecord, field: String): String = when (field) {
        "Scope" -> S.scope(record["Category"]).toString()
        "Group" -> S.resource(record["Kind"])?.group ?: ""
        "Material" -> if (record.impactScore() >= 50 || record.financialScore() >= 50) "1" else "0"
        "Closed" -> if (record.bool("Closed")) "1" else "0"
        else -> record[field]
    }

    // Policies and materiality topics come from RecordData helpers rather than raw table rows.
    // Metrics uses the same helpers, so the list and its tiles count the same set.
    override fun rows(table: String, data: RecordData): List<SyncedRecord> =
        when (table) {
            "SusPolicies" -> data.policies()
            "SusMateriality" -> data.materialityTopics()
            else -> data.rows(table)
        }

    // Dated tables show the newest first by comparing Date as text, which orders ISO dates
    // correctly. Obligations put status "na" last and then sort by DueDate. Within each group a
    // blank due date sorts before any date, because the empty string is smallest. Tables not
    // listed keep their incoming order.
    override fun sort(table: String, rows: List<SyncedRecord>): List<SyncedRecord> =
        when (table) {
            "SusFactors" -> rows.sortedWith(compareBy<SyncedRecord> { it["Category"] }.thenBy { it["Name"] })
            "SusActivities", "SusResources", "SusIncidents" ->
                rows.sortedByDescending { it["Date"] }
            "SusObligations" ->
                rows.sortedWith(compareBy<SyncedRecord> { if (it["Status"] == "na") 1 else 0 }.thenBy { it["DueDate"] })
            else -> rows
        }

    // Activities, resources and incidents start with today's date already filled in. Other tables
    // start empty.
    override fun newRecord(table: String): SyncedRecord {
        val record = SyncedRecord.create(table)
        return when (table) {
            "SusActivities", "SusResources", "SusIncidents" -> record.with("Date", SyncedRecord.today())
            else -> record
        }
    }

    /** Activities derived from purchases can't be removed. */
    override fun canDelete(record: SyncedRecord): Boolean =
        super.canDelete(record) && record["Origin"] != "purchases"

    // The disposal Method field is shown only while Kind starts with "waste", the same condition
    // under which validate requires it for resources.
    override fun visible(field: RecordField, values: Map<String, String>): Boolean =
        if (field.name == "Method") values["Kind"].orEmpty().startsWith("waste") else true

    // Returns null when the record may be saved, otherwise a message for the user. Activities and
    // factors gather every problem and join them with newlines into one message. The other tables
    // stop at the first failing check.
    override fun validate(record: SyncedRecord, data: RecordData): String? {
        val r = record.normalizedNumbers()
        return when (r.table) {
            "SusPolicies" ->
                if (r["Status"] == "approved" && r["ApprovedOn"].isBlank()) "اكتب تاريخ اعتماد السياسة." else null
            "SusActivities" -> {
                // Purchase-derived activities are always rejected here, so they can be neither
                // edited nor deleted on this side.
                if (r["Origin"] == "purchases")
                    "هذا النشاط محسوب من فواتير المشتريات ويُعاد احتسابه في ويندوز؛ عدّل ربط الأصناف بالمعاملات هناك."
                else {
                    // factorKey must name an existing SusFactors row. prepare repeats the same
                    // lookup to copy its values.
                    val factor = data.find("SusFactors", r["factorKey"])
                    // Only the first ten characters are parsed, so any time part after the date is
                    // ignored. A value that can't be parsed becomes null and is reported. Years
                    // before 2000 and dates later than tomorrow fail, which leaves one day of
                    // leeway.
                    val date = runCatching { LocalDate.parse(r["Date"].take(10)) }.getOrNull()
                    val problems = buildList {
                        if (factor == null) add("اختر معامل الانبعاث من المكتبة.")
                        if (r.number("Quantity") <= 0) add("الكمية أكبر من صفر.")
                        if (date == null || date.year < 2000 || date.isAfter(LocalDate.now().plusDays(1)))
                            add("التاريخ غير صحيح.")
                        // A factor of zero or less is reported only when a factor was found. The
                        // message is different when S.scope of its Category is 2.
                        if (factor != null && factor.number("Factor") <= 0)
                            add(
                                if (S.scope(factor["Category"]) == 2)
                                    "معامل كهرباء الشبكة صفر؛ أدخل معامل بلدك وسنتك من الجهة الرسمية في «مكتبة المعاملات» قبل التسجيل."
                                else
                                    "قيمة المعامل صفر؛ أدخل قيمته من مصدره الرسمي في «مكتبة المعاملات».",
                            )
                    }
                    // An empty list gives null, which means valid. A missing factor together with
                    // quantity 0 gives two lines.
                    problems.takeIf { it.isNotEmpty() }?.joinToString("\n")
                }
            }
            "SusResources" ->
                when {
                    // The waste-method check runs only once the quantity is positive, so only one
                    // problem shows at a time.
                    r.number("Quantity") <= 0 -> "الكمية أكبر من صفر."
                    r["Kind"].startsWith("waste") && r["Method"].isBlank() ->
                        "اختر طريقة التخلص من النفايات (تُحسب بها نسبة التحويل عن الطمر)."
                    else -> null
                }
            "SusFactors" -> buildList {
                // Problems are collected rather than short-circuited, so all missing fields are
                // listed together. A Factor of exactly zero passes here; it is rejected when an
                // activity uses it and is flagged on the factor's card.
                if (r["Name"].isBlank()) add("اكتب اسم المعامل (الوقود أو الطاقة أو المادة).")
                if (r["Unit"].isBlank()) add("اكتب وحدة النشاط (لتر، ك.و.س، كغ...).")
                if (r.number("Factor") < 0 || r.number("KwhPerUnit") < 0) add("المعامل لا يكون سالبًا.")
                if (r["Source"].isBlank()) add("اكتب مصدر المعامل (الجهة والسنة)؛ لا يُقبل معامل بلا مصدر.")
            }.takeIf { it.isNotEmpty() }?.joinToString("\n")
            "SusObligations" ->
                when {
                    // A blank requirement is reported before anything else. Status "done" also
                    // needs Notes.
                    r["Requirement"].isBlank() -> "اكتب المتطلب."
                    r["Status"] == "done" && r["Notes"].isBlank() ->
                        "المتطلب المستوفى يحتاج ملاحظة تبيّن كيف استوفي (أو دليلًا يُرفق من ويندوز)."
                    else -> null
                }
            "SusIncidents" ->
                when {
                    // A negative LostDays is caught first. A "lostTime" incident then needs at
                    // least one lost day.
                    r["Description"].isBlank() -> "صف الحادث."
                    r.int("LostDays") < 0 -> "الأيام الضائعة لا تكون سالبة."
                    r["Kind"] == "lostTime" && r.int("LostDays") == 0 ->
                        "الإصابة مع أيام ضائعة تحتاج عدد الأيام."
                    else -> null
                }
            else -> null
        }
    }

    // Fills in derived fields on the normalized copy and returns the record to store. An activity
    // whose factor can't be found comes back normalized but otherwise unchanged.
    override fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?): SyncedRecord {
        val r = record.normalizedNumbers()
        return when (r.table) {
            "SusActivities" -> {
                // Copy the chosen factor's values onto the activity.
                val factor = data.find("SusFactors", r["factorKey"]) ?: return r
                // Description, Origin and CreatedBy are filled only when blank, so user text and
                // the first creator survive later edits. Factor numbers are stored as
                // Double.toString strings.
                r.with("Category", factor["Category"])
                    .with("Unit", factor["Unit"])
                    .with("Factor", factor.number("Factor").toString())
                    .with("KwhPerUnit", factor.number("KwhPerUnit").toString())
                    .with("FactorSource", factor["Source"])
                    .with("Description", r["Description"].ifBlank { factor["Name"] })
                    .with("Origin", r["Origin"].ifBlank { "manual" })
                    .with("CreatedBy", r["CreatedBy"].ifBlank { user?.fullName.orEmpty() })
            }
            // Factors saved here always carry Reference "0".
            "SusFactors" -> r.with("Reference", "0")
            else -> r
        }
    }

    // Draws the summary tiles above each table's list, recounting from RecordData on every
    // composition. Date fields are cut to ten characters and compared with today's ISO string as
    // text.
    @Composable
    override fun Metrics(table: String, data: RecordData) {
        when (table) {
            "SusPolicies" -> {
                val all = data.policies()
                // A review is counted as due when ReviewOn is on or before today.
                val today = java.time.LocalDate.now().toString()
                MetricTiles(listOf(
                    Triple("معتمدة", "${all.count { it["Status"] == "approved" }} / ${all.size}", green),
                    Triple("قيد الإعداد", all.count { it["Status"] == "draft" }.toString(), amber),
                    Triple("مراجعة مستحقة", all.count { it["ReviewOn"].isNotBlank() && it["ReviewOn"].take(10) <= today }.toString(), red),
                ))
            }
            "SusObligations" -> {
                // "open" and "progress" both count as open. Overdue means open with a due date
                // strictly before today. "na" appears in no tile.
                val all = data.rows("SusObligations")
                val today = java.time.LocalDate.now().toString()
                MetricTiles(listOf(
                    Triple("مفتوحة", all.count { it["Status"] == "open" || it["Status"] == "progress" }.toString(), amber),
                    Triple("متأخرة", all.count { (it["Status"] == "open" || it["Status"] == "progress") && it["DueDate"].isNotBlank() && it["DueDate"].take(10) < today }.toString(), red),
                    Triple("مستوفاة", all.count { it["Status"] == "done" }.toString(), green),
                ))
            }
            "SusResources" -> {
                // The chosen year lives in remembered state and starts at thisYear. YearSwitch
                // writes changes back, which recomposes the tiles for that year.
                var year by remember { mutableIntStateOf(thisYear) }
                YearSwitch(year) { year = it }
                // The waste tile adds the non-hazardous and hazardous totals. Diversion is shown
                // as a percent.
                MetricTiles(listOf(
                    Triple("سحب المياه (م³)", data.resourceTotal(year, "water-withdrawal").num(1), blue),
                    Triple("استهلاك المياه (م³)", data.resourceTotal(year, "water-consumption").num(1), blue),
                    Triple("النفايات (طن)", (data.resourceTotal(year, "waste-nonhazardous") + data.resourceTotal(year, "waste-hazardous")).num(2), amber),
                    Triple("التحويل عن الطمر", "${data.wasteDiversion(year).num()}%", green),
                ))
            }
            "SusIncidents" -> {
                val all = data.rows("SusIncidents")
                // Recordable incidents, lost days and near misses count only rows whose Date
                // starts with the current year. The last tile counts every unclosed incident from
                // any year.
                val year = all.filter { it["Date"].take(4) == thisYear.toString() }
                MetricTiles(listOf(
                    Triple("حوادث مسجّلة $thisYear", year.count { S.recordable(it["Kind"]) }.toString(), red),
                    Triple("أيام عمل ضائعة", year.sumOf { it.int("LostDays") }.toString(), amber),
                    Triple("حوادث وشيكة", year.count { it["Kind"] == "nearMiss" }.toString(), blue),
                    Triple("غير مغلقة", all.count { !it.bool("Closed") }.toString(), slate),
                ))
            }
            "SusMateriality" -> {
                val all = data.materialityTopics()
                // A topic is rated when either ImpactSeverity or FinancialMagnitude is above zero.
                // It is material under the same threshold of 50 used by filterValue and Card.
                val rated = all.count { it.int("ImpactSeverity") > 0 || it.int("FinancialMagnitude") > 0 }
                val material = all.count { it.impactScore() >= 50 || it.financialScore() >= 50 }
                MetricTiles(listOf(
                    Triple("مقيَّمة", "$rated / ${all.size}", blue),
                    Triple("جوهرية", material.toString(), red),
                ))
            }
            "SusActivities", "SusFactors" -> {
                var year by remember { mutableIntStateOf(thisYear) }
                YearSwitch(year) { year = it }
                // A scope missing from the map shows as 0.0. The activities and factors tables
                // both show these emission totals with their own year choice.
                val byScope = data.emissionsByScope(year)
                MetricTiles(listOf(
                    Triple("النطاق 1 (طن CO2e)", (byScope[1] ?: 0.0).num(2), olive),
                    Triple("النطاق 2 (طن CO2e)", (byScope[2] ?: 0.0).num(2), blue),
                    Triple("النطاق 3 (طن CO2e)", (byScope[3] ?: 0.0).num(2), amber),
                    Triple("الطاقة (م.و.س)", data.energyMwh(year).num(2), green),
                ))
            }
            else -> {}
        }
    }

    // Builds one list card per record from detail strings, an optional tag of text and colour, and
    // extra content. today is read once per composition for the overdue checks.
    @Composable
    override fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) {
        val today = java.time.LocalDate.now().toString()
        when (record.table) {
            "SusActivities" -> {
                // Purchase-derived activities are tagged by origin, the rest by data quality.
                val tag = if (record["Origin"] == "purchases") "من المشتريات" to blue
                          else S.text(S.quality, record["Quality"]).substringBefore(' ') to slate
                DefaultRecordCard(record, listOf(
                    record["Date"].take(10),
                    "النطاق ${S.scope(record["Category"])}",
                    record["Site"],
                ), tag, actions) {
                    // Shows quantity, unit and factor next to co2eKg's result, so the calculation
                    // can be checked on the card.
                    Text(
                        "${record.number("Quantity").num(2)} ${record["Unit"]} × ${record.number("Factor").num(3)} = ${record.co2eKg().num(1)} كغ CO2e",
                        fontWeight = FontWeight.SemiBold, color = olive, style = MaterialTheme.typography.bodySmall)
                }
            }
            "SusFactors" -> {
                // A factor of zero or less gets a red tag, matching the activity check that
                // rejects such factors. A Year of "0" or "0.0" counts as unset and shows blank.
                val missing = record.number("Factor") <= 0
                DefaultRecordCard(record, listOf(
                    S.text(S.categoryOptions, record["Category"]), record["Unit"],
                    record["Year"].let { if (it == "0" || it == "0.0") null else it }.orEmpty(),
                ), (if (missing) "بلا قيمة" to red else null), actions) {
                    Text("${record.number("Factor").num(4)} كغ CO2e / ${record["Unit"]}",
                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    if (record["Source"].isNotBlank())
                        Text(record["Source"], color = slate, style = MaterialTheme.typography.labelSmall, maxLines = 2)
                }
            }
            "SusObligations" -> {
                // Uses the same overdue rule as the obligation tiles. Overdue forces a red tag;
                // otherwise "done" is green, "na" is slate and every other status is amber.
                val overdue = (record["Status"] == "open" || record["Status"] == "progress") &&
                    record["DueDate"].isNotBlank() && record["DueDate"].take(10) < today
                DefaultRecordCard(record, listOf(
                    record["Framework"].ifBlank { "أخرى / محلي" },
                    record["Authority"],
                    record["DueDate"].take(10).takeIf { it.isNotBlank() }?.let { "الموعد $it" }.orEmpty(),
                    record["Owner"],
                ), S.text(S.obligationStatuses, record["Status"]) to
                    if (overdue) red else when (record["Status"]) {
                        "done" -> green; "na" -> slate; else -> amber
                    },
                    actions) {
                    if (overdue) Text("تجاوز موعده.", color = red, style = MaterialTheme.typography.labelSmall)
                }
            }
            "SusPolicies" -> {
                // The framework line is the third value of the S.policies entry whose first value
                // equals the record key, or blank when none matches.
                val framework = S.policies.find { it.first == record.key }?.third.orEmpty()
                // A policy is flagged on its review day itself, unlike obligations, which turn
                // overdue only after the due date.
                val overdue = record["ReviewOn"].isNotBlank() && record["ReviewOn"].take(10) <= today
                DefaultRecordCard(record, listOf(
                    framework,
                    record["ApprovedOn"].take(10).takeIf { it.isNotBlank() }?.let { "اعتُمدت $it" }.orEmpty(),
                    record["ReviewOn"].take(10).takeIf { it.isNotBlank() }?.let { "المراجعة $it" }.orEmpty(),
                ), S.text(S.policyStatuses, record["Status"]) to
                    when (record["Status"]) { "approved" -> green; "draft" -> amber; else -> slate }, actions) {
                    if (overdue) Text("حان موعد مراجعة السياسة.", color = red, style = MaterialTheme.typography.labelSmall)
                }
            }
            "SusResources" -> DefaultRecordCard(record, listOf(
                record["Date"].take(10), record["Site"],
                record["Method"].takeIf { it.isNotBlank() }?.let { S.text(S.wasteMethods, it) }.orEmpty(),
            ), "${record.number("Quantity").num(2)} ${S.resource(record["Kind"])?.unit.orEmpty()}" to blue, actions)
            "SusIncidents" -> DefaultRecordCard(record, listOf(
                record["Date"].take(10), record["Person"],
                record.int("LostDays").takeIf { it > 0 }?.let { "$it يوم ضائع" }.orEmpty(),
            ), (if (record.bool("Closed")) "مغلق" to green else "مفتوح" to red), actions) {
                Text(record["Description"], maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
            "SusMateriality" -> {
                val impact = record.impactScore()
                val financial = record.financialScore()
                // Both scores at 50 or more give the red double tag, and one of them gives the
                // amber tag. A rated topic below both thresholds and an unrated topic each get a
                // slate tag. For example, impact 70 and financial 30 give amber.
                val tag = when {
                    impact >= 50 && financial >= 50 -> "جوهري مزدوج" to red
                    impact >= 50 || financial >= 50 -> "جوهري" to amber
                    record.int("ImpactSeverity") > 0 || record.int("FinancialMagnitude") > 0 ->
                        "غير جوهري" to slate
                    else -> "لم يُقيَّم" to slate
                }
                // The card has no detail line. The two score bars show the scores that picked the
                // tag.
                DefaultRecordCard(record, emptyList(), tag, actions) {
                    ScoreBar("الأثر", impact, olive)
                    ScoreBar("الأثر المالي", financial, blue)
                }
            }
            else -> DefaultRecordCard(record, emptyList(), null, actions)
        }
    }
}
