/*
 * The page of one work (staff) mail account, opened from the team card of the company mail page:
 * its name, address and state, a new password for it, and signing it out of all its devices
 * (POST /api/v1/mail/accounts/{id}/password and /signout). The account is read from the mail data
 * (GET /api/v1/mail, "team" or "staff").
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.runtime.MutableState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The account [memberId] of the mail data [data], from its "team" list or else its "staff" list. */
internal fun workAccountOf(data: JSONObject?, memberId: String): JSONObject? =
    listOf("team", "staff").firstNotNullOfOrNull { key ->
        data?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.firstOrNull { it.optString("id") == memberId } }
    }

/**
 * The mail data is loaded again whenever memberId changes, and the account is looked up afresh on
 * every recomposition. So name and address stay blank until the load sets data. The account
 * actions and the template card share problem and saved, which keeps one message area for the
 * whole page.
 */
@Composable
fun WorkAccountPage(graph: AppGraph, memberId: String, onBack: () -> Unit, onClosed: () -> Unit) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    LaunchedEffect(memberId) { loadMail(scope, graph, { data = it }, { problem = it }) }
    val account = workAccountOf(data, memberId)
    val name = account?.optString("name").orEmpty()
    // A blank or missing "address" falls back to "email". With neither field, or before data
    // loads, the row shows an empty string.
    val address = account?.optString("address").orEmpty().ifBlank { account?.optString("email").orEmpty() }

    // Each call clears both messages first, then shows the server's "message" or the fixed
    // fallback. The then callback runs only after a successful post, so a failed call keeps the
    // typed password and leaves the page open.
    fun post(path: String, body: JSONObject, then: () -> Unit) {
        scope.launch {
            problem = null; saved = null
            // The route joins memberId and path, so path "password" posts to
            // /api/v1/mail/accounts/{memberId}/password.
            runCatching { graph.apiClient.post("/api/v1/mail/accounts/$memberId/$path", body).body }
                .onSuccess { saved = it.optString("message").ifBlank { "تم." }; then() }
                .onFailure { problem = it.message }
        }
    }

    AccountPage(name.ifBlank { "حساب عمل" }, onBack = onBack) {
        item {
            AccountCard {
                // The default is true, so an account with no "active" key counts as active. Only
                // an explicit false shows the suspended label.
                AccountRow(null, name, value = if (account?.optBoolean("active", true) == false) "موقوف" else null, end = RowEnd.None)
                RowLine(false)
                AccountRow(null, address, end = RowEnd.None)
            }
        }
        item {
            AccountCard {
                Column(Modifier.padding(16.dp)) {
                    // take(64) caps the field: pasting 70 characters keeps the first 64.
                    OutlinedTextField(
                        value = password, onValueChange = { password = it.take(64) },
                        label = { Text("كلمة مرور جديدة (٨ أحرف فأكثر)") },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp),
                    )
                    // The button stays disabled below 8 characters, so a 7-character password
                    // cannot be sent. The field is cleared only after the server accepts the
                    // change.
                    TextButton(enabled = password.length >= 8, onClick = { post("password", JSONObject().put("password", password)) { password = "" } }) {
                        Text("تغيير كلمة المرور")
                    }
                }
                RowLine(false)
                // onClosed runs only when the sign-out post succeeds; on failure the page stays
                // and shows the error.
                AccountRow(null, "تسجيل الخروج من كل الأجهزة", end = RowEnd.None, onClick = { post("signout", JSONObject()) { onClosed() } })
            }
        }
        // The card receives the page's setters, so a template save updates the same data and
        // message lines shown below.
        item { WorkTemplateCard(graph, data, { data = it }, { saved = it }, { problem = it }) }
        problem?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) } }
        saved?.let { item { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) } }
    }
}

/**
 * A work-account template: the role it applies to and the work profile (title, duties, read-only,
 * sections, start page) that users of that role get (POST /api/v1/mail/work/templates).
 */
@Composable
private fun WorkTemplateCard(graph: AppGraph, data: JSONObject?, setData: (JSONObject?) -> Unit, setSaved: (String?) -> Unit, setProblem: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    // The form is remembered once, so typed values survive recompositions and are not reset when
    // data reloads.
    val f = remember { WorkTemplateForm() }
    val holder = remember { mutableStateOf<JSONObject?>(null) }
    // Copied on every recomposition, so the save sees the page's latest mail data rather than the
    // value from the first composition.
    holder.value = data
    val ask = remember { mutableStateOf(true) }
    val saved = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    var sectionsText by remember { mutableStateOf("") }
    AccountCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("قالب حساب العمل", fontSize = 16.sp)
            // Only these five text fields, the sections field and the read-only switch are
            // editable here. The form's other fields go to the save with their initial values.
            listOf("اسم القالب" to f.tName, "الدور" to f.role, "المسمى الوظيفي" to f.title, "المهام" to f.duties, "صفحة البداية" to f.start).forEach { (label, state) ->
                OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
            }
            OutlinedTextField(sectionsText, { sectionsText = it }, Modifier.fillMaxWidth(), label = { Text("الأقسام (فارغ = الكل)") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("قراءة فقط", Modifier.weight(1f))
                Switch(f.readOnly.value, { f.readOnly.value = it })
            }
            // Save needs a non-blank name and role. Sections split on both the ASCII comma and the
            // Arabic comma, then are trimmed, stripped of blanks and deduplicated. For example,
            // "a، b,,a" becomes {a, b}, and an empty field sets allSections to true.
            TextButton(enabled = f.tName.value.isNotBlank() && f.role.value.isNotBlank(), onClick = {
                f.sections.value = sectionsText.split(',', '،').map { it.trim() }.filter { it.isNotBlank() }.toSet()
                f.allSections.value = f.sections.value.isEmpty()
                scope.launch {
                    // The arguments are positional and many share MutableState<String>. A swapped
                    // pair still compiles, so the order must follow saveWorkAccountTemplate's
                    // parameter list.
                    saveWorkAccountTemplate(f.tName, f.title, f.duties, f.readOnly, f.allSections, f.sections, f.start, f.days, f.from, f.to, f.until,
                        f.apps, f.employeeNo, f.note, f.role, f.granted, graph, holder, ask, saved, problem)
                    // These lines run after the suspending save returns and copy its holder and
                    // messages up to the page. A blank saved text becomes null, so no empty
                    // success line is drawn.
                    setData(holder.value); setSaved(saved.value.ifBlank { null }); setProblem(problem.value)
                }
            }) { Text("حفظ القالب") }
        }
    }
}

/** The fields of a work-account template form. */
private class WorkTemplateForm {
    /**
     * Each field is its own MutableState, so the text field or switch reading it redraws on
     * change. allSections starts true and readOnly starts false.
     */
    val tName = mutableStateOf(""); val title = mutableStateOf(""); val duties = mutableStateOf("")
    val readOnly = mutableStateOf(false); val allSections = mutableStateOf(true); val sections: MutableState<Set<String>> = mutableStateOf(emptySet())
    val start = mutableStateOf(""); val days: MutableState<Set<Int>> = mutableStateOf(emptySet()); val from = mutableStateOf("")
    val to = mutableStateOf(""); val until = mutableStateOf(""); val apps: MutableState<Set<String>> = mutableStateOf(emptySet())
    val employeeNo = mutableStateOf(""); val note = mutableStateOf(""); val role = mutableStateOf("")
    val granted: MutableState<Set<String>> = mutableStateOf(emptySet())
}
