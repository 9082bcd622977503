/*
 * Builds the indicators board's header title and back icon as composable lambdas, each created
 * once inside a singleton object.
 */
package com.pelbevex.erp.feature.indicators

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object IndicatorsBoardSingletons {
    /**
     * Being an object property, every caller gets this same lambda instance rather than a new one
     * per use.
     */
    val headerTitle: @Composable () -> Unit = {
        Text(
            text = "لوحة المؤشرات",
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The auto-mirrored arrow flips under right-to-left layout, which suits the Arabic labels.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "رجوع")
    }
}
