/*
 * Draws the project screens' charts with Compose: an interactive Gantt chart, a multi-series line
 * chart, a 5×5 risk matrix, a resource load bar and simple vertical bars. The Gantt chart puts a
 * fixed task-label column beside a horizontally scrolling canvas whose rows share the same row
 * height, so each label lines up with its bar. Dates run right-to-left: the helper dayX turns a
 * date into a pixel offset from the canvas's right edge, and every bar, baseline, arrow and the
 * today marker are placed with it. Text on canvases goes through android.graphics.Paint objects
 * from textPaint, drawn on the native canvas.
 */
package com.pelbevex.erp.feature.projects

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.PmBaseline
import com.pelbevex.erp.data.model.PmRisk
import com.pelbevex.erp.data.model.PmSchedule
import com.pelbevex.erp.data.model.PmScheduled
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// ╔══════════════════════════════════════════════════════════════════╗
// ║  رسومات المشاريع — جانت تفاعلي، مسار حرج، ارتباطات،            ║
// ║  خط أساس، منحنيات، مخاطر، تحميل، أعمدة                         ║
// ╚══════════════════════════════════════════════════════════════════╝

private fun textPaint(color: Color, size: Float, bold: Boolean = false) =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Builds an anti-aliased Paint for nativeCanvas.drawText, since the Compose DrawScope
        // calls used here draw no text; size is already in pixels.
        this.color = color.toArgb(); textSize = size
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

// موضع الحافة اليسرى لليوم مقيساً من اليمين (RTL)
private fun dayX(w: Float, from: LocalDate, dw: Float, d: LocalDate): Float =
    w - (ChronoUnit.DAYS.between(from, d) + 1) * dw

