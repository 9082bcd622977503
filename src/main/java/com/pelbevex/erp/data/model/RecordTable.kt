/*
 * Describes one ERP table that syncs as generic records: its fields, code prefix, creation
 * stamping and how records are titled, with a lookup of a field definition by name.
 */
package com.pelbevex.erp.data.model

/** A table in the ERP that syncs as generic records. */
data class RecordTable(
    val name: String,
    val title: String,
    val singular: String,
    val fields: List<RecordField>,
    /** Prefix for record codes; blank by default. */
    val codePrefix: String = "",
    /** Whether records of this table are stamped with their creation time. */
    val stampsCreatedAt: Boolean = false,
    val namedByKey: Boolean = false,
    /** How a record from this table is titled; defaults to its Name, or its code when that is blank. */
    val titleOf: (SyncedRecord) -> String = { it.get("Name").ifBlank { it.code } }
) {
    // Scans in list order and compares names exactly, so with duplicate names the earlier field
    // wins; returns null when no field matches.
    fun field(name: String) = fields.firstOrNull { it.name == name }
}
