/*
 * Adapts the shared record screen to marketing tables by supplying filters, sorting, field
 * visibility, edit reactions, link targets, save preparation and delete cascades, plus marketing
 * composables for metrics, cards, the SWOT overview and editor actions. Form edits pass through
 * onChange, and visible then decides which fields show. cascade and deleteNote cover the same two
 * tables, so the warning matches what deletion removes.
 */
package com.pelbevex.erp.feature.marketing

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.MarketingCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.RecordField
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordModule

object MarketingModule : RecordModule(
    accentColor = { pink },
    emptyHint = "لا توجد سجلات بعد.",
) {
    override fun filterOptions(table: String) = marketingFilter(table)

    // Done is filtered as "1" or "0" from its boolean, and every other field uses its stored
    // value.
    override fun filterValue(record: SyncedRecord, field: String) =
        if (field == "Done") if (record.bool("Done")) "1" else "0" else record[field]

    override fun sort(table: String, rows: List<SyncedRecord>) = sortRows(table, rows)

    // refKey shows only once RefType has a value, ManualActual only for the "custom" metric, and
    // LostReason only for the "lost" stage.
    override fun visible(field: RecordField, values: Map<String, String>) = when (field.name) {
        "refKey" -> !values["RefType"].isNullOrBlank()
        "ManualActual" -> values["Metric"] == "custom"
        "LostReason" -> values["Stage"] == "lost"
        else -> true
    }

    override fun onChange(table: String, name: String, value: String, values: MutableMap<String, String>) {
        if (table == "MktDeals" && name == "Stage") {
            // A new deal stage overwrites Probability with that stage's catalog value, or 10 if
            // the stage is not in the catalog.
            values["Probability"] = (MarketingCatalog.stageProbability[value] ?: 10).toString()
        }
        // Changing RefType clears refKey, so a key picked from one table is not kept against the
        // other.
        if (name == "RefType") values["refKey"] = ""
    }

    // A field's own linkTable wins. A blank one resolves from RefType, so "deal" goes to MktDeals
    // and any other value, or none, goes to MktLeads.
    override fun linkTable(field: RecordField, values: Map<String, String>) = field.linkTable.ifBlank {
        if (values["RefType"] == "deal") "MktDeals" else "MktLeads"
    }

    override fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?) = prepareForSave(record, data)

    override fun cascade(record: SyncedRecord, data: RecordData): List<SyncedRecord> {
        if (record.table != "MktLeads" && record.table != "MktDeals") return emptyList()
        val kind = if (record.table == "MktLeads") "lead" else "deal"
        // Activities are matched by both kind and key, so a lead and a deal sharing a key stay
        // apart.
        return data.rows("MktActivities").filter { it["RefType"] == kind && it["refKey"] == record.key }
    }

    override fun deleteNote(record: SyncedRecord) =
        if (record.table == "MktLeads" || record.table == "MktDeals") "تُحذف مع أنشطته ومتابعاته." else ""

    override fun overview(table: String): (@Composable (RecordData, RecordActions) -> Unit)? {
        if (table != "MktSwot") return null
        // The SWOT overview is the four-quadrant grid of MarketingScreen; a tap on an item opens it.
        return MarketingScreenSingletons.swotGridLambda
    }

    @Composable
    override fun Metrics(table: String, data: RecordData) = MetricTiles(marketingTiles(table, data))

    @Composable
    override fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) = MarketingCard(record, data, actions)

    @Composable
    override fun EditorExtra(record: SyncedRecord, isNew: Boolean, data: RecordData, actions: RecordActions) {
        // The linked actions show only for saved records and users who can manage. remember
        // rebuilds the callback only when actions changes.
        if (!isNew && actions.canManage) LinkedActions(record, data, remember(actions) { { next -> actions.open(next, true) } })
    }
}
