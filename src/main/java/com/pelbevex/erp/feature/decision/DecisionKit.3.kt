/*
 * Three stateless Compose controls for the decision feature: a pill chip picker, a labelled switch
 * and a text field. None of them keeps its own state. Each shows the value the caller passes in
 * and reports changes through a callback, so the caller must store the new value and recompose for
 * the change to appear.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Selectable pill chips in a horizontally scrolling row. */
@Composable
fun DecChips(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Horizontal scrolling keeps every chip reachable when the options are wider than the screen.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Selection is matched by index, so duplicate labels stay distinct, and a selected value
        // outside the list (for example -1) highlights nothing.
        options.forEachIndexed { i, o ->
            val sel = i == selected
            // RoundedCornerShape(50) means 50 percent corners, which gives a pill. A click only
            // reports the index; the chip does not change until the caller passes it back as
            // selected.
            Surface(
                onClick = { onSelect(i) },
                shape = RoundedCornerShape(50),
                color = if (sel) DecInk else DecSand
            ) {
                Text(
                    o,
                    color = if (sel) MaterialTheme.colorScheme.surface else DecInk,
                    fontSize = 12.5.sp,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 13.dp, vertical = 7.dp)
                )
            }
        }
    }
}

@Composable
fun DecSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label fill the leftover width, which pushes the switch to the row's
        // right end.
        Text(label, color = DecInk, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
fun DecField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, numeric: Boolean = true) {
    OutlinedTextField(
        value = value,
        // numeric fields keep only digits and the decimal point
        onValueChange = { raw -> onChange(if (numeric) raw.filter { it.isDigit() || it == '.' } else raw) },
        modifier = modifier,
        singleLine = true, textStyle = TextStyle(color = DecInk, fontSize = 14.sp), label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
        shape = RoundedCornerShape(12.dp)
    )
}
