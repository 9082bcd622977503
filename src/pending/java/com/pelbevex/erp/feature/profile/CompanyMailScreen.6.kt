/*
 * Builds a compose screen for writing new mail and replying, then sends the message through
 * OutlookGraph.send. Every field is local Compose state. When replyTo is given, it seeds the
 * recipient, the subject and a quoted body. The recipient text drives two derived values on each
 * recomposition: autocomplete hints drawn from directory, and an out-of-company warning based on
 * the first box's domain. Sending runs in a coroutine that sets busy and err around the call, and
 * invokes onSent only on success.
 */
package com.pelbevex.erp.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.Outbox
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

// Reply action shown in the read-mail top bar.
@Composable private fun MailReadReplyAction(onReply: () -> Unit) {
    // The button only forwards the tap to onReply, and the caller decides what a reply opens.
    IconButton(onClick = onReply) { Icon(Icons.AutoMirrored.Outlined.Reply, "رد") }
}

// ── إنشاء رسالة (مرسل متعدّد + اقتراح للمستلم + تحذير خارج الشركة) ─────────
@Composable private fun MailCompose(
    graph: AppGraph, boxes: List<Box>, directory: List<Pair<String, String>>, gmail: String, replyTo: Mail?,
    onBack: () -> Unit, onConnectors: () -> Unit, onSent: () -> Unit,
) {
    // Routes the system back gesture to the same onBack that the top-bar arrow uses.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // The sender defaults to the first box whose kind is "personal", otherwise the first box,
    // otherwise empty, so a box list without a personal entry still preselects something.
    var from by remember { mutableStateOf(boxes.firstOrNull { it.kind == "personal" }?.address ?: boxes.firstOrNull()?.address ?: "") }
    var to by remember { mutableStateOf(replyTo?.from ?: "") }
    var cc by remember { mutableStateOf("") }
    // The prefix is added only if it is missing, so replying to "رد: X" keeps "رد: X" instead of
    // stacking a second prefix.
    var subject by remember { mutableStateOf(replyTo?.subject?.let { if (it.startsWith("رد:")) it else "رد: $it" } ?: "") }
    // The original body is quoted below two blank lines, attributed to fromName, or to the bare
    // address when fromName is blank.
    var body by remember { mutableStateOf(replyTo?.let { "\n\n— ${it.fromName.ifBlank { it.from }} كتب:\n${it.body}" } ?: "") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var fromMenu by remember { mutableStateOf(false) }

    // إكمال تلقائي: اقتراح لآخر اسم/عنوان مكتوب في حقل المستلم.
    val lastWord = to.split(',', '،', ' ').lastOrNull() ?: ""
    // Hints need at least two typed characters and match the address or the name
    // case-insensitively. They skip addresses already in the recipient list and show at most four.
    // A trailing comma or space makes lastWord empty, so no hints appear.
    val hints = if (lastWord.length >= 2)
        directory.filter { (a, n) -> (a.contains(lastWord, true) || n.contains(lastWord, true)) && a !in mailSplit(to) }.take(4)
    else emptyList()

    // تحذير: هل يوجد مستلم خارج نطاق الشركة؟
    val domain = boxes.firstOrNull()?.address?.substringAfter('@').orEmpty()
    // A blank domain, such as when there are no boxes, never counts as outside. Otherwise any To
    // or Cc address not ending in "@domain" raises the warning.
    val outside = (mailSplit(to) + mailSplit(cc)).any { addr -> domain.isNotBlank() && !addr.endsWith("@$domain") }

    Scaffold(containerColor = pageGround,
        topBar = {
            Row(Modifier.fillMaxWidth().background(CardWhite).statusBarsPadding().padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, "عودة") }
                Text("رسالة جديدة", color = DarkText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(
                    enabled = !busy && to.isNotBlank() && subject.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Setting busy disables the send button during the call, and the
                            // previous error is cleared first.
                            busy = true; err = null
                            err = try {
                                // Newlines become <br> so the typed line breaks survive as markup
                                // in the sent body.
                                val ids = com.pelbevex.erp.feature.outlook.OutlookGraph.send(graph, from, to, cc, subject, body.replace("\n", "<br>"))
                                // An empty result counts as failure even without an exception.
                                // Otherwise onSent runs and the error becomes null.
                                if (ids == "") "تعذّر الإرسال" else { onSent(); null }
                            } catch (e: Exception) { "تعذّر الإرسال: ${e.message ?: e.javaClass.simpleName}" }
                            // This runs after both outcomes because the exception is turned into
                            // the error text rather than rethrown.
                            busy = false
                        }
                    },
                ) { Text(if (busy) "…" else "إرسال", color = InfoBlue, fontWeight = FontWeight.Bold) }
            }
        },
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(14.dp).verticalScroll(androidx.compose.foundation.rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (err != null) Text(err!!, color = ErrorRed, style = MaterialTheme.typography.bodySmall)
            // المُرسل
            androidx.compose.foundation.layout.Box {
                // The field is read-only and only opens the menu, so the sender can only be one of
                // the listed boxes.
                OutlinedTextField(from, {}, Modifier.fillMaxWidth().clickable { fromMenu = true }, readOnly = true,
                    label = { Text("من") }, leadingIcon = { Icon(Icons.Outlined.Outbox, null) },
                    trailingIcon = { Icon(Icons.Outlined.UnfoldMore, null, Modifier.clickable { fromMenu = true }) })
                DropdownMenu(fromMenu, onDismissRequest = { fromMenu = false }) {
                    boxes.forEach { b -> DropdownMenuItem(text = { Text(b.address) }, onClick = { from = b.address; fromMenu = false }) }
                    HorizontalDivider(color = BorderColor)
                    // This item closes the menu before handing off to onConnectors, so no open
                    // menu remains behind.
                    DropdownMenuItem(text = { Text("إضافة/توصيل صندوق…") }, onClick = { fromMenu = false; onConnectors() })
                }
            }
            MFormField(to, { to = it }, "إلى (مفصولة بفاصلة)")
            // اقتراح إكمال
            if (hints.isNotEmpty()) Column(Modifier.fillMaxWidth().background(CardWhite, RoundedCornerShape(10.dp)).padding(4.dp)) {
                hints.forEach { (a, n) -> Text("$n <$a>", color = DarkText, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth().clickable { to = to.removeSuffix(lastWord) + a }.padding(8.dp)) }
            }
            // This is only a notice: it does not disable the send button.
            if (outside) Text("⚠ تنبيه: يوجد مستلم خارج نطاق الشركة", color = WarnAmber, style = MaterialTheme.typography.bodySmall)
            MFormField(cc, { cc = it }, "نسخة (Cc) — اختياري")
            MFormField(subject, { subject = it }, "الموضوع")
            OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp), label = { Text("نص الرسالة") })
            // Shown only when a gmail value is passed in.
            if (gmail.isNotBlank()) Text("يُرسل عبر Gmail: $gmail (مربوط بحساب بريدك)", color = TextGray, style = MaterialTheme.typography.bodySmall)
        }
    }
}
