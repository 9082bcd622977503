/*
 * Renders one chat line's text in the chat ink colour at a fixed body size.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ChatLineText(line: AiChatLine) {
    Text(
        text = line.text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp).widthIn(max = 300.dp),
        color = AiInk,
        fontSize = 15.sp,
        lineHeight = 22.sp
    )
}
