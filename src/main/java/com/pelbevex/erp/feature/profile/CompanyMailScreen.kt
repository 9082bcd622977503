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
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.Outbox
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.TopAppBarDefaults
import kotlinx.coroutines.CancellationException
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults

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
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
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
    val menuForState = remember { mutableStateOf<String?>(null) }
    var menuFor by menuForState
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
            gmail = email.orEmpty(),
            replyTo = writing,
            onBack = { composing = false; writing = null },
            onConnectors = onConnectors,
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
                problem = problemState, data = dataState, me = me, menuFor = menuForState,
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
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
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
                data = dataState, problem = { problem = it },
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
                    data = dataState, problem = { problem = it },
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
                scope = scope, graph = graph, name = name, local = local, data = dataState,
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
                        company = data?.optString("domain").orEmpty(),
                        onPick = { input.value = it },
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

/*
 * Builds the account page of the mail feature as items appended to a lazy list, switching on
 * tab.intValue between a settings view (index 0) and a merged inbox and sent list (index 1).
 * Screen state comes in as mutable state holders owned by the caller. This code only reads and
 * sets them, so dialogs and menus elsewhere react to the values written here. The settings cards
 * read their fields from the data JSONObject, and they are shown only once data is non-null.
 * Deleting a work mailbox is the one network action: it runs in the passed scope and then calls
 * reload with the same data and problem states.
 */
/**
 * Fills the receiving LazyListScope in a fixed order: tab bar, error text, loading spinner, then
 * the content of the selected tab. Nothing here keeps its own state, so each recomposition
 * rebuilds the items from the parameters. me is the signed-in address used for the first card, the
 * ownership check on the last card, and menuFor matching.
 */
