/*
 * Reads and writes a unit's brand identity, which is held as one JSON object. The object is parsed
 * from the Data column of synced rows, and its bank list is converted to and from Bank values. Its
 * non-blank fields are copied onto print designs and profiles. sample builds a preview design from
 * catalog defaults and then layers the identity over it through applyTo, so the values applyTo
 * writes are the ones that end up in the design. Readers use optString, so a missing key reads as
 * empty and is skipped rather than failing.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * هوية الوحدة: الشركة والألوان والخط ووسائل التواصل والحسابات البنكية.
 *
 * محفوظة في الجدول `DesignBrandKits` في الصف ذي المفتاح `brand`،
 * وعمودها `Data` يحمل الهوية نصّاً بصيغة JSON.
 */
object BrandKit {
    const val TABLE = "DesignBrandKits"
    const val KEY = "brand"

    /** حساب بنكي في قائمة `Banks`. */
    data class Bank(val bank: String, val iban: String, val holder: String = "")

    /** الحسابات البنكية من مفتاح `Banks` (مصفوفة أو نص JSON)، دون ما خلا من البنك والآيبان معاً. */
    fun banks(kit: JSONObject): List<Bank> = runCatching {
        /**
         * Banks may be stored as a real array or as JSON text. A missing key is parsed as "[]",
         * and any parse error makes runCatching return an empty list.
         */
        val arr = kit.optJSONArray("Banks") ?: org.json.JSONArray(kit.optString("Banks", "[]"))
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Bank(it.optString("Bank").trim(), it.optString("Iban").trim(), it.optString("Holder").trim()) }
        }.filter { it.bank.isNotBlank() || it.iban.isNotBlank() }
    }.getOrDefault(emptyList())

    /**
     * Replaces the whole Banks array, so any entry not in banks is dropped, and Holder is written
     * even when it is empty.
     */
    fun putBanks(kit: JSONObject, banks: List<Bank>) {
        kit.put("Banks", org.json.JSONArray().apply {
            banks.forEach { put(JSONObject().put("Bank", it.bank).put("Iban", it.iban).put("Holder", it.holder)) }
        })
    }

    /** نموذج فارغ بكل المفاتيح، للشاشة. */
    fun empty(company: String = ""): JSONObject = JSONObject()
        .put("Company", company)
        .put("Tagline", "")
        .put("Primary", "#1B2A41")
        .put("Secondary", "#C9A227")
        .put("Ink", "#FFFFFF")
        .put("Accent", "#E8590C")
        .put("Font", "Segoe UI")
        .put("Phone", "")
        .put("Email", "")
        .put("Website", "")
        .put("Address", "")
        .put("Social", "")
        .put("Logo", "")   // dataUrl
        .put("TaxNumber", "")
        .put("CommercialReg", "")
        .put("Banks", org.json.JSONArray())

    /** الهوية من الصفوف: الصف ذو المفتاح `brand` إن صحّ، وإلا أوّل صف. */
    fun of(rows: List<SyncedRecord>): JSONObject? =
        rows.firstOrNull { it.key == KEY }?.let(::parse) ?: rows.firstOrNull()?.let(::parse)

    /**
     * A Data value that fails to parse, or that parses to an object with no keys, gives null,
     * which lets of fall back to the first row.
     */
    fun parse(record: SyncedRecord): JSONObject? =
        runCatching { JSONObject(record.get("Data")) }.getOrNull()?.takeIf { it.length() > 0 }

    /** وسيلة التواصل الظاهرة: الموقع والهاتف إن وُجدا، وإلا البريد. */
    fun contact(kit: JSONObject): String = listOf("Website", "Phone")
        .map { kit.optString(it).trim() }.filter { it.isNotEmpty() }.joinToString("  •  ")
        .ifBlank { kit.optString("Email").trim() }

    /**
     * يدمج الهوية في تصميم مطبوع.
     *
     * كل قيمة غير فارغة في الهوية تُكتب في التصميم.
     */
    fun applyTo(design: JSONObject, kit: JSONObject) {
        // Only the colours and the font keep their key names. A blank value leaves the design's
        // existing value untouched, and Tagline is never copied.
        listOf("Primary", "Secondary", "Ink", "Font").forEach { k ->
            kit.optString(k).takeIf(String::isNotBlank)?.let { design.put(k, it) }
        }
        // Company is written to the design as Brand.
        kit.optString("Company").takeIf(String::isNotBlank)?.let { design.put("Brand", it) }
        // Logo is written to the design as LogoData.
        kit.optString("Logo").takeIf(String::isNotBlank)?.let { design.put("LogoData", it) }
        // لا تُضاف وسيلة التواصل إلى القميص والكوب.
        contact(kit).takeIf(String::isNotBlank)?.let {
            // Kind is read from the design itself, so for tshirt or mug any Contact already in the
            // design stays as it is.
            if (design.optString("Kind") !in setOf("tshirt", "mug")) design.put("Contact", it)
        }
    }

    /**
     * Uses the same non-blank rule as applyTo, but the keys keep their names, and Font, Brand and
     * contact details are not copied.
     */
    fun applyToProfile(profile: JSONObject, kit: JSONObject) {
        kit.optString("Company").takeIf(String::isNotBlank)?.let { profile.put("Company", it) }
        kit.optString("Tagline").takeIf(String::isNotBlank)?.let { profile.put("Tagline", it) }
        kit.optString("Logo").takeIf(String::isNotBlank)?.let { profile.put("Logo", it) }
        listOf("Primary", "Secondary", "Ink").forEach { k ->
            kit.optString(k).takeIf(String::isNotBlank)?.let { profile.put(k, it) }
        }
    }

    /**
     * نموذج معاينة: شكل المطبوع (`kind`) مع هوية الوحدة.
     *
     * النصوص من [PrintDesignCatalog.samples] بترتيب [PrintDesignCatalog.textKeys].
     */
    fun sample(kind: String, kit: JSONObject): JSONObject {
        val k = PrintDesignCatalog.kind(kind)
        // A kind with no sizes falls back to the literal dimensions 90, 0.5 and 50.
        val size = k.sizes.firstOrNull() ?: PrintDesignCatalog.Size("", 90.0, 0.5, 50.0)
        val d = JSONObject()
            .put("Kind", kind)
            .put("L", size.l).put("W", size.w).put("H", size.h)
            .put("Pattern", "none")
            .put("Layout", "classic")
        // Sample rows fill textKeys by position, and keys past the last row become empty: for
        // example, three rows over five keys leave the last two blank.
        PrintDesignCatalog.samples[kind]?.let { rows ->
            PrintDesignCatalog.textKeys.forEachIndexed { i, f -> d.put(f, if (i < rows.size) rows[i] else "") }
        }
        when (kind) {
            // البطاقة: اسم الشركة والهاتف من الهوية.
            "card" -> d.put("Brand", kit.optString("Company"))
                .put("Product", "الاسم").put("Subtitle", "المسمى الوظيفي")
                .put("Size", kit.optString("Phone"))
            "social" -> d.put("Product", kit.optString("Tagline").ifBlank { "عنوان المنشور" })
                .put("Subtitle", "").put("Contact", kit.optString("Social").ifBlank { contact(kit) })
            else -> Unit
        }
        // applyTo runs after the kind-specific values, so for card a non-blank Company overwrites
        // Brand again. For social, a non-blank website or phone replaces the Social value set just
        // above as Contact.
        applyTo(d, kit)
        // البطاقة تعرض الهاتف في حقل `Size`.
        if (kind == "card") d.put("Size", kit.optString("Phone"))
        return d
    }
}
