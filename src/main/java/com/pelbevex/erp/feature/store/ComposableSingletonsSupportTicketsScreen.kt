/*
 * Holds fixed composable lambdas as singletons, built once so the screen can reuse the same
 * instances across recompositions instead of creating new ones.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * ⚡ كاش الـ Lambdas الجامدة.
 */

object ComposableSingletonsSupportTicketsScreen {
    /**
     * Bold 20sp title text.
     */
    internal val titleLambda: @Composable (() -> Unit) = { Text("المشكلات والبلاغات", fontSize = 20.sp, fontWeight = FontWeight.Bold) }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts such as this Arabic text.
     */
    internal val backIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع")
    }

    internal val refreshIconLambda: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, "تحديث")
    }

    /**
     * Uses the package-level muted colour at 14sp.
     */
    internal val mutedTextLambda: @Composable () -> Unit = {
        Text(
            "اكتب ردك للعميل؛ يظهر له تحت رسالته في التطبيق",
            color = Muted,
            fontSize = 14.sp
        )
    }
}
