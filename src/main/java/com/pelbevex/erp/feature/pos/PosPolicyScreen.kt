/*
 * Shows a fixed, read-only list of point-of-sale discount and tax policies as cards under a top
 * bar whose back action calls onBack, with no state read or changed.
 */
package com.pelbevex.erp.feature.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.feature.common.PelbevexCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchasePage

@Composable
fun PosPolicyScreen(onBack: () -> Unit) {
    // The purchases page colour is reused as this screen's background.
    val p = purchasePage
    Scaffold(
        topBar = { PurchasePageBar("الخصم والضريبة", onBack) },
        containerColor = p
    ) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The policy texts are hard-coded, so changing a rule means editing these strings.
            Policy("خصم المندوب", "مسموح - نسبة أو مبلغ ثابت ضمن حد الشركة")
            Policy("خصم النقطة", "مسموح حسب صلاحية إشراف المندوبين والإقفال")
            Policy("خصم الصنف", "موقوف من الفرع وخاضع لموافقة المدير العام")
            Policy("ضريبة التبغ", "تظهر بوصف واضح داخل الفاتورة عند التفعيل")
        }
    }
}

@Composable
private fun Policy(title: String, value: String) {
    PelbevexCard {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(value)
    }
}
