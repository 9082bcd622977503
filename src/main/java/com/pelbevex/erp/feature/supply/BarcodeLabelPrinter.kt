/*
 * Sends one product's barcode labels to the Android print framework. print chooses the value and
 * symbology and validates them. It then builds monochrome, margin-free print attributes whose
 * media size comes from the sheet setting, and hands PrintManager a BarcodePrintAdapter with
 * clamped copy and skip counts.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import com.pelbevex.erp.data.model.Product
import kotlin.math.roundToInt

object BarcodeLabelPrinter {
    fun print(
        context: Context,
        product: Product,
        settings: BarcodePrintSettings,
        job: BarcodePrintJob = BarcodePrintJob(copies = settings.defaultCopies),
    ) {
        // Uses the product code when the barcode is blank.
        val value = product.barcode.ifBlank { product.code }
        // The stored type is used only when it is non-blank and recognised by fromWire; otherwise
        // settings.defaultType applies.
        val type = BarcodeSymbology.fromWire(product.barcodeType)?.takeIf { product.barcodeType.isNotBlank() } ?: settings.defaultType
        // Any validation message is rethrown as an IllegalStateException, so an invalid value
        // stops here before the print service is called.
        BarcodeBitmapFactory.validateValue(value, type)?.let { error(it) }
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The layout is computed for every sheet, but only the LABELS case reads it.
        val layout = barcodeSheetLayout(settings)
        val attributes = PrintAttributes.Builder()
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .setMediaSize(settings.sheet.mediaSize(settings, layout))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        printManager.print(
            "PELBEVEX-${product.code}",
            BarcodePrintAdapter(
                product = product,
                settings = settings,
                type = type,
                job = job.copy(copies = job.copies.coerceIn(1, 500), skip = job.skip.coerceAtLeast(0)),
            ),
            attributes,
        )
    }

    private fun BarcodeSheet.mediaSize(settings: BarcodePrintSettings, layout: BarcodeSheetLayout): PrintAttributes.MediaSize = when (this) {
        BarcodeSheet.A4 -> PrintAttributes.MediaSize.ISO_A4
        BarcodeSheet.A5 -> PrintAttributes.MediaSize.ISO_A5
        BarcodeSheet.LETTER -> PrintAttributes.MediaSize.NA_LETTER
        BarcodeSheet.LABELS -> {
            // Orientation follows the calculated page dimensions.
            val isPortrait = layout.pageHeightMm >= layout.pageWidthMm
            val base = PrintAttributes.MediaSize(
                "PELBEVEX_${layout.pageWidthMm}_${layout.pageHeightMm}",
                "ملصق ${settings.sizeTitle}",
                mils(layout.pageWidthMm),
                mils(layout.pageHeightMm),
            )
            if (isPortrait) base.asPortrait() else base.asLandscape()
        }
    }

    /**
     * Converts millimetres to thousandths of an inch, rounded and never below 1: 50 mm gives 50 /
     * 25.4 × 1000 ≈ 1968.5, which rounds to 1969.
     */
    private fun mils(mm: Float): Int = ((mm / 25.4f) * 1000f).roundToInt().coerceAtLeast(1)
}
