/*
 * Builds the account settings UI in Jetpack Compose from small private cards, rows and page
 * layouts. TextSettingsPage is the entry point: it always draws a gradient info window, then
 * chooses the body by matching its title string against three known titles, falling back to a
 * generic card for any other title. Row helpers hold no data of their own and only pass taps up
 * through the lambdas they receive. Colors come from settingsColors() and spacing from dimensions,
 * both read on each composition, so theme changes reach every helper without extra wiring.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Approval
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph

/**
 * Two-column row with a tappable title and a right-aligned value. The title column takes all width
 * the value leaves, and the value is capped at 190dp on one line, so long titles wrap to two lines
 * rather than pushing the value off screen.
 */
@Composable
private fun ScreenshotValueRow(
    title: String,
    value: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole padded row, not just the text, is the touch and
    // ripple area; role = Button tells accessibility services it acts as a button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(dimensions.pagePadding, dimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            AutoSizeBodyText(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                emphasized = true
            )
        }
        // TextAlign.End together with the width cap keeps short values flush against the row edge,
        // while longer ones stop at 190dp.
        AutoSizeBodyText(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.widthIn(max = 190.dp),
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}

/**
 * Section heading placed above a card; the 6dp start inset lines it up just inside the card edge
 * below it, and maxLines = 1 keeps it on a single line.
 */
@Composable
private fun SettingsSectionTitle(text: String) {
    val colors = settingsColors()

    AutoSizeBodyText(
        text = text,
        modifier = Modifier.padding(start = 6.dp),
        style = MaterialTheme.typography.bodyLarge,
        color = colors.text,
        maxLines = 1,
        emphasized = true
    )
}

/**
 * Muted explanatory paragraph under a card; lineHeight is raised to 21sp over the bodySmall style
 * so multi-line explanations stay readable.
 */
@Composable
private fun SettingsDescription(text: String) {
    val colors = settingsColors()
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 18.dp),
        style = MaterialTheme.typography.bodySmall.copy(lineHeight = 21.sp),
        color = colors.muted
    )
}

/**
 * Rounded, bordered container that stacks its children as a full-width column; rows placed inside
 * rely on it for background, corner shape and border.
 */
@Composable
private fun SettingsCard(
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = settingsColors()

    Surface(
        shape = RoundedCornerShape(dimensions.cardRadius),
        color = colors.card,
        tonalElevation = 2.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, colors.border),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            content = content
        )
    }
}

/**
 * Standalone tappable tile with a tinted icon badge, a bold title and a softer subtitle. The
 * subtitle reuses the title color at 82% alpha instead of a separate muted color.
 */
