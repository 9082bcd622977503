/*
 * Draws the route map: a Web-Mercator tile background fetched through graph.mapTiles, with road
 * legs, pins and labels on top. The view is a zoom level plus a centre (cx, cy) in world tile
 * units at that zoom. worldOf turns lat/lng into those units and placeOf turns them back, so
 * panning, zooming, tapping and drawing all convert through the same centre. One effect re-fits
 * the view when the host bumps fitKey or the pin count changes. A second effect fetches missing
 * tiles around the centre into a shared state map, which the canvas reads on every redraw.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Great-circle (straight-line) distance in metres. */
fun straightMeters(a: MapPin, b: MapPin): Double {
    // Latitude and longitude differences in radians feed the haversine formula, where h is the
    // squared half-chord between the points on a unit sphere.
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
        sin(dLng / 2).let { it * it }
    // 6_371_000 m is the Earth's mean radius. Rounding can push sqrt(h) just over 1 for nearly
    // antipodal points, and asin above 1 gives NaN, so it is clamped first. Equal pins give h = 0
    // and a result of 0.
    return 2 * 6_371_000.0 * asin(sqrt(h).coerceAtMost(1.0))
}

/** Slippy-map tile math — the standard OSM/Web-Mercator projection. */
fun worldOf(lat: Double, lng: Double, z: Int): Pair<Double, Double> {
    // n is the tile count along each axis at zoom z (z = 7 gives 128). Results are in tile units:
    // the integer part names a tile and the fraction is the position inside it. Callers here keep
    // z within 3..18.
    val n = (1 shl z).toDouble()
    // Clamping to ±85° keeps tan and 1/cos finite; at the poles the Mercator y would run off to
    // infinity.
    val latRad = Math.toRadians(lat.coerceIn(-85.0, 85.0))
    // Longitude maps linearly: −180 goes to 0, 0 to n/2 and +180 to n. For example, lng 90 at z =
    // 1 gives (270 / 360) × 2 = 1.5.
    val x = (lng + 180.0) / 360.0 * n
    // y grows southwards: the equator lands on n/2, and latitude 85 lands close to 0, the top
    // edge.
    val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0 * n
    return x to y
}

/** Inverse of [worldOf]: world tile coordinates back to (lat, lng). */
fun placeOf(x: Double, y: Double, z: Int): Pair<Double, Double> {
    // This is the same tile count as in worldOf, so x and y round-trip only when both calls use
    // the same z.
    val n = (1 shl z).toDouble()
    // atan(sinh(...)) undoes the ln(tan + sec) term of worldOf; y = n/2 gives sinh(0) = 0, which
    // is latitude 0.
    val lat = Math.toDegrees(atan(sinh((1.0 - 2.0 * y / n) * Math.PI)))
    // x = n/2 gives longitude 0. An x outside 0..n yields a longitude outside ±180, which is not
    // wrapped here.
    val lng = x / n * 360.0 - 180.0
    return lat to lng
}

/** The OpenStreetMap slippy-map background with the route pins on top:
 *  drag to pan, pinch or the zoom keys to zoom, tap to report the place
 *  under the finger. Tiles load around the view centre, nearest first.
 *
 *  Road legs draw the driving polyline when present (a thick halo + line) and
 *  fall back to a thin dashed segment only for a leg no road path connects. */
