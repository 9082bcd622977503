/*
 * Builds a click handler that passes a reply's text to share.
 */
package com.pelbevex.erp.feature.ai

import android.content.Context

internal fun ShareReply(
    context: Context,
    line: AiChatLine
) : () -> Unit {
    return { share(context, line.text) }
}
