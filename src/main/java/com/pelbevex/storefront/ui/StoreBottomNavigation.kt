/*
 * Draws a five-tab storefront bottom navigation bar and decides when a product counts as an offer.
 * StoreBottomBar takes the current tab, cart count, offer count and account name from its caller
 * and passes each one to a single StoreNavItem. Taps come back only through onSelect, so the
 * caller owns which tab is selected and the bar keeps no selection state. Each item animates its
 * pill background, icon tint and icon scale toward the selected or idle look. An item can show a
 * number badge, a dot, or an account initial in place of its icon.
 */
package com.pelbevex.storefront.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.model.StoreProduct

/**
 * Ink colour for the selected tab's icon; it also colours the avatar initial in both states.
 */
private val NavInk = Color(0xFF1F1E1D)
/**
 * Tint for the icons of unselected tabs.
 */
private val NavIdle = Color(0xFF65676B)

// A product counts as an offer when it is flagged for promotion or sells below its compare-at price.
fun StoreProduct.isStoreOffer(): Boolean =
    showOffer || showCoupon || showAdvertising || (compareAtPrice > price && price >= 0.0)

/**
 * Lays out one divider and one row of five equal tabs; the tab whose ShopTab equals selected is
 * drawn as selected.
 */
@Composable
fun StoreBottomBar(
    selected: ShopTab,
    cartCount: Int,
    offersCount: Int,
    accountName: String?,
    onSelect: (ShopTab) -> Unit
) {
    // The system navigation-bar inset is added to the row height and then applied as bottom
    // padding, so the tabs always keep a full 54 dp above the system bar; for example, a 24 dp
    // inset gives a 78 dp row whose content sits in its top 54 dp.
    val navBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Both elevations are zero, so only the hairline divider below separates the bar from the
    // content above it, with no shadow.
    Surface(
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column {
            HorizontalDivider(
                thickness = 0.6.dp,
                color = StoreAmazon.Hairline
            )
            // Every item has weight 1f, so the five tabs share the width left after the 4 dp side
            // padding equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp + navBottomPadding)
                    .padding(start = 4.dp, end = 4.dp, bottom = navBottomPadding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StoreNavItem(
                    modifier = Modifier.weight(1f),
                    label = tr("الرئيسية", "Home"),
                    idleIcon = Icons.Outlined.Home,
                    selectedIcon = Icons.Filled.Home,
                    selected = selected == ShopTab.HOME,
                    onClick = { onSelect(ShopTab.HOME) }
                )
                // Offers only ever shows a dot, never a number, and only when offersCount is above
                // zero.
                StoreNavItem(
                    modifier = Modifier.weight(1f),
                    label = tr("العروض", "Offers"),
                    idleIcon = Icons.Outlined.LocalOffer,
                    selectedIcon = Icons.Filled.LocalOffer,
                    selected = selected == ShopTab.OFFERS,
                    dot = offersCount > 0,
                    onClick = { onSelect(ShopTab.OFFERS) }
                )
                // The cart count becomes badgeCount, which shows a number only when it is above
                // zero.
                StoreNavItem(
                    modifier = Modifier.weight(1f),
                    label = tr("السلة", "Cart"),
                    idleIcon = Icons.Outlined.ShoppingCart,
                    selectedIcon = Icons.Filled.ShoppingCart,
                    selected = selected == ShopTab.CART,
                    badgeCount = cartCount,
                    onClick = { onSelect(ShopTab.CART) }
                )
                StoreNavItem(
                    modifier = Modifier.weight(1f),
                    label = tr("الفئات", "Categories"),
                    idleIcon = Icons.Outlined.GridView,
                    selectedIcon = Icons.Filled.GridView,
                    selected = selected == ShopTab.CATEGORIES,
                    onClick = { onSelect(ShopTab.CATEGORIES) }
                )
                // Passing the account name lets a non-blank name replace the account icon with its
                // initial.
                StoreNavItem(
                    modifier = Modifier.weight(1f),
                    label = tr("الحساب", "Account"),
                    idleIcon = Icons.Outlined.AccountCircle,
                    selectedIcon = Icons.Filled.AccountCircle,
                    selected = selected == ShopTab.ACCOUNT,
                    avatarName = accountName,
                    onClick = { onSelect(ShopTab.ACCOUNT) }
                )
            }
        }
    }
}

