/*
 * Adapts the InventoryBrands table to the generic RecordModule hooks: a Kind filter,
 * Arabic-collated name order, a name-uniqueness check, whitespace cleanup and the card for each
 * row. validate compares against the rows RecordData holds for the table, while prepare only
 * rewrites three text fields and leaves the rest untouched.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.runtime.Composable
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.BrandCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.isActiveBrand
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.RecordPalette
import java.text.Collator
import java.util.Locale

// Record module for the InventoryBrands table.

internal object BrandsModule : RecordModule(accentColor = { brandAccent }, emptyHint = "لا توجد ماركات أو شركات بعد.") {

    // The table argument is ignored; filtering is keyed on the Kind field using the catalog's
    // value/label pairs.
    override fun filterOptions(table: String): Pair<String, List<Pair<String, String>>> {
        return "Kind" to BrandCatalog.kinds
    }

    override fun sort(table: String, rows: List<SyncedRecord>): List<SyncedRecord> {
        // An Arabic-locale Collator orders names by Arabic alphabet rules rather than raw code
        // points; trimming stops leading spaces from moving a row.
        val collator = Collator.getInstance(Locale("ar"))
        return rows.sortedWith { a, b -> collator.compare(a.get("Name").trim(), b.get("Name").trim()) }
    }

    override fun validate(record: SyncedRecord, data: RecordData): String? {
        val name = record.get("Name").trim()
        if (name.isBlank()) return "اكتب اسم الماركة أو الشركة."

        // Names must be unique among the other rows, ignoring case and surrounding spaces.
        val taken = data.rows("InventoryBrands").any {
            // Skipping the record's own key lets an edited row keep its name; saving "Nike" while
            // another row holds " nike " is rejected.
            it.key != record.key && it.get("Name").trim().equals(name, ignoreCase = true)
        }
        return if (taken) "«$name» موجودة في القائمة." else null
    }

    override fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?): SyncedRecord {
        // Runs of inner whitespace collapse to one space, so "Acme   Co" is stored as "Acme Co";
        // the other fields are only trimmed.
        return record.with("Name", record.get("Name").trim().replace(Regex("\\s+"), " "))
            .with("EnglishName", record.get("EnglishName").trim())
            .with("Company", record.get("Company").trim())
    }

    @Composable
    override fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) {
        val kind = BrandCatalog.kinds.firstOrNull { it.first == record.get("Kind") }?.second ?: "ماركة"
        // listOfNotNull drops blank optional fields, so the card shows no empty entries.
        val meta = listOfNotNull(
            kind,
            record.get("EnglishName").takeIf { it.isNotBlank() },
            record.get("Company").takeIf { it.isNotBlank() }?.let { "الشركة: $it" },
            record.get("Country").takeIf { it.isNotBlank() }
        )
        DefaultRecordCard(
            record, meta,
            if (record.isActiveBrand()) "نشط" to RecordPalette.green else "موقوف" to RecordPalette.slate,
            actions
        )
    }
}
