/*
 * Shows a modal sheet that collects the current password, a new one and its confirmation, checks
 * them locally, then asks graph.authRepository.changePassword to apply the change. Remembered
 * state holds the three field texts, the shown error and a busy flag. While busy is true, every
 * field and button is disabled. On success the fields are cleared and dismiss runs before
 * signedOut; on failure the message is shown and the form is enabled again.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.common.ErpSheetDialog

import kotlinx.coroutines.launch

@Composable
fun AccountPasswordDialog(graph: AppGraph, dismiss: () -> Unit, signedOut: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The sheet cannot be dismissed while a change is in flight.
    val close = remember(dismiss) { { if (!busy) dismiss() } }
    ErpSheetDialog(onDismissRequest = close, confirmButton = {
        TextButton(enabled = !busy, onClick = {
            if (busy) return@TextButton
            if (replacement.length !in 14..256 || replacement != confirmation || current.isBlank() || current == replacement) {
                error = "تحقق من الحالية والجديدة والتأكيد (14 حرفًا على الأقل)."
                return@TextButton
            }
            // Setting busy before the request locks the form and blocks close until the result
            // returns.
            busy = true
            scope.launch {
                val result = graph.authRepository.changePassword(current, replacement, confirmation)
                // A null exception from the Result means the change succeeded.
                val changeError = result.exceptionOrNull()
                if (changeError == null) {
                    current = ""; replacement = ""; confirmation = ""
                    // dismiss is called directly because close would refuse while busy is still
                    // true, and busy is not reset on this path.
                    dismiss()
                    signedOut()
                } else {
                    // Falls back to a fixed message when the exception has none, and resets busy
                    // so the user can retry.
                    error = changeError.message ?: "تعذر تغيير كلمة المرور"
                    busy = false
                }
            }
        }) { Text(if (busy) "جاري الحفظ…" else "حفظ وتسجيل الخروج") }
    }, dismissButton = {
        TextButton(dismiss, enabled = !busy) { Text("إلغاء") }
    }, title = {
        Text("تغيير كلمة المرور")
    }, content = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text("تتغير كلمة المرور لجميع تطبيقات حساب ERP. الحد الأدنى 14 حرفًا.")
            OutlinedTextField(current, { current = it }, enabled = !busy, label = { Text("كلمة المرور الحالية") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(replacement, { replacement = it }, enabled = !busy, label = { Text("كلمة المرور الجديدة") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(confirmation, { confirmation = it }, enabled = !busy, label = { Text("تأكيد كلمة المرور الجديدة") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // An empty error string means there is nothing to show.
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        }
    })
}
