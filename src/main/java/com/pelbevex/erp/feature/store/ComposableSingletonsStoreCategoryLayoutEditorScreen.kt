/*
 * Holds the fixed pieces of the store category layout editor's UI as composable lambdas, each
 * stored once in a field of a singleton object, so every caller reuses the same instance instead
 * of building a new lambda on each recomposition. None of the lambdas captures outside values:
 * texts, sizes and weights are constants, and only theme colors are read, from MaterialTheme
 * during composition. Callers pick the field whose receiver fits their slot: a plain slot, a Row
 * slot (RowScope) or a lazy list item (LazyItemScope).
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, non-capturing composable lambdas used by the store category layout editor screen.
internal object ComposableSingletonsOfStoreCategoryLayoutEditorScreen {

    /**
     * The plain slots follow the same pattern: composableLambdaInstance is given a fixed integer key
     * that identifies the lambda and false for tracking, because the body reads no state that
     * could change. The Row and list-item slots hold their lambda itself: a ComposableLambda cast to
     * a function type with a receiver fails Kotlin's arity check (it reports arity 2).
     */
    internal val titleLabel: @Composable () -> Unit = composableLambdaInstance(
        1282506145,
        false,
        @Composable { Text(
            text = "ترتيب ومظهر الأقسام والفئات",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        ) }
    ) as @Composable () -> Unit

    /**
     * The back icon carries a content description ("Back") so screen readers can announce it; the
     * icon itself draws no button or click handling.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        1394643201,
        false,
        @Composable { Icon(
            imageVector = Icons.Default.ArrowForward,
            contentDescription = "رجوع"
        ) }
    ) as @Composable () -> Unit

    /**
     * Takes up a fixed 48 dp of a row's width while drawing nothing; the receiver is ignored.
     */
    internal val endSpacer: @Composable RowScope.() -> Unit = @Composable { _: RowScope -> Spacer(modifier = Modifier.width(48.dp)) }

    /**
     * This is a list header that shows the "Sections" title above a small hint: tap to edit,
     * long-press and drag to move.
     */
    internal val sectionsHeader: @Composable LazyItemScope.() -> Unit = @Composable { _: LazyItemScope -> Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
        // TextAlign.Right is absolute rather than start-relative, so the Arabic text stays on the
        // right in both layout directions; fillMaxWidth gives it room to do so.
        Text(
            text = "الأقسام",
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth()
        )
        // The hint uses onSurfaceVariant and 11 sp so it reads as secondary to the title above it.
        Text(
            text = "اضغط للتعديل • اضغط مطولًا واسحب لتغيير المكان",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth()
        )
    } }

    /**
     * Adds a 12 dp vertical gap as its own list item.
     */
    internal val gapItem: @Composable LazyItemScope.() -> Unit = @Composable { _: LazyItemScope -> Spacer(modifier = Modifier.height(12.dp)) }

    /**
     * Describes the "Full image" display option, which shows the picture uncropped inside the card
     * with the name and brush on a separate front layer; padding is 14 dp horizontally and 11 dp
     * vertically.
     */
    internal val fullImageNote: @Composable () -> Unit = composableLambdaInstance(
        -1055411454,
        false,
        @Composable { Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        Text(
            text = "الصورة كاملة",
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = "الصورة تُعرض كاملة داخل البطاقة دون قص أو تكبير، والاسم والفرشاة في طبقة أمامية مستقلة وواضحة.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth()
        )
    } }
    ) as @Composable () -> Unit

    /**
     * This is the content for a reset-image button row, with icon, gap and label laid out left to
     * right in the row.
     */
    internal val resetImageButtonContent: @Composable RowScope.() -> Unit = @Composable { _: RowScope -> Icon(
            imageVector = Icons.Default.RestartAlt,
            contentDescription = null
        )
        // The icon has a null description because the "Reset image" label that follows already
        // names the action.
        Spacer(modifier = Modifier.width(6.dp))
        Text("إعادة ضبط الصورة") }
}
