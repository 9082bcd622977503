/*
 * Holds the sustainability screen's fixed composable pieces: an empty slot, the year-step
 * chevrons, the title, the back icon and a footer note. Each piece is built once as a field, so
 * callers reuse the same lambda instance instead of creating a new one.
 */
package com.pelbevex.erp.feature.sustainability

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsSustainabilityScreenKt {

    /**
     * Empty slot content; calling it emits nothing.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The right-pointing chevron carries the previous-year description, which fits a right-to-left
     * Arabic layout where earlier years lie to the right.
     */
    internal val previousYearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronRight, "السنة السابقة")
    }

    internal val nextYearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronLeft, "السنة التالية")
    }

    internal val titleLabel: @Composable () -> Unit = {
            Text("لوحة الاستدامة", fontWeight = FontWeight.Bold)
    }

    /**
     * The AutoMirrored icon flips with layout direction, so the back arrow points correctly in
     * right-to-left text.
     */
    internal val backIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع")
    }

    /**
     * The footer note says the figures are the entity's own declaration and are not audited.
     */
    internal val footerNote: @Composable () -> Unit = {
        Text("التقارير والإفصاح (VSME وGRI وIFRS S2 / ESRS E1 ومؤشرات تداول) وCBAM والتصنيف الأوروبي والبصمة الكربونية للمنتجات وملفات الأدلة تُعدّ في تطبيق ويندوز من هذه البيانات نفسها. الأرقام هنا إقرار المنشأة ولا تعني أنها مدققة أو معتمدة.", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp))
    }
}
