/*
 * Holds two identical composable lambdas, each drawing a horizontal divider in the active scheme's
 * outlineVariant color. As object vals, each lambda is created once and reused.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Shared divider slots for the Pelbevex tab rows.
 */
public object ComposableSingletonsPelbevexTabsKt {
  internal val divider1: @Composable() () -> Unit = @Composable {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
  }

  internal val divider2: @Composable() () -> Unit = @Composable {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
  }
}
