/*
 * Holds fixed composable lambdas for the cost center screens. Each one is built once as a property
 * of a single object, so every screen reuses the same instance rather than making a new one on
 * each recomposition. Most draw only constant text and icons. activeCountLine and reportEmptyItem
 * read the shared CostCenters state each time they compose, so their output still follows current
 * data.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * Capture-free composable lambdas of the cost center screens, shared as singletons.
 */
object ComposableSingletonsOfCostCenterUi {

    /**
     * Draws an icon and bold title row with a muted explanation below it. The ColumnScope receiver
     * lets it serve directly as card content.
     */
    internal val linkingInfoContent: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(Icons.Default.Link, null, modifier = Modifier.size(20.dp), tint = purchaseMuted)
            Spacer(Modifier.width(8.dp))
            Text(
                "ربط العمليات بمراكزها",
                color = purchaseInk,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            "ما يُرحَّل من كل عملية بعد الحفظ يأخذ مركزه تلقائيًا. القيود المرحّلة سابقًا لا تتغير. السند والقيد اليدوي يُختار مركزهما عند إنشائهما.",
            color = purchaseMuted,
            fontSize = 12.5.sp
        )
    }

    /**
     * Puts the header content above into a PurchaseCard as a list item. The field is read when the
     * item composes, so the declaration order of the two fields does not matter.
     */
    internal val linkingInfoCard: @Composable LazyItemScope.() -> Unit = {
        PurchaseCard(content = linkingInfoContent)
    }

    internal val noCenterLabel: @Composable () -> Unit = {
        Text("بدون مركز", color = purchaseMuted)
    }

    internal val noCentersItem: @Composable LazyItemScope.() -> Unit = {
        PurchaseEmpty("لا مراكز بعد. أضف مثلًا: الإدارة، الفرع الرئيسي، المستودع، المبيعات.")
    }

    /**
     * Shows the count of CostCenters.active. The last-modified suffix appears only when updated is
     * non-null and not blank. For example, if updated is "  ", takeIf yields null and PeriodLine
     * gets an empty string.
     */
    internal val activeCountLine: @Composable LazyItemScope.() -> Unit = {
        PeriodLine("${CostCenters.active.size} مركز نشط", CostCenters.updated?.takeIf { it.isNotBlank() }?.let { "آخر تعديل: $it" }.orEmpty())
    }

    /**
     * The RowScope receiver fits a button's content slot.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("حفظ", fontSize = 16.sp)
    }

    internal val addFromCentersHint: @Composable () -> Unit = {
        Text("أضفها من «مراكز التكلفة ← المراكز».", fontSize = 11.sp)
    }

    internal val addCentersFirstItem: @Composable LazyItemScope.() -> Unit = {
        PurchaseEmpty("أضف المراكز أولًا من «المراكز».")
    }

    /**
     * Picks the message on each composition from CostCenters.centers, not the active list. If
     * centers exist but all are inactive, the no-movement text is shown.
     */
    internal val reportEmptyItem: @Composable LazyItemScope.() -> Unit = {
        PurchaseEmpty(
            if (CostCenters.centers.isEmpty()) "لا مراكز تكلفة بعد. أضفها من «المراكز» ثم اربطها بالعمليات."
            else "لا حركة على المراكز في هذه الفترة."
        )
    }

    internal val nameTakenError: @Composable () -> Unit = {
        Text("الاسم مستخدم لمركز آخر.")
    }

    /**
     * Shows an add icon, a 6dp gap and a label as row content for a button.
     */
    internal val newCenterButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("مركز جديد", color = purchaseInk)
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text("الاسم")
    }

    internal val renameNote: @Composable () -> Unit = {
        Text("تغيير الاسم لا يغيّر القيود المرحّلة سابقًا.")
    }
}