@Composable
private fun SettingsTextRow(
    icon: ImageVector,
    iconTint: Color,
    iconBackground: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    val colors = settingsColors()

    // Passing onClick to Surface makes the whole tile one clickable element, clipped to the medium
    // shape.
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.medium,
        color = colors.card,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp,
        modifier = Modifier.fillMaxWidth()
    ) {
        // defaultMinSize keeps the tile at least one touch target tall even when title and
        // subtitle are each a single short line.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = dimensions.touchTarget)
                .padding(
                    start = dimensions.spaceSm,
                    end = dimensions.spaceMd,
                    top = dimensions.spaceSm,
                    bottom = dimensions.spaceSm
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
        ) {
            // Fixed 34dp badge; the icon inside is padded by spaceSm on every side, so the glyph
            // shrinks as that spacing grows.
            Surface(
                shape = RoundedCornerShape(dimensions.smallRadius),
                color = iconBackground,
                modifier = Modifier.size(34.dp)
            ) {
                // contentDescription is null because the title text beside it already describes
                // the row for screen readers.
                Icon(
                    icon,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.padding(dimensions.spaceSm)
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                AutoSizeBodyText(
                    text = title,
                    color = colors.text,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    emphasized = true
                )
                AutoSizeBodyText(
                    text = subtitle,
                    color = colors.text.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Thin pass-through to SettingsLinkRow with the same arguments, so both draw the same row.
 */
@Composable
private fun SettingsLink(
    icon: ImageVector,
    iconTint: Color,
    iconBackground: Color,
    title: String,
    onClick: (() -> Unit)
) {
    SettingsLinkRow(
        icon = icon,
        iconTint = iconTint,
        iconBackground = iconBackground,
        title = title,
        onClick = onClick
    )
}

/**
 * Full-width link row with an icon badge and a bold title, drawn flat so it blends into the
 * enclosing card.
 */
@Composable
private fun SettingsLinkRow(
    icon: ImageVector,
    iconTint: Color,
    iconBackground: Color,
    title: String,
    onClick: () -> Unit
) {
    val colors = settingsColors()

    // The minimum height is the touch target plus spaceXXs; for example, if touchTarget were 48dp
    // and spaceXXs 2dp, the row would be at least 50dp tall before vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(
                minHeight = dimensions.touchTarget + dimensions.spaceXXs
            )
            .padding(
                horizontal = dimensions.pagePadding,
                vertical = dimensions.spaceXs
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
    ) {
        // Here the tint comes from contentColor on the Surface, which the Icon inherits because it
        // sets no tint of its own.
        Surface(
            shape = RoundedCornerShape(dimensions.smallRadius),
            color = iconBackground,
            contentColor = iconTint,
            modifier = Modifier.size(34.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.padding(dimensions.spaceSm)
            )
        }
        AutoSizeBodyText(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text,
            maxLines = 2,
            emphasized = true
        )
    }
}

/**
 * Link row with a primary-tinted icon, a title and subtitle stack, and a trailing chevron. Unlike
 * the other rows it sets no accessibility role on its clickable.
 */
@Composable
private fun CompactLinkRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = dimensions.pagePadding,
                vertical = dimensions.spaceSm
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
    ) {
        // The icon background is the primary color at 10% alpha, so it follows the theme's primary
        // color without a separate badge color.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(dimensions.spaceSm)
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(dimensions.spaceXXs)
        ) {
            AutoSizeBodyText(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                emphasized = true
            )
            AutoSizeBodyText(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2
            )
        }
        // Trailing chevron drawn in onSurfaceVariant so it reads as secondary to the text; it is
        // decorative, hence no content description.
        Icon(
            Icons.Filled.ChevronLeft,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Scrollable page column shared by all settings pages. A null contentPadding means pagePadding on
 * all four sides.
 */
@Composable
private fun SettingsPageColumn(
    contentPadding: PaddingValues? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters: imePadding runs before verticalScroll so the scroll viewport shrinks
    // above the keyboard, and padding runs after it, so the padding lives inside the scrolled
    // content and scrolls away with it instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(
                contentPadding
                    ?: PaddingValues(
                        horizontal = dimensions.pagePadding,
                        vertical = dimensions.pagePadding
                    )
            ),
        verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
        content = content
    )
}

/**
 * Hero-style card that fills its column over a vertical gradient, used as the header of the
 * top-level page.
 */
@Composable
private fun SettingsInfoWindow(
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = settingsColors()
    // Light mode goes from heroEnd at 34% alpha to heroStart at 22%, a faint wash; dark mode uses
    // both colors fully opaque and in the opposite order.
    val infoGradient = if (colors.isLightMode) {
        Brush.verticalGradient(listOf(colors.heroEnd.copy(alpha = 0.34f), colors.heroStart.copy(alpha = 0.22f)))
    } else {
        Brush.verticalGradient(listOf(colors.heroStart, colors.heroEnd))
    }
    // The Surface color is transparent so the gradient Box inside shows through, while the Surface
    // still supplies the rounded clip, border and 4dp shadow.
    Surface(
        shape = RoundedCornerShape(dimensions.cardRadius),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, colors.border),
        modifier = Modifier.fillMaxWidth()
    ) {
        Box(
            modifier = Modifier.background(infoGradient)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                content = content
            )
        }
    }
}

/**
 * Top-level settings page. It always shows the info window, then routes on title: the home
 * content, the security page, the safety page, or a generic card built from subtitle, description
 * and an optional action. graph reaches only the safety page, and onAppLock doubles as the
 * security callback on the home content.
 */
