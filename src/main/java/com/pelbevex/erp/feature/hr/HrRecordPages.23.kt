/*
 * Renders the grade form section, reading every input from caller-owned MutableState holders and
 * writing edits straight back into them, so the caller keeps the draft values and sets the error.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Body of the grades form section: the code line, the Arabic and English name
// fields, the min and max amount row, and the active/paused choice with its error.
@Composable
internal fun ColumnScope.HrGradesListSection(
    code: String,
    arabic: MutableState<String>,
    english: MutableState<String>,
    active: MutableState<Boolean>,
    min: MutableState<String>,
    max: MutableState<String>,
    error: MutableState<String>,
) {
    // Keeping both labels in vals makes the options list, the shown selection and the comparison
    // below use identical strings.
    val activeLabel = "نشطة"
    val pausedLabel = "موقوفة"
    // The code is a plain String, so this section only shows it and cannot change it.
    Text("كود الدرجة: $code", color = purchaseMuted, fontSize = 12.sp)
    HrTextField("الاسم العربي", arabic.value, { arabic.value = it })
    HrTextField("الاسم الإنجليزي", english.value, { english.value = it })
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both fields take weight(1f), splitting the row evenly after the 8 dp gap; the amounts
        // stay as text and are not compared here.
        AmountField("الحد الأدنى للراتب", min.value, { min.value = it }, Modifier.weight(1f))
        AmountField("الحد الأعلى للراتب", max.value, { max.value = it }, Modifier.weight(1f))
    }
    HrChoice("الحالة", listOf(activeLabel, pausedLabel), if (active.value) activeLabel else pausedLabel) {
        // Any label other than activeLabel stores false, so picking pausedLabel writes false and
        // the choice then shows pausedLabel.
        active.value = it == activeLabel
    }
    // The current error text is passed on each recomposition; only the state's owner can clear it.
    HrError(error.value)
}
