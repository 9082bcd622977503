/*
 * Draws one automatic-messaging rule as a row with a tinted icon tile, the rule's name and
 * summary, and an on/off switch. The row keeps no state of its own. Toggling the switch builds a
 * whole new rule list and passes it to onSave, so the switch only changes once the caller supplies
 * the updated rule and list.
 */
package com.pelbevex.erp.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.toned

@Composable
internal fun AutoMessagingRuleRow(
    rule: MsgRule,
    type: RuleType,
    rules: List<MsgRule>,
    onSave: (List<MsgRule>) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tile and the icon share one color chosen by type.audience: "suppliers" gets the
        // fixed color and any other value gets Teal, with the tile using it at 12% alpha.
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    toned(if (type.audience == "suppliers") Color(0xFF7C3AED) else Teal)
                        .copy(alpha = 0.12f),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(ruleIcon(rule.type), null,
                tint = toned(if (type.audience == "suppliers") Color(0xFF7C3AED) else Teal))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Empty or whitespace-only names fall back to the type's title.
            Text(
                rule.name.ifBlank { type.title },
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(ruleSummary(rule), fontSize = 12.sp, color = purchaseMuted, maxLines = 2)
        }
        Switch(
            checked = rule.enabled,
            onCheckedChange = remember(onSave, rules, rule) {
                { checked: Boolean ->
                    val updated = rule.copy(enabled = checked)
                    // Every entry with the same id is replaced, and if none matches, the list goes
                    // out unchanged.
                    onSave(rules.map { if (it.id == rule.id) updated else it })
                }
            },
        )
    }
}
