/*
 * Persists barcode label print settings in one SharedPreferences file per tenant, with one key per
 * BarcodePrintSettings property. load reads every key, falling back to the matching field of a
 * freshly built default object, and clamps numbers into fixed ranges. save writes them all back
 * under the same key names, so a key renamed in one method but not the other makes that value
 * revert to its default.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context

/** تخزين محلي لكل مستأجر (مفاتيح SharedPreferences بسيطة). */
class BarcodeSettingsStore(context: Context, tenantId: String) {

    /**
     * A blank tenantId maps to the file suffix default, so every tenant without an id shares one
     * file, and MODE_PRIVATE keeps it within the app.
     */
    private val prefs = context.getSharedPreferences(
        "pelbevex_barcode_${tenantId.ifBlank { "default" }}",
        Context.MODE_PRIVATE,
    )

    fun load(): BarcodePrintSettings {
        // Fallbacks come from the no-argument constructor, so a key that was never saved yields
        // the same value as a new settings object.
        val d = BarcodePrintSettings()
        // Ranges are enforced only on read, never in save: a stored customWidthMm of 300 loads as
        // 210, and a defaultCopies of 0 loads as 1. layout becomes stacked for anything other than
        // stacked or side. A null priceSource falls back to the default, and a null customText
        // becomes empty.
        return BarcodePrintSettings(
            defaultType = BarcodeSymbology.fromWire(
                prefs.getString("defaultType", d.defaultType.wireName),
            ),
            labelSize = BarcodeLabelSize.fromKey(prefs.getString("labelSize", d.labelSize.key)),
            customWidthMm = prefs.getFloat("customWidthMm", d.customWidthMm).coerceIn(15f, 210f),
            customHeightMm = prefs.getFloat("customHeightMm", d.customHeightMm).coerceIn(10f, 297f),
            sheet = BarcodeSheet.fromKey(prefs.getString("sheet", d.sheet.key)),
            marginTopMm = prefs.getFloat("marginTopMm", d.marginTopMm).coerceIn(0f, 40f),
            marginSideMm = prefs.getFloat("marginSideMm", d.marginSideMm).coerceIn(0f, 40f),
            gapXMm = prefs.getFloat("gapXMm", d.gapXMm).coerceIn(0f, 20f),
            gapYMm = prefs.getFloat("gapYMm", d.gapYMm).coerceIn(0f, 20f),
            paddingMm = prefs.getFloat("paddingMm", d.paddingMm).coerceIn(0f, 10f),
            layout = prefs.getString("layout", d.layout)?.takeIf { it == "stacked" || it == "side" } ?: "stacked",
            barcodeHeightPercent = prefs.getInt("barcodeHeightPercent", d.barcodeHeightPercent)
                .coerceIn(20, 80),
            fontScale = prefs.getInt("fontScale", d.fontScale).coerceIn(60, 160),
            showBorder = prefs.getBoolean("showBorder", d.showBorder),
            defaultCopies = prefs.getInt("defaultCopies", d.defaultCopies).coerceIn(1, 500),
            showProductName = prefs.getBoolean("showProductName", d.showProductName),
            showBarcodeValue = prefs.getBoolean("showBarcodeValue", d.showBarcodeValue),
            showProductCode = prefs.getBoolean("showProductCode", d.showProductCode),
            showPrice = prefs.getBoolean("showPrice", d.showPrice),
            priceSource = prefs.getString("priceSource", d.priceSource) ?: d.priceSource,
            showCurrency = prefs.getBoolean("showCurrency", d.showCurrency),
            showTaxNote = prefs.getBoolean("showTaxNote", d.showTaxNote),
            showUnit = prefs.getBoolean("showUnit", d.showUnit),
            showCategory = prefs.getBoolean("showCategory", d.showCategory),
            showBrand = prefs.getBoolean("showBrand", d.showBrand),
            showProductionDate = prefs.getBoolean("showProductionDate", d.showProductionDate),
            showExpiryDate = prefs.getBoolean("showExpiryDate", d.showExpiryDate),
            showBatch = prefs.getBoolean("showBatch", d.showBatch),
            showPrintDate = prefs.getBoolean("showPrintDate", d.showPrintDate),
            customText = prefs.getString("customText", d.customText) ?: "",
        )
    }

    fun save(s: BarcodePrintSettings) {
        // All puts share one editor, and apply commits them together in memory at once while
        // writing to disk in the background, so a load right after save already sees the new
        // values.
        prefs.edit()
            .putString("defaultType", s.defaultType.wireName)
            .putString("labelSize", s.labelSize.key)
            .putFloat("customWidthMm", s.customWidthMm)
            .putFloat("customHeightMm", s.customHeightMm)
            .putString("sheet", s.sheet.key)
            .putFloat("marginTopMm", s.marginTopMm)
            .putFloat("marginSideMm", s.marginSideMm)
            .putFloat("gapXMm", s.gapXMm)
            .putFloat("gapYMm", s.gapYMm)
            .putFloat("paddingMm", s.paddingMm)
            .putString("layout", s.layout)
            .putInt("barcodeHeightPercent", s.barcodeHeightPercent)
            .putInt("fontScale", s.fontScale)
            .putBoolean("showBorder", s.showBorder)
            .putInt("defaultCopies", s.defaultCopies)
            .putBoolean("showProductName", s.showProductName)
            .putBoolean("showBarcodeValue", s.showBarcodeValue)
            .putBoolean("showProductCode", s.showProductCode)
            .putBoolean("showPrice", s.showPrice)
            .putString("priceSource", s.priceSource)
            .putBoolean("showCurrency", s.showCurrency)
            .putBoolean("showTaxNote", s.showTaxNote)
            .putBoolean("showUnit", s.showUnit)
            .putBoolean("showCategory", s.showCategory)
            .putBoolean("showBrand", s.showBrand)
            .putBoolean("showProductionDate", s.showProductionDate)
            .putBoolean("showExpiryDate", s.showExpiryDate)
            .putBoolean("showBatch", s.showBatch)
            .putBoolean("showPrintDate", s.showPrintDate)
            .putString("customText", s.customText)
            .apply()
    }
}
