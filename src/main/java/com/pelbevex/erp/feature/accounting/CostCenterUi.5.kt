/*
 * Shows the cost-centre summary: three equal-width tiles for revenue, costs and their difference,
 * then a warning line when some activity has no cost centre. summaryFiguresRow works out the
 * figures from the caller's totals and passes formatted strings to CcFigure, which only draws
 * them.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand
import kotlin.math.abs

/**
 * Draws one labelled tile on a rounded sand surface; both texts stay on one line, and the value is
 * forced left-to-right so numbers keep their order inside Arabic text.
 */
@Composable private fun CcFigure(label: String, value: String, modifier: Modifier, tint: Color) {
    Surface(modifier, RoundedCornerShape(12.dp), purchaseSand) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 9.dp)) {
            Text(label, fontSize = 11.5.sp, color = purchaseMuted, maxLines = 1)
            Text(value, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = tint,
                maxLines = 1, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
        }
    }
}

// Period totals (revenue / costs / result), plus the share of activity
// that is not assigned to any cost centre.
@Composable private fun summaryFiguresRow(
    unassigned: CenterResult?, revenue: Double, costs: Double
) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CcFigure("الإيرادات", money(revenue), Modifier.weight(1f), inColor)
            CcFigure("التكاليف", money(costs), Modifier.weight(1f), outColor)
            // The result is revenue minus costs: a negative result uses outColor, and zero or
            // positive uses inColor.
            CcFigure("النتيجة", money(revenue - costs), Modifier.weight(1f),
                if (revenue - costs < 0) outColor else inColor)
        }
        // The line shows only when the unassigned magnitude reaches 0.005; cogs and opex are added
        // before abs, so opposite signs can cancel.
        if (unassigned != null &&
            (abs(unassigned.revenue) + abs(unassigned.cogs + unassigned.opex)) >= 0.005
        ) {
            // For example, unassigned revenue 100, cogs 30 and opex 20 against revenue 1000 and
            // costs 500 gives 150/1500 = 0.1, shown as 10%. The 0.01 floor avoids dividing by
            // zero.
            val ratio = (abs(unassigned.revenue) + abs(unassigned.cogs + unassigned.opex)) /
                (abs(revenue) + abs(costs)).coerceAtLeast(0.01)
            // Locale.US keeps Western digits whatever the device locale, and %.0f rounds to a
            // whole percent.
            Text(
                "غير موزّع على مراكز: ${"%.0f".format(
                    java.util.Locale.US, ratio * 100
                )}% من الحركة — اربط العمليات بمراكزها من «الربط».",
                fontSize = 12.5.sp, color = outColor
            )
        }
}
