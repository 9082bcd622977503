/*
 * Compose pieces for a company mail settings screen: tab titles, the dropdown actions for one mail
 * box, and the allowed-sender list of the user's own box. The pieces share state through holders
 * passed in by the caller. The tab holder keeps the selected index, menuFor keeps the key of the
 * open menu or null, and allowFor keeps the address the allowed-sender dialog is for. Deletion and
 * sender removal run in coroutines on the given scope, and receive the data and problem holders.
 */
package com.pelbevex.erp.feature.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    data: MutableState<SettingsData?>,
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
            scope.launch { deleteBox(graph, b, scope, data, problem) }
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
    data: MutableState<SettingsData?>,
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
                onClick = { scope.launch { removeAllowed(graph, me, s, scope, data, problem) } },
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
