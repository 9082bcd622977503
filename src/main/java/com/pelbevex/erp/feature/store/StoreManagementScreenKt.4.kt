/*
 * Lays out the coupon editor body inside a column: a coupon section whose fields write straight
 * into the caller's mutable states, then a conditions section that receives the remaining states
 * along with act, api and load. The composable keeps no state of its own, so every edit lands in a
 * state the caller owns and can read back later. The discount kind is stored as "amount" or
 * "percent" while the screen shows Arabic labels.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.hr.HrChoice
import com.pelbevex.erp.feature.hr.HrTextField
import java.util.Locale

// Body of the coupon editor window: the coupon section (code, title, discount kind
// and value) followed by the conditions section.
@Composable
internal fun ColumnScope.StoreCouponsPageWindowContent(
    codeState: MutableState<String>,
    source: Coupon?,
    titleState: MutableState<String>,
    kindState: MutableState<String>,
    valueState: MutableState<String>,
    limitState: MutableState<String>,
    startsState: MutableState<String>,
    endsState: MutableState<String>,
    activeState: MutableState<Boolean>,
    act: Function3<*, *, *, *>,
    api: StoreAdminApi,
    load: StoreLoad,
    minimumState: MutableState<String>,
    maximumState: MutableState<String>,
    errorState: MutableState<String>,
    documentState: MutableState<*>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
) {
    AccountingSection("الكوبون") {
        // The code can only be typed when creating a new coupon; it is always stored upper-case.
        HrTextField(
            "الرمز (يكتبه العميل)",
            codeState.value,
            { codeState.value = it.uppercase(Locale.ROOT) },
            enabled = source == null,
        )
        // Title edits are stored exactly as typed, with no case change, unlike the code field.
        HrTextField("العنوان (للإدارة)", titleState.value, { titleState.value = it })
        // Any stored kind other than "amount", such as an empty string, shows as the percentage
        // choice; picking "مبلغ" writes "amount" and any other choice writes "percent".
        HrChoice(
            "نوع الخصم",
            listOf("نسبة", "مبلغ"),
            if (kindState.value == "amount") "مبلغ" else "نسبة",
            { kindState.value = if (it == "مبلغ") "amount" else "percent" },
        )
        // Only the label follows the kind, and one valueState holds either figure, so "10" means
        // 10% when kind is "percent" and an amount of 10 when it is "amount".
        AmountField(
            if (kindState.value == "amount") "مبلغ الخصم" else "نسبة الخصم %",
            valueState.value,
            { valueState.value = it },
            Modifier.fillMaxWidth(),
        )
    }
    AccountingSection("الشروط") {
        // The conditions section gets the same source coupon plus the error, document, editing and
        // creating states, so both sections work on one shared set of states.
        StoreCouponsPageConditions(
            limitState,
            startsState,
            endsState,
            activeState,
            source,
            act,
            api,
            load,
            minimumState,
            maximumState,
            errorState,
            documentState,
            editingState,
            creatingState,
        )
    }
}