private fun LazyListScope.accountPageContent(
    inbox: List<Mail>,
    sent: List<Mail>,
    tab: MutableIntState,
    problem: MutableState<String?>,
    data: MutableState<JSONObject?>,
    me: String,
    menuFor: MutableState<String?>,
    context: Context,
    allowFor: MutableState<String?>,
    domainEdit: MutableState<Boolean>,
    openAccount: MutableState<String?>,
    teamAdd: MutableState<Boolean>,
    boxes: List<Box>,
    scope: CoroutineScope,
    graph: AppGraph,
    adding: MutableState<Boolean>,
    reading: MutableState<Mail?>,
) {
    item {}
    item {
        // شريط تبويبات: الإعدادات • صندوق الوارد (مع عدّاد غير المقروء).
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(Modifier.padding(4.dp)) {
                // Counts unread inbox mails for the tab label. For example, three unread mails
                // give "صندوق الوارد (3)", and zero unread gives the bare label with no suffix.
                val unread = inbox.count { !it.read }
                // The list index is the tab number written to tab.intValue, so reordering these
                // labels changes which branch below each tab opens.
                listOf("الإعدادات", "صندوق الوارد" + if (unread > 0) " ($unread)" else "").forEachIndexed { idx, label ->
                    val selected = tab.intValue == idx
                    Surface(
                        onClick = { tab.intValue = idx },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(50),
                        color = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent,
                    ) {
                        Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                            Text(
                                label,
                                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.5.sp,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
    // The error text is an extra item above the content and does not hide the tabs.
    problem.value?.let { p -> item { Text(p, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) } }
    // The spinner shows only while neither data nor an error has arrived. Once problem is set
    // without data, only the error remains.
    if (data.value == null && problem.value == null) item {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
    // Settings tab. Every card below reads data.value, which was checked non-null here, yet it
    // still uses safe calls.
    if (data.value != null && tab.intValue == 0) {
        item {}
        item {
            AccountCard {
                Box {
                    // Tapping the row writes me into menuFor. menuFor holds one address at a time,
                    // and each dropdown opens only when its own address matches.
                    AccountRow(
                        icon = null,
                        title = me,
                        end = RowEnd.None,
                        onClick = { menuFor.value = me },
                    )
                    Icon(
                        Icons.Outlined.MoreHoriz, null,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Dismissing clears menuFor, which closes this menu and any other menu keyed
                    // by an address.
                    DropdownMenu(
                        expanded = menuFor.value == me,
                        onDismissRequest = { menuFor.value = null },
                        containerColor = MaterialTheme.colorScheme.surface,
                    ) {
                        DropdownMenuItem(
                            text = {
                                Text("نسخ العنوان · Copy Email address")
                            },
                            onClick = {
                                menuFor.value = null
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                cm.setPrimaryClip(android.content.ClipData.newPlainText("email", me))
                            },
                            leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) },
                        )
                        DropdownMenuItem(
                            text = {
                                Text("السماح - Allow")
                            },
                            onClick = { menuFor.value = null; allowFor.value = me },
                            leadingIcon = { Icon(Icons.Outlined.Check, null) },
                        )
                    }
                }
            }
        }
        item {}
        item {}
        item {
            AccountCard {
                AccountRow(
                    icon = Icons.Outlined.Language,
                    title = data.value?.optString("domain") ?: "",
                    end = if (data.value?.optBoolean("canManage") == true) RowEnd.Chevron else RowEnd.None,
                    onClick = if (data.value?.optBoolean("canManage") == true) ({ domainEdit.value = true }) else null,
                )
            }
        }
        item {}
        item {
            // فريق العمل + إنشاء حساب عمل.
            val team = data.value?.optJSONArray("team")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
            AccountCard {
                team.forEach { w ->
                    val canManage = data.value?.optBoolean("canManage") == true
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .then(if (canManage) Modifier.clickable { openAccount.value = w.optString("id") } else Modifier)
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(w.optString("name"), 34)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(w.optString("name"), fontSize = 15.sp, maxLines = 1)
                            val title = w.optString("title")
                            // org.json's optString returns the text "null" for a JSON null value,
                            // so that text is filtered out along with blank titles.
                            if (title.isNotBlank() && title != "null") Text(title, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary, maxLines = 1)
                            Text(w.optString("address"), fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // A missing "active" key counts as active. Only an explicit false shows
                        // the red "موقوف" label.
                        if (!w.optBoolean("active", true)) Text("موقوف", fontSize = 12.sp, color = Color(0xFFE5484D))
                    }
                    RowLine(false)
                }
                // Managers always see the create-account action, even with an empty team. The "no
                // accounts yet" text appears only for non-managers with no team members.
                if (data.value?.optBoolean("canManage") == true) {
                    Text(
                        "إنشاء حساب عمل",
                        color = MaterialTheme.colorScheme.primary, fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { teamAdd.value = true }
                            .padding(horizontal = 20.dp, vertical = 18.dp),
                    )
                } else if (team.isEmpty()) {
                    Text("لا حسابات بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(20.dp))
                }
            }
        }
        item {}
        item {}
        item {
            // صناديق بريد العمل، ثم "إضافة بريد عمل".
            AccountCard {
                // Only boxes whose kind is "work" are listed here. Every other box kind is skipped
                // on this card.
                boxes.filter { it.kind == "work" }.forEach { b ->
                    Box {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { menuFor.value = b.address }
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                        ) {
                            Text(b.address, fontSize = 15.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                listOf(b.name, b.instructions).filter { it.isNotBlank() }.joinToString(" • "),
                                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        DropdownMenu(
                            expanded = menuFor.value == b.address,
                            onDismissRequest = { menuFor.value = null },
                            containerColor = MaterialTheme.colorScheme.surface,
                        ) {
                            // Ownership is decided by the "me" field of data, not the me
                            // parameter. If that field is missing, the comparison is against an
                            // empty string.
                            val isMineA = b.address == (data.value?.optString("me") ?: "")
                            DropdownMenuItem(
                                text = { Text("نسخ العنوان · Copy Email address") },
                                onClick = {
                                    menuFor.value = null
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    cm.setPrimaryClip(android.content.ClipData.newPlainText("email", b.address))
                                },
                            )
                            // The box matching the user's own address gets Allow instead of
                            // Delete, so the user's own box is never offered for deletion here.
                            if (isMineA) {
                                DropdownMenuItem(
                                    text = { Text("السماح - Allow") },
                                    onClick = { menuFor.value = null; allowFor.value = b.address },
                                )
                            } else {
                                DropdownMenuItem(
                                    text = { Text("حذف · Delete") },
                                    onClick = {
                                        menuFor.value = null
                                        scope.launch {
                                            removeMailBox(graph, b, scope, data, problem)
                                        }
                                    },
                                )
                            }
                        }
                    }
                    RowLine(false)
                }
                Text(
                    "إضافة بريد عمل", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { adding.value = true }
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                )
            }
        }
        item {}
        item {}
        item {
            // Looks up the user's own box across all kinds. When it is present, the row shows a
            // chevron and tapping it sets allowFor to me. When it is absent, the row shows me with
            // no action.
            val mine = boxes.firstOrNull { it.address == me }
            AccountCard {
                AccountRow(
                    icon = null,
                    title = mine?.address ?: me,
                    end = if (mine != null) RowEnd.Chevron else RowEnd.None,
                    onClick = if (mine != null) ({ allowFor.value = me }) else null,
                )
            }
        }
        item {}
    }

    if (data.value != null && tab.intValue == 1) {
        // الوارد والمرسل معاً مرتّبة تنازلياً؛ المرسَل الموجود في الوارد لا يتكرّر.
        val rows = inbox.map { it to false } + sent.filter { s -> inbox.none { it.id == s.id } }.map { it to true }
        // Newest first by receivedAt. sortedByDescending is stable, so rows with equal times keep
        // inbox-before-sent order.
        val ordered = rows.sortedByDescending { it.first.at }
        if (ordered.isEmpty()) {
            item {
            }
        }
        // The mail id is the item key, and lazy lists require keys to be unique. The filter above
        // keeps a mail present in both lists from appearing twice.
        items(ordered, key = { it.first.id }) { (mail, isSent) ->
            ListItem(
                modifier = Modifier.clickable(onClick = MarkMailReadOnOpen(mail, scope, reading, graph, data, problem)),
                headlineContent = {
                    Text(
                        mail.subject,
                        fontWeight = if (isSent || mail.read) FontWeight.Normal else FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                supportingContent = {
                    Text(mail.from, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
            )
        }
    }
}

/*
 * Compose pieces for a company mail settings screen: tab titles, the dropdown actions for one mail
 * box, and the allowed-sender list of the user's own box. The pieces share state through holders
 * passed in by the caller. The tab holder keeps the selected index, menuFor keeps the key of the
 * open menu or null, and allowFor keeps the address the allowed-sender dialog is for. Deletion and
 * sender removal run in coroutines on the given scope, and receive the data and problem holders.
 */
/**
 * The index is written into the same holder TabTitle reads, so after recomposition only the title
 * whose index matches is semi-bold.
 */
private fun selectTab(i: Int, tab: MutableIntState) {
    tab.intValue = i
}

/** Title of a mail tab; the selected tab is drawn semi-bold. */
@Composable
private fun TabTitle(i: Int, t: String, tab: MutableIntState) {
    Text(
        t,
        Modifier.padding(vertical = 10.dp),
        fontSize = 15.sp,
        fontWeight = if (tab.intValue == i) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

/**
 * Menu items close the menu by setting this holder back to null, so a non-null value means a menu
 * is open for that key.
 */
private fun openMenu(me: String, menuFor: MutableState<String?>) {
    menuFor.value = me
}

/** Closes the menu and puts the address on the clipboard. */
private fun copyMail(context: Context, address: String, menuFor: MutableState<String?>) {
    menuFor.value = null
    // The safe cast and safe call mean nothing is copied, and nothing is thrown, if the service is
    // not a ClipboardManager.
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    manager?.setPrimaryClip(ClipData.newPlainText("mail", address))
}

/** Closes the menu and opens the allowed-sender dialog for the address. */
private fun startAllow(address: String, menuFor: MutableState<String?>, allowFor: MutableState<String?>) {
    menuFor.value = null
    allowFor.value = address
}

/**
 * Each item clears menuFor before it acts, so the menu closes whichever action is picked.
 */
@Composable
private fun ColumnScope.BoxMenuItems(
    context: Context,
    b: Box,
    scope: CoroutineScope,
    graph: AppGraph,
    menuFor: MutableState<String?>,
    allowFor: MutableState<String?>,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>
) {
    DropdownMenuItem(
        text = { Text("نسخ العنوان") },
        onClick = { copyMail(context, b.address, menuFor) },
        leadingIcon = { Icon(Icons.Filled.Email, null) }
    )
    DropdownMenuItem(
        text = { Text("إضافة مرسل مسموح به") },
        onClick = { startAllow(b.address, menuFor, allowFor) },
        leadingIcon = { Icon(Icons.Filled.Add, null) }
    )
    DropdownMenuItem(
        text = { Text("حذف") },
        onClick = {
            menuFor.value = null
            scope.launch { removeMailBox(graph, b, scope, data, problem) }
        },
        leadingIcon = { Icon(Icons.Filled.Delete, null) }
    )
}

/** Allowed senders of the user's own box, each removable, followed by an "add" action. */
@Composable
private fun ColumnScope.AllowedSenders(
    mine: Box?,
    me: String,
    scope: CoroutineScope,
    graph: AppGraph,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>,
    allowFor: MutableState<String?>
) {
    // If mine or its allowed list is null, no sender rows are drawn and only the add action
    // remains.
    mine?.allowed?.forEach { s ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(s, Modifier.weight(1f), fontSize = 15.5.sp)
            // Removal is keyed by the user's own address me and the sender text s.
            IconButton(
                onClick = { scope.launch { removeAllowedSender(graph, me, s, scope, data, problem) } },
                modifier = Modifier.size(28.dp)
            ) { Icon(Icons.Filled.Close, null) }
        }
        RowLine(false)
    }
    // Setting allowFor to me opens the same dialog that startAllow opens, this time for the user's
    // own box.
    Text(
        "إضافة مرسل مسموح به",
        Modifier.fillMaxWidth().clickable { allowFor.value = me }.padding(horizontal = 20.dp, vertical = 18.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 16.sp
    )
}

/*
 * A Compose form lets the user create a company mail account from a name, a local part and a
 * password. Every value and flag sits in a MutableState owned by the caller, so edits here show up
 * wherever the same holders are read. The mail domain is read from the "domain" key of dataState's
 * JSON. Submitting sets busyState and launches createCompanyMailPhase2 in the caller's scope,
 * handing it the same holders.
 */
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
    teamAddState: MutableState<Boolean>,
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
            value = localState.value,
            company = dataState.value?.optString("domain").orEmpty(),
            onPick = { },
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
        val onCreateClick: () -> Unit = remember(scope, graph) { {
            // busyState is set before launching, so the next recomposition disables the button.
            // Nothing here sets it back to false.
            busyState.value = true
            scope.launch { createMailAccount(graph, nameState, localState, passwordState, teamAddState, scope, dataState, problemState, errState, busyState) }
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

/*
 * Shows one mail message for reading, with the subject as the page title and a reply action,
 * followed by a card holding the sender, the time, the recipients, an optional note about outside
 * delivery, and the body; going back and replying are both left to the caller's callbacks.
 */
@Composable
private fun MailRead(m: Mail, onBack: () -> Unit, onReply: () -> Unit) {
    // The system back gesture calls the same onBack as the page's own back control, so both ways
    // out act alike.
    BackHandler(onBack = onBack)
    // A blank subject falls back to an untitled placeholder, so the title is never empty.
    AccountPage(m.subject.ifBlank { "(بلا عنوان)" }, onBack = onBack,
        actions = { IconButton(onClick = onReply) { Icon(Icons.AutoMirrored.Filled.Reply, null) } }) {
        item { AccountCard { Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // The display name is used when present, otherwise the raw address, for both the
            // avatar and the name line.
            Avatar(m.fromName.ifBlank { m.from }, size = 44)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) { Text(m.fromName.ifBlank { m.from }, fontWeight = FontWeight.SemiBold)
                Text(m.from, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Keeps the first 16 characters and swaps T for a space, so a value shaped
            // yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd HH:mm, and shorter strings show whole.
            Text(m.at.take(16).replace('T', ' '), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }; RowLine(false)
            // The cc line is added on a new line only when cc is non-empty.
            Text("إلى: " + m.to.joinToString("، ") + (if (m.cc.isEmpty()) "" else "\nنسخة: " + m.cc.joinToString("، ")),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The outside-delivery note appears only when via is non-blank.
            if (m.via.isNotBlank()) Text("أُرسلت خارج الشركة عبر ${m.via}", modifier = Modifier.padding(horizontal = 18.dp),
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(m.body, modifier = Modifier.padding(18.dp), fontSize = 15.sp)
        } }
    }
}

/*
 * Builds a compose screen for writing new mail and replying, then sends the message through
 * OutlookGraph.send. Every field is local Compose state. When replyTo is given, it seeds the
 * recipient, the subject and a quoted body. The recipient text drives two derived values on each
 * recomposition: autocomplete hints drawn from directory, and an out-of-company warning based on
 * the first box's domain. Sending runs in a coroutine that sets busy and err around the call, and
 * invokes onSent only on success.
 */
// Reply action shown in the read-mail top bar.
@Composable private fun MailReadReplyAction(onReply: () -> Unit) {
    // The button only forwards the tap to onReply, and the caller decides what a reply opens.
    IconButton(onClick = onReply) { Icon(Icons.AutoMirrored.Outlined.Reply, "رد") }
}

// ── إنشاء رسالة (مرسل متعدّد + اقتراح للمستلم + تحذير خارج الشركة) ─────────
@Composable internal fun MailCompose(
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
        directory.filter { (a, n) -> (a.contains(lastWord, true) || n.contains(lastWord, true)) && a !in splitRecipients(to) }.take(4)
    else emptyList()

    // تحذير: هل يوجد مستلم خارج نطاق الشركة؟
    val domain = boxes.firstOrNull()?.address?.substringAfter('@').orEmpty()
    // A blank domain, such as when there are no boxes, never counts as outside. Otherwise any To
    // or Cc address not ending in "@domain" raises the warning.
    val outside = (splitRecipients(to) + splitRecipients(cc)).any { addr -> domain.isNotBlank() && !addr.endsWith("@$domain") }

    Scaffold(containerColor = pageGround,
        topBar = {
            Row(Modifier.fillMaxWidth().background(CardWhite).statusBarsPadding().padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, "عودة") }
                Text("رسالة جديدة", color = DarkText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(
                    enabled = !busy && splitRecipients(to).isNotEmpty() && subject.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Setting busy disables the send button during the call, and the
                            // previous error is cleared first.
                            busy = true; err = null
                            err = try {
                                // Newlines become <br> so the typed line breaks survive as markup
                                // in the sent body.
                                val ids = sendCompanyMail(graph, from, to, cc, subject, body)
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

/*
 * Compose pieces for writing and sending a company email: a top bar whose send button runs
 * sendMail, and a body that lays out the form. Every form field is a MutableState holder passed in
 * by the caller, so the bar and the body read and write the same values. sendMail reads those
 * holders when it runs, raises busy around the network call, and reports the outcome through err
 * and a toast. splitRecipients decides both whether sending is enabled and which addresses are
 * sent.
 */
/** Split a recipients field on commas / Arabic comma / spaces / semicolons
 * and keep only the entries that contain an '@'. The compose screen keeps
 * "Send" disabled while this list is empty. */
internal fun splitRecipients(s: String): List<String> =
    s.split(',', '،', ' ', ';')
        .map { it.trim() }
        .filter { it.contains('@') }

/*
 * Two composables render a field label as Text: one in the inherited style, one muted.
 */
// Label content shown by PlainField.
@Composable
internal fun PlainFieldLabel(label: String) {
    Text(label)
}

// Muted variant of the PlainField label, padded with two trailing spaces.
@Composable
internal fun PlainFieldMutedLabel(label: String) {
    // The color comes from the current MaterialTheme color scheme.
    Text("$label  ", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/*
 * Builds the sheet form that creates a company mailbox under a fixed domain. All field values live
 * in MutableState objects the caller owns, so they outlast recomposition and the caller can read
 * them too. Typed text goes into local, name and instructions. On submit, those values are sent
 * through graph.api.createMailbox inside the caller's coroutine scope. While the request runs,
 * adding is true. A failure puts the exception message into err, and a success clears problem.
 */
// Content of the bottom sheet for adding a company mail address, and the setter used
// when the current user's address is picked for "allow for".
private fun onAllowForChanged(self: String, allowFor: MutableState<String>) {
    allowFor.value = self
}

@Composable
private fun ColumnScope.MailSheetContent(
    domain: String,
    scope: CoroutineScope,
    graph: AppGraph,
    local: MutableState<String>,
    name: MutableState<String>,
    instructions: MutableState<String>,
    err: MutableState<String?>,
    adding: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>,
) {
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("إضافة بريد عمل", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        // The suggestion box gets the current local part and the domain as its query, and it wraps
        // the address field given as its trailing lambda.
        EmailSuggestBox(
            value = local.value, company = domain, onPick = { }
        ) {
            OutlinedTextField(
                value = local.value,
                // Only lowercase letters, digits and "._-" are kept, at most 30 characters.
                onValueChange = { v -> local.value = v.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }.take(30) },
                label = { Text("اسم البريد") },
                placeholder = { Text("ابحث عن زميل أو اكتب الاسم") },
                suffix = { Text("@$domain", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(),
            )
        }
        // The display name is cut to its first 80 characters as it is typed.
        OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(80) }, label = { Text("اسم يظهر في البريد الصادر (اختياري)") }, singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())
        // Instructions are capped at 1000 characters, and the field shows at least three lines.
        OutlinedTextField(value = instructions.value, onValueChange = { instructions.value = it.take(1000) }, label = { Text("تعليمات لمكوّن الرد التلقائي (اختياري) — مثلاً: كن رسمياً وقصيراً") }, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(), minLines = 3)
        // Any error from the last submit attempt is shown here in the error colour until the next
        // attempt clears it.
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // The filtered local part must be at least two characters long, so "ab" enables the button
        // and "a" leaves it disabled.
        val canSubmit = local.value.length >= 2
        Button(
            onClick = {
                scope.launch {
                    // The old error is cleared before the call, and createMailBox closes the sheet
                    // and reloads on success or puts the failure in err.
                    err.value = null
                    createMailBox(graph, local, name, instructions, adding, scope, data, problem, err)
                }
            },
            enabled = canSubmit, shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("إضافة البريد") }
    }
}

@Composable
private fun PlainField(value: String, onChange: (String) -> Unit, label: String) {
    // The label serves as both placeholder and prefix, and the transparent colors hide the
    // container and underline.
    TextField(value, onChange, Modifier.fillMaxWidth(), placeholder = { Text(label) }, prefix = { Text(label) }, singleLine = true,
        colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
}


/* ---------------- pieces the screen calls (p8b-mail: written from their callers) ---------------- */

/** A state holder over a getter and a setter, so the screen's setters can be handed to the actions. */
private class Slot<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = read()
        set(v) = write(v)
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = write
}

private class IntSlot(private val read: () -> Int, private val write: (Int) -> Unit) : MutableIntState {
    override var intValue: Int
        get() = read()
        set(v) = write(v)
    override fun component1(): Int = intValue
    override fun component2(): (Int) -> Unit = write
}

/** Leaves the open message and opens compose with it as the message replied to. */
private fun replyTo(m: Mail, reading: (Mail?) -> Unit, writing: (Mail?) -> Unit, composing: (Boolean) -> Unit) {
    reading(null); writing(m); composing(true)
}

/** The account list of the mail page: the settings and inbox tabs of [accountPageContent]. */
private fun LazyListScope.accountListContent(
    inbox: List<Mail>, sent: List<Mail>, folder: Int, setFolder: (Int) -> Unit,
    problem: MutableState<String?>, data: MutableState<JSONObject?>, me: String, menuFor: MutableState<String?>,
    context: Context, allowFor: (String?) -> Unit, editingDomain: (Boolean) -> Unit, openMember: (String?) -> Unit,
    addingTeam: (Boolean) -> Unit, boxes: List<Box>, scope: CoroutineScope, graph: AppGraph,
    adding: (Boolean) -> Unit, readingGet: Mail?, readingSet: (Mail?) -> Unit,
) = accountPageContent(
    inbox, sent, IntSlot({ folder }, setFolder), problem, data, me, menuFor, context,
    Slot({ null }, allowFor), Slot({ false }, editingDomain), Slot({ null }, openMember), Slot({ false }, addingTeam),
    boxes, scope, graph, Slot({ false }, adding), Slot({ readingGet }, readingSet),
)

/** The add-mailbox sheet. */
@Composable
private fun ColumnScope.domainSheetContent(
    domain: String, scope: CoroutineScope, graph: AppGraph,
    local: MutableState<String>, name: MutableState<String>, instructions: MutableState<String>,
    err: MutableState<String?>, adding: (Boolean) -> Unit, data: MutableState<JSONObject?>, problem: (String?) -> Unit,
) = MailSheetContent(domain, scope, graph, local, name, instructions, err, Slot({ true }, adding), data, Slot({ null }, problem))

@Composable
private fun dialogTitle(text: String = "السماح بمرسل") {
    Text(text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
}

/** Saves the company's mail domain from [slug]. */
@Composable
private fun domainSaveButton(
    slug: MutableState<String>, scope: CoroutineScope, graph: AppGraph, data: MutableState<JSONObject?>,
    problem: (String?) -> Unit, err: MutableState<String?>, editingDomain: (Boolean) -> Unit,
) {
    TextButton(
        enabled = slug.value.isNotBlank(),
        onClick = { scope.launch { addMailDomain(graph, slug, Slot({ true }, editingDomain), scope, data, Slot({ null }, problem), err) } },
    ) { Text("حفظ") }
}

@Composable
private fun cancelButtonLabel() = Text("إلغاء")

@Composable
private fun sendButtonLabel(text: String) = Text(text)

@Composable
private fun fieldLabel() = Text("عنوان المرسل")

/** The create-work-account sheet. */
@Composable
private fun ColumnScope.teamSheetContent(
    scope: CoroutineScope, graph: AppGraph, name: MutableState<String>, local: MutableState<String>,
    data: MutableState<JSONObject?>, password: MutableState<String>, err: MutableState<String?>,
    saving: MutableState<Boolean>, addingTeam: (Boolean) -> Unit, problem: (String?) -> Unit,
) = SheetContent(scope, graph, name, local, data, password, err, saving, Slot({ true }, addingTeam), Slot({ null }, problem))

/** Allows [input] to write to the box [target]. */
private fun sendAction(
    scope: CoroutineScope, graph: AppGraph, target: String, input: MutableState<String>, allowFor: (String?) -> Unit,
    data: (JSONObject?) -> Unit, problem: (String?) -> Unit, err: (String?) -> Unit,
) {
    scope.launch {
        checkMailAllowed(graph, target, input, Slot({ target }, allowFor), scope, Slot({ null }, data), Slot({ null }, problem), Slot({ null }, err))
    }
}

/** Sends one message through the company mail (POST /api/v1/mail/send); returns its id, "" when none. */
internal suspend fun sendCompanyMail(graph: AppGraph, from: String, to: String, cc: String, subject: String, body: String): String =
    graph.apiClient.post(
        "/api/v1/mail/send",
        JSONObject().put("from", from).put("to", JSONArray(splitRecipients(to))).put("cc", JSONArray(splitRecipients(cc)))
            .put("subject", subject).put("body", body),
    ).body.optString("id")

@Composable
private fun MFormField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

private val CardWhite: Color @Composable get() = MaterialTheme.colorScheme.surface
private val DarkText: Color @Composable get() = MaterialTheme.colorScheme.onSurface
private val InfoBlue: Color @Composable get() = MaterialTheme.colorScheme.primary
private val ErrorRed: Color @Composable get() = MaterialTheme.colorScheme.error
private val BorderColor: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
private val WarnAmber = Color(0xFFB26A00)
private val TextGray: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
