/*
 * The small line controls of the sale and purchase carts: a quantity stepper (minus at one
 * removes the line), a unit chip with the units the item is sold or bought in, and a labelled
 * number pill that flags an invalid value.
 */
package com.pelbevex.erp.feature.pos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.pQty

/**
 * Stateless stepper that moves the caller's quantity in whole steps of 1.0. Minus removes the line
 * instead of lowering it once the quantity is 1 or less. For example, 2.5 goes to 1.5, while 1.0
 * or 0.5 calls onRemove. Plus has no upper limit.
 */
@Composable
fun PosQuantityStepper(quantity: Double, onQuantity: (Double) -> Unit, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { if (quantity <= 1.0) onRemove() else onQuantity(quantity - 1.0) }) { Icon(Icons.Default.Remove, "إنقاص") }
        Text(pQty(quantity), fontSize = 14.sp)
        IconButton(onClick = { onQuantity(quantity + 1.0) }) { Icon(Icons.Default.Add, "زيادة") }
    }
}

@Composable
fun PosUnitChip(unit: String, options: List<String>, onUnit: (String) -> Unit) {
    // Menu visibility is local to this chip and is not kept when the chip leaves the composition.
    var open by remember { mutableStateOf(false) }
    Box {
        // The menu opens only when there are at least two units, so with one or no options a tap
        // does nothing. A blank unit is shown as "-".
        AssistChip(onClick = { if (options.size > 1) open = true }, label = { Text(unit.ifBlank { "-" }) })
        DropdownMenu(open, { open = false }) {
            options.forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onUnit(option) }) }
        }
    }
}

/**
 * Keeps its own text, separate from the numeric value, so that an entry such as "3." is not lost
 * to reformatting while the user types.
 */
@Composable
fun PosPillNumber(
    label: String,
    value: Double,
    maxValue: Double,
    error: Boolean,
    modifier: Modifier = Modifier.width(96.dp),
    onValue: (Double) -> Unit,
) {
    val shown = if (value == 0.0) "" else pQty(value).replace(",", "")
    var text by remember { mutableStateOf(shown) }
    // The text is replaced only when the outside value really differs, with both sides compared
    // through pQty. For example, typed "3." parses to 3.0 and matches a value of 3.0, so the dot
    // stays. A value set from elsewhere, such as 5.0, overwrites the text.
    LaunchedEffect(value) { if (pQty(text.toDoubleOrNull() ?: 0.0) != pQty(value)) text = shown }
    // Letters and other signs are dropped, and empty input or a lone "." counts as 0. Unparseable
    // input such as "1.2.3" and any number above maxValue are rejected: the text stays at the last
    // accepted entry and onValue is not called.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            val clean = typed.filter { it.isDigit() || it == '.' }
            val number = if (clean.isEmpty() || clean == ".") 0.0 else clean.toDoubleOrNull() ?: return@OutlinedTextField
            if (number <= maxValue) { text = clean; onValue(number) }
        },
        modifier = modifier,
        label = { Text(label, fontSize = 11.sp) },
        isError = error,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
