/*
 * Holds the per-table hooks that the shared record browser calls. They cover listing (filter,
 * sort, rows), add/delete capabilities, editor hooks for field changes, validation and save
 * fix-ups, and composable view slots. Every default reads straight from RecordData, SyncedRecord
 * or syncedRecordTables, so a subclass overrides only where its table differs.
 */
package com.pelbevex.erp.feature.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.RecordField
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.SyncedRecordTables

/**
 * Per-table variations on the shared record browser. Every method has a
 * no-op / pass-through default, so a table only overrides what it actually
 * differs on (and the rest keep the default card + the generic editor).
 */
open class RecordModule(
    private val accentColor: () -> Color,   // theme-aware accent colour
    val emptyHint: String,
) {
    /**
     * A getter that calls accentColor on every read, so the value follows theme changes instead of
     * being fixed when the module is built.
     */
    val accent: Color get() = accentColor()

    // ── Sidebar / sub-toolbar ─────────────────────────────────────────────
    /** A sub-toolbar dropdown: (label, [(value, text)]). null = no filter. */
    open fun filterOptions(table: String): Pair<String, List<Pair<String, String>>>? = null
    /**
     * By default the filter compares the record's raw stored field value, so filter option values
     * must match stored strings.
     */
    open fun filterValue(record: SyncedRecord, field: String): String = record.get(field)
    /**
     * Ignores table and sorts by title ascending; sortedBy is stable, so rows with equal titles
     * keep their input order.
     */
    open fun sort(table: String, rows: List<SyncedRecord>) = rows.sortedBy { it.title }
    open fun rows(table: String, data: RecordData) = data.rows(table)

    // ── Capabilities ──────────────────────────────────────────────────────
    open fun canAdd(table: String) = SyncedRecordTables[table]?.namedByKey != true
    /**
     * The same rule per record: a record whose spec is null can be deleted.
     */
    open fun canDelete(record: SyncedRecord) = record.spec?.namedByKey != true
    open fun newRecord(table: String): SyncedRecord = SyncedRecord.create(table)

    // ── Editor ────────────────────────────────────────────────────────────
    open fun visible(field: RecordField, values: Map<String, String>) = true
    /**
     * Hooks edit values in place, for example to derive other fields; the default leaves the map
     * unchanged.
     */
    open fun onChange(table: String, name: String, value: String, values: MutableMap<String, String>) {}
    /**
     * The default returns null for every record.
     */
    open fun validate(record: SyncedRecord, data: RecordData): String? = null
    /** Pre-save fix-up of the record. */
    open fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?): SyncedRecord = record
    /** Records deleted along with this one. */
    open fun cascade(record: SyncedRecord, data: RecordData): List<SyncedRecord> = emptyList()
    /**
     * The default note is an empty string.
     */
    open fun deleteNote(record: SyncedRecord): String = ""
    /** Overridable lookup table for a link field. */
    open fun linkTable(field: RecordField, values: Map<String, String>): String = field.linkTable

    // ── View ──────────────────────────────────────────────────────────────
    @Composable
    open fun Metrics(table: String, data: RecordData) {}
    /** A module-specific overview panel; null = no overview toggle. */
    open fun overview(table: String): (@Composable (data: RecordData, actions: RecordActions) -> Unit)? = null
    @Composable
    open fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) =
        DefaultRecordCard(record, emptyList(), null, actions)
    @Composable
    open fun EditorExtra(record: SyncedRecord, isNew: Boolean, data: RecordData, actions: RecordActions) {}
}
