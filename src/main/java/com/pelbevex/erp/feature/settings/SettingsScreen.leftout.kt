/*
 * Left out of SettingsScreen.kt: the second copies of helpers that stand twice in the pieces (SettingsScreen.7.kt's
 * ScreenshotValueRow, SettingsSectionTitle, SettingsDescription, SettingsCard, CompactLinkRow, SettingsPageColumn and
 * public SettingsThinDivider, drawn with another look; SettingsScreenKt.4.kt's SettingsChoiceRow; SettingsScreen.3.kt's
 * private SettingsPage enum, a shorter repeat of SettingsPage.kt). SettingsScreen.kt keeps one copy of each. Verbatim, commented out.
 */
package com.pelbevex.erp.feature.settings


// /**
//  * Two-column row with a tappable title and a right-aligned value. The title column takes all width
//  * the value leaves, and the value is capped at 190dp on one line, so long titles wrap to two lines
//  * rather than pushing the value off screen.
//  */
// @Composable
// private fun ScreenshotValueRow(
//     title: String,
//     value: String,
//     onClick: () -> Unit
// ) {
//     // clickable comes before padding, so the whole padded row, not just the text, is the touch and
//     // ripple area; role = Button tells accessibility services it acts as a button.
//     Row(
//         modifier = Modifier
//             .fillMaxWidth()
//             .clickable(role = Role.Button, onClick = onClick)
//             .padding(dimensions.pagePadding, dimensions.spaceMd),
//         verticalAlignment = Alignment.CenterVertically,
//         horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
//     ) {
//         Column(
//             modifier = Modifier.weight(1f),
//             verticalArrangement = Arrangement.spacedBy(2.dp)
//         ) {
//             AutoSizeBodyText(
//                 text = title,
//                 style = MaterialTheme.typography.bodyMedium,
//                 color = MaterialTheme.colorScheme.onSurface,
//                 maxLines = 2,
//                 emphasized = true
//             )
//         }
//         // TextAlign.End together with the width cap keeps short values flush against the row edge,
//         // while longer ones stop at 190dp.
//         AutoSizeBodyText(
//             text = value,
//             style = MaterialTheme.typography.bodyMedium,
//             color = MaterialTheme.colorScheme.onSurface,
//             modifier = Modifier.widthIn(max = 190.dp),
//             textAlign = TextAlign.End,
//             maxLines = 1
//         )
//     }
// }

// /**
//  * Section heading placed above a card; the 6dp start inset lines it up just inside the card edge
//  * below it, and maxLines = 1 keeps it on a single line.
//  */
// @Composable
// private fun SettingsSectionTitle(text: String) {
//     val colors = settingsColors()
// 
//     AutoSizeBodyText(
//         text = text,
//         modifier = Modifier.padding(start = 6.dp),
//         style = MaterialTheme.typography.bodyLarge,
//         color = colors.text,
//         maxLines = 1,
//         emphasized = true
//     )
// }

// /**
//  * Muted explanatory paragraph under a card; lineHeight is raised to 21sp over the bodySmall style
//  * so multi-line explanations stay readable.
//  */
// @Composable
// private fun SettingsDescription(text: String) {
//     val colors = settingsColors()
//     Text(
//         text = text,
//         modifier = Modifier.padding(horizontal = 18.dp),
//         style = MaterialTheme.typography.bodySmall.copy(lineHeight = 21.sp),
//         color = colors.muted
//     )
// }

// /**
//  * Rounded, bordered container that stacks its children as a full-width column; rows placed inside
//  * rely on it for background, corner shape and border.
//  */
// @Composable
// private fun SettingsCard(
//     content: @Composable ColumnScope.() -> Unit
// ) {
//     val colors = settingsColors()
// 
//     Surface(
//         shape = RoundedCornerShape(dimensions.cardRadius),
//         color = colors.card,
//         tonalElevation = 2.dp,
//         shadowElevation = 0.dp,
//         border = BorderStroke(1.dp, colors.border),
//         modifier = Modifier.fillMaxWidth()
//     ) {
//         Column(
//             modifier = Modifier.fillMaxWidth(),
//             content = content
//         )
//     }
// }

