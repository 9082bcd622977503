/*
 * Declares the sustainability record tables and the yearly figures computed from their rows. Each
 * table lists its fields, and most give a summaryOf lambda that builds a row's label from a field
 * or a catalog lookup. The tables are collected into a map keyed by table name. The functions
 * below read rows from RecordData and filter them to a calendar year by the first four characters
 * of the Date text. Policy and materiality tables are keyed by catalog keys, and their listing
 * functions return one record per catalog entry, creating an unsaved record for each key that has
 * none yet.
 */
package com.pelbevex.erp.data.model

/**
 * Short alias so the field definitions can pass catalog option lists as S.quality, S.scale and so
 * on. Some summaryOf lambdas spell out SustainabilityCatalog in full instead; both refer to the
 * same object.
 */
private val S = SustainabilityCatalog


// ── Table definitions ─────────────────────────────────────────────────────────

val sustainabilityTables: Map<String, RecordTable> = listOf(
    RecordTable(
        "SusActivities", "أنشطة الانبعاثات", "نشاط",
        listOf(
            RecordField("Date", "التاريخ", FieldKind.Date, required = true),
            RecordField("factorKey", "معامل الانبعاث", FieldKind.Link, linkTable = "SusFactors", required = true),
            RecordField("Description", "الوصف"),
            RecordField("Quantity", "الكمية (بوحدة المعامل)", FieldKind.Number, required = true, default = "0"),
            RecordField("Site", "الموقع"),
            RecordField("Quality", "جودة البيانات", FieldKind.Choice, S.quality, default = "measured"),
            RecordField("Notes", "ملاحظات", FieldKind.Multiline),
        ),
        stampsCreatedAt = true,
        titleOf = { it.get("Description").ifBlank { SustainabilityCatalog.text(SustainabilityCatalog.categoryOptions, it.get("Category")) } },
    ),
    RecordTable(
        "SusFactors", "مكتبة معاملات الانبعاث", "معامل",
        listOf(
            RecordField("Name", "الاسم", required = true),
            RecordField("Category", "الفئة والنطاق", FieldKind.Choice, S.categoryOptions, default = "stationary"),
            RecordField("Unit", "الوحدة", required = true),
            RecordField("Factor", "المعامل (كغ CO2e لكل وحدة)", FieldKind.Number, default = "0"),
            RecordField("KwhPerUnit", "الطاقة (ك.و.س لكل وحدة)", FieldKind.Number, default = "0"),
            RecordField("Source", "المصدر الرسمي", FieldKind.Multiline),
            RecordField("Year", "سنة المعامل", FieldKind.Integer, default = "0"),
        ),
    ),
    RecordTable(
        "SusResources", "الطاقة والمياه والنفايات", "سجل",
        listOf(
            RecordField("Date", "التاريخ", FieldKind.Date, required = true),
            RecordField("Kind", "النوع", FieldKind.Choice, S.resourceOptions, required = true, default = "water-withdrawal"),
            RecordField("Method", "طريقة التخلص", FieldKind.Choice, S.wasteMethods),
            RecordField("Quantity", "الكمية", FieldKind.Number, required = true, default = "0"),
            RecordField("Site", "الموقع"),
            RecordField("Quality", "جودة البيانات", FieldKind.Choice, S.quality, default = "measured"),
            RecordField("Notes", "ملاحظات", FieldKind.Multiline),
        ),
        titleOf = { r -> SustainabilityCatalog.resource(r.get("Kind"))?.text ?: r.get("Kind") },
    ),
    RecordTable(
        "SusIncidents", "سجل الحوادث", "حادث",
        listOf(
            RecordField("Date", "التاريخ", FieldKind.Date, required = true),
            RecordField("Kind", "النوع", FieldKind.Choice, S.incidentOptions, default = "injury"),
            RecordField("LostDays", "أيام العمل الضائعة", FieldKind.Integer, default = "0"),
            RecordField("Person", "الشخص أو القسم"),
            RecordField("Description", "ما حدث", FieldKind.Multiline, required = true),
            RecordField("Action", "الإجراء التصحيحي", FieldKind.Multiline),
            RecordField("Closed", "أُغلق", FieldKind.Bool, default = "0"),
        ),
        titleOf = { SustainabilityCatalog.text(SustainabilityCatalog.incidentOptions, it.get("Kind")) },
    ),
    // One record per catalog policy, keyed by the catalog key.
    RecordTable(
        "SusPolicies", "السياسات", "سياسة",
        listOf(
            RecordField("Status", "الحالة", FieldKind.Choice, S.policyStatuses, default = "none"),
            RecordField("ApprovedOn", "تاريخ الاعتماد", FieldKind.Date),
            RecordField("ReviewOn", "موعد المراجعة", FieldKind.Date),
            RecordField("Owner", "المسؤول"),
            RecordField("Notes", "ملاحظات", FieldKind.Multiline),
        ),
        namedByKey = true,
        titleOf = { r -> S.policies.firstOrNull { it.first == r.key }?.second ?: r.key },
    ),
    RecordTable(
        "SusObligations", "سجل الامتثال", "متطلب",
        listOf(
            RecordField("Framework", "المعيار أو التشريع", FieldKind.Choice, S.frameworkOptions),
            RecordField("Requirement", "المتطلب", FieldKind.Multiline, required = true),
            RecordField("Authority", "الجهة"),
            RecordField("DueDate", "الموعد", FieldKind.Date),
            RecordField("Status", "الحالة", FieldKind.Choice, S.obligationStatuses, default = "open"),
            RecordField("Owner", "المسؤول"),
            RecordField("Notes", "كيف استوفي / ملاحظات", FieldKind.Multiline),
        ),
        titleOf = { it.get("Requirement") },
    ),
    // Double-materiality ratings, one record per catalog topic.
    RecordTable(
        "SusMateriality", "الأهمية المزدوجة", "موضوع",
        listOf(
            RecordField("ImpactSeverity", "شدة الأثر", FieldKind.Choice, S.scale, default = "0"),
            RecordField("ImpactLikelihood", "احتمال الأثر", FieldKind.Choice, S.scale, default = "0"),
            RecordField("FinancialMagnitude", "حجم الأثر المالي", FieldKind.Choice, S.scale, default = "0"),
            RecordField("FinancialLikelihood", "احتمال الأثر المالي", FieldKind.Choice, S.scale, default = "0"),
            RecordField("Notes", "المبررات", FieldKind.Multiline),
        ),
        namedByKey = true,
        titleOf = { r -> S.topics.firstOrNull { it.first == r.key }?.let { "${it.second} — ${it.third}" } ?: r.key },
    ),
).associateBy { it.name }

