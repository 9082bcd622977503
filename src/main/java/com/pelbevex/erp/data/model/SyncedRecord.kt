/*
 * Holds one row of any synced table as named string fields, with typed readers that fall back to
 * empty, zero or false. Table metadata such as title, field defaults and code prefix comes from
 * the SyncedRecordTables catalogue by table name. Records round-trip through JSON via toFields and
 * fromFields, and create builds a new record from the table's defaults.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Одна произвольная запись синхронизируемой таблицы. Все поля хранятся строками;
 * числа и логические значения приводятся при чтении.
 */
data class SyncedRecord(
    val table: String,
    val key: String,
    val values: Map<String, String>,
) {
    /**
     * A missing field reads as an empty string, so callers never get null here.
     */
    operator fun get(name: String): String = values[name] ?: ""

    /**
     * Trims before parsing, so " 2.5 " gives 2.5, while a missing or non-numeric value gives 0.0.
     */
    fun number(name: String): Double = values[name]?.trim()?.toDoubleOrNull() ?: 0.0

    /**
     * Truncates toward zero, so "2.9" gives 2.
     */
    fun int(name: String): Int = number(name).toInt()

    fun bool(name: String): Boolean {
        // Only "1" or "true" in any case counts as true; "yes" or a missing field gives false.
        val value = values[name]?.trim() ?: return false
        return value == "1" || value.equals("true", ignoreCase = true)
    }

    /** Код записи. */
    val code: String get() = get("Code")

    /**
     * Null when the table name is not in the catalogue.
     */
    val spec: RecordTable? get() = SyncedRecordTables[table]

    /**
     * Falls back to the record key when there is no spec or no title function.
     */
    val title: String get() = spec?.titleOf?.invoke(this) ?: key

    /**
     * Returns a new record and leaves this one unchanged; a field with the same name is replaced.
     */
    fun with(name: String, value: String): SyncedRecord = copy(values = values + (name to value))

    /** Поля записи JSON-объектом вместе с ключом. */
    fun toFields(): JSONObject = JSONObject().apply {
        put("key", key)
        for ((fieldName, value) in values) put(fieldName, value)
    }

    companion object {
        /** Восстановить запись из JSON-объекта полей; пустой ключ заменяется fallbackKey. */
        fun fromFields(table: String, fields: JSONObject, fallbackKey: String): SyncedRecord {
            val values = LinkedHashMap<String, String>()
            val keys = fields.keys()
            while (keys.hasNext()) {
                val field = keys.next()
                // "key" is skipped because it restores the record key, not a field.
                if (field == "key") continue
                val value = fields.opt(field)
                // JSON null becomes an empty string, and other values take their string form, so
                // the number 5 becomes "5".
                values[field] = if (value == null || value == JSONObject.NULL) "" else value.toString()
            }
            return SyncedRecord(table, fields.optString("key").ifBlank { fallbackKey }, values)
        }

        /** Новая запись с полями по умолчанию; для таблицы с префиксом кода даёт
         *  локальный временный Code из префикса и текущего времени. */
        fun create(table: String, key: String? = null): SyncedRecord {
            // Throws NoSuchElementException for a table name that is not in the catalogue.
            val spec = SyncedRecordTables.getValue(table)
            val values = spec.fields.associate { it.name to it.default }.toMutableMap()
            if (spec.codePrefix.isNotBlank()) {
                // Seconds since the epoch in base 36, uppercased, so 36 seconds would give the
                // prefix plus "M10".
                values["Code"] = spec.codePrefix + "M" + (System.currentTimeMillis() / 1000)
                    .toString(36).uppercase()
            }
            if (spec.stampsCreatedAt) values["CreatedAt"] = nowStamp()
            // Without a given key, takes the first 16 hex digits of a random UUID.
            return SyncedRecord(table, key ?: UUID.randomUUID().toString().replace("-", "").take(16), values)
        }

        fun nowStamp(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        fun today(): String = LocalDate.now().toString()
    }
}
