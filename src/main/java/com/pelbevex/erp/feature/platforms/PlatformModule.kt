/*
 * Generic record module shared by every platform, plugged into RecordModule to sort rows, create
 * and prepare records, validate them per table, hide fields, and draw cards and metric tiles. A
 * table's status field, found by statusField, drives three things: the filter options, the colored
 * badge on each card, and the status-count tiles. newRecord fills owner and creator columns for a
 * fresh record, and prepare stamps owner ids, numbers and timestamps onto a record. Field values
 * are turned into readable text by display, according to the field's kind.
 */
package com.pelbevex.erp.feature.platforms

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.FieldKind
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.RecordField
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.SyncedRecordTables
import com.pelbevex.erp.feature.platforms.trade.tradeNumber
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.normalizedNumbers
import com.pelbevex.erp.feature.records.num

// الوحدة الجنريك المشتركة بين كل المنصات (ميتا + فورم بنظام القوائم +
// بطاقة افتراضية + فلترة حالة).
internal class PlatformModule(
    private val platform: GlobalPlatform,
    private val user: AuthUser?,
) : RecordModule({ platform.color }, "لا توجد سجلات بعد.") {

    // Takes the first field in the table's spec whose name is in StatusFields and whose kind is
    // Choice. It is null when the table has no spec or no such field, which turns off filtering,
    // badges and status tiles together.
    private fun statusField(table: String): RecordField? =
        SyncedRecordTables[table]?.fields
            ?.firstOrNull { it.name in StatusFields && it.kind == FieldKind.Choice }

    // The filter key is the status field's name, and the options are its (value, label) pairs.
    override fun filterOptions(table: String): Pair<String, List<Pair<String, String>>>? =
        statusField(table)?.let { it.name to it.options }

    // Sorts newest first by CreatedAt, falling back to At when it is blank, comparing as plain
    // strings. Rows with both blank come last, and ties are ordered by title ascending.
    override fun sort(table: String, rows: List<SyncedRecord>): List<SyncedRecord> =
        rows.sortedWith(
            compareByDescending<SyncedRecord> { it["CreatedAt"].ifBlank { it["At"] } }
                .thenBy { it.title },
        )

    // Writes the current user's id into each OwnerFields field that the spec declares or the
    // record already holds, but only while that field is blank. Existing owners are never
    // overwritten.
    private fun withOwner(record: SyncedRecord): SyncedRecord {
        val id = user?.id.orEmpty()
        // With no signed-in user the record is returned unchanged.
        if (id.isBlank()) return record
        var current = record
        OwnerFields.forEach { field ->
            if ((record.spec?.field(field) != null || field in record.values) && current[field].isBlank())
                current = current.with(field, id)
        }
        return current
    }

    override fun newRecord(table: String): SyncedRecord {
        // Maps each table to its owner column; any other table gets no owner column.
        val ownerField = when (table) {
            "Ideas", "GcMedia", "GcListings" -> "OwnerId"
            "IdeasInterests" -> "PartyId"
            "GcContacts" -> "SenderId"
            "GcLocationSuggestions" -> "ProposerId"
            else -> ""
        }
        var record = SyncedRecord.create(table)
        // Without a user, the owner column is written as an empty string.
        if (ownerField.isNotBlank()) record = record.with(ownerField, user?.id.orEmpty())
        // CreatedBy is filled for tables with a number prefix even when their spec does not
        // declare the field.
        if (record.spec?.field("CreatedBy") != null || table in NumberPrefixes)
            record = record.with("CreatedBy", user?.fullName.orEmpty())
        return record
    }

    // withOwner reads the module's own user, not the user parameter.
    override fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?): SyncedRecord {
        // Owner ids are filled before number normalization, and both happen before Number and the
        // timestamps are set.
        var current = withOwner(record).normalizedNumbers()
        NumberPrefixes[current.table]?.let { prefix ->
            if (current["Number"].isBlank()) {
                // A prefix P yields a number of the form P-M followed by tradeNumber's seed: the
                // current Unix time in seconds in base 36, upper-cased, then four random base-36
                // characters so that records numbered in the same second differ.
                current = current.with("Number", tradeNumber("$prefix-M"))
            }
        }
        // UpdatedAt is refreshed on every prepare when the record already carries it or its table
        // is in this list.
        if ("UpdatedAt" in current.values || current.table in setOf(
                "Ideas",
                "FrBrands",
                "FrOpportunities",
                "FrApplications",
                "WfOrganizations",
                "WfProfiles",
                "WfJobs",
                "WfApplications",
                "IdeasInterests",
                "IdeasMilestones",
            )
        ) current = current.with("UpdatedAt", SyncedRecord.nowStamp())
        // CreatedAt is written only once, when blank and the spec opts in through stampsCreatedAt.
        if (current["CreatedAt"].isBlank() && current.spec?.stampsCreatedAt == true)
            current = current.with("CreatedAt", SyncedRecord.nowStamp())
        return current
    }

    override fun visible(field: RecordField, values: Map<String, String>): Boolean {
        // السر يظهر فقط لسجل لم يُحفظ بعد
        if (field.name == "IdeaSecret")
            // prepare always stamps UpdatedAt on Ideas, so after the first save the secret field
            // stays hidden.
            return values["UpdatedAt"].isNullOrBlank()
        return true
    }

    override fun validate(record: SyncedRecord, data: RecordData): String? {
        // A record counts as new when data has no row with its table and key; only Ideas uses
        // this.
        val created = data.find(record.table, record.key) == null
        return when (record.table) {
            "Ideas" ->
                when {
                    // The secret is demanded only on creation, with at least 10 characters after
                    // trimming.
                    created && record["IdeaSecret"].trim().length < 10 ->
                        "اكتب وصف الفكرة السري (10 أحرف على الأقل)؛ يُشفَّر في خزنة ويندوز."
                    record["Title"].trim().length < 3 -> "العنوان قصير."
                    // Publishing needs Visibility "public" and a PublicSummary of at least 30
                    // trimmed characters.
                    record["Status"] == "published" && (
                        record["Visibility"] != "public" ||
                            record["PublicSummary"].trim().length < 30
                        ) -> "النشر يتطلب ظهورًا عامًا وملخصًا عامًا من 30 حرفًا على الأقل لا يكشف السر."

                    else -> null
                }

            "FrOpportunities" -> when {
                // The range is inclusive, so both 0 and 100 pass.
                record.number("RoyaltyPercent") !in 0.0..100.0 -> "نسبة الإتاوة بين 0 و100."
                else -> null
            }

            "FrExternalPayments" ->
                if (record.number("Amount") <= 0.0) "المبلغ أكبر من صفر." else null

            "WfProfiles" -> when {
                record.int("ExperienceYears") !in 0..80 -> "سنوات الخبرة بين 0 و80."
                record["Status"] == "local_listed" && !record.bool("PublicConsent") -> "الإدراج يتطلب موافقة صاحب الملف على الإدراج."
                else -> null
            }

            "WfJobs" -> when {
                record.int("Openings") < 1 -> "عدد الشواغر واحد على الأقل."
                // A SalaryMax of zero skips the check; for example, min 500 with max 400 is
                // rejected.
                record.number("SalaryMax") > 0.0 && record.number("SalaryMax") < record.number("SalaryMin") -> "أعلى راتب لا يقل عن أدناه."
                else -> null
            }

            "WfEngagements" ->
                if (record.int("Headcount") < 1) "العدد المطلوب واحد على الأقل." else null

            "GcListings" -> when {
                record["Title"].trim().length !in 3..180 -> "العنوان من 3 إلى 180 حرفًا."
                record.number("Price") < 0.0 || record.number("AreaSqm") < 0.0 ->
                    "السعر والمساحة لا يكونان بالسالب."

                // Coordinates are range-checked only when filled in.
                record["Latitude"].isNotBlank() &&
                    record.number("Latitude") !in -90.0..90.0 -> "خط العرض بين -90 و90."

                record["Longitude"].isNotBlank() &&
                    record.number("Longitude") !in -180.0..180.0 -> "خط الطول بين -180 و180."

                else -> null
            }

            "GcContacts" ->
                if (record["Message"].trim().length !in 4..4000)
                    "الرسالة من 4 إلى 4000 حرف."
                else null

            "UnStudents" -> when {
                !record.bool("DataConsent") -> "موافقة الطالب على حفظ بياناته مطلوبة."
                // Either AdultConfirmed or GuardianConsent is enough here.
                !record.bool("AdultConfirmed") && !record.bool("GuardianConsent") ->
                    "الطالب دون 18 يحتاج موافقة ولي الأمر."

                else -> null
            }

            else -> null
        }
    }

    // Names missing from the spec return the raw value, and blank values give empty text.
    private fun display(record: SyncedRecord, name: String, data: RecordData): String? {
        val field = record.spec?.field(name) ?: return record[name]
        val value = record[name].takeIf { it.isNotBlank() } ?: return ""
        return when (field.kind) {
            // Shows the linked record's title, or nothing if it is not found in data.
            FieldKind.Link -> data.find(field.linkTable, value)?.title.orEmpty()
            FieldKind.Choice -> field.options.firstOrNull { it.first == value }?.second ?: value
            // Splits comma-separated keys, drops empty ones and maps each key to its label; for
            // example, "a, ,b" shows the labels of a and b joined by an Arabic comma.
            FieldKind.Tags -> value.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("، ") { key -> field.options.firstOrNull { it.first == key }?.second ?: key }

            FieldKind.Money -> {
                // Only an exact ".00" ending is removed, and the record's Currency is appended,
                // except for CommissionRate.
                val formatted = num(record.number(name), 2).removeSuffix(".00")
                val currency = record["Currency"].takeIf { it.isNotBlank() && name != "CommissionRate" }
                    ?.let { " $it" }
                    .orEmpty()
                "$formatted$currency"
            }

            FieldKind.Number -> num(record.number(name), 2).removeSuffix(".00")
            FieldKind.Date -> value.take(10)
            FieldKind.DateTime -> value.take(16).replace('T', ' ')
            // A true flag shows the field's label, and false shows nothing.
            FieldKind.Bool -> if (record.bool(name)) field.label else ""
            else -> value
        }
    }

    // The badge text is the option label or the raw value; it is green for values in Good, red for
    // Bad, and amber otherwise.
    private fun badgeOf(record: SyncedRecord): Pair<String, Color>? {
        val field = statusField(record.table) ?: return null
        val value = record[field.name].takeIf { it.isNotBlank() } ?: return null
        return (field.options.firstOrNull { it.first == value }?.second ?: value) to when (value) {
            in Good -> RecordPalette.green
            in Bad -> RecordPalette.red
            else -> RecordPalette.amber
        }
    }

    @Composable
    override fun Metrics(table: String, data: RecordData) {
        val rows = data.rows(table)
        // An empty table shows no tiles at all.
        if (rows.isEmpty()) return
        val field = statusField(table)
        // The first tile is the total count in the platform color, followed by at most the three
        // most frequent status values.
        val tiles = buildList {
            add(Triple("العدد", num(rows.size), platform.color))
            field?.let {
                // Rows with a blank status are counted together and labeled with a dash.
                rows.groupingBy { r -> r[field.name] }.eachCount()
                    .entries.sortedByDescending { entry -> entry.value }
                    .take(3)
                    .forEach { (value, count) ->
                        add(
                            Triple(
                                field.options.firstOrNull { it.first == value }?.second
                                    ?: value.ifBlank { "—" },
                                num(count),
                                when (value) {
                                    in Good -> RecordPalette.green
                                    in Bad -> RecordPalette.red
                                    else -> RecordPalette.amber
                                },
                            ),
                        )
                    }
            }
        }
        MetricTiles(tiles)
    }

    @Composable
    override fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) {
        // Meta lists, for each table, which field names to show on the card; each one is rendered
        // through display.
        DefaultRecordCard(
            record = record,
            meta = Meta[record.table].orEmpty().mapNotNull { display(record, it, data) },
            badge = badgeOf(record),
            actions = actions,
        )
    }
}
