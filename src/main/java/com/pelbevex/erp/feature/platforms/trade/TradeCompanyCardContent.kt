/*
 * Renders a compact card for one company record in the trade view. The card has a header with the
 * avatar, name and country, then a badge row, then a line giving the company kind and a count of
 * that company's items drawn from the shared trade context. Config decides whether the trust badge
 * appears.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.PL
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

@Composable
internal fun TradeCompanyCard(
    company: SyncedRecord,
    ctx: TradeContext,
    cfg: TradeConfig,
    trust: TrustScore,
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TradeCompanyAvatar(company, 38.dp)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives this column the width left beside the avatar, so a long name is
            // ellipsized instead of pushing the layout.
            Column(Modifier.weight(1f)) {
                Text(
                    company.get("Name"),
                    color = purchaseInk,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The stored country value is mapped through PL.countries, and a blank result
                // shows a dash.
                Text(
                    choiceText(PL.countries, company.get("Country"))
                        .ifBlank { "—" },
                    color = purchaseMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The verified badge below is always drawn, even when the trust pill is hidden.
            if (cfg.showTrust) {
                TradeTrustPill(trust)
            }
            // The badge shows as verified only when Status equals "verified" exactly.
            TradeVerified(company.get("Status") == "verified")
        }
        // The count scans every context item on each recomposition. Items without a company never
        // match.
        Text(
            "${choiceText(PL.tradeModelsCompanyKinds, company.get("Kind"))} • ${
                ctx.items.count { it.company?.key == company.key }
            } منتج",
            color = purchaseMuted,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}