// ── Pure calculations ─────────────────────────────────────────────────────────

/** kg CO2e of one activity row: quantity × its factor. */
fun SyncedRecord.co2eKg(): Double = number("Quantity") * number("Factor")

/**
 * A row belongs to the year when its Date text starts with the year's digits. For example,
 * "2024-03-15" matches 2024. A blank date or one not starting with a four-digit year never
 * matches. emissionsByScope and energyMwh both build on this filter.
 */
fun RecordData.activitiesOf(year: Int): List<SyncedRecord> =
    rows("SusActivities").filter { it.get("Date").take(4) == year.toString() }

/** Tonnes CO2e per scope for the year, the scope taken from the row's category. */
fun RecordData.emissionsByScope(year: Int): Map<Int, Double> =
    activitiesOf(year)
        .groupBy { SustainabilityCatalog.scope(it.get("Category")) }
        .mapValues { (_, rows) -> rows.sumOf { it.co2eKg() } / 1000.0 }

/**
 * Total energy in MWh: activity rows that declare a kWh-per-unit contribute,
 * plus renewable resource rows read directly in MWh.
 */
fun RecordData.energyMwh(year: Int): Double {
    // Each activity contributes Quantity × KwhPerUnit in kWh, read from the activity row itself,
    // and the sum is divided by 1000 to get MWh. For example, 2000 units at 0.5 kWh per unit gives
    // 1000 kWh, which is 1.0 MWh. Rows with KwhPerUnit of 0 add nothing.
    val fromActivities = activitiesOf(year)
        .sumOf { it.number("Quantity") * it.number("KwhPerUnit") } / 1000.0
    // The renewable-energy resource quantities are added as they stand, with no unit conversion,
    // so they must already be entered in MWh.
    val renewable = resourceTotal(year, "energy-renewable")
    // The two parts are simply summed.
    return fromActivities + renewable
}

/** Sum of one resource kind's quantity for the year. */
fun RecordData.resourceTotal(year: Int, kind: String): Double =
    rows("SusResources")
        .filter { it.get("Date").take(4) == year.toString() && it.get("Kind") == kind }
        .sumOf { it.number("Quantity") }

/** % of the year's waste handled by a diverted method. */
fun RecordData.wasteDiversion(year: Int): Double {
    // Any resource kind whose key begins with "waste-" counts as waste. The year filter works the
    // same way as for activities.
    val waste = rows("SusResources").filter {
        it.get("Date").take(4) == year.toString() && it.get("Kind").startsWith("waste-")
    }
    // The denominator includes every waste row of the year, whether or not a disposal Method was
    // chosen.
    val total = waste.sumOf { it.number("Quantity") }
    // If no waste was recorded, or the total is zero or negative, the result is 0.0 instead of a
    // division by zero.
    if (total <= 0) return 0.0
    // Only rows whose Method is one of the catalog's diverted methods count. A blank or unlisted
    // method is treated as not diverted.
    val diverted = waste.filter { it.get("Method") in SustainabilityCatalog.divertedMethods }
    // The result is a percentage, not a fraction. For example, 30 diverted out of 120 total gives
    // 25.0.
    return diverted.sumOf { it.number("Quantity") } * 100.0 / total
}

/** Every catalog policy, stored or not; missing ones come back as new records. */
fun RecordData.policies(): List<SyncedRecord> =
    SustainabilityCatalog.policies.map { (key, _) ->
        find("SusPolicies", key) ?: SyncedRecord.create("SusPolicies", key)
    }

/** Every catalog topic, rated or not. */
fun RecordData.materialityTopics(): List<SyncedRecord> =
    SustainabilityCatalog.topics.map { (key, _, _) ->
        find("SusMateriality", key) ?: SyncedRecord.create("SusMateriality", key)
    }

/** Product of the two ratings, scaled to 100 against a maximum of 5 × 5. */
fun SyncedRecord.impactScore(): Int =
    Math.round(
        (int("ImpactSeverity") * int("ImpactLikelihood")) * 100.0 / (5 * 5)
    ).toInt()

/**
 * Works the same way as impactScore, using the financial ratings. Ratings are read as integers
 * from the Choice fields, which default to "0", so an unrated topic scores 0. For example,
 * magnitude 3 and likelihood 4 give 12 × 100 / 25 = 48. Math.round returns a Long, which is then
 * narrowed to Int.
 */
fun SyncedRecord.financialScore(): Int =
    Math.round(
        (int("FinancialMagnitude") * int("FinancialLikelihood")) * 100.0 / (5 * 5)
    ).toInt()
