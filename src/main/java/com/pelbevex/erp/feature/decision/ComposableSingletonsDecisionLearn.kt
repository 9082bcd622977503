/*
 * Fixed composable lambdas for the decision-learning screen: the search field's placeholder and
 * icon, a guide banner, list items for an empty result and for section titles, and labels for two
 * navigation actions. As top-level vals, each lambda is created once and the same instance is
 * reused wherever it is passed. The receiver types determine where each fits: LazyItemScope ones
 * go into lazy-list items, and RowScope ones go where row content is expected.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Placeholder text of the search field.
internal val searchPlaceholder: @Composable () -> Unit = {
    Text("ابحث في الدروس والمعادلات والمصطلحات")
}

// Leading icon of the search field.
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

// Banner that introduces the method selection guide.
internal val guideBanner: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon and both texts use the theme's surface color, so this banner only reads
            // well inside a container with a contrasting background.
            Icon(Icons.Default.Explore, null, tint = MaterialTheme.colorScheme.surface)
            Spacer(Modifier.width(10.dp))
            // A weight of 1f gives the column the width left after the icon and the 10dp spacer,
            // so long text wraps instead of overflowing the row.
            Column(Modifier.weight(1f)) {
                Text("دليل اختيار الأسلوب", color = MaterialTheme.colorScheme.surface, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                // An alpha of 0.8 dims the subtitle relative to the bold title above it.
                Text("أجب عن سؤالين أو ثلاثة لتعرف الأسلوب والأداة المناسبين لقرارك.", color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
}

internal val noResultsItem: @Composable LazyItemScope.() -> Unit = {
    Text("لا نتائج.", Modifier.padding(24.dp), color = DecMuted)
}

/**
 * Unlike readTheoryTitleItem, this title adds 4dp of top padding.
 */
internal val nearbyLessonsTitleItem: @Composable LazyItemScope.() -> Unit = {
    com.pelbevex.erp.feature.decision.DecTitle("دروس قريبة", Modifier.padding(top = 4.dp))
}

/**
 * Takes a RowScope receiver, so it can be passed directly as content to a row-based slot.
 */
internal val previousQuestionLabel: @Composable RowScope.() -> Unit = {
    Text("→ السؤال السابق")
}

internal val readTheoryTitleItem: @Composable LazyItemScope.() -> Unit = {
    com.pelbevex.erp.feature.decision.DecTitle("اقرأ النظرية")
}

internal val restartLabel: @Composable RowScope.() -> Unit = {
    Text("ابدأ من جديد")
}
