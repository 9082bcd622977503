/*
 * Two composables render a field label as Text: one in the inherited style, one muted.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content shown by PlainField.
@Composable
internal fun PlainFieldLabel(label: String) {
    Text(label)
}

// Muted variant of the PlainField label, padded with two trailing spaces.
@Composable
internal fun PlainFieldMutedLabel(label: String) {
    // The color comes from the current MaterialTheme color scheme.
    Text("$label  ", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
