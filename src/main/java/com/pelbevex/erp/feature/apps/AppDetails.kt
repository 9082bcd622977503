/*
 * Renders a collapsible details section inside a parent Column, where a centered toggle button
 * flips one saved boolean and an animated block shows the bullet points plus optional extra
 * content only while that boolean is true.
 */
package com.pelbevex.erp.feature.apps

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.AppDetails(
    points: List<String>,
    extra: (@Composable () -> Unit)? = null
) {
    // rememberSaveable keeps the flag across recomposition and configuration changes, and the
    // section starts collapsed.
    var open by rememberSaveable { mutableStateOf(false) }

    // The ColumnScope receiver is what makes align available, centering the button within the
    // parent Column.
    TextButton(
        onClick = { open = !open },
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = 6.dp)
    ) {
        Text(if (open) "إخفاء التفاصيل" else "تفاصيل التطبيق")
    }

    // Opening expands and fades in together, and closing shrinks and fades out.
    AnimatedVisibility(
        visible = open,
        enter = expandVertically() + fadeIn(),
        exit  = shrinkVertically() + fadeOut()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each string becomes its own bullet line, so an empty list shows only the extra
            // content, if any.
            points.forEach { s ->
                Text(
                    text = "• $s",
                    fontSize = 13.5.sp,
                    lineHeight = 21.sp
                )
            }
            // Extra content is placed after the bullets, and null adds nothing.
            extra?.invoke()
        }
    }
}
