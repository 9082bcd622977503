/*
 * Compose input widgets for editing decision data. DecField is a stateless outlined single-line
 * field that can filter input to numeric characters. DecNumber keeps its own draft text on top of
 * DecField and passes only parsed doubles upward. NameField is a borderless field with a hint
 * drawn under it, and SmallIcon is a compact icon button.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.DecisionGrid

/**
 * The caller owns the text. With numeric on, typing "1a2" reports "12" and the keyboard switches
 * to decimal; with it off, text passes through unchanged.
 */
@Composable
fun DecField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    numeric: Boolean = true,
) {
    Column(modifier) {
        OutlinedTextField(
            value = value,
            // Numeric fields keep only digits, '.' and '-'.
            onValueChange = { v -> onChange(if (numeric) v.filter { it.isDigit() || it == '.' || it == '-' } else v) },
            label = { Text(label, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            singleLine = true,
            isError = false,
            keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Numeric field that keeps its own text, so partial input such as "12." stays as typed.
 * Valid numbers are reported upward on every change; the text is reset to the
 * canonical form only when [value] changes from outside. [DecisionGrid.numText]
 * gives the initial text.
 */
@Composable
fun DecNumber(
    label: String,
    value: Double,
    onValue: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is remembered without a key, so it is seeded from value only once and then
    // survives recompositions.
    var text by remember { mutableStateOf(DecisionGrid.numText(value)) }
    LaunchedEffect(value) {
        // Parsing the draft before comparing keeps equivalent text. For example, "12." parses to
        // 12.0, so a value of 12.0 leaves it alone, while an outside change to 5.0 replaces it
        // with numText(5.0).
        if (text.toDoubleOrNull() != value) text = DecisionGrid.numText(value)
    }
    // The draft is always stored, but onValue fires only when parsing succeeds. Inputs such as "",
    // "-" or "." leave the parent's value unchanged.
    DecField(
        label = label,
        value = text,
        modifier = modifier,
        onChange = { t ->
            text = t
            t.toDoubleOrNull()?.let(onValue)
        },
    )
}

/**
 * Borderless text field styled like plain text, showing [hint] while [value] is empty.
 */
@Composable
fun NameField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    bold: Boolean = true,
) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(
            color = DecInk, fontSize = if (bold) 14.5.sp else 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        ),
        modifier = modifier,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint is drawn under the inner field in the same top-start Box, so the cursor
                // appears over it.
                if (value.isEmpty()) Text(hint, color = DecMuted, fontSize = 13.sp)
                inner()
            }
        },
    )
}

@Composable
fun SmallIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    // A 34dp button holds an 18dp icon, and label serves as the content description.
    IconButton(onClick = onClick, modifier = Modifier.size(34.dp)) {
        Icon(icon, label, tint = MaterialTheme.colorScheme.outline, modifier = Modifier.size(18.dp))
    }
}
