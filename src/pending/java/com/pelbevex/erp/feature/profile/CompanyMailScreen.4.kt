/*
 * A Compose form lets the user create a company mail account from a name, a local part and a
 * password. Every value and flag sits in a MutableState owned by the caller, so edits here show up
 * wherever the same holders are read. The mail domain is read from the "domain" key of dataState's
 * JSON. Submitting sets busyState and launches createCompanyMailPhase2 in the caller's scope,
 * handing it the same holders.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.common.EmailSuggestBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Sheet content of the company mail account form: the name, local part and
// password fields, the validation message and the submit button.
@Composable
private fun ColumnScope.SheetContent(
    scope: CoroutineScope,
    graph: AppGraph,
    nameState: MutableState<String>,
    localState: MutableState<String>,
    dataState: MutableState<JSONObject?>,
    passwordState: MutableState<String>,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    teamAddState: MutableState<String?>,
    problemState: MutableState<String?>,
) {
    Column(
        Modifier.padding(horizontal = 20.dp, vertical = 0.dp).padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("إنشاء حساب عمل", fontSize = 19.sp, fontWeight = FontWeight.Bold)

        // Input longer than 120 characters is cut to its first 120.
        OutlinedTextField(
            value = nameState.value, onValueChange = { nameState.value = it.take(120) },
            label = { Text("الاسم الكامل") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true, shape = RoundedCornerShape(12.dp),
        )

        // onAccept does nothing, so accepting a suggestion leaves localState unchanged. domain is
        // null while dataState is null.
        EmailSuggestBox(
            query = localState.value,
            domain = dataState.value?.optString("domain"),
            onAccept = { },
            showSuggest = true,
        ) {
            // Only lowercase letters, digits and "._-" are kept in the local part.
            OutlinedTextField(
                value = localState.value, onValueChange = { v ->
                    localState.value = v.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it in "._-" }.take(30)
                },
                label = { Text("اسم الحساب") },
                suffix = { Text("@${dataState.value?.optString("domain") ?: ""}", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true, shape = RoundedCornerShape(12.dp),
            )
        }

        // The password is capped at 64 characters and shown masked. The 8-character minimum is
        // enforced only through canCreate below.
        OutlinedTextField(
            value = passwordState.value, onValueChange = { passwordState.value = it.take(64) },
            label = { Text("كلمة مرور الإيميل (٨ أحرف فأكثر)") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true, shape = RoundedCornerShape(12.dp),
        )

        // The error line takes up no space while errState is null.
        errState.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

        // For example, name "Al", local part "ab" and password "abcdefgh" with busy false enable
        // the button. A 7-character password, or busy true, disables it, which blocks a second
        // submit.
        val canCreate = !busyState.value && nameState.value.length >= 2 && localState.value.length >= 2 && passwordState.value.length >= 8
        // The lambda is rebuilt only when scope or graph changes. It captures the state holders
        // once, so callers must keep passing the same instances. Their .value is still read at
        // call time.
        val onCreateClick = remember(scope, graph) { {
            // busyState is set before launching, so the next recomposition disables the button.
            // Nothing here sets it back to false.
            busyState.value = true
            scope.launch { createCompanyMailPhase2(graph, nameState, localState, passwordState, teamAddState, scope, dataState, problemState, errState, busyState) }
        } }
        Button(
            onClick = onCreateClick,
            enabled = canCreate,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text("إنشاء الإيميل")
        }
    }
}