// ── مخطّط جانت تفاعلي متراصف مع الشجرة ──────────────────────────
@Composable
fun GanttChart(schedule: PmSchedule, zoom: GanttZoom, baseline: PmBaseline?,
    showBaseline: Boolean, modifier: Modifier = Modifier,
    onTask: (String) -> Unit = {}) {
    // Nothing is drawn for an empty schedule, not even the label column.
    val rows = schedule.rows
    if (rows.isEmpty()) return
    val cal = schedule.cal
    val today = LocalDate.now()
    // The visible range always includes today, with 3 spare days before and 6 after, so the today
    // line and bar edges never touch the canvas border.
    val from = minOf(schedule.start, today).minusDays(3)
    val to = maxOf(schedule.finish, today).plusDays(6)
    // Inclusive day count; because the canvas width is days × dayWidth, dayX(to) comes out as 0,
    // so the last day ends at the left edge.
    val days = (ChronoUnit.DAYS.between(from, to)).toInt() + 1
    val rowH = 34.dp; val headH = 40.dp; val labelW = 150.dp
    val ink = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val primary = Color(0xFF2563EB); val critical = Color(0xFFDC2626)
    // Colors are resolved here, outside the Canvas lambda, because MaterialTheme can only be read
    // in composable scope.
    val done = Color(0xFF16A34A); val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f)

    Row(modifier, horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // ── عمود تسميات المهام ──
        Column(Modifier.width(labelW), verticalArrangement = Arrangement.Top) {
            // Matches the canvas header height so the first label row aligns with the first bar
            // row.
            Spacer(Modifier.height(headH))
            // Rows are listed in schedule order and use the same order as the canvas, so index i
            // in both columns is the same task; indent grows 10dp per outline level.
            rows.forEach { r ->
                Box(Modifier.height(rowH).fillMaxWidth()
                    .clickable { onTask(r.task.taskNo) }
                    .padding(start = (4 + r.level * 10).dp, end = 4.dp),
                    contentAlignment = Alignment.CenterStart) {
                    Text(buildString {
                        append(r.wbs).append(" ")
                        // Milestones get a diamond marker here to match the diamond drawn in the
                        // canvas.
                        if (r.plan.milestone) append("◆ ")
                        // Falls back to the task number when the name is blank.
                        append(r.task.taskName.ifBlank { r.task.taskNo })
                    }, fontSize = 12.sp,
                        fontWeight = if (r.summary || r.critical) FontWeight.Bold else FontWeight.Normal,
                        color = if (r.critical && !r.done && !r.summary) critical else ink,
                        maxLines = 1)
                }
            }
        }
        // ── مساحة التخطيط (أفقية قابلة للتمرير) ──
        Box(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            // Canvas width is fixed from the day count so horizontalScroll has content wider than
            // the viewport to scroll.
            val contentW = (days * zoom.dayWidth).dp
            Canvas(Modifier.width(contentW).height(headH + rowH * rows.size)) {
                val dw = zoom.dayWidth.dp.toPx(); val rh = rowH.toPx(); val hh = headH.toPx()
                val w = size.width
                val tpDay = textPaint(muted, 10.sp.toPx())
                val tpHead = textPaint(ink, 11.sp.toPx(), true)
                // خلفية العطل + شبكة + ترويسة
                var d = from
                while (!d.isAfter(to)) {
                    val x0 = dayX(w, from, dw, d); val x1 = x0 + dw
                    // Holidays win over non-working days; shading starts 14dp above the header
                    // line so it also covers the day-number strip.
                    if (cal.holidays.contains(d))
                        drawRect(Color(0xFFF59E0B).copy(alpha = .16f), Offset(x0, hh - 14.dp.toPx()),
                            Size(dw, size.height - hh + 14.dp.toPx()))
                    else if (!cal.isWork(d))
                        drawRect(grid.copy(alpha = .22f), Offset(x0, hh - 14.dp.toPx()),
                            Size(dw, size.height - hh + 14.dp.toPx()))
                    // A month label is drawn on the 1st of each month and also on the first
                    // visible day so the leftmost period is named.
                    val newMonth = d.dayOfMonth == 1 || d == from
                    if (newMonth) {
                        // x1 is the right edge of the day, which in this right-to-left layout is
                        // where the day begins.
                        drawLine(grid, Offset(x1, 0f), Offset(x1, size.height), 1.2f)
                        // Label shows month/two-digit year and is placed just left of the
                        // separator.
                        val label = "${d.monthValue}/${d.year % 100}"
                        drawContext.canvas.nativeCanvas.drawText(label,
                            x1 - tpHead.measureText(label) - 4.dp.toPx(), 14.dp.toPx(), tpHead)
                    }
                    val showTick = when (zoom) {
                        GanttZoom.Day -> true
                        // ISO dayOfWeek 7 is Sunday, so Week zoom ticks once a week; Month zoom
                        // shows no day ticks.
                        GanttZoom.Week -> d.dayOfWeek.value == 7
                        GanttZoom.Month -> false
                    }
                    if (showTick) {
                        drawLine(grid.copy(alpha = .35f), Offset(x1, hh - 14.dp.toPx()),
                            Offset(x1, size.height), 1f)
                        val label = d.dayOfMonth.toString()
                        // In Day zoom the number is centred in its day cell; otherwise it is
                        // right-aligned 3px left of the tick line.
                        val off = if (zoom == GanttZoom.Day) dw / 2f + tpDay.measureText(label) / 2f
                                  else tpDay.measureText(label) + 3f
                        drawContext.canvas.nativeCanvas.drawText(label,
                            x1 - off, hh - 6.dp.toPx(), tpDay)
                    }
                    d = d.plusDays(1)
                }
                drawLine(grid, Offset(0f, hh), Offset(w, hh), 1.5f)

                // أشرطة + خلفية متبادلة
                val barCenters = HashMap<String, Float>()
                rows.forEachIndexed { i, r ->
                    val cy = hh + i * rh + rh / 2f
                    barCenters[r.task.taskNo] = cy
                    // Odd rows get a faint band to help read across long rows.
                    if (i % 2 == 1) drawRect(grid.copy(alpha = .10f),
                        Offset(0f, hh + i * rh), Size(w, rh))

                    // خط أساس
                    if (showBaseline && baseline != null) {
                        // Baseline entries are destructured as (start, finish) strings and parsed
                        // with pmDate; a missing entry or an unparsable date draws nothing for
                        // that row.
                        baseline.tasks?.get(r.task.taskNo)?.let { (bs, bf) ->
                            val s = com.pelbevex.erp.data.model.pmDate(bs)
                            val f = com.pelbevex.erp.data.model.pmDate(bf)
                            if (s != null && f != null) {
                                // Like the main bar, the left edge comes from the finish date and
                                // the right edge from the start date plus one day; the thin strip
                                // sits below the row centre so it stays visible under the bar.
                                val x0 = dayX(w, from, dw, f)
                                val x1 = dayX(w, from, dw, s) + dw
                                drawRoundRect(muted.copy(alpha = .35f),
                                    Offset(x0, cy + rh * .22f),
                                    Size(x1 - x0, rh * .14f), CornerRadius(4f))
                            }
                        }
                    }

                    // Bars span both end days inclusively. Example: start = finish gives x1 − x0 =
                    // dw, a one-day bar.
                    val x0 = dayX(w, from, dw, r.finish); val x1 = dayX(w, from, dw, r.start) + dw
                    if (r.summary) {
                        // Summary rows are drawn as a dark bracket: a strip with a triangular
                        // notch hanging down at each end.
                        val y0 = cy - rh * .20f; val h = rh * .20f; val notch = rh * .20f
                        drawRect(ink.copy(alpha = .8f), Offset(x0, y0), Size(x1 - x0, h))
                        drawPath(Path().apply {
                            moveTo(x0, y0); lineTo(x0 + notch, y0 + h); lineTo(x0, y0 + h + notch); close()
                        }, ink.copy(alpha = .8f))
                        drawPath(Path().apply {
                            moveTo(x1, y0); lineTo(x1 - notch, y0 + h); lineTo(x1, y0 + h + notch); close()
                        }, ink.copy(alpha = .8f))
                        // Progress is a percentage of the bar width filled from the right (start)
                        // edge. Example: width 200px, progress 40 → 80px from x1−80 to x1.
                        val pw = (x1 - x0) * (r.progress / 100.0).toFloat()
                        if (pw > 0) drawRect(done, Offset(x1 - pw, y0 + h * .3f), Size(pw, h * .4f))
                    } else if (r.plan.milestone) {
                        // Milestone colour priority: done, then critical, then purple; the diamond
                        // is centred on the start day.
                        val c = if (r.done) done else if (r.critical) critical else Color(0xFF7C3AED)
                        val cx = dayX(w, from, dw, r.start) + dw / 2f
                        val s = rh * .26f
                        drawPath(Path().apply {
                            moveTo(cx, cy - s); lineTo(cx + s, cy); lineTo(cx, cy + s); lineTo(cx - s, cy); close()
                        }, c)
                    } else {
                        // Task bars draw a pale full-length track, then the solid progress part on
                        // top of it, both in the same status colour.
                        val c = when { r.done -> done; r.critical -> critical; else -> primary }
                        val y0 = cy - rh * .26f; val h = rh * .42f
                        drawRoundRect(c.copy(alpha = .25f), Offset(x0, y0), Size(x1 - x0, h),
                            CornerRadius(h / 2))
                        val pw = (x1 - x0) * (r.progress / 100.0).toFloat()
                        if (pw > 0) drawRoundRect(c, Offset(x1 - pw, y0), Size(pw, h), CornerRadius(h / 2))
                        // For tasks with positive float that are not done, a dashed line runs from
                        // the bar's finish end to the left edge of the lateFinish day, showing the
                        // slack.
                        if (r.float > 0 && !r.done) { // مرونة
                            drawLine(muted.copy(alpha = .6f), Offset(x0, cy),
                                Offset(dayX(w, from, dw, r.lateFinish), cy), 1.5f,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                        }
                    }
                }

                // أسهم الارتباطات
                val byNo = rows.associateBy { it.task.taskNo }
                // Summary rows are skipped as successors; a link whose predecessor or either row
                // position is missing is ignored.
                rows.filter { !it.summary }.forEach { succ ->
                    succ.links.forEach { lk ->
                        val pred = byNo[lk.id] ?: return@forEach
                        val py = barCenters[lk.id] ?: return@forEach
                        val sy = barCenters[succ.task.taskNo] ?: return@forEach
                        // Link type picks the endpoints: FS and FF leave from the predecessor's
                        // finish, FS and SS enter the successor's start; any other type string
                        // leaves from the start and enters at the finish.
                        val fromFin = lk.type == "FS" || lk.type == "FF"
                        val toFin = lk.type == "FS" || lk.type == "SS"
                        // A finish end is the left edge of the finish day; a start end is the
                        // right edge of the start day.
                        val px = if (fromFin) dayX(w, from, dw, pred.finish) else dayX(w, from, dw, pred.start) + dw
                        val sx = if (toFin) dayX(w, from, dw, succ.start) + dw else dayX(w, from, dw, succ.finish)
                        // The stub goes 6px outward from the end it leaves: left past a finish,
                        // right past a start, before turning vertical.
                        val out = if (fromFin) -6f else 6f
                        val into = if (toFin) 8f else -8f
                        val path = Path().apply {
                            // Elbow route: horizontal stub, vertical to the successor row, then
                            // horizontal to 8px outside the target end.
                            moveTo(px, py); lineTo(px + out, py); lineTo(px + out, sy); lineTo(sx + into, sy)
                        }
                        // An arrow is red only when both predecessor and successor are critical.
                        val linkCol = if (pred.critical && succ.critical) critical else muted
                        drawPath(path, linkCol.copy(alpha = .75f),
                            style = Stroke(1.6f))
                        // رأس السهم
                        val dir = if (toFin) 1f else -1f
                        drawPath(Path().apply {
                            moveTo(sx + dir * 2f, sy); lineTo(sx + dir * 9f, sy - 4f); lineTo(sx + dir * 9f, sy + 4f); close()
                        }, linkCol)
                    }
                }

                // خط اليوم
                val tx = dayX(w, from, dw, today) + dw / 2f
                drawLine(Color(0xFFF59E0B), Offset(tx, hh - 4f), Offset(tx, size.height), 2f)
            }
        }
    }
}

