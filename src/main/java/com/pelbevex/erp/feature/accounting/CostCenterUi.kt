/*
 * A read-only dropdown for picking a cost center code from CostCenters.active, showing the name of
 * the current code. The parent owns the selection: it passes the code in as value, receives picks
 * through onChange, and null means no center. Only the open flag is local state. With an empty
 * list the menu never opens and a hint to add centers from settings appears.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.feature.purchases.PurchaseMuted

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CostCenterField(
    value: String,
    onChange: (String?) -> Unit,
    modifier: Modifier = Modifier,
    required: Boolean = false,
) {
    // Remembered so the open flag survives recomposition, but it resets when the field leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    val list = CostCenters.active
    // A blank code shows empty text so the placeholder appears; otherwise the name comes from
    // CostCenters.nameOf.
    val shown = if (value.isBlank()) "" else CostCenters.nameOf(value)

    // The guard keeps open false while the list is empty, so there is no empty popup.
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { if (list.isNotEmpty()) open = it },
        modifier = modifier
    ) {
        val fieldShape = RoundedCornerShape(12.dp)
        // The field takes no typing, so onValueChange does nothing and the only way to change the
        // value is the menu.
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            enabled = false,
            singleLine = true,
            shape = fieldShape,
            label = {
                Text(
                    if (required) "مركز التكلفة (مطلوب)" else "مركز التكلفة"
                )
            },
            placeholder = {
                Text(
                    if (list.isEmpty()) "لا مراكز بعد" else "بدون مركز",
                    color = PurchaseMuted
                )
            },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            // تلميح يظهر فقط عند عدم وجود أي مركز تكلفة
            supportingText = if (list.isEmpty()) {
                { Text("أضف مراكز التكلفة من الإعدادات", fontSize = 12.sp) }
            } else null,
            isError = false,
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            // لون أبيض صريح لجسم المنسدلة
            containerColor = Color.White
        ) {
            // Omitted when required, so the menu offers no way to clear a required field.
            if (!required) {
                DropdownMenuItem(text = { Text("بدون مركز", fontSize = 13.sp) }, onClick = {
                    open = false; onChange(null)
                })
            }
            // Picking an item closes the menu, then reports its code, such as onChange(c.code) for
            // the item labelled "name (code)".
            list.forEach { c ->
                DropdownMenuItem(
                    text = { Text("${c.name} (${c.code})", fontSize = 13.sp) },
                    onClick = { open = false; onChange(c.code) }
                )
            }
        }
    }
}
