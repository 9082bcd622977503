/*
 * Holds shared composable lambdas for sales list slots: one-row skeleton placeholders, fixed
 * Arabic empty-state lines, and a page hint for a row. Each top-level value is created once and
 * reused wherever it is passed.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelbevex.erp.feature.common.PelbevexModuleSkeleton

/**
 * The A, B and C skeletons render the same single-row placeholder.
 */
internal val SalesItemSkeletonA: @Composable LazyItemScope.() -> Unit = {
    PelbevexModuleSkeleton(Modifier.fillMaxWidth(), blocks = 1)
}

internal val NoSalesItemsLine: @Composable LazyItemScope.() -> Unit = {
    EmptyLine("لا توجد مبيعات أصناف في هذه الفترة.")
}

internal val SalesItemSkeletonB: @Composable LazyItemScope.() -> Unit = {
    PelbevexModuleSkeleton(Modifier.fillMaxWidth(), blocks = 1)
}

internal val NoInvoicesLine: @Composable LazyItemScope.() -> Unit = {
    EmptyLine("لا توجد فواتير ملغية في هذه الفترة.")
}

/**
 * The hint text explains that expected custody is cash collected minus the cash part of returns.
 * For example, 1000 collected less 200 returned gives 800. Electronic and deferred amounts are
 * excluded.
 */
internal val ErpPageHint: @Composable RowScope.() -> Unit = {
    PageHint(
        title = "كيف تُحسب العهدة",
        body = "العهدة المتوقعة = التحصيل النقدي ناقص الجزء النقدي من المرتجعات. المبالغ الإلكترونية والآجلة تظهر للمراجعة ولا تدخل في النقد المتوقع تسليمه.",
    )
}

internal val SalesItemSkeletonC: @Composable LazyItemScope.() -> Unit = {
    PelbevexModuleSkeleton(Modifier.fillMaxWidth(), blocks = 1)
}

internal val NoMovementsLine: @Composable LazyItemScope.() -> Unit = {
    EmptyLine("لا توجد حركة مبيعات مرتبطة بكاشير في هذه الفترة.")
}
