/*
 * Builds a PDF of barcode labels for one product and hands it to the Android print framework. The
 * framework calls onLayout first, which replaces the shared layout field using the paper size
 * chosen in the dialog and reports the page count. onWrite then reads that same layout, draws each
 * page through drawBarcodePage and streams the finished PdfDocument to the destination descriptor.
 */
package com.pelbevex.erp.feature.supply

import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.pelbevex.erp.data.model.Product
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/** يبني ملف PDF لملصقات الباركود ويسلّمه لحوار الطباعة في أندرويد. */
internal class BarcodePrintAdapter(
    private val product: Product,
    private val settings: BarcodePrintSettings,
    private val type: BarcodeSymbology,
    private val job: BarcodePrintJob,
) : PrintDocumentAdapter() {
    companion object {
        /** حد انحراف مقاسات الورق (ملم) بين الإعداد والورق المحدّد في حوار الطباعة. */
        private const val PAPER_MATCH_TOLERANCE_MM = 3f
    }
    /**
     * Starting layout taken from the settings alone; onLayout always replaces it.
     */
    private var layout: BarcodeSheetLayout = barcodeSheetLayout(settings)

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
        if (cancellationSignal?.isCanceled == true) { callback.onLayoutCancelled(); return }
        // A missing media size falls back to the settings-only layout.
        layout = newAttributes?.mediaSize?.let { media ->
            val wMm = media.widthMils / 1000f * 25.4f; val hMm = media.heightMils / 1000f * 25.4f
            // Checks that both paper dimensions are within 3 mm of the configured label, since
            // mils convert to millimetres via inches, for example 8268 mils gives about 210 mm.
            val fitsLabel = abs(wMm - settings.labelWidthMm) < PAPER_MATCH_TOLERANCE_MM && abs(hMm - settings.labelHeightMm) < PAPER_MATCH_TOLERANCE_MM
            // A labels setup on much larger paper is laid out as an A4 sheet on that paper: with a
            // 50×25 mm label, 210 mm paper exceeds 90 mm and switches.
            if (settings.sheet == BarcodeSheet.LABELS && !fitsLabel && (wMm > settings.labelWidthMm * 1.8f || hMm > settings.labelHeightMm * 1.8f)) barcodeSheetLayout(settings.copy(sheet = BarcodeSheet.A4), wMm, hMm)
            else if (settings.sheet == BarcodeSheet.LABELS) barcodeSheetLayout(settings)
            else barcodeSheetLayout(settings, wMm, hMm)
        } ?: barcodeSheetLayout(settings)
        // Skipped positions take up slots, so skip 3 plus copies 10 at 24 per page gives
        // ceil(13/24) = 1, and zero still yields one page.
        val pageCount = ceil((job.skip + job.copies).toFloat() / layout.perPage).toInt().coerceAtLeast(1)
        callback.onLayoutFinished(PrintDocumentInfo.Builder("PELBEVEX-${product.code}.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build(), true)
    }

    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback) {
        val output = destination ?: return callback.onWriteFailed("تعذر الوصول إلى ملف الطباعة.")
        val pdf = PdfDocument()
        try {
            val ptPerMm = 72f / 25.4f
            // PDF units are points at 72 per inch, so 210 mm gives 595 pt, and at least 1 is kept.
            val widthPt = (layout.pageWidthMm * ptPerMm).roundToInt().coerceAtLeast(1)
            val heightPt = (layout.pageHeightMm * ptPerMm).roundToInt().coerceAtLeast(1)
            val total = job.skip + job.copies
            // Repeats onLayout's formula so the written pages match the reported count.
            val pageCount = ceil(total.toFloat() / layout.perPage).toInt().coerceAtLeast(1)
            repeat(pageCount) { pageIndex ->
                if (cancellationSignal?.isCanceled == true) { pdf.close(); callback.onWriteCancelled(); return }
                val page = pdf.startPage(PdfDocument.PageInfo.Builder(widthPt, heightPt, pageIndex + 1).create())
                page.canvas.drawColor(android.graphics.Color.WHITE)
                drawBarcodePage(page.canvas, ptPerMm, layout, pageIndex, product, type, settings, job, total)
                pdf.finishPage(page)
            }
            FileOutputStream(output.fileDescriptor).use { pdf.writeTo(it) }
            // Always reports every page, whatever ranges were requested.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (t: Throwable) { callback.onWriteFailed(t.message ?: "تعذر إنشاء ملصقات الباركود.") } finally { pdf.close() }
    }
}
