/*
 * Turns the page loaded in a WebView into a multi-page PDF file and reports the outcome to a
 * suspended caller. After loading ends, a delayed task measures the view at the fixed page width
 * and lays it out at full content height. It then draws the view slice by slice onto PdfDocument
 * pages and writes them to the file. The shared done flag, also set by the cancellation handler,
 * makes the task skip all work once the job has ended. The Result is handed to finish with the
 * scope, continuation and WebView.
 */
package com.pelbevex.erp.feature.templates

import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ========== Renders the loaded page into a paged PDF file once loading has finished ==========
internal class PdfWebViewClient(
    private val done: Ref.BooleanRef,
    private val pageWidth: Int,
    private val pageHeight: Int?,
    private val file: File,
    private val scope: CoroutineScope,
    private val cont: CancellableContinuation<File>,
    private val web: WebView
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        view.postDelayed({
            if (done.element) return@postDelayed
            val r = try {
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        pageWidth,
                        View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                // Content height is the largest of the measured height and the scaled content
                // height, and never below 200 px.
                val contentH = maxOf(
                    view.measuredHeight,
                    maxOf((view.contentHeight * view.scale).toInt(), 200)
                )
                val pageH = pageHeight ?: contentH
                // Example: pageHeight 1000 and content 2500 give totalH 2500 and three pages,
                // while a null pageHeight makes one page exactly as tall as the content.
                val totalH = maxOf(contentH, pageH)
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        pageWidth,
                        View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(totalH, View.MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, pageWidth, totalH)
                val doc = PdfDocument()
                try {
                    // Number of pages needed to cover the whole content height
                    val pages = (((totalH + pageH - 1) / pageH).coerceAtLeast(1))
                    for (i in 0 until pages) {
                        val pi = PdfDocument.PageInfo.Builder(
                            pageWidth,
                            pageH,
                            i + 1
                        ).create()
                        val p = doc.startPage(pi)
                        try {
                            p.canvas.drawColor(Color.WHITE)
                            p.canvas.save()
                            p.canvas.clipRect(0, 0, pageWidth, pageH)
                            // Shifting up by i page heights puts the i-th slice of the view into
                            // the clipped page area.
                            p.canvas.translate(0f, -(i * pageH).toFloat())
                            view.draw(p.canvas)
                            p.canvas.restore()
                        } finally {
                            doc.finishPage(p)
                        }
                    }
                    FileOutputStream(file).use { out -> doc.writeTo(out) }
                } finally {
                    doc.close()
                }
                // A missing or empty file becomes a failure through error, which the catch below
                // turns into Result.failure.
                if (file.isFile && file.length() > 0L) Result.success(
                    file
                ) else error("تعذّر إنشاء ملف PDF.")
            } catch (t: Throwable) {
                Result.failure(t)
            }
            finish(done, scope, cont, web, r)
        }, 180)
    }
}

/**
 * Ends the conversion once: marks it done, frees the WebView on the main thread and hands the
 * result to the waiting caller. A later call (a cancellation that raced the task) does nothing.
 */
private fun finish(done: Ref.BooleanRef, scope: CoroutineScope, cont: CancellableContinuation<File>, web: WebView, r: Result<File>) {
    if (done.element) return
    done.element = true
    scope.launch(kotlinx.coroutines.Dispatchers.Main) { runCatching { web.destroy() } }
    if (cont.isActive) cont.resumeWith(r)
}