// ── منحنى متعدّد الخطوط ──────────────────────────────────────────
@Composable
fun LineChart(series: List<Pair<String, List<Double?>>>, labels: List<String>,
    colors: List<Color>, modifier: Modifier = Modifier, maxValue: Double? = null) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val grid = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f)
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().height(170.dp)) {
            val all = series.flatMap { it.second.filterNotNull() }
            // Scale top is maxValue if given, else the largest non-null point, else 1.0; the tiny
            // floor keeps p / maxV from dividing by zero.
            val maxV = (maxValue ?: (all.maxOrNull() ?: 1.0)).coerceAtLeast(1e-9)
            val n = series.maxOfOrNull { it.second.size } ?: 0
            // At least two points are needed because x spacing divides by n − 1.
            if (n < 2) return@Canvas
            val padL = 6.dp.toPx(); val padB = 18.dp.toPx()
            // padL is applied on both sides; padB leaves room for the x labels under the plot.
            val w = size.width - padL * 2; val h = size.height - padB
            // شبكة أفقية
            repeat(5) { i ->
                val y = h * i / 4f
                drawLine(grid, Offset(padL, y), Offset(size.width - padL, y), 1f)
            }
            series.forEachIndexed { si, (_, v) ->
                val path = Path(); var started = false
                v.forEachIndexed { i, p ->
                    if (p == null) return@forEachIndexed
                    // Index 0 sits at the right edge. Example: width 300px, padL 10 → w 280; with
                    // n = 5, i=0 at 290 and i=4 at 10.
                    val x = size.width - padL - i * w / (n - 1)   // RTL: يبدأ من اليمين
                    // A value equal to maxV lands at y = 0, and zero lands at the baseline h.
                    val y = h - (h * (p / maxV)).toFloat()
                    // Null points are skipped, and the next non-null point is joined with lineTo,
                    // so gaps are bridged by a straight segment.
                    if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
                }
                // Colours cycle by series index; the second series is drawn dashed so two lines
                // stay apart without colour.
                drawPath(path, colors[si % colors.size],
                    style = Stroke(2.5.dp.toPx(),
                        pathEffect = if (si == 1) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null))
            }
            val tp = textPaint(muted, 9.sp.toPx())
            // Only the first, middle and last labels are drawn; distinct() removes repeats when
            // there are one or two labels.
            if (labels.isNotEmpty()) listOf(0, labels.size / 2, labels.size - 1).distinct().forEach { i ->
                val x = size.width - padL - i * w / (labels.size - 1).coerceAtLeast(1)
                drawContext.canvas.nativeCanvas.drawText(labels[i],
                    x - tp.measureText(labels[i]) / 2f, size.height - 3.dp.toPx(), tp)
            }
        }
        // Legend row: one colour swatch and name per series, using the same colour cycle as the
        // lines.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            series.forEachIndexed { si, (name, _) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(colors[si % colors.size]))
                    Spacer(Modifier.width(4.dp))
                    Text(name, fontSize = 11.sp, color = muted)
                }
            }
        }
    }
}

