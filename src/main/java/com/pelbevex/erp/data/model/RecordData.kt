/*
 * Holds synced rows grouped by table name, treating an unknown table as empty.
 */
package com.pelbevex.erp.data.model

/** صفوف الجداول مفهرسة باسم الجدول. */
data class RecordData(val tables: Map<String, List<SyncedRecord>> = emptyMap()) {
    fun rows(table: String): List<SyncedRecord> = tables[table].orEmpty()
    /**
     * Blank keys give null; otherwise the first matching row wins.
     */
    fun find(table: String, key: String): SyncedRecord? =
        if (key.isBlank()) null else rows(table).firstOrNull { it.key == key }
    /** خالي إذا كل الجداول المذكورة فارغة. */
    fun isEmpty(vararg names: String): Boolean = names.all { rows(it).isEmpty() }
}
