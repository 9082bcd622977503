/*
 * Lets the user prefill a decision case from company data: ctx.companyFill(method) supplies
 * labelled factories, each of which builds a DecisionCase or returns null. Clicking the button
 * runs the only factory directly, or opens a menu when there are several. A built case goes to
 * onCase; a null result shows a notice through ctx.notify instead.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.DecisionCase

/**
 * زر تعبئة الحالة من بيانات الشركة. مع خيار واحد يُطبَّق مباشرةً، ومع عدة خيارات
 * تُفتح قائمة للاختيار. إن لم تكفِ البيانات يظهر تنبيه.
 */
@Composable
fun CompanyFill(ctx: ToolContext, method: String, onCase: (DecisionCase) -> Unit) {
    // Keyed on method, so the option list is rebuilt only when method changes; the factories
    // themselves run only when a click happens.
    val fills = remember(method) { ctx.companyFill(method) }
    // With no options, nothing is drawn.
    if (fills.isEmpty()) return
    // This only becomes true when there are at least two options.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Button(
            onClick = {
                if (fills.size == 1) {
                    val dc = fills.first().second()
                    // onCase never receives null.
                    dc?.let(onCase) ?: ctx.notify("لا تكفي بياناتك لهذا بعد.")
                } else open = true
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DecAccent),
        ) { Text("تعبئة من بيانات شركتك") }
        // The Box anchors this menu to the button.
        DropdownMenu(
            expanded = open, onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 380.dp),
        ) {
            // Each pair is a label and a factory; the menu closes before the case is built.
            fills.forEach { (label, make) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    open = false
                    make()?.let(onCase) ?: ctx.notify("لا تكفي بياناتك لهذا بعد.")
                })
            }
        }
    }
}
