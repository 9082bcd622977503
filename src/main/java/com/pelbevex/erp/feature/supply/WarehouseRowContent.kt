/*
 * Draws one expandable card for a warehouse in a supply list, built with Jetpack Compose. The
 * collapsed card shows the warehouse identity, status pills, capabilities and movement counts. The
 * expanded card adds setting rows, storage bins, recent movements and action buttons. Open/closed
 * state, the edit target and the delete target all live in MutableState holders owned by the
 * caller. The card only writes those holders or calls onSave, and leaves dialogs and persistence
 * to the caller.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.InventoryMovement
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.model.WarehouseKind
import com.pelbevex.erp.data.model.WarehouseKinds
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * isOpen is read for every expanded-only section. The expanded holder is only written by the click
 * toggle. Both should agree with warehouse.warehouseKey() for the toggle to close the card it
 * opened.
 */
@Composable
internal fun WarehouseRowContent(
    isOpen: Boolean,
    warehouse: WarehouseDefinition,
    expanded: MutableState<String?>,
    moves: List<InventoryMovement>,
    warehouses: List<WarehouseDefinition>,
    canManage: Boolean,
    context: Context,
    onSave: (WarehouseDefinition) -> Unit,
    editing: MutableState<WarehouseDefinition?>,
    deleting: MutableState<WarehouseDefinition?>
) {
    Column(
        modifier = Modifier
            .clickable {
                // Tapping an open card clears the shared key, which closes it. Tapping a closed
                // card stores this warehouse's key, which replaces any other key. One holder
                // therefore keeps at most one card open.
                expanded.value = if (isOpen) {
                    null
                } else {
                    warehouse.warehouseKey()
                }
            }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon tile and tint switch on isActive, so a suspended warehouse reads as muted
            // before any pill is seen.
            Surface(
                modifier = Modifier.size(44.dp),
                shape = RoundedCornerShape(12.dp),
                color = if (warehouse.isActive) purchaseInk else purchaseSandTone
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        WarehouseKinds.icon(warehouse.kind),
                        contentDescription = null,
                        tint = if (warehouse.isActive) purchaseGold else purchaseMuted,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the code, so the title line is never empty while a
                // code exists.
                Text(
                    warehouse.name.ifBlank { warehouse.code },
                    color = if (warehouse.isActive) purchaseInk else purchaseMuted,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank parts are dropped before joining, so no stray separators appear. For
                // example, code "W1", blank branch and city "X" give "W1 • X".
                Text(
                    listOf(warehouse.code, warehouse.branch, warehouse.city)
                        .filter { it.isNotBlank() }.joinToString(" • "),
                    color = purchaseMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Icon(
                if (isOpen) {
                    Icons.Filled.ExpandLess
                } else {
                    Icons.Filled.ExpandMore
                },
                null,
                tint = purchaseMuted
            )
        }
        // The pill row scrolls sideways instead of wrapping. Each scrolling row remembers its own
        // scroll state.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            val wh = warehouse
            UnitPill(WarehouseKinds.title(wh.kind))
            // Pills are added in a fixed order: kind first, then the inactive, held-stock and
            // three default flags in turn.
            if (!wh.isActive) {
                UnitPill("موقوف", danger = true)
            }
            if (wh.isHeldStock) {
                UnitPill("خارج البيع والشراء", danger = true)
            }
            if (wh.defaultForSales) {
                UnitPill("افتراضي للمبيعات", true)
            }
            if (wh.defaultForPurchases) {
                UnitPill("افتراضي للمشتريات", true)
            }
            if (wh.defaultForPos) {
                UnitPill("افتراضي لنقاط البيع", true)
            }
            // Either temperature bound alone is enough to show the pill, and a missing bound
            // prints as "…". For example, tempMin "2" with a blank tempMax gives "2° إلى …°".
            if (wh.tempMin.isNotBlank() || wh.tempMax.isNotBlank()) {
                UnitPill(
                    label = "${wh.tempMin.ifBlank { "…" }}° إلى ${wh.tempMax.ifBlank { "…" }}°"
                )
            }
        }
        WarehouseCapabilities(warehouse.kindInfo)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weights 1, 1 and 1.2 give the last-movement figure 1.2/3.2 of the row width,
            // leaving room for a ten-character date.
            PurchaseFigure("الحركات", moves.size.toString(), Modifier.weight(1f))
            PurchaseFigure("مواقع التخزين", warehouse.bins.size.toString(), Modifier.weight(1f))
            // movementDate is compared as text, and only its first ten characters are shown. That
            // is the date part of a "yyyy-MM-dd…" value. An empty move list shows "—".
            PurchaseFigure(
                "آخر حركة",
                moves.maxOfOrNull { it.movementDate }?.take(10) ?: "—",
                Modifier.weight(1.2f)
            )
        }
        if (isOpen) {
            HorizontalDivider(color = purchaseHairline)
            // The rows are collected as label/value pairs in display order. Reception, delivery
            // and rules are always added. Every other row appears only when its source field has
            // content.
            val settingRows = buildList {
                if (warehouse.location.isNotBlank()) {
                    add("العنوان" to warehouse.location)
                }
                if (warehouse.manager.isNotBlank() || warehouse.phone.isNotBlank()) {
                    add(
                        "المسؤول" to listOf(warehouse.manager, warehouse.phone)
                            .filter { it.isNotBlank() }.joinToString(" • ")
                    )
                }
                if (warehouse.workingHours.isNotBlank()) {
                    add("ساعات العمل" to warehouse.workingHours)
                }
                add("الاستلام" to receptionTitle(warehouse.receptionSteps))
                add("التسليم" to deliveryTitle(warehouse.deliverySteps))
                // The resupply code is matched against the codes in warehouses to show a name. The
                // first match wins. If no warehouse matches, the raw code is shown.
                if (warehouse.resupplyFrom.isNotBlank()) {
                    add(
                        "يُزوَّد من" to (
                            warehouses.firstOrNull { candidate ->
                                candidate.code == warehouse.resupplyFrom
                            }?.name ?: warehouse.resupplyFrom
                        )
                    )
                }
                // Each capacity part is built only when its value is positive, and empty parts are
                // filtered out. For example, area 0 with 120 pallets gives just "120 منصة".
                if (warehouse.areaSqm > 0.0 || warehouse.capacityPallets > 0.0) {
                    add(
                        "السعة" to listOf(
                            if (warehouse.areaSqm > 0.0) {
                                "${unitNum(warehouse.areaSqm)} م²"
                            } else {
                                ""
                            },
                            if (warehouse.capacityPallets > 0.0) {
                                "${unitNum(warehouse.capacityPallets)} منصة"
                            } else {
                                ""
                            }
                        ).filter { it.isNotBlank() }.joinToString(" • ")
                    )
                }
                // The rules row always has two parts, one for negative stock and one for transfer
                // approval, so no filtering is needed.
                add(
                    "القواعد" to listOf(
                        if (warehouse.allowNegative) "يسمح بالرصيد السالب" else "لا رصيد سالب",
                        if (warehouse.transferApproval) {
                            "التحويل يحتاج موافقة"
                        } else {
                            "تحويل مباشر"
                        }
                    ).joinToString(" • ")
                )
                if (warehouse.notes.isNotBlank()) {
                    add("ملاحظات" to warehouse.notes)
                }
            }
            // Every label column is fixed at 92dp, which keeps the values aligned across rows
            // whatever the label length.
            for ((key, value) in settingRows) {
                Row {
                    Text(
                        key,
                        color = purchaseMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.width(92.dp)
                    )
                    Text(
                        value,
                        color = purchaseInk,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // At most twelve bins are listed, followed by a count of the rest. For example,
            // fifteen bins show the first twelve and then " … (+3)".
            if (warehouse.bins.isNotEmpty()) {
                Text(
                    "المواقع: " + warehouse.bins.take(12).joinToString("، ") +
                        if (warehouse.bins.size > 12) {
                            " … (+${warehouse.bins.size - 12})"
                        } else {
                            ""
                        },
                    color = purchaseMuted,
                    fontSize = 12.sp
                )
            }
            if (moves.isNotEmpty()) {
                Text("آخر الحركات", color = purchaseInk, fontWeight = FontWeight.SemiBold, fontSize = 12.5.sp)
                // The five newest movements are listed, ordered by movementDate as text. Fewer are
                // shown if fewer exist.
                for (move in moves.sortedByDescending { it.movementDate }.take(5)) {
                    Row {
                        Text(
                            "${move.movementType} • ${move.productName}",
                            color = purchaseInk,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            "${unitNum(move.quantity)} • ${move.movementDate.take(10)}",
                            color = purchaseMuted,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // The action row also scrolls sideways, because up to five buttons may appear.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState())
            ) {
                // Edit only stores this warehouse in the editing holder. The caller decides what
                // to open from that value.
                if (canManage) {
                    PurchaseAction(
                        "تعديل",
                        Icons.Filled.Edit,
                        onClick = { editing.value = warehouse }
                    )
                }
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call. The phone text is inserted into the tel: URI as it is stored.
                if (warehouse.phone.isNotBlank()) {
                    PurchaseAction(
                        "اتصال",
                        Icons.Filled.Call,
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL)
                                    .setData(Uri.parse("tel:${warehouse.phone}"))
                            )
                        }
                    )
                }
                // The map button shows when any of the three location sources has text. The click
                // handler decides which one is used.
                if (warehouse.mapUrl.isNotBlank() ||
                    warehouse.location.isNotBlank() ||
                    warehouse.city.isNotBlank()
                ) {
                    PurchaseAction(
                        "الخريطة",
                        Icons.Filled.Map,
                        onClick = {
                            val url = warehouse.mapUrl.ifBlank {
                                "https://www.google.com/maps?q=" + Uri.encode(
                                    (warehouse.location + " " + warehouse.city).trim()
                                )
                            }
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            )
                        }
                    )
                }
                // The toggle passes a copy with isActive flipped to onSave. The label and icon
                // shown come from the current state, not the new one.
                if (canManage) {
                    PurchaseAction(
                        if (warehouse.isActive) "إيقاف" else "تفعيل",
                        if (warehouse.isActive) {
                            Icons.Filled.PauseCircle
                        } else {
                            Icons.Filled.CheckCircle
                        },
                        onClick = { onSave(warehouse.copy(status = if (warehouse.isActive) "موقوف" else "نشط")) }
                    )
                }
                // Delete only records the target in the deleting holder. Nothing is removed here,
                // so any confirmation and removal happen wherever that holder is observed.
                if (canManage) {
                    PurchaseAction(
                        "حذف",
                        Icons.Filled.DeleteOutline,
                        onClick = { deleting.value = warehouse }
                    )
                }
            }
        }
    }
}

private val purchaseGold = Color(0xFFC9A227)
private val purchaseSandTone = Color(0xFFE2D9C6)

/** The key one open card is remembered by. */
internal fun WarehouseDefinition.warehouseKey(): String = code.ifBlank { name }.lowercase()

/** The tile icon of a warehouse kind, by its group. */
private fun WarehouseKinds.icon(kind: String): ImageVector = when (of(kind).group) {
    WarehouseKinds.GROUP_TRADE -> Icons.Filled.Store
    WarehouseKinds.GROUP_PRODUCTION -> Icons.Filled.Factory
    else -> Icons.Filled.Inventory2
}

private fun receptionTitle(steps: Int): String = when (steps) {
    1 -> "مباشر إلى المخزون"
    2 -> "استلام ثم تخزين"
    else -> "استلام ثم فحص ثم تخزين"
}

private fun deliveryTitle(steps: Int): String = when (steps) {
    1 -> "تسليم مباشر"
    2 -> "تجهيز ثم شحن"
    else -> "التقاط ثم تغليف ثم شحن"
}

/** What the warehouse kind allows: sales, purchases and the point of sale. */
@Composable
private fun WarehouseCapabilities(kind: WarehouseKind) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        UnitPill(if (kind.sales) "يبيع" else "لا يبيع", strong = kind.sales)
        UnitPill(if (kind.purchases) "يستلم المشتريات" else "لا يشتري", strong = kind.purchases)
        UnitPill(if (kind.pos) "نقاط البيع" else "بلا نقاط بيع", strong = kind.pos)
    }
}
