/*
 * Cancellation callback that sets the shared done flag, so a pending render skips its work, and
 * posts WebView destruction to the view's thread, ignoring any exception.
 */
package com.pelbevex.erp.feature.templates

import android.webkit.WebView

import kotlin.jvm.internal.Ref

// ========== Marks the PDF job as done and destroys the WebView on cancellation ==========
internal class PdfCancelHandler(
    private val done: Ref.BooleanRef,
    private val web: WebView
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        done.element = true
        runCatching {
            web.post {
                runCatching {
                    web.destroy()
                }
            }
        }
    }
}
