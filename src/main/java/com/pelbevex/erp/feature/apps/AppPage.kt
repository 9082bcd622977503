/*
 * Renders a full-screen detail page for one installable app inside a SlidePage. The single
 * `progress` value drives the install state: when it is non-null the hero shows a progress line
 * instead of the status text, the primary button becomes a cancel button, and the secondary button
 * is hidden. Optional slots (facts, failure, whatsNew, the more link) appear only when their
 * arguments are supplied. AboutSection keeps its own saveable expanded flag, and PointLine draws
 * each bullet it lists.
 */
package com.pelbevex.erp.feature.apps

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.common.SlidePage
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * Per-app page: install ring with name and maker, optional facts row, the primary
 * (or cancel while installing) button, an optional secondary button, and the about section.
 */
@Composable
fun AppPage(
    name: String,
    icon: @Composable (size: Dp) -> Unit,
    progress: Float?,
    statusLine: String,
    description: String,
    primaryText: String,
    onPrimary: () -> Unit,
    onCancel: () -> Unit,
    onBack: () -> Unit,
    maker: String = "PELBEVEX",
    statusHighlight: Boolean = false,
    facts: List<Pair<String, String>> = emptyList(),
    primaryEnabled: Boolean = true,
    secondaryText: String? = null,
    onSecondary: () -> Unit = {},
    failure: (@Composable () -> Unit)? = null,
    whatsNew: (@Composable () -> Unit)? = null,
    details: List<String> = emptyList(),
    detailsExtra: (@Composable () -> Unit)? = null,
    moreText: String? = null,
    onMore: (() -> Unit)? = null,
) {
    // The back button below calls the `close` lambda that SlidePage hands in, rather than `onBack`
    // directly, so leaving the page goes through SlidePage.
    SlidePage(onDismissRequest = onBack) { close ->
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            // The outer column holds only the back button and the scrolling body, so the back
            // button stays in place while the body scrolls beneath it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            ) {
                // The fixed content description gives the icon-only button an accessible label.
                IconButton(
                    onClick = close,
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                ) { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }

                // Only this inner column scrolls; its side and bottom padding keep content off the
                // screen edges and the navigation area.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, end = 24.dp, bottom = 28.dp),
                ) {
                    // Store-tile hero — ring + name + maker, then linear progress row.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The same `progress` value is passed to the ring, the progress line and
                        // the button choice below, so all three switch together.
                        InstallRing(progress = progress, size = 76.dp, icon = icon)
                        // Weight 1f gives the text column whatever width the 76dp ring and the
                        // 18dp gap leave, so long names wrap instead of pushing the ring aside.
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // At most two lines, then an ellipsis, so a very long name cannot push
                            // the status row far down.
                            Text(
                                name, fontSize = 23.sp, fontWeight = FontWeight.Bold,
                                color = purchaseInk, lineHeight = 28.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                maker, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                            )
                            // The fixed 24dp height keeps the hero the same size whether it shows
                            // the progress line, the status text or nothing, so the layout does
                            // not jump when installation starts or ends.
                            Box(Modifier.height(24.dp), contentAlignment = Alignment.CenterStart) {
                                // When `progress` is null and `statusLine` is blank, the box stays
                                // empty but keeps its height.
                                if (progress != null) {
                                    InstallLine(progress)
                                } else if (statusLine.isNotBlank()) {
                                    // `statusHighlight` switches both the weight and the colour:
                                    // semibold in the theme's primary colour when true, normal in
                                    // the muted colour otherwise.
                                    Text(
                                        statusLine, fontSize = 12.5.sp, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        fontWeight = if (statusHighlight) FontWeight.SemiBold else FontWeight.Normal,
                                        color = if (statusHighlight) MaterialTheme.colorScheme.primary
                                        else purchaseMuted,
                                    )
                                }
                            }
                        }
                    }

                    // An empty list drops the whole row, including its 20dp top padding.
                    if (facts.isNotEmpty()) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 20.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each pair is read as (value, label): the first element is shown bold
                            // on top and the second is shown small underneath.
                            facts.forEachIndexed { i, (v, k) ->
                                if (i > 0) Box(Modifier.width(1.dp).height(28.dp).background(purchaseHairline))
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(
                                        v, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = purchaseInk,
                                        maxLines = 1,
                                    )
                                    Text(k, fontSize = 11.5.sp, color = purchaseMuted, maxLines = 1)
                                }
                            }
                        }
                    }

                    // This gap is always present, even when the facts row is absent.
                    Spacer(Modifier.height(20.dp))

                    // While installing, only the cancel button shows; `primaryEnabled` and
                    // `primaryText` are ignored until `progress` returns to null.
                    if (progress != null) {
                        OutlinedButton(
                            onClick = onCancel,
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(25.dp),
                        ) { Text("إلغاء") }
                    } else {
                        // `primaryEnabled` disables this button without hiding it.
                        Button(
                            onClick = onPrimary,
                            enabled = primaryEnabled,
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(25.dp),
                        ) {
                            Text(
                                primaryText, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // The secondary button needs both a label and no install in progress, so it
                    // disappears during installation even when `secondaryText` is set.
                    if (secondaryText != null && progress == null) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = onSecondary,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(24.dp),
                        ) { Text(secondaryText) }
                    }
                    // The failure slot is independent of `progress`, so a caller can show it
                    // during an install as well.
                    if (failure != null) {
                        Spacer(Modifier.height(12.dp))
                        failure()
                    }

                    // The about section always renders, even when `description` is empty and
                    // `details` is empty.
                    AboutSection(
                        description = description,
                        details = details,
                        extra = detailsExtra,
                    )
                    // The whatsNew slot renders directly after the about section, with no spacing
                    // added here.
                    whatsNew?.invoke()

                    // The link needs both the label and the handler; if either one is null,
                    // nothing is drawn.
                    if (moreText != null && onMore != null) {
                        TextButton(
                            onClick = onMore,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                                .padding(top = 10.dp),
                        ) { Text(moreText) }
                    }
                }
            }
        }
    }
}