@Composable
private fun TextSettingsPage(
    title: String,
    subtitle: String,
    description: String,
    actionTitle: String? = null,
    xeroCallback: Boolean = false,
    onAction: (() -> Unit)? = null,
    graph: AppGraph,
    onCalendarPermissionCleared: (() -> Unit)? = null,
    onBack: () -> Unit,
    onNotifications: () -> Unit,
    onPresence: () -> Unit,
    onMyProfile: () -> Unit,
    onAppLock: () -> Unit,
    onUsers: () -> Unit,
    onGuide: (String) -> Unit,
    onDeleteAccount: () -> Unit,
    passwordSubtitle: String = "إضافة",
    authenticatorSubtitle: String = "غير مفعل",
    onOwnerApprovals: (() -> Unit)? = null,
) {
    SettingsPageColumn {
        SettingsInfoWindow {
            SettingsWindowHeroLabel(
                icon = Icons.Filled.Settings,
                text = "الإعدادات"
            )
            SettingsWindowTitle("إعدادات الحساب")
            SettingsWindowDescription("تحكم في التنبيهات والأمان وأدوات Xero وحذف الحساب من مكان واحد مرتب وواضح.")
            SettingsWindowDescription("كل خيار أدناه يفتح مباشرة ويعمل كرابط تطبيق مستمر.")
        }
        // Exact string match on title; a title that differs in any character, such as trailing
        // whitespace, falls through to the generic card.
        when (title) {
            "الإعدادات" -> SettingsHomePageContent(
                onNotifications = onNotifications,
                onPresence = onPresence,
                onMyProfile = onMyProfile,
                onSecurity = onAppLock,
                onUsers = onUsers,
                onGuide = onGuide,
                onDeleteAccount = onDeleteAccount,
                onOwnerApprovals = onOwnerApprovals,
            )
            "الأمان" -> SecuritySettingsPage(
                onAppLock = onAppLock,
                onUsers = onUsers,
            )
            "السلامة" -> SafetySettingsPage(graph = graph, onAppLock = onAppLock, onOwnerApprovals = onOwnerApprovals)
            else -> {
                // Generic card layout: subtitle (up to 2 lines), a divider, then the description
                // in bodyLarge allowing up to 8 lines.
                SettingsCard {
                    AutoSizeBodyText(
                        text = subtitle,
                        modifier = Modifier.padding(
                            horizontal = dimensions.pagePadding,
                            vertical = dimensions.spaceSm
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2
                    )
                    SettingsThinDivider()
                    AutoSizeBodyText(
                        text = description,
                        modifier = Modifier.padding(
                            horizontal = dimensions.pagePadding,
                            vertical = dimensions.spaceMd
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 8
                    )
                    // The action appears only when both actionTitle and onAction are supplied;
                    // passing only one shows no action and no extra divider. The boolean flag is
                    // passed on as tertiary.
                    if (actionTitle != null && onAction != null) {
                        SettingsThinDivider()
                        SettingsInlineAction(
                            title = actionTitle,
                            tertiary = xeroCallback,
                            onClick = onAction
                        )
                    }
                }
            }
        }
    }
}

/**
 * Security page made of labeled sections, each a one-row card with an optional muted explanation
 * below it. The values shown in the rows are fixed literals in this code, not read from account
 * data.
 */
@Composable
private fun SecuritySettingsPage(
    onAppLock: () -> Unit,
    onUsers: () -> Unit
) {
    // remember keeps this flag across recompositions; it starts false each time the page enters
    // composition and is set to true by the password row.
    var passwordDialog by remember { mutableStateOf(false) }

    SettingsPageColumn {
        SettingsSectionTitle("تسجيل الدخول")
        SettingsCard {
            // The passkeys, authenticator and advanced rows all invoke onAppLock, so they lead to
            // the same destination.
            ScreenshotValueRow(
                title = "مفاتيح الأمان ومفاتيح المرور",
                value = "إضافة",
                onClick = onAppLock
            )
        }
        SettingsDescription("استخدم مفاتيح المرور أو مفاتيح الأمان المادية لتسجيل الدخول. تتوفر هذه الطرق وفق إعدادات Android والجهاز.")
        SettingsSectionTitle("المصادقة متعددة العوامل")
        SettingsCard {
            ScreenshotValueRow(
                title = "تطبيق المصادقة",
                value = "غير مفعل",
                onClick = onAppLock
            )
        }
        SettingsDescription("تتطلب اجتياز اختبار أمان إضافي عند تسجيل الدخول. إذا لم تتمكن من اجتياز الاختبار فسيكون لديك خيار استرداد حسابك.")
        SettingsCard {
            ScreenshotValueRow(
                title = "تغيير كلمة المرور",
                value = "حساب ERP الموحد",
                onClick = { passwordDialog = true }
            )
        }
        SettingsSectionTitle("الجلسات")
        // The session count shown is the literal "1"; tapping the row hands control to onUsers.
        SettingsCard {
            ScreenshotValueRow(
                title = "الجلسات النشطة",
                value = "1",
                onClick = onUsers
            )
        }
        SettingsDescription("اعرض جميع الأجهزة والجلسات التي تم منها الوصول إلى حسابك. يمكنك مراجعة الجلسات النشطة وإزالة الأجهزة الموثوق بها أو استخدام تسجيل الخروج من الكل لإنهاء الجلسات.")
        SettingsSectionTitle("الأمان المتقدم")
        // An empty value string leaves the right side of this row blank, so only the title shows.
        SettingsCard {
            ScreenshotValueRow(
                title = "أمان الحساب المتقدم",
                value = "",
                onClick = onAppLock
            )
        }
    }
}

/**
 * Safety page with one card: the app lock row always, and the owner approvals row only when a
 * callback is given.
 */
@Composable
private fun SafetySettingsPage(
    graph: AppGraph,
    onAppLock: () -> Unit,
    onOwnerApprovals: (() -> Unit)?
) {
    SettingsPageColumn {
        SettingsCard {
            CompactLinkRow(
                title = "قفل وحماية التطبيق",
                subtitle = "وجه Vantro أو البصمة أو رمز الجهاز",
                icon = Icons.Default.Fingerprint,
                onClick = onAppLock
            )
            // The divider sits inside the same null check as the approvals row, so when there is
            // no callback the card holds a single row and no trailing divider.
            if (onOwnerApprovals != null) {
                SettingsThinDivider()
                CompactLinkRow(
                    title = "اعتمادات المالك",
                    subtitle = "الطلبات الحساسة التي تحتاج اعتمادًا",
                    icon = Icons.Default.Approval,
                    onClick = onOwnerApprovals
                )
            }
        }
    }
}

/**
 * One-pixel-tall full-width divider inset 16dp from the start edge; public so other settings
 * screens can draw the same separator.
 */
@Composable
fun SettingsThinDivider() {
    val colors = settingsColors()
    // padding comes before height and background, so the 16dp start inset stays empty and only the
    // remaining width is filled with the divider color.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp)
            .height(1.dp)
            .background(colors.divider)
    )
}
