/*
 * Defines the print order table name, the status and finish choices, a rounded total helper, and
 * `fromDesign`. `fromDesign` quotes a PrintDesignDoc and copies the quote, dimensions and catalog
 * labels into a new order record. All prices go in as text.
 */
package com.pelbevex.erp.data.model

import java.util.Locale

/** طلبات تنفيذ التصميم لدى المطبعة. */
object PrintOrders {
    /**
     * Each list pairs a stored key with its displayed Arabic label.
     */
    const val TABLE = "DesignPrintOrders"

    val statuses = listOf(
        "new" to "جديد",
        "sent" to "أُرسل للمطبعة",
        "proof" to "بانتظار البروفة",
        "printing" to "قيد الطباعة",
        "ready" to "جاهز للاستلام",
        "received" to "مُستلَم",
        "cancelled" to "ملغى",
    )

    val finishes = listOf(
        "none" to "بدون",
        "gloss" to "سلوفان لامع",
        "matte" to "سلوفان مطفي",
        "spotuv" to "يو في موضعي",
        "foil" to "طباعة ذهبية / فضية",
        "emboss" to "بارز",
        "diecut" to "قص بقالب",
    )

    /** إجمالي الأمر المعروض: الكمية × سعر الوحدة + التجهيز. */
    fun total(quantity: Double, unit: Double, setup: Double): Double =
        Math.round((quantity * unit + setup) * 100.0) / 100.0

    /** سجل جاهز من عرض سعر المصمّم. */
    fun fromDesign(doc: PrintDesignDoc, name: String): SyncedRecord {
        val q = doc.quote()
        val kind = PrintDesignCatalog.kind(doc.kind)
        // Missing or zero dimensions are dropped, and whole values lose their decimals, e.g. 80.0,
        // 50.0, 12.5 → "80 × 50 × 12.5".
        val size = listOf("L", "W", "H").mapNotNull { k ->
            doc.dbl(k, 0.0).takeIf { it > 0 }
        }.joinToString(" × ") { v -> if (v % 1.0 == 0.0) v.toInt().toString() else v.toString() } + " مم"
        // Stores the catalog label when the material key is known, otherwise the raw stored value.
        val material = PrintDesignCatalog.materials.find { it.first == doc.str("Material") }?.second
            ?: doc.str("Material")
        // Locale.US keeps a dot as the decimal separator. UnitPrice holds material plus finish
        // only, without setup.
        return SyncedRecord.create(TABLE)
            .with("Name", name)
            .with("Kind", kind.title)
            .with("Size", size)
            .with("Material", material)
            .with("Quantity", q.quantity.toString())
            .with("UnitPrice", String.format(Locale.US, "%.4f", q.unitMaterialAndFinish))
            .with("Setup", String.format(Locale.US, "%.2f", q.setup))
            .with("Total", String.format(Locale.US, "%.2f", q.total))
            .with("DesignRef", doc.record.key)
            .with("Notes", "${q.colors} ألوان")
    }
}
