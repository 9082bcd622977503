/*
 * Holds the fixed pieces of the printers screen as top-level composable lambdas: the list header,
 * the empty-state card, hint texts, button and menu labels, and dialog and field labels. Each
 * value's receiver type shows where it plugs in. LazyItemScope values are list items, RowScope
 * values are button contents, and ColumnScope and plain values fill Surface, dialog, menu or
 * text-field slots. None takes parameters or reads state, so each is one shared instance reused on
 * every composition. Text colors come from purchaseInk and purchaseMuted in the purchases feature,
 * and the theme's error color marks destructive actions.
 */
package com.pelbevex.erp.feature.printers

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * List header with a bold 20 sp title over a muted 13 sp subtitle, 4 dp apart. The subtitle says a
 * default printer is chosen per use: invoices, labels, kitchen or documents.
 */
internal val headerItemContent: @Composable LazyItemScope.() -> Unit = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "طابعات هذا الجهاز",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = purchaseInk,
                )
                Text(
                    "عرّف طابعة الفواتير والملصقات والمطبخ والمستندات، واختر الافتراضية لكل استخدام. العربية تُطبع صحيحة على كل طابعة.",
                    fontSize = 13.sp,
                    color = purchaseMuted,
                )
            }
}

/**
 * Body of the empty-state card, centered inside 24 dp of padding. It shows a 56 dp rounded tile on
 * surfaceVariant holding a 28 dp print icon, then a title and a hint pointing to network,
 * Bluetooth or the Android print service.
 */
internal val emptyStateContent: @Composable () -> Unit = { Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description is null because the title text below carries the
                    // meaning.
                    Icon(
                        Icons.Default.Print,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = purchaseInk,
                    )
                }
                Text(
                    "لا طابعات بعد",
                    color = purchaseInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "أضف طابعة شبكة أو بلوتوث، أو استخدم خدمة الطباعة في Android.",
                    fontSize = 13.sp,
                    color = purchaseMuted,
                )
            }
}

/**
 * Wraps emptyStateContent in a full-width surface with 24 dp corners and a 1 dp outlineVariant
 * border, so the list shows the whole empty state as one item.
 */
internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = { Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                content = emptyStateContent,
            )
            }

/**
 * Button content laid out in a row: the add icon, a 6 dp gap, then the semibold label.
 */
internal val addPrinterButtonContent: @Composable RowScope.() -> Unit = {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("إضافة طابعة", fontWeight = FontWeight.SemiBold)
            }

/**
 * Footer hint on how each printer kind is reached. Network printers are reached by address on port
 * 9100, Bluetooth printers after pairing in the phone's settings, and A4 printers through the
 * Android print service.
 */
internal val networkHintItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                "طابعة الشبكة تُعرف بعنوانها (المنفذ 9100). طابعة البلوتوث تُقرن أولًا من إعدادات البلوتوث في الجوال. طابعات A4 تعمل عبر خدمة الطباعة في Android (Mopria أو تطبيق الطابعة).",
                fontSize = 12.sp,
                color = purchaseMuted,
            )
}

internal val deletePrinterTitle: @Composable () -> Unit = { Text("حذف الطابعة") }

/**
 * The confirm text takes the theme's error color, so it stands apart from the cancel text in
 * purchaseInk.
 */
internal val deleteConfirmButtonText: @Composable RowScope.() -> Unit = { Text("حذف", color = MaterialTheme.colorScheme.error) }

internal val cancelTextButtonLabel: @Composable RowScope.() -> Unit = { Text("إلغاء", color = purchaseInk) }

/**
 * This is the only icon here with a content description, so screen readers can announce it.
 */
internal val moreMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "المزيد", tint = purchaseMuted) }

internal val editMenuItemText: @Composable () -> Unit = { Text("تعديل") }

internal val editMenuItemIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }

internal val activeStatusIcon: @Composable () -> Unit = { Icon(Icons.Default.CheckCircleOutline, contentDescription = null) }

/**
 * The delete icon and its label both use the error color, matching the dialog's confirm button.
 */
internal val deleteMenuItemIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

internal val deleteMenuItemLabel: @Composable () -> Unit = { Text("حذف", color = MaterialTheme.colorScheme.error) }

/**
 * Field labels for an IP address and a port.
 */
internal val ipAddressLabel: @Composable () -> Unit = { Text("العنوان (IP)") }

internal val portLabel: @Composable () -> Unit = { Text("المنفذ") }

internal val allowButtonText: @Composable RowScope.() -> Unit = { Text("السماح", color = purchaseInk) }

/**
 * The label reads as Bluetooth settings and uses purchaseInk like the other text buttons.
 */
internal val printerSettingsButtonText: @Composable RowScope.() -> Unit = { Text("إعدادات البلوتوث", color = purchaseInk) }

internal val refreshListButtonText: @Composable RowScope.() -> Unit = { Text("تحديث القائمة", color = purchaseInk) }

/**
 * Note that the actual printer is picked in the Android print dialog at each print, with Mopria or
 * the maker's app needed if it is missing. Its 12.5 sp size sits just above the 12 sp footer hint.
 */
internal val printerPickHint: @Composable ColumnScope.() -> Unit = { Text(
                    "تُختار الطابعة نفسها من نافذة الطباعة في Android عند كل طباعة. ثبّت «Mopria Print Service» أو تطبيق صانع الطابعة إن لم تظهر.",
                    fontSize = 12.5.sp,
                    color = purchaseMuted,
                )
}

/**
 * Example name shown in the empty name field, while nameLabel below titles the field.
 */
internal val namePlaceholderText: @Composable () -> Unit = { Text("مثل: طابعة الكاشير") }

internal val nameLabel: @Composable () -> Unit = { Text("اسم الطابعة") }

/**
 * A 16 dp check icon, smaller than the default 24 dp Material icon size, for compact spots.
 */
internal val checkIcon: @Composable () -> Unit = { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