/**
 * One tab: an animated pill holds the icon or avatar and its badge; if both badgeCount and dot are
 * set, the number wins.
 */
@Composable
private fun StoreNavItem(
    modifier: Modifier,
    label: String,
    idleIcon: ImageVector,
    selectedIcon: ImageVector,
    selected: Boolean,
    badgeCount: Int = 0,
    dot: Boolean = false,
    avatarName: String? = null,
    onClick: () -> Unit
) {
    // All three animations retarget whenever selected changes; the colours tween over 180 ms,
    // while the scale uses an underdamped spring (damping 0.5) that briefly overshoots 1.06 before
    // it settles.
    val pillBg by animateColorAsState(
        targetValue = if (selected) StoreAmazon.Interact else Color.Transparent,
        animationSpec = tween(180),
        label = "navPill"
    )
    val iconColor by animateColorAsState(
        targetValue = if (selected) NavInk else NavIdle,
        animationSpec = tween(180),
        label = "navTint"
    )
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1.06f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 650f),
        label = "navPop"
    )

    val haptic = LocalHapticFeedback.current
    // Remembered so one interaction source is shared by the clickable on the whole column and the
    // ripple on the inner pill; that is how a press anywhere in the tab ripples only inside the
    // pill.
    val interactionSource = remember { MutableInteractionSource() }
    // onClick runs on every tap, even on the tab that is already selected, so the caller decides
    // what a reselect does.
    val handleClick = {
        // Haptic tick only when switching to a different tab
        if (!selected) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        onClick()
    }

    // The whole full-height column is the tap target, but indication = null stops it from drawing
    // its own ripple; role Tab and the semantics block let accessibility services announce the
    // label and the selected state.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = handleClick
            )
            .semantics {
                // The this. prefix is needed because the selected parameter shadows the semantics
                // property of the same name.
                this.selected = selected
                contentDescription = label
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The ripple is drawn on the pill only, not on the whole tab area
        Box(
            modifier = Modifier
                .width(60.dp)
                .height(38.dp)
                .clip(RoundedCornerShape(19.dp))
                .background(pillBg)
                .indication(
                    interactionSource,
                    ripple(bounded = true, color = StoreAmazon.InteractRipple)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Badge priority: a positive count shows a number, otherwise a true dot flag shows a
            // dot, otherwise there is no badge.
            BadgedBox(badge = {
                when {
                    badgeCount > 0 -> Badge(
                        containerColor = Color(0xFFE41E3F),
                        contentColor = Color.White
                    ) {
                        // Counts above 99 show as "99", so the badge never grows past two digits;
                        // for example, 150 shows "99" and 7 shows "7".
                        Text(
                            text = if (badgeCount > 99) "99" else badgeCount.toString(),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // A badge with no content at a fixed 6 dp shows up as a small dot.
                    dot -> Badge(
                        containerColor = Color(0xFFE41E3F),
                        modifier = Modifier.size(6.dp)
                    )
                }
            }) {
                // The name is trimmed first, so "  sara" gives 'S'; a null, empty or
                // all-whitespace name gives null, and then the normal icon is shown.
                val initial = avatarName?.trim()?.firstOrNull()?.uppercaseChar()
                if (initial != null) {
                    // The avatar background flips with selection: white when selected, the pill
                    // colour when idle, so the circle stays visible against the pill in both
                    // states.
                    Box(
                        modifier = Modifier
                            .scale(iconScale)
                            .size(25.dp)
                            .clip(CircleShape)
                            .background(if (selected) Color.White else StoreAmazon.Interact),
                        contentAlignment = Alignment.Center
                    ) {
                        // The initial keeps NavInk in both states; only the circle behind it
                        // changes colour.
                        Text(
                            text = initial.toString(),
                            color = NavInk,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    // The outlined or filled vector swaps at once while the tint animates;
                    // contentDescription is null because the column's semantics already give the
                    // label.
                    Icon(
                        imageVector = if (selected) selectedIcon else idleIcon,
                        contentDescription = null,
                        modifier = Modifier
                            .scale(iconScale)
                            .size(25.dp),
                        tint = iconColor
                    )
                }
            }
        }
    }
}
