/*
 * Builds the account part of a mail compose form: a sender picker, a To field with tappable
 * address suggestions, a CC field and a subject field. Every value lives in a MutableState passed
 * in, so edits and picks land in state the caller holds, and boxes, hints and lastWord are read
 * fresh on each recomposition.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.mailComposeAccountContent(boxes: List<Box>, hints: List<Pair<String, String>>, fromState: MutableState<String>, fromMenuState: MutableState<Boolean>, toState: MutableState<String>, lastWord: String, ccState: MutableState<String>, subjectState: MutableState<String>) {
    // The Box wraps the row and the DropdownMenu together so the menu opens anchored to the sender
    // row.
    androidx.compose.foundation.layout.Box(Modifier) {
        // Tapping the row only sets fromMenuState; picking an item below writes the address and
        // closes the menu.
        AccountRow(null, "من", fromState.value, RowEnd.Updown) { fromMenuState.value = true }
        DropdownMenu(expanded = fromMenuState.value, onDismissRequest = { fromMenuState.value = false }, containerColor = MaterialTheme.colorScheme.surface) {
            boxes.forEach { b ->
                DropdownMenuItem(text = { Text(b.address) }, onClick = {
                    fromState.value = b.address
                    fromMenuState.value = false
                })
            }
        }
    }
    RowLine(false)
    PlainField(toState.value, { toState.value = it }, "إلى")
    hints.forEach { (email, name) ->
        Text("$name  $email", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clickable {
                // Insert the picked address into the To list (replace half-typed word).
                val parts = mailComposeSplit(toState.value).filter { it != lastWord }
                // The trailing ", " lets the user keep typing the next address.
                toState.value = (parts + email).joinToString(", ") + ", "
            }.padding(horizontal = 20.dp, vertical = 8.dp))
    }
    RowLine(false)
    PlainField(ccState.value, { ccState.value = it }, "نسخة")
    RowLine(false)
    // Input is cut to 200 characters, so a longer paste is truncated rather than rejected.
    PlainField(subjectState.value, { subjectState.value = it.take(200) }, "الموضوع")
}

@Composable
private fun PlainField(value: String, onChange: (String) -> Unit, label: String) {
    // The label serves as both placeholder and prefix, and the transparent colors hide the
    // container and underline.
    TextField(value, onChange, Modifier.fillMaxWidth(), placeholder = { Text(label) }, prefix = { Text(label) }, singleLine = true,
        colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
}