// /**
//  * Link row with a primary-tinted icon, a title and subtitle stack, and a trailing chevron. Unlike
//  * the other rows it sets no accessibility role on its clickable.
//  */
// @Composable
// private fun CompactLinkRow(
//     title: String,
//     subtitle: String,
//     icon: ImageVector,
//     onClick: () -> Unit
// ) {
//     Row(
//         modifier = Modifier
//             .fillMaxWidth()
//             .clickable(onClick = onClick)
//             .padding(
//                 horizontal = dimensions.pagePadding,
//                 vertical = dimensions.spaceSm
//             ),
//         verticalAlignment = Alignment.CenterVertically,
//         horizontalArrangement = Arrangement.spacedBy(dimensions.spaceSm)
//     ) {
//         // The icon background is the primary color at 10% alpha, so it follows the theme's primary
//         // color without a separate badge color.
//         Surface(
//             shape = MaterialTheme.shapes.medium,
//             color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
//         ) {
//             Icon(
//                 icon,
//                 contentDescription = null,
//                 tint = MaterialTheme.colorScheme.primary,
//                 modifier = Modifier.padding(dimensions.spaceSm)
//             )
//         }
//         Column(
//             modifier = Modifier.weight(1f),
//             verticalArrangement = Arrangement.spacedBy(dimensions.spaceXXs)
//         ) {
//             AutoSizeBodyText(
//                 text = title,
//                 style = MaterialTheme.typography.bodyMedium,
//                 color = MaterialTheme.colorScheme.onSurface,
//                 maxLines = 2,
//                 emphasized = true
//             )
//             AutoSizeBodyText(
//                 text = subtitle,
//                 style = MaterialTheme.typography.bodySmall,
//                 color = MaterialTheme.colorScheme.onSurfaceVariant,
//                 maxLines = 2
//             )
//         }
//         // Trailing chevron drawn in onSurfaceVariant so it reads as secondary to the text; it is
//         // decorative, hence no content description.
//         Icon(
//             Icons.Filled.ChevronLeft,
//             contentDescription = null,
//             tint = MaterialTheme.colorScheme.onSurfaceVariant
//         )
//     }
// }

// /**
//  * Scrollable page column shared by all settings pages. A null contentPadding means pagePadding on
//  * all four sides.
//  */
// @Composable
// private fun SettingsPageColumn(
//     contentPadding: PaddingValues? = null,
//     content: @Composable ColumnScope.() -> Unit
// ) {
//     // Modifier order matters: imePadding runs before verticalScroll so the scroll viewport shrinks
//     // above the keyboard, and padding runs after it, so the padding lives inside the scrolled
//     // content and scrolls away with it instead of staying fixed.
//     Column(
//         modifier = Modifier
//             .fillMaxSize()
//             .imePadding()
//             .verticalScroll(rememberScrollState())
//             .padding(
//                 contentPadding
//                     ?: PaddingValues(
//                         horizontal = dimensions.pagePadding,
//                         vertical = dimensions.pagePadding
//                     )
//             ),
//         verticalArrangement = Arrangement.spacedBy(dimensions.spaceMd),
//         content = content
//     )
// }

// /**
//  * One-pixel-tall full-width divider inset 16dp from the start edge; public so other settings
//  * screens can draw the same separator.
//  */
// @Composable
// fun SettingsThinDivider() {
//     val colors = settingsColors()
//     // padding comes before height and background, so the 16dp start inset stays empty and only the
//     // remaining width is filled with the divider color.
//     Box(
//         modifier = Modifier
//             .fillMaxWidth()
//             .padding(start = 16.dp)
//             .height(1.dp)
//             .background(colors.divider)
//     )
// }

// /**
//  * Only the radio button reacts to taps; the list item itself has no click handler.
//  */
// @Composable
// private fun SettingsChoiceRow(
//     title: String,
//     selected: Boolean,
//     onClick: () -> Unit,
// ) {
//     ListItem(
//         leadingContent = { RadioButton(selected = selected, onClick = onClick) },
//         headlineContent = { Text(title) },
//     )
// }

// /**
//  * Main is the root list; every other value is a target that a row on the main page passes to
//  * onOpen.
//  */
// private enum class SettingsPage {
//     Main, General, Notifications, Sound, Safety, Remote, Bug
// }