// ── مصفوفة المخاطر 5×5 ───────────────────────────────────────────
@Composable
fun RiskMatrix(risks: List<PmRisk>, modifier: Modifier = Modifier) {
    // Risks with status "closed" are left out of the counts.
    val open = risks.filter { it.status != "closed" }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        (5 downTo 1).forEach { p -> // الاحتمال (يزيد للأعلى)
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("$p", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.width(14.dp))
                (1..5).forEach { i ->
                    val s = p * i
                    // Cell colour comes from probability × impact. Examples: 3×5 = 15 red, 3×3 = 9
                    // amber, 2×3 = 6 green.
                    val col = when { s >= 15 -> Color(0xFFDC2626); s >= 8 -> Color(0xFFF59E0B); else -> Color(0xFF16A34A) }
                    // Only exact matches count, so a risk whose probability or impact is outside
                    // 1..5 appears in no cell.
                    val cnt = open.count { it.probability == p && it.impact == i }
                    Box(Modifier.weight(1f).height(34.dp).clip(RoundedCornerShape(6.dp))
                        .background(col.copy(alpha = if (cnt > 0) .85f else .18f)),
                        contentAlignment = Alignment.Center) {
                        // Empty cells show no number and keep a faint colour so the severity zones
                        // stay visible.
                        if (cnt > 0) Text("$cnt", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    }
                }
            }
        }
        Row() {
            // 17dp equals the 14dp probability-label column plus the 3dp spacing, so the impact
            // caption starts under the first cell.
            Spacer(Modifier.width(17.dp))
            Text("الأثر ←  1  …  5", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.weight(1f))
            Text("↑ الاحتمال", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// ── شريط تحميل الموارد ───────────────────────────────────────────
@Composable
fun LoadBar(percent: Int, modifier: Modifier = Modifier) {
    // Colour uses the raw percent and the fill uses the clamped one. Example: 120 gives a
    // full-width red bar; 90 gives a 90% amber bar.
    val col = when { percent > 100 -> Color(0xFFDC2626); percent > 85 -> Color(0xFFF59E0B); else -> Color(0xFF16A34A) }
    Box(modifier.height(10.dp).clip(RoundedCornerShape(5.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant)) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(percent.coerceIn(0, 100) / 100f)
            .clip(RoundedCornerShape(5.dp)).background(col))
    }
}

// ── أعمدة بسيطة ──────────────────────────────────────────────────
@Composable
fun SimpleBars(values: List<Pair<String, Double>>, color: Color, modifier: Modifier = Modifier) {
    // Bars scale to the largest value but never to less than 1.0, so all-small values don't fill
    // the full height; an empty list falls back to 1.0.
    val maxV = values.maxOfOrNull { it.second }?.coerceAtLeast(1.0) ?: 1.0
    Row(modifier.height(130.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom) {
        values.forEach { (label, v) ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Whole numbers show without decimals (3.0 → "3"); others show one decimal (2.5 →
                // "2.5").
                Text(if (v % 1.0 == 0.0) v.toInt().toString() else "%.1f".format(v), fontSize = 10.sp)
                // Height is 96dp × v / maxV, with a 2dp minimum so zero or negative values still
                // show a sliver.
                Box(Modifier.fillMaxWidth()
                    .height((96.0 * (v / maxV)).toFloat().dp.coerceAtLeast(2.dp))
                    .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp)).background(color))
                // Category label under each bar, cut to one line so long names don't push bars out
                // of line.
                Text(label, fontSize = 10.sp, maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
