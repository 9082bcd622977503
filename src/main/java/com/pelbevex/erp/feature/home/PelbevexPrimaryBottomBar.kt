/*
 * Draws a four-tab bottom navigation bar (Home, Sections, Inventory, Account) with a rounded
 * highlight pill that slides under the selected tab. The bar turns the selected destination into a
 * slot index and animates a float between slot indices. That float drives the pill's horizontal
 * offset, while the Row of PrimaryNavItem cells handles taps, tint and scale. The last settled
 * index is kept in BarMemory so that a newly composed bar starts its pill from there and slides to
 * the current tab.
 */
package com.pelbevex.erp.feature.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.ui.theme.toned

@Composable
fun PelbevexPrimaryBottomNavigationBar(
    selected: PrimaryDestination,
    onHome: () -> Unit,
    onSections: () -> Unit,
    onInventory: () -> Unit,
    onStore: () -> Unit,
    onAccount: () -> Unit,
    accountName: String? = null,
) {
    // Height of the system navigation bar inset, added to the bar's height below so the 64dp tab
    // area sits above it.
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val order = listOf(
        PrimaryDestination.Home, PrimaryDestination.Sections,
        PrimaryDestination.Inventory, PrimaryDestination.Account,
    )
    // indexOf returns -1 for any destination not in this list, and coercing that to 0 parks the
    // pill under the first slot.
    val selectedIndex = order.indexOf(selected).coerceAtLeast(0)
    // انزلاق حبة الاختيار بين التبويبات بزنبرك خفيف.
    val pillOffset = remember { Animatable(BarMemory.last.toFloat()) }
    // Keyed on the index, so each new selection cancels the running animation, and animateTo
    // carries on from the pill's current value and velocity. BarMemory.last is written only after
    // the spring settles, because a cancelled animateTo throws and skips that line.
    LaunchedEffect(selectedIndex) {
        pillOffset.animateTo(
            selectedIndex.toFloat(),
            animationSpec = spring(dampingRatio = 0.78f, stiffness = 520f),
        )
        BarMemory.last = selectedIndex
    }
    val haptic = LocalView.current

    // اهتزاز خفيف فقط عند الانتقال إلى تبويب آخر، ثم التنقل.
    fun tap(target: PrimaryDestination, go: () -> Unit) {
        // Reselecting the current tab gives no vibration, but go() still runs.
        if (target != selected) {
            // runCatching swallows any exception from the view's haptic call, so navigation is
            // never blocked by it.
            runCatching { haptic.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
        }
        go()
    }

    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp, shadowElevation = 0.dp) {
        Column {
            // ➖ فاصل رفيع أعلى الشريط.
            HorizontalDivider(
                thickness = 0.6.dp,
                color = toned(0xFFE4E2DC),
            )
            // The bottom padding equals the added height, so the constraints inside keep a 64dp
            // content area.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp + bottomPadding)
                    .padding(start = 4.dp, end = 4.dp, bottom = bottomPadding)
            ) {
                // Each tab gets an equal quarter of the padded width, and the Row's weight(1f)
                // cells split it the same way.
                val slotWidth = maxWidth / order.size
                // Drawn before the Row so it sits behind the icons. x = slot start + centring gap:
                // with a 392dp width the slot is 98dp, so index 2 gives 196 + (98 − 58) / 2 =
                // 216dp. A fractional pillOffset during the spring puts the pill between slots.
                // Modifier.offset follows layout direction, so in right-to-left layouts the pill
                // mirrors along with the Row.
                Box(
                    modifier = Modifier
                        .offset(x = slotWidth * pillOffset.value + (slotWidth - 58.dp) / 2, y = 7.dp)
                        .width(58.dp)
                        .height(32.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(toned(0xFFF1EEE7)),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PrimaryNavItem(
                        modifier = Modifier.weight(1f),
                        label = "الرئيسية",
                        glyph = NavGlyphs.home,
                        selected = selected == PrimaryDestination.Home,
                        onClick = { tap(PrimaryDestination.Home, onHome) },
                    )
                    PrimaryNavItem(
                        modifier = Modifier.weight(1f),
                        label = "الأقسام",
                        glyph = NavGlyphs.sections,
                        selected = selected == PrimaryDestination.Sections,
                        onClick = { tap(PrimaryDestination.Sections, onSections) },
                    )
                    PrimaryNavItem(
                        modifier = Modifier.weight(1f),
                        label = "المخزون",
                        glyph = NavGlyphs.inventory,
                        selected = selected == PrimaryDestination.Inventory,
                        onClick = { tap(PrimaryDestination.Inventory, onInventory) },
                    )
                    // Only this cell gets avatarName, so it can show an initial instead of its
                    // icon.
                    PrimaryNavItem(
                        modifier = Modifier.weight(1f),
                        label = "الحساب",
                        glyph = NavGlyphs.account,
                        selected = selected == PrimaryDestination.Account,
                        avatarName = accountName,
                        onClick = { tap(PrimaryDestination.Account, onAccount) },
                    )
                }
            }
        }
    }
}

/**
 * Renders one tab cell. Its tint and scale animate toward the selected or unselected targets
 * whenever selected changes. The cell exposes its label as the accessibility description. Tapping
 * anywhere in the full-height column calls onClick.
 */
@Composable
private fun PrimaryNavItem(
    modifier: Modifier,
    label: String,
    glyph: NavGlyph,
    selected: Boolean,
    avatarName: String? = null,
    onClick: () -> Unit,
) {
    val onSurfaceStrong = toned(0xFF1F1E1D)
    val avatarFill = toned(0xFFF1EEE7)
    // Fades between the strong and muted tones over 200ms. Both the icon and the label use this
    // colour.
    val color by animateColorAsState(
        targetValue = if (selected) onSurfaceStrong else toned(0xFF65676B),
        animationSpec = tween(200),
        label = "primaryNavTint",
    )
    // نبضة تكبير سريعة عند الاختيار.
    val pop by animateFloatAsState(
        targetValue = if (selected) 1.12f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 600f),
        label = "primaryNavGrow",
    )
    // Paired with indication = null below, so taps show no ripple. The sliding pill is the only
    // visual feedback.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable(interactionSource = interaction, indication = null, role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected; contentDescription = label },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.width(58.dp).height(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Trims the name, takes its first character and uppercases it: " abc" gives 'A'. A
            // null, empty or all-blank name yields null, and the cell falls back to the icon.
            val initial = avatarName?.trim()?.firstOrNull()?.uppercaseChar()
            if (initial != null) {
                // The circle takes the opposite of its backdrop: the surface colour when it sits
                // on the pill (selected), and the pill's tone when it sits on the bare surface.
                val letterColor = if (selected) MaterialTheme.colorScheme.surface else avatarFill
                Box(
                    modifier = Modifier.scale(pop).size(26.dp).clip(CircleShape).background(letterColor),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initial.toString(), color = onSurfaceStrong,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                // The filled glyph is used when selected and the light one otherwise.
                // contentDescription is null because the column's semantics already carry the
                // label.
                Icon(
                    imageVector = if (selected) glyph.firm else glyph.fine,
                    contentDescription = null,
                    modifier = Modifier.scale(pop).size(25.dp),
                    tint = color,
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        // maxLines = 1 keeps the label on a single line so every cell keeps the same height.
        Text(
            text = label,
            color = color,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}
