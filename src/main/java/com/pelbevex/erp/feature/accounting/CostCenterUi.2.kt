/*
 * Builds the cost-centre dropdown entries and formats amounts for display. Each entry reports its
 * choice through onChange and closes the menu through the shared open flag. money shows values
 * near zero as a dash and negative values in parentheses.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.CostCenter
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Items of the cost centre dropdown: an empty choice unless a value is required,
// then one item per cost centre with its name and its non-blank code and kind.
@Composable
private fun dropdownItemsContent(
    required: Boolean,
    onChange: (String) -> Unit,
    list: List<CostCenter>,
    open: MutableState<Boolean>,
) {
    if (!required) {
        DropdownMenuItem(
            text = { Text("— None —") },
            onClick = { onChange(""); open.value = false },
        )
    }
    list.forEach { c ->
        DropdownMenuItem(
            text = {
                Column {
                    Text(c.name, fontWeight = FontWeight.SemiBold)
                    // If both the code and the kind are blank, this line is empty.
                    Text(
                        listOf(c.code, c.kind).filter { it.isNotBlank() }.joinToString(" • "),
                        fontSize = 11.5.sp,
                        color = purchaseMuted,
                    )
                }
            },
            onClick = { onChange(c.name); open.value = false },
        )
    }
}

private fun money(v: Double): String =
    when {
        // Values such as 0.004 or -0.004 show as "—".
        kotlin.math.abs(v) < 0.005 -> "—"
        // For example, -12.5 becomes "(" + FinFormat.money(12.5) + ")".
        v < 0 -> "(${FinFormat.money(-v)})"
        else -> FinFormat.money(v)
    }