@Composable
fun RoutePickerMap(
    graph: AppGraph,
    pins: List<MapPin>,
    legs: List<RoadLeg?>,
    selected: Int?,
    home: MapPin?,               // start centre
    fitKey: Int,                  // bumped by the host to re-fit the view to all pins
    hint: String,
    modifier: Modifier = Modifier,
    onTap: (Double, Double) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // A tile is drawn at three quarters of 256 dp in pixels. Every pixel-to-world conversion below
    // divides or multiplies by this value, so changing it rescales tiles, panning and tap
    // hit-testing together.
    val tilePx = with(density) { 256.dp.toPx() } * 0.75f
    val labelPx = with(density) { 10.dp.toPx() }
    val blue = Color(0xFF1F7AE0)
    // The size stays IntSize.Zero until the first layout pass, and both effects skip their work
    // while the width is 0.
    val mapSize = remember { mutableStateOf(IntSize.Zero) }
    // The start zoom is 7 with a home pin and 5 without one. The centre below is computed at this
    // same zoom, so cx/cy match it.
    val zoom = remember { mutableIntStateOf(if (home != null) 7 else 5) }
    // This is the view centre in world tile units at the current zoom, using fixed coordinates
    // when home is null. Since remember has no keys, home is read only at first composition.
    val cx = remember {
        mutableDoubleStateOf(worldOf(home?.lat ?: 18.0, home?.lng ?: 45.0, zoom.intValue).first)
    }
    val cy = remember {
        mutableDoubleStateOf(worldOf(home?.lat ?: 18.0, home?.lng ?: 45.0, zoom.intValue).second)
    }
    // Tiles are cached under keys of the form "zoom/x/y". Because this is a state map, each insert
    // by the loader redraws the canvas.
    val tiles = remember { mutableStateMapOf<String, ImageBitmap>() }
    // This keeps the latest onTap, so the pointerInput(Unit) block, which never restarts, does not
    // call a stale lambda.
    val tap = rememberUpdatedState(onTap)

    // Changes the zoom level (clamped to 3..18) keeping the world point under
    // the anchor, or under the view centre when there is none, in place.
    fun setZoom(z: Int, anchor: Offset?) {
        // Requests outside 3..18 are clamped, and one that lands on the current level returns
        // early so the centre does not move.
        val to = z.coerceIn(3, 18)
        if (to == zoom.intValue) return
        val w = mapSize.value.width / 2f
        val h = mapSize.value.height / 2f
        // These are the anchor's pixel offsets from the view centre; a null anchor gives 0, so the
        // zoom pivots on the centre.
        val ax = (anchor?.x ?: w) - w
        val ay = (anchor?.y ?: h) - h
        val wx = cx.doubleValue + ax / tilePx
        val wy = cy.doubleValue + ay / tilePx
        // Each zoom step doubles or halves world coordinates. Example: cx = 10.5, anchor one tile
        // right of centre (ax = tilePx), zoom 7 to 8: wx = 11.5, f = 2, new cx = 23 − 1 = 22. The
        // anchor's world point is still one tile right of the new centre.
        val f = 2.0.pow(to - zoom.intValue)
        cx.doubleValue = wx * f - ax / tilePx
        cy.doubleValue = wy * f - ay / tilePx
        zoom.intValue = to
    }

    // This projects a place to canvas pixels at the current zoom and centre, and is the inverse of
    // the tap handler's math. Off-screen places get coordinates outside the canvas rather than
    // being clipped.
    fun screen(lat: Double, lng: Double): Offset {
        val (wx, wy) = worldOf(lat, lng, zoom.intValue)
        return Offset(
            (mapSize.value.width / 2f + (wx - cx.doubleValue) * tilePx).toFloat(),
            (mapSize.value.height / 2f + (wy - cy.doubleValue) * tilePx).toFloat(),
        )
    }

    // Zoom chosen so every point fits the viewport; with just one pin zoom in
    // to a readable level instead, with none the current view stands.
    LaunchedEffect(fitKey, mapSize.value, pins.size) {
        // The fit needs the viewport size, so nothing runs before layout. The effect restarts when
        // mapSize changes, when fitKey is bumped or when the pin count changes, but not when pins
        // move with the count unchanged.
        if (mapSize.value.width != 0) when {
            pins.size >= 2 -> {
                // fit the pins plus any road detour so the whole drawn path
                // stays on screen, not just its endpoints
                val roadPts = legs.filterNotNull().flatMap { leg ->
                    leg.points.map { MapPin("", it.first, it.second) }
                }
                // Road points are wrapped as unnamed MapPins so that one list feeds the bounding
                // box.
                val all = pins + roadPts
                // Zoom levels are tried from 16 down, and the first whose bounding box fits under
                // 82% of the width and 72% of the height in pixels is taken; if none fits, the
                // zoom is 3. Each step down halves the box.
                val z = (16 downTo 3).firstOrNull { z ->
                    val pts = all.map { worldOf(it.lat, it.lng, z) }
                    (pts.maxOf { it.first } - pts.minOf { it.first }) * tilePx < mapSize.value.width * 0.82 &&
                        (pts.maxOf { it.second } - pts.minOf { it.second }) * tilePx < mapSize.value.height * 0.72
                } ?: 3
                // The points are recomputed at the chosen zoom because the loop does not keep
                // them; the centre becomes the middle of their box.
                val pts = all.map { worldOf(it.lat, it.lng, z) }
                zoom.intValue = z
                cx.doubleValue = (pts.minOf { it.first } + pts.maxOf { it.first }) / 2
                cy.doubleValue = (pts.minOf { it.second } + pts.maxOf { it.second }) / 2
            }
            pins.size == 1 -> {
                // A single pin is centred at zoom 11, or at the current zoom if that is already
                // closer. For example, at zoom 14 the view stays at 14.
                val z = maxOf(zoom.intValue, 11)
                val (wx, wy) = worldOf(pins[0].lat, pins[0].lng, z)
                zoom.intValue = z
                cx.doubleValue = wx
                cy.doubleValue = wy
            }
        }
    }

    // This counts the tiles needed on each side of the centre tile. For example, width 1000 px
    // with tilePx 192 gives 1000 / 192 / 2 = 2.6, which becomes 2 + 1 = 3, so columns −3..3 are
    // covered; the extra one fills the partial tile at each edge.
    val spanX = (mapSize.value.width / tilePx / 2f).toInt() + 1
    val spanY = (mapSize.value.height / tilePx / 2f).toInt() + 1
    // The effect is keyed on the whole tile under the centre rather than on cx/cy, so panning
    // within one tile does not restart it. A restart cancels fetches still in flight.
    LaunchedEffect(zoom.intValue, floor(cx.doubleValue).toInt(), floor(cy.doubleValue).toInt(), mapSize.value) {
        if (mapSize.value.width == 0) return@LaunchedEffect
        // Once the cache holds more than 220 tiles, all tiles of other zoom levels are dropped;
        // tiles of the current zoom are kept.
        if (tiles.size > 220) tiles.keys.filterNot { it.startsWith("${zoom.intValue}/") }.forEach(tiles::remove)
        val z = zoom.intValue
        val n = 1 shl z
        val ox = floor(cx.doubleValue).toInt()
        val oy = floor(cy.doubleValue).toInt()
        // Column indices wrap because Kotlin's % keeps the dividend's sign: with n = 8, tx = −1
        // gives ((−1 % 8) + 8) % 8 = 7. Rows outside 0 until n do not exist and are filtered out,
        // as are cached tiles. The third value is the squared distance from the centre tile, which
        // orders loading nearest first.
        val ring = (-spanX..spanX).flatMap { dx ->
            (-spanY..spanY).map { dy -> Triple(((ox + dx) % n + n) % n, oy + dy, dx * dx + dy * dy) }
        }.filter { (tx, ty, _) -> ty in 0 until n && "${zoom.intValue}/$tx/$ty" !in tiles }
            .sortedBy { it.third }
        // At most four loads run at once, and the coroutines are launched in ring order.
        val gate = Semaphore(4)
        // coroutineScope waits for every load and is cancelled together with the effect.
        coroutineScope {
            ring.forEach { (tx, ty, _) ->
                launch {
                    val key = "$z/$tx/$ty"
                    gate.withPermit {
                        // A null result leaves the key absent, so that tile is requested again the
                        // next time this effect restarts.
                        RouteMaps.tile(context, graph, z, tx, ty)?.let { tiles[key] = it }
                    }
                }
            }
        }
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFE6EAF0))
            .onSizeChanged { mapSize.value = it },
        // The labels are placed by canvas pixels from the left, in a right-to-left layout too.
        contentAlignment = AbsoluteAlignment.TopLeft,
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // drag pans; a pinch steps the zoom around the fingers
                    var scale = 1f
                    // A pan moves the centre opposite to the finger, converted from pixels to
                    // world units. The pinch factor accumulates in scale; passing 2× or 0.5× steps
                    // one level around the centroid and resets scale, so the zoom stays on whole
                    // levels.
                    detectTransformGestures { centroid, pan, gestureZoom, _ ->
                        cx.doubleValue -= pan.x / tilePx
                        cy.doubleValue -= pan.y / tilePx
                        scale *= gestureZoom
                        if (scale > 2f) {
                            setZoom(zoom.intValue + 1, centroid)
                            scale = 1f
                        } else if (scale < 0.5f) {
                            setZoom(zoom.intValue - 1, centroid)
                            scale = 1f
                        }
                    }
                }
                .pointerInput(Unit) {
                    // The tap position is turned into world units against the current centre and
                    // zoom, then into lat/lng through placeOf.
                    detectTapGestures(
                        onTap = {
                            val wx = cx.doubleValue + (it.x - mapSize.value.width / 2f) / tilePx
                            val wy = cy.doubleValue + (it.y - mapSize.value.height / 2f) / tilePx
                            val n = (1 shl zoom.intValue).toDouble()
                            val (lat, lng) = placeOf(((wx % n) + n) % n, wy, zoom.intValue)
                            tap.value(lat, lng)
                        },
                    )
                },
        ) {
            // This uses the same grid as the loader. Columns are wrapped only for the cache
            // lookup, while drawing uses the unwrapped tx, so the world repeats sideways. Missing
            // tiles leave the background colour showing.
            val n = 1 shl zoom.intValue
            val ox = floor(cx.doubleValue).toInt()
            val oy = floor(cy.doubleValue).toInt()
            for (dx in -spanX..spanX) for (dy in -spanY..spanY) {
                val tx = ox + dx
                val ty = oy + dy
                tiles["${zoom.intValue}/${((tx % n) + n) % n}/$ty"]?.let { bmp ->
                    val left = (mapSize.value.width / 2f + (tx - cx.doubleValue) * tilePx).toInt()
                    val top = (mapSize.value.height / 2f + (ty - cy.doubleValue) * tilePx).toInt()
                    // One extra pixel in each dimension covers seams left by rounding tile
                    // positions to whole pixels.
                    drawImage(bmp, dstOffset = IntOffset(left, top), dstSize = IntSize(tilePx.toInt() + 1, tilePx.toInt() + 1))
                }
            }
            // driving polylines wherever a road path exists, thin dashes
            // only for a leg no road path connects
            for (i in 1 until pins.size) {
                // Leg i − 1 joins pin i − 1 to pin i; when legs is shorter, the missing entry
                // counts as having no road.
                val leg = legs.getOrNull(i - 1)
                // The polyline is drawn only when roads is set and it has at least two points;
                // otherwise a dashed straight segment is drawn.
                if (leg != null && leg.roads && leg.points.size >= 2) {
                    val pts = leg.points.map { screen(it.first, it.second) }
                    // The whole wide white pass runs before the narrower blue pass, so the white
                    // only shows as a halo and never covers blue.
                    for (j in 1 until pts.size) drawLine(Color.White, pts[j - 1], pts[j], 8.dp.toPx(), StrokeCap.Round)
                    for (j in 1 until pts.size) drawLine(blue, pts[j - 1], pts[j], 5.dp.toPx(), StrokeCap.Round)
                } else {
                    drawLine(
                        blue.copy(alpha = 0.8f),
                        screen(pins[i - 1].lat, pins[i - 1].lng),
                        screen(pins[i].lat, pins[i].lng),
                        3.dp.toPx(),
                        StrokeCap.Round,
                        PathEffect.dashPathEffect(floatArrayOf(14f, 12f)),
                    )
                }
            }
            // Pins are drawn after all legs, so lines pass under them. The selected index gets a
            // larger radius and a translucent outer ring.
            pins.forEachIndexed { i, pin ->
                val s = screen(pin.lat, pin.lng)
                val r = (if (selected == i) 15 else 11).dp.toPx()
                if (selected == i) drawCircle(blue.copy(alpha = 0.2f), r + 10.dp.toPx(), s)
                drawCircle(Color.White, r + 2.dp.toPx(), s)
                // With a single pin, the start check comes first, so that pin is green.
                val fill = when {
                    i == 0 -> Color(0xFF15803D) // the start is green
                    i == pins.lastIndex -> Color(0xFFC62828) // the end is red
                    else -> blue
                }
                drawCircle(fill, r, s)
                drawCircle(Color.White, r + 2.dp.toPx(), s, style = Stroke(1.dp.toPx()))
            }
        }
        // number + name labels as text over the canvas, skipped when the pin
        // is well outside the view
        pins.forEachIndexed { i, pin ->
            val s = screen(pin.lat, pin.lng)
            // Labels more than 40 px outside the canvas are skipped; nearer ones are still
            // composed so partly visible labels stay at the edge.
            if (s.x < -40f || s.y < -40f || s.x > mapSize.value.width + 40 || s.y > mapSize.value.height + 40) return@forEachIndexed
            // The number is centred on the pin using labelPx offsets within a 20 dp-wide box.
            Text(
                "${i + 1}",
                modifier = Modifier
                    .absoluteOffset { IntOffset((s.x - labelPx).toInt(), (s.y - 0.95f * labelPx).toInt()) }
                    .width(20.dp),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The name chip sits up and to the right of the pin and is shown only for non-blank
            // names.
            if (pin.name.isNotBlank()) Text(
                pin.name,
                maxLines = 1,
                modifier = Modifier
                    .absoluteOffset { IntOffset((s.x + 1.6f * labelPx).toInt(), (s.y - 2.6f * labelPx).toInt()) }
                    .shadow(2.dp, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                color = Color(0xFF111418), fontSize = 11.sp,
            )
        }

        // guidance hint, floating at the top
        if (hint.isNotBlank()) Text(
            hint,
            modifier = Modifier.align(Alignment.TopCenter).padding(10.dp)
                .shadow(3.dp, RoundedCornerShape(50)).clip(RoundedCornerShape(50)).background(Color.White)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color(0xFF111418), fontSize = 12.sp,
        )
        // zoom keys as round map buttons
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MapKey(Icons.Filled.Add) { setZoom(zoom.intValue + 1, null) }
            MapKey(Icons.Filled.Remove) { setZoom(zoom.intValue - 1, null) }
            // This button fits the pins only, without road points, using the same zoom search and
            // centring as the effect above.
            if (pins.size >= 2) MapKey(Icons.Filled.ZoomOutMap) {
                val z = (16 downTo 3).firstOrNull { z ->
                    val pts = pins.map { worldOf(it.lat, it.lng, z) }
                    (pts.maxOf { it.first } - pts.minOf { it.first }) * tilePx < mapSize.value.width * 0.82 &&
                        (pts.maxOf { it.second } - pts.minOf { it.second }) * tilePx < mapSize.value.height * 0.72
                } ?: 3
                val pts = pins.map { worldOf(it.lat, it.lng, z) }
                zoom.intValue = z
                cx.doubleValue = (pts.minOf { it.first } + pts.maxOf { it.first }) / 2
                cy.doubleValue = (pts.minOf { it.second } + pts.maxOf { it.second }) / 2
            }
        }
        // OpenStreetMap attribution
        Text(
            "\u00a9 OpenStreetMap",
            modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                .clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.7f))
                .padding(horizontal = 4.dp),
            color = Color(0xFF555555), fontSize = 9.sp,
        )
    }
}

/**
 * This is a 38 dp round white button with a shadow that shows the icon and runs onClick; the icon
 * has no content description.
 */
@Composable
private fun MapKey(icon: ImageVector, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(38.dp).shadow(3.dp, CircleShape).clip(CircleShape).background(Color.White)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, modifier = Modifier.size(20.dp), tint = Color(0xFF111418)) }
}
