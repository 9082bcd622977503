/*
 * Renders an integrations page made of a fixed list of four channel cards, followed by one card
 * listing the automation engines taken from sectionGroups. Each tappable element passes its target
 * Screen to onOpen, so navigation is left to the caller. onBack is wired both to the system back
 * press and to AccountPage. No state is kept here, and both lists are rebuilt on every
 * recomposition.
 */
package com.pelbevex.erp.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.modules.sectionGroups
import com.pelbevex.erp.ui.Screen

// ════════════════════════════════════════════════════════════════════════════
// التكاملات: قنوات الربط + محركات الأتمتة
// ════════════════════════════════════════════════════════════════════════════
@Composable
fun IntegrationsPage(onBack: () -> Unit, onOpen: (Screen) -> Unit) {
    // While this composable is in composition, the system back gesture goes to onBack instead of
    // the default back handling.
    BackHandler(onBack = onBack)

    // بيانات ثابتة لقنوات الربط.
    val items = listOf(
        Integration(Icons.Outlined.MarkEmailUnread, Color(0xFF2F6FDB), "بريد Sampleco",
            "عناوين بريد شركتك وحسابات فريقك", Screen.CompanyMail),
        Integration(Icons.Outlined.Storefront, Color(0xFFE11D48), "المتجر الإلكتروني",
            "متجرك مربوط بالمخزون والمبيعات", Screen.OnlineStoreSettings),
        Integration(Icons.Outlined.CreditCard, Color(0xFF7C3AED), "أجهزة الدفع",
            "الشبكة وأجهزة الدفع في نقاط البيع", Screen.PaymentDevices),
        Integration(Icons.Outlined.Cable, Color(0xFF0F766E), "ترابط",
            "Gmail وOutlook وتقويم Google وتيليجرام وغيرها", Screen.Connectors)
    )

    // Inside this content block each item call adds one entry, so the four channel cards come
    // first and the engines card, when present, comes last.
    AccountPage("التكاملات", onBack) {
        // ── قنوات الربط ──
        for (integ in items) {
            // One item per channel gives four items, in the same order as the items list.
            item {
                // Because onClick is set on the Surface, the whole rounded card is the touch
                // target, and a tap sends this channel's own screen to onOpen.
                Surface(
                    onClick = { onOpen(integ.screen) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.surface
                ) {
                    Row(
                        Modifier.padding(18.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The 46dp tile uses the channel tint at 12% alpha as its background, and
                        // the icon inside it uses the full tint.
                        Box(
                            Modifier.size(46.dp).clip(RoundedCornerShape(14.dp))
                                .background(integ.tint.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                integ.icon, null, Modifier.size(24.dp),
                                tint = integ.tint
                            )
                        }
                        Spacer(Modifier.width(14.dp))
                        // weight(1f) makes the text column take all the width left after the icon
                        // tile and spacer, which keeps the chevron pinned at the row's end.
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                integ.name,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 16.sp
                            )
                            // The description is capped at two lines, so a longer line is cut off.
                            Text(
                                integ.line, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp, maxLines = 2
                            )
                        }
                        // The auto-mirrored chevron flips in right-to-left layouts, so it points
                        // the correct way next to the Arabic text.
                        Icon(Icons.AutoMirrored.Outlined.ArrowForwardIos, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // ── محركات الأتمتة (بدون صفحة أتمتة الرسائل) ──
        val engines = sectionGroups.filter { it.page == "المحركات" }.flatMap { it.entries }
            .filter { it.key != "AutoMessaging" }
        // engines holds the entries of every group whose page is "المحركات", flattened into one
        // list, with the "AutoMessaging" entry removed. If nothing is left, the engines card is
        // not added at all.
        if (engines.isNotEmpty()) {
            item {
                AccountCard {
                    // A divider goes before every row except the first, so three engines produce
                    // two RowLine dividers.
                    engines.forEachIndexed { i, e ->
                        if (i > 0) RowLine()
                        AccountRow(e.icon, e.title) {
                            // A key such as "Engine:X" opens EngineOpen("X") with the prefix
                            // stripped. Any other key falls back to the general Engines screen.
                            onOpen(
                                if (e.key.startsWith("Engine:")) Screen.EngineOpen(e.key.removePrefix("Engine:"))
                                else Screen.Engines
                            )
                        }
                    }
                }
            }
        }
    }
}
