/*
 * Builds two parts of an account-closure form in Compose. ReasonPicker keeps the picked suggestion
 * and the free-text note in its own remembered state, and reports their combined text upward
 * through a callback on every change. EmailConfirm holds no state: the caller stores the typed
 * text and passes it back in. Neither function checks the typed email against the expected
 * address.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Suggested closure reasons shown in the picker.
private val CLOSURE_REASON_SUGGESTIONS: List<String> = listOf(
    "لم أعد أستخدم Exampla",
    "الدفع / الأسعار غير مناسبة",
    "وجدت بديلاً أفضل",
    "ينقصني ميزة مهمة",
    "شركتي تغيّرت / مغلقة",
    "مجرد تجربة قصيرة",
    "أخرى (اكتبها بنفسك أدناه)",
)

// A picker prefilled with [CLOSURE_REASON_SUGGESTIONS] plus an optional free-text
// note. Calls [onReason] with the non-blank parts joined by " — " whenever the
// picked suggestion or the note changes.
@Composable
private fun ReasonPicker(onReason: (String) -> Unit, accent: Color) {
    // Single-select; tapping the active suggestion again clears it.
    var chosen by remember { mutableStateOf("") }
    // Both values exist only in this composition. onReason is not called on first display, so the
    // parent hears nothing until the first tap or edit.
    var note by remember { mutableStateOf("") }

    // Every row reads chosen during composition, so all rows update their sel state together after
    // a tap.
    CLOSURE_REASON_SUGGESTIONS.forEach { r ->
        val sel = chosen == r
        // chosen is set before onReason runs, so the callback gets the new selection. With chosen
        // "A" and note "n", tapping A reports "n" and tapping B reports "B — n". Clearing both
        // reports an empty string.
        Surface(
            onClick = {
                chosen = if (chosen == r) "" else r
                onReason(
                    listOf(chosen, note)
                        .filter { it.isNotBlank() }
                        .joinToString(" — ")
                )
            },
            shape = RoundedCornerShape(12.dp),
            color = if (sel) accent.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (sel) accent else MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Selection is shown by the marker, the font weight, the fill and the border, not by
            // color alone.
            Text(
                text = (if (sel) "● " else "○ ") + r,
                fontSize = 12.5.sp,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.padding(10.dp)
            )
        }
    }
    // The note is cut to 300 characters before it is stored and reported. Longer pasted text is
    // truncated, so the field never holds more than 300 characters.
    OutlinedTextField(
        value = note,
        onValueChange = {
            note = it.take(300)
            onReason(
                listOf(chosen, note)
                    .filter { it.isNotBlank() }
                    .joinToString(" — ")
            )
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("ملاحظة إضافية (اختياري)") },
        minLines = 2,
        shape = RoundedCornerShape(12.dp)
    )
}

/**
 * typed comes from the caller, which must pass each onTyped result back as typed for the field to
 * show what the user enters.
 */
@Composable
private fun EmailConfirm(email: String, typed: String, onTyped: (String) -> Unit) {
    // This label sits outside the left-to-right provider, so it follows the surrounding layout
    // direction.
    Text("للتأكيد اكتب البريد: $email", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    // The email field is always laid out left-to-right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Trimming on every change removes leading and trailing spaces at once, so the value
        // passed to onTyped never starts or ends with a space. The placeholder shows the expected
        // address.
        OutlinedTextField(
            value = typed, onValueChange = { onTyped(it.trim()) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text(email) }, shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
    }
}
