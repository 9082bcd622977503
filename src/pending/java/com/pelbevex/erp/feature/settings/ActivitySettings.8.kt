/*
 * Shows a preview of how a business activity would set up the account tree, with an apply button
 * fixed at the bottom of the screen. The scrolling list shows an optional problem notice, a note
 * for service activities, a count summary, a hint, and the planned accounts. When the chart can be
 * edited, a toggle reveals extra accounts from peekAddAccounts. The caller owns the addAccounts
 * toggle state and the apply action, so this screen only reads them and reports changes through
 * the callbacks.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.PlannedAccount

/**
 * onAddAccounts receives the toggle's new value; the caller must feed it back as addAccounts for
 * the extra list to appear.
 */
@Composable
private fun ActivityPreview(
    activity: BusinessActivity,
    plan: BusinessProfile.Plan,
    forCompany: Boolean,
    problem: String?,
    accounts: List<PlannedAccount>,
    canEditChart: Boolean,
    addAccounts: Boolean,
    onAddAccounts: (Boolean) -> Unit,
    onApply: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list only the height the button box leaves over, so the button
        // stays on screen however long the list grows.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both texts sit in one item so they scroll as a unit, and they appear only when
            // problem is non-null.
            if (problem != null) item {
                Text(problem, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp, lineHeight = 18.sp)
                Text("تم ضبط عناصر تتبُّع افتراضية أيضاً. عدِّلها لاحقاً من «النشاط ومحركات التتبع».",
                    color = TextSoft, fontSize = 12.sp, lineHeight = 18.sp)
            }
            if (activity.type == BusinessActivity.Type.SERVICE) {
                item { Callout("نشاطاتُ الخدمات لا تمرّ عبر المخزون ولا تتبع تكلفة البضاعة المباعة عادةً. يمكنك تركُ تتبُّع المخزون معطَّلاً.") }
            }
            item {
                // A Group always counts, but an Account counts only when existsKey is non-null and
                // non-empty; for example 2 groups plus 3 accounts, one with a key, gives n = 3,
                // while accounts.size = 5.
                val n = accounts.count { when (it) { is PlannedAccount.Group -> true; is PlannedAccount.Account -> !it.existsKey.isNullOrEmpty() } }
                // canEditChart selects between the count summary in Arabic digits and a single
                // line naming the plan's label.
                Text(if (canEditChart)
                    "هذه معاينة شكلية فقط: ${ED.toArabicDigits(n)} عنصراً (${ED.toArabicDigits(accounts.size)} مع التفرعات) برمزٍ مؤقت ${ED.toArabicDigits(100)} — ستُمنح أرقاماً رسميةً عند التطبيق، ثم تتفرّع إضافياً عند الحاجة."
                else
                    "الشجرة الجاهزة المعتمدة لـ«${plan.planLabel()}».",
                    color = TextMuted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
            }
            item { Text(if (canEditChart) "💡 أضِف ما ينقص لقطاعك أدناه — أو عدِّل مباشرةً: بإمكانك تسمية كل عنصر وتفريعه إلى عناصر فرعية (شجرة بلا حدود)، ثم إضافة/حذف عقد أبناء في الشجرة عند رمز أي فرع، وتغيير المجموعات (الحركة/الإجمالي) في قسم الهيكل." else "💡 لإعادة تسمية عناصر أو تفريع «مبيعات الخدمات» بعد التطبيق: افتح «إعداد الحسابات» ← «تغيير عنوان حساب». للهيكل كاملاً خطّطه مبدئياً في تطوير النشاط ثم طبّق.", color = TextMuted, fontSize = 12.sp, lineHeight = 18.sp) }
            item { PreviewList(accounts, forCompany) }
            if (canEditChart) item {
                AddRow("إضافة عنصر مطلوب لهذا النشاط", addAccounts, onAddAccounts)
                // peekAddAccounts runs again on each recomposition while addAccounts is true;
                // modifiable = true applies only to these added rows.
                if (addAccounts) PreviewList(    peekAddAccounts(activity, plan), forCompany, modifiable = true)
            }
        }
        // navigationBarsPadding keeps the button above the system navigation bar.
        Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
            Button(onClick = onApply, shape = RoundedCornerShape(27.dp),
                modifier = Modifier.fillMaxWidth().height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = activity.color, contentColor = Color.White)) {
                Icon(Icons.Default.AutoAwesome, null); Spacer(Modifier.width(8.dp))
                Text("خصّص التطبيق لـ«${activity.title}»", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
