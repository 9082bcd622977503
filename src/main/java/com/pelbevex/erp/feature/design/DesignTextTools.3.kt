/*
 * Private Compose helpers for design text controls: an icon with a spoken label, and a labelled
 * slider that keeps its own thumb position while passing each change to the caller.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseMuted

@Composable
private fun toggleIconContent(icon: ImageVector, label: String) {
    Icon(icon, contentDescription = label)
}

/**
 * The thumb follows remembered local state, not value, so a changed value alone does not move it
 * until reset also changes.
 */
@Composable
private fun Slide(label: String, value: Float, range: ClosedFloatingPointRange<Float>, reset: Any?, onValue: (Float) -> Unit) {
    // Local slider position is re-seeded from value whenever reset changes
    var sliderValue by remember(reset) { mutableFloatStateOf(value) }
    Column {
        Text(label, color = purchaseMuted, fontSize = 12.5.sp)
        // Local state is set before onValue, so the thumb moves even if the caller ignores the
        // callback.
        Slider(value = sliderValue, onValueChange = { sliderValue = it; onValue(it) }, valueRange = range)
    }
}
