/*
 * Renders one archived letter, given as a JSON object, as a card inside a column: a header row
 * with title, name, issue text, code and addressee, then an action row. The open-PDF button is
 * always shown, while the revoke button appears only for letters not marked revoked. Both click
 * handlers come from helper functions and are remembered, with the error and reload states passed
 * through for those handlers to use.
 */
package com.pelbevex.erp.feature.employeesapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.purchases.purchaseMuted
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * بطاقة خطاب في الأرشيف: البيانات، وزر الفتح، وزر ثانٍ يظهر فقط لغير الملغاة.
 */
@Composable
internal fun ColumnScope.LetterCard(l: JSONObject, scope: CoroutineScope, graph: AppGraph, context: Context, error: MutableState<String>, reload: MutableIntState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${l.optString("title")} • ${l.optString("name")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Only the first ten characters of issuedAt are shown; optString gives empty text for
            // any missing key.
            Text("${l.optString("issuedAt").take(10)} • الرمز ${l.optString("code")} • ${l.optString("addressee")}", fontSize = 12.sp, color = purchaseMuted)
        }
        // optBoolean yields false when the key is absent, so such letters count as active.
        if (l.optBoolean("revoked")) Pill("ملغى", Bad)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The handler is rebuilt only when scope, graph, the letter object or context changes.
        val open = remember(scope, graph, l, context) { openLetterPdfAction(scope, graph, l, context, error) }
        OutlinedButton(open, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text("فتح PDF") }
        // Uses the same revoked test as the pill, so a card never shows both the pill and this
        // button.
        if (!l.optBoolean("revoked")) {
            val revoke = remember(scope, graph, l) { LettersRevokeLauncher(scope, graph, l, error, reload) }
            OutlinedButton(revoke, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text("إلغاء الخطاب") }
        }
    }
}
