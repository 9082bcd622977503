/*
 * Holds the fixed pieces of content for the onboarding screen as ready-made composable lambdas, so
 * each block is built once and handed around by reference instead of being rebuilt as a new
 * lambda. Most blocks are small (button labels, a logo, a chart card, a phone screen, a sync
 * badge), and the larger hero blocks plug the smaller ones in as `content` arguments. For example,
 * heroIllustration uses phoneScreen, which in turn uses phoneScreenContent. The
 * lambdas hold no state; they only read the theme, the shared colour values and `toned`, and the
 * hero block reads the width constraint of the box that hosts it.
 */
package com.pelbevex.erp.feature.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.ui.theme.toned

/** Shared composable content blocks used by the onboarding screen. */
internal object ComposableSingletonsOfOnboardingScreen {
    /**
     * Label text in the theme's muted on-surface-variant colour. It has a RowScope receiver, so it
     * fits the RowScope content slot that Material buttons take.
     */
    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = "تخطي",
                color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * Semi-bold label with the same RowScope receiver as the muted label above. It sets no colour,
     * so it takes the content colour of whatever component hosts it.
     */
    internal val nextLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = "التالي",
                fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Two-line logo block with the brand line above a smaller line. The Column has no size
     * modifier, so it wraps its text, and the 8dp padding is the only space around it.
     */
    internal val logoBlock: @Composable () -> Unit = {
        Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The brand line uses labelLarge with Black weight and the "ERP" line uses labelSmall,
            // which sets the two lines apart by size and weight.
            Text(
                    text = "PELBEVEX",
                    color = PelbevexTealDark,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelLarge
            )
            Text(
                    text = "ERP",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
            )
        }
    }
    /**
     * Content of the chart card in the desktop mockup: a caption and then a mini line chart. Its
     * Column has no fixed height, so it takes the height its host Surface gives it.
     */
    internal val chartCardContent: @Composable () -> Unit = {
        Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            Text(
                    text = "حركة اليوم",
                    color = toned(0xFF68747A),
                    style = MaterialTheme.typography.labelSmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            // weight(1f) gives the chart all the height left after the caption, the 4dp spacer and
            // the padding, so the chart grows or shrinks with the card.
            MiniLineChart(modifier = Modifier.fillMaxWidth().weight(1f), color = (PelbevexTeal))
        }
    }
    /**
     * Inner phone screen: a top pill, a header row, three metric rows and a bottom bar.
     * fillMaxSize lets the weighted spacer further down push the bottom bar to the lower edge.
     */
    internal val phoneScreenContent: @Composable () -> Unit = {
        Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                    modifier =
                            Modifier.width(28.dp)
                                    .height(4.dp)
                                    .clip(CircleShape)
                                    .background(toned(0xFFD2D9DC)))
            // Fixed gaps of 8dp, then 6dp between metrics, keep the phone's rhythm steady whatever
            // its height. Only the last weighted spacer takes up the leftover space.
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                        text = "PELBEVEX",
                        color = PelbevexTealDark,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.labelSmall
                )
                // The weighted spacer takes all free width, so the brand text stays at the start
                // edge and the 7dp status dot sits at the end edge.
                Spacer(modifier = Modifier.weight(1f))
                Box(
                        modifier =
                                Modifier.size(7.dp)
                                        .clip(CircleShape)
                                        .background(toned(0xFF4DBB7D)))
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The sales and item figures match the desktop mockup's two metrics, so both devices
            // show the same numbers and look synced.
            PhoneMetric(title = "المبيعات", value = "69K", color = PelbevexTeal)
            Spacer(modifier = Modifier.height(6.dp))
            PhoneMetric(title = "الأصناف", value = "248", color = PelbevexTurmeric)
            Spacer(modifier = Modifier.height(6.dp))
            PhoneMetric(title = "العملاء", value = "126", color = SoftBlue)
            // Takes the leftover height. On the taller phone (206dp rather than 184dp) the extra
            // space shows up here, above the bottom bar, and not between the metrics.
            Spacer(modifier = Modifier.weight(1f))
            Box(
                    modifier =
                            Modifier.width(30.dp)
                                    .height(4.dp)
                                    .clip(CircleShape)
                                    .background(toned(0xFFD5DCDF)))
        }
    }
    /**
     * Phone screen surface, inset 4dp inside the dark phone body. Its 20dp corners sit inside the
     * body's 24dp corners, so an even dark rim shows all around like a bezel.
     */
    internal val phoneScreen: @Composable () -> Unit = {
        Surface(
                modifier = Modifier.fillMaxSize().padding(4.dp),
                shape = RoundedCornerShape(20.dp),
                color = toned(0xFFFBFDFD),
                content = phoneScreenContent
        )
    }
    /**
     * Floating badge content: a sync icon over a one-line caption. maxLines = 1 stops the caption
     * from wrapping inside the badge, whose width the host Surface limits to 92–116dp.
     */
    internal val syncBadgeContent: @Composable () -> Unit = {
        Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon has a content description because it is the badge's main visual, while the
            // sidebar icons in the hero pass null.
            Icon(
                    imageVector = Icons.Default.Sync,
                    contentDescription = "المزامنة",
                    modifier = Modifier.size(25.dp),
                    tint = PelbevexTeal
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                    text = "أعمالك متزامنة",
                    color = PelbevexTealDark,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
            )
        }
    }
    /**
     * Hero illustration, laid out from the host's maxWidth. Below 360dp it switches to compact
     * sizes. For example, at maxWidth 340dp the desktop is 340×0.69 ≈ 234.6dp wide and 150dp tall
     * and the phone is 90×184dp. At 400dp the desktop is 288dp by 166dp and the phone is
     * 104×206dp. Children draw in order, so the connector line is at the back, then the desktop at
     * the start edge, the phone at the end edge, and the badge on top in the centre.
     */
    internal val heroIllustration: @Composable BoxWithConstraintsScope.() -> Unit = {
        val compactHero = maxWidth < 360.dp
        val desktopWidth = if (compactHero) maxWidth * 0.69f else maxWidth * 0.72f
        val desktopHeight = if (compactHero) 150.dp else 166.dp
        val phoneWidth = if (compactHero) 90.dp else 104.dp
        val phoneHeight = if (compactHero) 184.dp else 206.dp
        Canvas(
                modifier =
                        Modifier.fillMaxWidth(0.84f)
                                .height(116.dp)
                                .align(Alignment.Center),
        ) {
            // Faint horizontal connector between the desktop and phone mockups
            val y = size.height * 0.52f
            // The line spans 24% to 76% of a canvas that is 84% of the width, at 52% of its 116dp
            // height. strokeWidth is in pixels, not dp, so the line is thinner on denser screens.
            drawLine(
                    color = PelbevexTeal.copy(alpha = 0.16f),
                    start = Offset(size.width * 0.24f, y),
                    end = Offset(size.width * 0.76f, y),
                    strokeWidth = 4f,
                    cap = StrokeCap.Round
            )
        }
        Box(
                modifier =
                        Modifier.align(Alignment.CenterStart)
                                .width(desktopWidth)
                                .height(desktopHeight + 28.dp),
                contentAlignment = Alignment.TopStart
        ) {
            // Desktop monitor: a dark frame of height desktopHeight pinned to the top. The extra
            // 28dp of the outer Box below it is left for the stand pieces, which align to the
            // bottom.
            Surface(
                    modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().height(desktopHeight),
                    shape = RoundedCornerShape(16.dp),
                    color = toned(0xFF20282D),
                    shadowElevation = 9.dp
            ) {
                // Light screen surface inset 5dp inside the frame. Its 12dp corners against the
                // frame's 16dp keep the bezel width even at the corners.
                Surface(
                        modifier = Modifier.fillMaxSize().padding(5.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = toned(0xFFF7FAFB)
                ) {
                    Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                    ) {
                        // Title bar with a fixed height of 28dp. The weighted spacer pushes the
                        // three window dots to the end edge.
                        Row(
                                modifier = Modifier.fillMaxWidth()
                                        .height(28.dp)
                                        .background(toned(0xFFF1F5F6))
                                        .padding(horizontal = 9.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                    text = "PELBEVEX ERP",
                                    color = PelbevexTealDark,
                                    fontWeight = FontWeight.Black,
                                    style = MaterialTheme.typography.labelSmall
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            // Only dots after the first get a 4dp start padding, which gives even
                            // 4dp gaps with no leading gap.
                            listOf(
                                    toned(0xFF49B87A),
                                    PelbevexTurmeric,
                                    toned(0xFFE86A6A)
                            ).forEachIndexed { index, dotColor ->
                                Box(
                                        modifier =
                                                Modifier.padding(start = if (index == 0) 0.dp else 4.dp)
                                                        .size(6.dp)
                                                        .clip(CircleShape)
                                                        .background(dotColor)
                                )
                            }
                        }
                        // Body of the screen: a sidebar and a content column 7dp apart.
                        // fillMaxSize takes all height below the title bar.
                        Row(
                                modifier = Modifier.fillMaxSize().padding(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                verticalAlignment = Alignment.Top
                        ) {
                            // The sidebar narrows from 45dp to 39dp in compact mode, leaving more
                            // of the smaller desktop width to the weighted content column.
                            Column(
                                    modifier = Modifier.width(if (compactHero) 39.dp else 45.dp)
                                            .fillMaxHeight()
                                            .clip(RoundedCornerShape(9.dp))
                                            .background(PelbevexTeal.copy(alpha = 0.07f))
                                            .padding(vertical = 7.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The first icon (index 0) gets a teal tint and a tinted 24dp tile
                                // to look like the selected menu entry. The others get a grey tint
                                // on a transparent tile.
                                listOf(
                                        Icons.Default.ShowChart,
                                        Icons.Default.ReceiptLong,
                                        Icons.Default.Inventory2,
                                        Icons.Default.PeopleAlt
                                ).forEachIndexed { index, icon ->
                                    Box(
                                            modifier = Modifier.size(24.dp)
                                                    .clip(RoundedCornerShape(7.dp))
                                                    .background(
                                                            if (index == 0) PelbevexTeal.copy(alpha = 0.14f) else Color.Transparent
                                                    ),
                                            contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                                imageVector = icon,
                                                contentDescription = null,
                                                modifier = Modifier.size(14.dp),
                                                tint = if (index == 0) PelbevexTeal else toned(0xFF869298)
                                        )
                                    }
                                }
                            }
                            Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(7.dp),
                                    horizontalAlignment = Alignment.Start
                            ) {
                                // Each DesktopMetric takes weight(1f), so the two cards split the
                                // row width equally after the 6dp gap.
                                Row(
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalAlignment = Alignment.Top
                                ) {
                                    DesktopMetric(title = "المبيعات", value = "69K", color = PelbevexTeal, modifier = Modifier.weight(1f))
                                    DesktopMetric(title = "المخزون", value = "248", color = PelbevexTurmeric, modifier = Modifier.weight(1f))
                                }
                                // weight(1f) in the column makes the chart card fill the height
                                // left under the metric row. That height is what
                                // chartCardContent divides between its caption and its chart.
                                Surface(
                                        modifier = Modifier.fillMaxWidth().weight(1f),
                                        shape = RoundedCornerShape(10.dp),
                                        color = Color.White,
                                        border = BorderStroke(1.dp, toned(0xFFE7ECEE)),
                                        content = chartCardContent
                                )
                            }
                        }
                    }
                }
            }
            // Stand neck, 28% of the desktop width and 9dp tall, pinned to the bottom of the 28dp
            // strip below the screen. That leaves a 19dp gap under the monitor frame.
            Box(
                    modifier = Modifier.align(Alignment.BottomCenter)
                            .width(desktopWidth * 0.28f)
                            .height(9.dp)
                            .clip(RoundedCornerShape(bottomStart = 5.dp, bottomEnd = 5.dp))
                            .background(toned(0xFF606A70)))
            // Stand base, 84% of the desktop width. It is declared after the neck, so it draws
            // over the neck's lower 7dp, and only 2dp of the neck shows above it.
            // RoundedCornerShape(50) is a percent, which gives it pill-shaped ends.
            Box(
                    modifier = Modifier.align(Alignment.BottomCenter)
                            .fillMaxWidth(0.84f)
                            .height(7.dp)
                            .clip(RoundedCornerShape(50))
                            .background(toned(0xFFC7CFD3)))
        }
        Surface(
                modifier =
                        Modifier.align(Alignment.CenterEnd)
                                .width(phoneWidth)
                                .height(phoneHeight),
                shape = RoundedCornerShape(24.dp),
                color = toned(0xFF1F272C),
                shadowElevation = 12.dp,
                content = phoneScreen,
        )
        Surface(
                modifier =
                        Modifier.align(Alignment.Center)
                                .widthIn(min = 92.dp, max = 116.dp),
                shape = RoundedCornerShape(18.dp),
                color = Color.White.copy(alpha = 0.98f),
                shadowElevation = 10.dp,
                border = BorderStroke(1.dp, PelbevexTeal.copy(alpha = 0.16f)),
                content = syncBadgeContent
        )
    }
    /**
     * Decorative panel: a soft radial glow behind a centred row of rounded bars. The gradient goes
     * from faint teal to fainter blue to transparent, centred on the box, so the edges fade into
     * the background.
     */
    internal val barsPanel: @Composable () -> Unit = {
        Box(
                modifier =
                        Modifier.fillMaxSize()
                                .background(
                                        Brush.radialGradient(
                                                colors =
                                                        listOf(
                                                                PelbevexTeal.copy(alpha = 0.12f),
                                                                SoftBlue.copy(alpha = 0.055f),
                                                                Color.Transparent,
                                                        )
                                                )
                                ),
                contentAlignment = Alignment.Center
        ) {
            Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // The seven heights mirror around the 70dp middle bar. Even indices (0, 2, 4, 6)
                // are teal and odd ones are SoftBlue. With 6dp bars and 5dp gaps the row is 7×6 +
                // 6×5 = 72dp wide.
                listOf(22.dp, 38.dp, 56.dp, 70.dp, 56.dp, 38.dp, 22.dp).forEachIndexed { index, barHeight ->
                    Box(
                            modifier =
                                    Modifier.width(6.dp)
                                            .height(barHeight)
                                            .clip(CircleShape)
                                            .background(if (index % 2 == 0) PelbevexTeal else SoftBlue)
                    )
                }
            }
        }
    }
}
