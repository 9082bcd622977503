/*
 * Shows an AI answer written in light markdown: "#" headings, "-", "*" or "•" bullets and numbered
 * lines, with **bold** spans drawn in the accent colour. Other lines are plain paragraphs.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each line takes the first case that matches, in this order: blank, heading, bullet, numbered,
 * paragraph. So "# - x" is a heading and "- 1. x" is a bullet.
 */
@Composable
fun AiRichText(text: String, color: Color, accent: Color) {
    // Keyed on text, so the split is redone only when the answer changes. trimEnd also drops any
    // trailing spaces on each line.
    val lines = remember(text) { text.lines().map(String::trimEnd) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (line in lines) {
            val trimmed = line.trimStart()
            // The line must have digits, then "." or ")", then whitespace. "2) Pay" gives groups
            // "2" and "Pay". "12.5 kg" does not match, because no space follows the dot.
            val numbered = Regex("""^(\d+)[.)]\s+(.*)$""").find(trimmed)
            when {
                // Blank lines emit nothing, so the Column adds no extra gap for them.
                trimmed.isEmpty() -> Unit
                // Every leading '#' is stripped, so "## Title" and "#Title" look the same. A line
                // starting with a hashtag also becomes a heading.
                trimmed.startsWith("#") -> Text(
                    richSpans(trimmed.trimStart('#').trim(), accent),
                    color = accent, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                )
                // The marker must be followed by a space. This keeps "**bold** text" and "-5%" out
                // of the bullet case; drop(2) then removes the marker and its space.
                trimmed.startsWith("- ") || trimmed.startsWith("* ") || trimmed.startsWith("• ") -> Row {
                    Text("•", color = accent, fontSize = 15.sp, modifier = Modifier.padding(end = 8.dp))
                    Text(richSpans(trimmed.drop(2).trim(), accent), color = color, fontSize = 15.sp, lineHeight = 24.sp)
                }
                numbered != null -> Row {
                    // The number is always shown with a dot, even when the source used ")".
                    Text("${numbered.groupValues[1]}.", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp))
                    Text(richSpans(numbered.groupValues[2], accent), color = color, fontSize = 15.sp, lineHeight = 24.sp)
                }
                else -> Text(richSpans(trimmed, accent), color = color, fontSize = 15.sp, lineHeight = 24.sp)
            }
        }
    }
}

/** The line with each **bold** part in bold and [accent]. */
private fun richSpans(line: String, accent: Color): AnnotatedString = buildAnnotatedString {
    // Odd indices lie between a pair of markers. "a **b** c" splits to ["a ", "b", " c"], so "b"
    // is bold.
    val parts = line.split("**")
    parts.forEachIndexed { index, part ->
        if (index % 2 == 1 && index < parts.lastIndex) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = accent)) { append(part) }
        } else {
            // This is reached only by the last piece after an unclosed marker. "a **b" gives ["a
            // ", "b"], and the "**" is put back so the text shows as typed.
            if (index % 2 == 1) append("**")
            append(part)
        }
    }
}