/**
 * "حول هذا التطبيق": the description and up to three bullet points always show;
 * "المزيد" animates the content size to reveal the rest and the extra content.
 */
@Composable
private fun AboutSection(
    description: String,
    details: List<String>,
    extra: (@Composable () -> Unit)?,
) {
    // rememberSaveable keeps the expanded choice across configuration changes such as rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // animateContentSize animates the height change over 220 ms when items are added or removed by
    // toggling.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 26.dp)
            .animateContentSize(tween(220)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "حول هذا التطبيق",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = purchaseInk,
        )
        Text(description, fontSize = 14.sp, lineHeight = 22.sp, color = purchaseMuted)
        // With five details, the collapsed view shows the first three and the expanded view shows
        // all five.
        val shown = if (expanded) details else details.take(3)
        shown.forEach { PointLine(it) }
        // The extra slot is only composed while expanded.
        if (expanded) extra?.invoke()
        // The toggle appears when there are hidden details or an unshown extra slot. With two
        // details and a non-null extra, the collapsed view shows two bullets plus the toggle. With
        // five details and no extra, the toggle shows in both states and its label flips.
        if (details.size > 3 || (extra != null && !expanded)) {
            TextButton(
                onClick = { expanded = !expanded },
                contentPadding = PaddingValues(0.dp),
            ) { Text(if (expanded) "أقل" else "المزيد") }
        }
    }
}

/**
 * Draws one bullet line: a small dot in the theme's primary colour, followed by the wrapped text.
 */
@Composable
fun PointLine(text: String) {
    // Top alignment keeps the dot beside the first line when the text wraps onto several lines.
    Row(verticalAlignment = Alignment.Top) {
        // The 8dp top padding moves the 5dp dot down from the row's top edge to sit alongside the
        // first line of text.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .size(5.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f confines the text to the width left after the dot and the spacer, so long text
        // wraps.
        Text(text, modifier = Modifier.weight(1f), color = purchaseInk, fontSize = 13.5.sp, lineHeight = 21.sp)
    }
}
