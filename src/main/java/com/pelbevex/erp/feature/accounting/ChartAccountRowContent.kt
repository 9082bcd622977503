/*
 * Draws one row of a chart-of-accounts list: an expand control, an icon, a name line, a details
 * line and an optional actions menu. The class holds the row's account, its layout values, its
 * callbacks and two pieces of state that the caller owns: a map of expansion flags shared between
 * rows and a menu-open flag. Calling invoke lays these out, so a caller can pass an instance
 * wherever a composable lambda is expected. The row never changes the account itself; every action
 * goes through the callbacks it was given.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import kotlin.math.abs

/**
 * Because it implements a composable function type, an instance is called like a lambda, and each
 * recomposition reads expanded and menuOpen fresh from the state objects the caller passed in.
 */
internal class ChartAccountRowContent(
    private val indent: Dp,
    private val hasChildren: Boolean,
    private val account: ChartAccount,
    private val canEdit: Boolean,
    private val expanded: SnapshotStateMap<String, Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val onEdit: (ChartAccount) -> Unit,
    private val onAddChild: (ChartAccount) -> Unit,
    private val onToggleActive: (ChartAccount) -> Unit,
    private val onDelete: (ChartAccount) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The two paddings add up: the start edge gets 8dp plus indent, so an indent of 16dp puts
        // the content 24dp from the row's start.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 7.dp)
                .padding(start = indent),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A row with no children gets a 34dp spacer, the same width as the toggle button, so
            // icons and text stay lined up between parent and leaf rows.
            if (hasChildren) {
                // remember uses account as its only key, so the click handler is rebuilt only when
                // a different account is shown in this row.
                val onToggle = remember(account) { chartContentToggle(expanded, account) }
                IconButton(onClick = onToggle, modifier = Modifier.size(34.dp)) { ChartContentToggleIcon(expanded, account) }
            } else Spacer(Modifier.width(34.dp))
            // The icon is chosen by isPosting, and its tint by isActive, so stopped accounts look
            // muted whatever their kind.
            Icon(
                if (account.isPosting) Icons.Filled.AccountBalanceWallet else Icons.Filled.AccountTree,
                null,
                Modifier.size(23.dp),
                tint = if (account.isActive) purchaseInk else purchaseMuted,
            )
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the text column all the width left over, which pushes the menu
            // button to the end of the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "${account.code} — ${account.arabicName}",
                    style = if (account.isGroupAccount) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                    color = if (account.isActive) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Summary line: type, nature, posting kind, optional account type, balance and stopped flag
                val details = buildString {
                    append(account.type)
                    append(" • ")
                    append(account.nature)
                    append(" • ")
                    append(if (account.isPosting) "تشغيلي" else "تجميعي")
                    if (account.accountType.isNotBlank()) append(" • ${account.accountType}")
                    // Only posting accounts show a balance, and only above a tolerance of 0.004 in
                    // either direction: 0.003 is hidden, while -0.01 is shown because abs is used.
                    if (account.isPosting && abs(account.balance) > 0.004) append(" • الرصيد ${money(account.balance)}")
                    if (!account.isActive) append(" • موقوف")
                }
                Text(
                    details,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Without edit rights the menu button and dropdown are not composed at all, so the
            // text column also takes that space.
            if (canEdit) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Both handlers are keyed on the same menuOpen object that the dropdown reads,
                    // so the button and the dismiss action act on the flag that the menu displays.
                    val onOpenMenu = remember(menuOpen) { chartContentOpenMenu(menuOpen) }
                    val onCloseMenu = remember(menuOpen) { chartContentCloseMenu(menuOpen) }
                    IconButton(onClick = onOpenMenu, modifier = Modifier.size(36.dp)) { ChartContentMenuIcon() }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = onCloseMenu,
                    ) {
                        // The menu items get menuOpen along with every callback, so each item has
                        // the flag that the menu is shown from.
                        ChartContentMenuItems(menuOpen, onEdit, account, onAddChild, onToggleActive, onDelete)
                    }
                }
            }
        }
    }
}

/** Flips the row's expanded flag; a missing entry counts as collapsed. */
private fun chartContentToggle(expanded: SnapshotStateMap<String, Boolean>, account: ChartAccount): () -> Unit =
    { expanded[account.code] = !(expanded[account.code] ?: false) }

@Composable
private fun ChartContentToggleIcon(expanded: SnapshotStateMap<String, Boolean>, account: ChartAccount) {
    Icon(
        if (expanded[account.code] == true) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
        contentDescription = if (expanded[account.code] == true) "طي" else "توسيع",
    )
}

private fun chartContentOpenMenu(menuOpen: MutableState<Boolean>): () -> Unit = { menuOpen.value = true }

private fun chartContentCloseMenu(menuOpen: MutableState<Boolean>): () -> Unit = { menuOpen.value = false }

@Composable
private fun ChartContentMenuIcon() = Icon(Icons.Filled.MoreVert, contentDescription = "إجراءات")

/** The row's actions; each closes the menu before handing the account to its callback. */
@Composable
private fun ChartContentMenuItems(
    menuOpen: MutableState<Boolean>,
    onEdit: (ChartAccount) -> Unit,
    account: ChartAccount,
    onAddChild: (ChartAccount) -> Unit,
    onToggleActive: (ChartAccount) -> Unit,
    onDelete: (ChartAccount) -> Unit,
) {
    androidx.compose.material3.DropdownMenuItem(text = { Text("تعديل") }, onClick = { menuOpen.value = false; onEdit(account) })
    if (!account.isPosting) androidx.compose.material3.DropdownMenuItem(text = { Text("إضافة حساب فرعي") }, onClick = { menuOpen.value = false; onAddChild(account) })
    androidx.compose.material3.DropdownMenuItem(text = { Text(if (account.isActive) "إيقاف" else "تفعيل") }, onClick = { menuOpen.value = false; onToggleActive(account) })
    androidx.compose.material3.DropdownMenuItem(text = { Text("حذف") }, onClick = { menuOpen.value = false; onDelete(account) })
}
