/*
 * Builds the account page of the mail feature as items appended to a lazy list, switching on
 * tab.intValue between a settings view (index 0) and a merged inbox and sent list (index 1).
 * Screen state comes in as mutable state holders owned by the caller. This code only reads and
 * sets them, so dialogs and menus elsewhere react to the values written here. The settings cards
 * read their fields from the data JSONObject, and they are shown only once data is non-null.
 * Deleting a work mailbox is the one network action: it runs in the passed scope and then calls
 * reload with the same data and problem states.
 */
package com.pelbevex.erp.feature.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    reading: MutableState<Boolean>,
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
                                            graph.mail.deleteBox(b.address)
                                            reload(graph, data, problem)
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
        val ordered = rows.sortedByDescending { it.first.receivedAt }
        if (ordered.isEmpty()) {
            item {
            }
        }
        // The mail id is the item key, and lazy lists require keys to be unique. The filter above
        // keeps a mail present in both lists from appearing twice.
        items(ordered, key = { it.first.id }) { (mail, isSent) ->
            ListItem(
                modifier = Modifier.clickable { reading.value = true },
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
