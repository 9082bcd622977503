/*
 * Renders one assistant reply, switching between a thinking indicator, an error message and
 * formatted answer text as the reply's state changes. AnswerBlock only reads the AiChatLine it is
 * given and reports copy, share, retry and page-open taps through its callbacks, so the caller
 * owns every state change. Once a line is done, it adds an action row and, for successful answers,
 * chips for pages that relatedPages matches against the original question.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.ui.AiRichText
import com.pelbevex.storefront.ui.AiThinking

// The colour constants and the AnswerBlock composable, which draws a single
// assistant answer with its status, copy, share, retry and related-page chips.

// Fixed colours used by the chat answers.
private val AiAccent = Color(0xFF4338CA)
/**
 * Body colour for successful answer text.
 */
private val AiInk = Color(0xFF1F1F1F)
/**
 * Secondary tint shared by the action icons and the thinking indicator.
 */
private val AiMuted = Color(0xFF5F6368)

/* ── Message bubbles ─────────────────────────────────────────────────── */

@Composable
private fun AnswerBlock(
    line: AiChatLine,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A line is busy only before any text arrives and before it is done, so the first chunk of
        // text replaces the indicator even if the line is not yet done.
        val busy = line.text.isEmpty() && !line.done
        // The spark mark is hidden while busy, so the thinking indicator stands alone.
        if (!busy) AiSpark(22.dp)
        when {
            busy -> AiThinking(line.status, AiAccent, AiMuted)
            // Failure is checked after busy, so a failed line with empty text that is not yet done
            // still shows the indicator.
            line.failed -> Text(
                line.text,
                color = Color(0xFFB42318),
                fontSize = 15.sp,
                lineHeight = 24.sp,
            )
            else -> AiRichText(line.text, color = AiInk, accent = AiAccent)
        }
        if (line.done) {
            // Action row: copy, share and retry, then "related page" chips when
            // the question matches any pages.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Copy and share are offered only for successful answers, never for an error
                // message.
                if (!line.failed) {
                    IconButton(onCopy, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.ContentCopy, null, tint = AiMuted, modifier = Modifier.size(18.dp))
                    }
                    IconButton(onShare, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Share, null, tint = AiMuted, modifier = Modifier.size(18.dp))
                    }
                }
                // Retry needs the original question, so it is hidden when the question is blank,
                // even on failure.
                if (line.question.isNotBlank()) {
                    IconButton(onRetry, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Refresh, null, tint = AiMuted, modifier = Modifier.size(18.dp))
                    }
                }
            }
            // Keyed on line.id, the page match runs once per message instead of on every
            // recomposition.
            val pages = remember(line.id) { relatedPages(line.question) }
            if (!line.failed && pages.isNotEmpty()) {
                // Scrolls sideways so that many matches stay on one row.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each entry destructures into a route passed to onOpen and a label shown on
                    // the chip.
                    pages.forEach { (route, label) ->
                        AssistChip(
                            onClick = { onOpen(route) },
                            label = { Text("فتح $label", fontSize = 13.sp) },
                            leadingIcon = {
                                Icon(
                                    Icons.AutoMirrored.Rounded.ArrowBack,
                                    null,
                                    tint = AiAccent,
                                    modifier = Modifier.size(16.dp),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
