/*
 * Shows the company mail area as one composable that keeps all screen state in remembered
 * variables and swaps whole pages by returning early. Mail data is loaded once on entry into data.
 * The box, inbox, sent and directory lists are rebuilt from it only when that object changes. A
 * work account page, an open message and the compose page each replace the screen, in that order
 * of precedence; otherwise the account list shows, with a new-message button on folder 1. Flags
 * then open sheets and dialogs for adding a box, editing the domain, adding a team member and
 * allowing a sender, each handed setters so the shared data and problem stay current.
 */
package com.pelbevex.erp.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.R
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.common.EmailSuggestBox
import com.pelbevex.erp.ui.theme.PelbevexTone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts a JSON array of strings into a list. A null array gives length 0, so the range is empty
 * and the !! is never reached. For example, null gives an empty list and ["a","b"] gives a and b.
 */
private fun strings(array: JSONArray?): List<String> =
    (0 until (array?.length() ?: 0)).map { array!!.optString(it) }

/* ---------------- the screen ---------------- */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyMailScreen(graph: AppGraph, myId: String, onBack: () -> Unit, onConnectors: () -> Unit) {
    // The scope is handed to every loader and save action below, so their work is tied to this
    // screen rather than to one recomposition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the parsed mail response. It stays null until the first load finishes, which leaves
    // every derived list below empty.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Holds the selected tab index. The new-message button and the post-send switch both treat 1
    // as the messages tab, and the screen starts on 0.
    var folder by remember { mutableIntStateOf(0) }
    var adding by remember { mutableStateOf(false) }
    // Holds the address whose allow list is being edited; a non-null value opens the allow dialog
    // for it.
    var allowFor by remember { mutableStateOf<String?>(null) }
    // Holds the mail being replied to, which is passed to compose as reply; null means a fresh
    // message.
    var writing by remember { mutableStateOf<Mail?>(null) }
    var composing by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf<Mail?>(null) }
    var menuFor by remember { mutableStateOf<String?>(null) }
    var editingDomain by remember { mutableStateOf(false) }
    var addingTeam by remember { mutableStateOf(false) }
    // صفحة حساب العمل المفتوح، تُعرَض داخل هذه الصفحة؛ الرجوع منها يعيد للبريد ويعيد التحميل.
    var openMember by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition. Results land in data and failures in problem.
    LaunchedEffect(Unit) { loadMail(scope, graph, { data = it }, { problem = it }) }

    // Checked first, so an open work account hides reading and composing too. Going back clears
    // the id and reloads, because that page may have changed what the mail data holds.
    openMember?.let { member ->
        WorkAccountPage(
            graph = graph,
            memberId = member,
            onBack = {
                openMember = null
                loadMail(scope, graph, { data = it }, { problem = it })
            },
            onClosed = {},
        )
        return
    }

    // Takes one snapshot of data so the null checks and remember keys below all read the same
    // object.
    val d = data
    // Rebuilt only when the data object changes. Non-object entries are dropped by mapNotNull, and
    // a missing boxes key gives an empty list.
    val boxes = remember(d) {
        d?.optJSONArray("boxes")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                // Each object becomes a Box of address, kind, name, instructions and its allowed
                // list; missing keys come back from optString as empty text.
                Box(it.optString("address"), it.optString("kind"), it.optString("name"),
                    it.optString("instructions"), strings(it.optJSONArray("allowed")))
            }
        } ?: emptyList()
    }
    // The inbox and sent lists are selected through mailsIn by myId and folder name, and are
    // recomputed only when the data object changes.
    val inbox = remember(d) { mailsIn(data, myId, "inbox") }
    val sent = remember(d) { mailsIn(data, myId, "sent") }
    // Is blank until data has loaded.
    val me = d?.optString("me") ?: ""
    // Builds address and name pairs that are passed to compose as its directory.
    val directory = remember(d) {
        d?.optJSONArray("directory")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                it.optString("address") to it.optString("name")
            }
        } ?: emptyList()
    }

    // القراءة والكتابة تحلّ محلّ الصفحة كاملة، بزرّ رجوع.
    reading?.let { m ->
        MailRead(m, { reading = null }, { replyTo(m, { reading = it }, { writing = it }, { composing = it }) })
        // Returning here skips the list and every dialog below while a message is open. replyTo
        // receives the setters for reading, writing and composing, so it decides which page shows
        // next.
        return
    }
    if (composing) {
        // org.json optString returns the text "null" for a JSON null, so both that and a blank
        // value give a null emailId.
        val email = d?.optString("gmail")?.takeIf { it.isNotBlank() && it != "null" }
        MailCompose(
            graph = graph,
            boxes = boxes,
            directory = directory,
            emailId = email,
            reply = writing,
            onBack = { composing = false; writing = null },
            onConnect = onConnectors,
            onSent = { composing = false; writing = null; folder = 1; loadMail(scope, graph, { data = it }, { problem = it }) },
        )
        return
    }

    // معالج رجوع معطّل.
    BackHandler(enabled = false, onBack = onBack)
    // The Box lets the floating button be aligned over the account list.
    Box(Modifier.fillMaxSize()) {
        AccountPage(
            title = "بريد الشركة",
            onBack = onBack,
        ) {
            // The list gets state as values plus setter lambdas. It gets data as a getter, so it
            // reads the latest value instead of the one captured in this composition.
            accountListContent(
                inbox = inbox, sent = sent, folder = folder, setFolder = { folder = it },
                problem = problem, data = { data }, me = me, menuFor = { menuFor = it },
                context = context, allowFor = { allowFor = it },
                editingDomain = { editingDomain = it }, openMember = { openMember = it }, addingTeam = { addingTeam = it },
                boxes = boxes, scope = scope, graph = graph,
                adding = { adding = it }, readingGet = reading, readingSet = { reading = it },
            )
        }

        // زر «رسالة جديدة» عائم في تبويب الرسائل.
        if (folder == 1) {
            ExtendedFloatingActionButton(
                onClick = { writing = null; composing = true },
                icon = { Icon(painterResource(R.drawable.ic_add), contentDescription = null) },
                text = { Text("رسالة جديدة") },
                containerColor = Color(if (PelbevexTone.dark) 0xFFEDEDED else 0xFF111111),
                contentColor = if (PelbevexTone.dark) Color.Black else Color.White,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(20.dp),
            )
        }
    }

    // إضافة علبة بريد على نطاق الشركة.
    if (adding) {
        // These are remembered inside the if, so the fields leave composition when the sheet
        // closes and start empty each time it opens.
        val local = remember { mutableStateOf("") }
        val name = remember { mutableStateOf("") }
        val instructions = remember { mutableStateOf("") }
        val err = remember { mutableStateOf<String?>(null) }
        ModalBottomSheet(
            onDismissRequest = { adding = false },
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // The domain falls back to empty text when nothing has loaded.
            domainSheetContent(
                domain = data?.optString("domain") ?: "",
                scope = scope, graph = graph,
                local = local, name = name, instructions = instructions,
                err = err, adding = { adding = it },
                data = { data }, problem = { problem = it },
            )
        }
    }

    // تعديل نطاق الشركة.
    if (editingDomain) {
        // Only the part before the fixed suffix is edited; for example, acme.workmail.example
        // gives acme. A domain without the suffix is kept whole, and the field resets each time
        // the dialog opens.
        val slug = remember { mutableStateOf((data?.optString("domain") ?: "").substringBefore(".workmail.example")) }
        val err = remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { editingDomain = false },
            containerColor = MaterialTheme.colorScheme.surface,
            title = { dialogTitle("رابط الشركة") },
            text = {
                Column {
                    OutlinedTextField(
                        value = slug.value,
                        onValueChange = { slug.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true, shape = RoundedCornerShape(12.dp),
                    )
                    err.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                domainSaveButton(
                    slug = slug, scope = scope, graph = graph,
                    data = { data }, problem = { problem = it },
                    err = err, editingDomain = { editingDomain = it },
                )
            },
            dismissButton = { TextButton(onClick = { editingDomain = false }) { cancelButtonLabel() } },
        )
    }

    // إضافة عضو إلى الفريق.
    if (addingTeam) {
        // The form resets whenever the sheet reopens. The saving flag is passed with the fields so
        // the sheet content shares it.
        val name = remember { mutableStateOf("") }
        val local = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val err = remember { mutableStateOf<String?>(null) }
        val saving = remember { mutableStateOf(false) }
        ModalBottomSheet(onDismissRequest = { addingTeam = false }, containerColor = MaterialTheme.colorScheme.surface) {
            teamSheetContent(
                scope = scope, graph = graph, name = name, local = local, data = { data },
                password = password, err = err, saving = saving,
                addingTeam = { addingTeam = it }, problem = { problem = it },
            )
        }
    }

    // السماحية: من يستطيع مراسلة هذه العلبة.
    allowFor?.let { target ->
        val input = remember { mutableStateOf("") }
        val err = remember { mutableStateOf<String?>(null) }
        // Shown while target is non-null. Clearing allowFor, through either button or a dismiss,
        // removes the dialog and drops its remembered input and error. Confirm stays disabled
        // until the input contains an @, and then hands the target, input and all setters to
        // sendAction.
        AlertDialog(
            onDismissRequest = { allowFor = null },
            containerColor = MaterialTheme.colorScheme.surface,
            title = { dialogTitle() },
            text = {
                Column {
                    Text(target, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // EmailSuggestBox gets the same value and change callback as the inner field,
                    // plus the company domain, which is null before data loads.
                    EmailSuggestBox(
                        value = input.value,
                        domain = data?.optString("domain"),
                        onValueChange = { input.value = it },
                    ) {
                        OutlinedTextField(
                            value = input.value,
                            onValueChange = { input.value = it.trim() },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            singleLine = true, shape = RoundedCornerShape(12.dp),
                            label = { fieldLabel() },
                        )
                    }
                    // Shows the message set through the last callback given to sendAction; nothing
                    // shows while it is null.
                    err.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = input.value.contains('@'),
                    onClick = {
                        sendAction(scope, graph, target, input, { allowFor = it },
                            { data = it }, { problem = it }, { err.value = it })
                    },
                ) { sendButtonLabel("إضافة") }
            },
            dismissButton = { TextButton(onClick = { allowFor = null }) { cancelButtonLabel() } },
        )
    }
}
