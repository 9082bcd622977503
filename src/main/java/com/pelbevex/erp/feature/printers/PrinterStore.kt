/*
 * Keeps the device's printers as a single JSON array string in SharedPreferences, plus one entry
 * per use that holds the id of that use's default printer. Every operation rereads the whole list
 * through all. save and remove rewrite the list and then adjust the per-use defaults.
 */
package com.pelbevex.erp.feature.printers

import android.content.Context
import org.json.JSONArray
import java.util.UUID

/**
 * تخزين الطابعات على الجهاز — JSON في SharedPreferences.
 */
object PrinterStore {
    private const val KEY = "list"

    private fun prefs(c: Context) = c.getSharedPreferences("pelbevex_printers", Context.MODE_PRIVATE)

    /**
     * Any parse failure returns an empty list instead of throwing.
     */
    fun all(c: Context): List<PrinterDef> = runCatching {
        val a = JSONArray(prefs(c).getString(KEY, "[]"))
        List(a.length()) { PrinterDef.from(a.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun save(c: Context, p: PrinterDef) {
        // Removing the same id first lets save replace an existing printer, which then moves to
        // the end of the list.
        val list = all(c).filter { it.id != p.id } + p
        prefs(c).edit().putString(KEY, JSONArray(list.map { it.toJson() }).toString()).apply()
        // كل استخدام لهذه الطابعة بلا طابعة افتراضية يأخذها افتراضية.
        p.uses.forEach { u -> if (defaultFor(c, u) == null) setDefault(c, u, p.id) }
    }

    fun remove(c: Context, id: String) {
        val list = all(c).filter { it.id != id }
        prefs(c).edit().putString(KEY, JSONArray(list.map { it.toJson() }).toString()).apply()
        // أي استخدام كانت هذه طابعته الافتراضية يُفرَّغ.
        PrinterUses.forEach { u ->
            if (prefs(c).getString("default:$u", "") == id)
                prefs(c).edit().remove("default:$u").apply()
        }
    }

    /**
     * Default entries are keyed "default:" followed by the use name, and remove and defaultFor
     * read these same keys.
     */
    fun setDefault(c: Context, use: String, id: String) =
        prefs(c).edit().putString("default:$use", id).apply()

    fun defaultFor(c: Context, use: String): PrinterDef? {
        val id = prefs(c).getString("default:$use", "") ?: return null
        return all(c).firstOrNull { it.id == id }
    }

    /** معرّف قصير من أول 8 محارف من UUID عشوائي. */
    fun newId(): String = UUID.randomUUID().toString().take(8)
}
