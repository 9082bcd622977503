/*
 * Builds a handler that copies a reply's text, then updates the shared notice state so its readers
 * recompose.
 */
package com.pelbevex.erp.feature.ai

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun CopyReply(
    context: Context,
    line: AiChatLine,
    notice: MutableState<String?>
) : () -> Unit {
    return {
        copy(context, line.text)
        notice.value = "نُسخت الإجابة"
    }
}
