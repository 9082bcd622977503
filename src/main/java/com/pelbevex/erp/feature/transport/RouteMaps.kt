/*
 * Serves map tiles from an in-memory cache, then a week-fresh disk copy, then the server, and
 * falls back to a stale disk copy when the server fails. The other calls query the search, reverse
 * and route endpoints and map their JSON into PlaceHit lists, a trimmed name and a RoadLeg.
 */
package com.pelbevex.erp.feature.transport

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.pelbevex.erp.core.AppGraph
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tile proxy (offline-cached), map search/reverse and road routing against /api/v1/maps. */
object RouteMaps {

    /**
     * Shared by all tile calls; with no size override it counts entries, so at most 160 decoded
     * tiles stay in memory.
     */
    private val memory = object : LruCache<String, ImageBitmap>(160) {}

    /** One map tile by (z/x/y), disk-cached for a week and memory-remembered.
     *  Null when neither the server nor the disk cache can supply it. */
    suspend fun tile(context: Context, graph: AppGraph, z: Int, x: Int, y: Int): ImageBitmap? =
        withContext(Dispatchers.IO) {
            // For z=12, x=2345, y=1500 the key is 12-2345-1500, used for memory and for the
            // 12-2345-1500.png file.
            val key = "$z-$x-$y"
            memory.get(key)?.let { return@withContext it }
            val dir = File(context.cacheDir, "map-tiles").apply { mkdirs() }
            val file = File(dir, "$key.png")
            // The limit is 604,800,000 ms, one week; older files skip this branch but can still be
            // served below if the fetch fails.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() < 7 * 24 * 3_600_000L) {
                BitmapFactory.decodeFile(file.path)?.asImageBitmap()?.let { memory.put(key, it); return@withContext it }
            }
            val bytes = runCatching {
                graph.apiClient.getBytes("/api/v1/maps/tiles/$z/$x/$y.png", false)
            }.getOrNull()
            if (bytes == null) {
                // A stale tile is returned without entering memory, so the next call tries the
                // server again.
                if (file.exists()) BitmapFactory.decodeFile(file.path)?.asImageBitmap()?.let { return@withContext it }
                return@withContext null
            }
            // Bytes that don't decode are neither written to disk nor cached.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() ?: return@withContext null
            // Write to a side file first, then swap it in, so a partial write never replaces a good tile.
            runCatching { File(file.path + ".part").let { it.writeBytes(bytes); it.renameTo(file) } }
            memory.put(key, bmp)
            bmp
        }

    suspend fun search(graph: AppGraph, q: String, near: MapPin?): List<PlaceHit> {
        val encoded = URLEncoder.encode(q, "UTF-8")
        val bias = near?.let { "&near=${it.lat},${it.lng}" } ?: ""
        val res = graph.apiClient.getArray("/api/v1/maps/search?q=$encoded$bias")
        val arr = res.body
        // Entries that aren't objects are dropped; missing coordinates come back as NaN.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            PlaceHit(it.optString("name"), it.optString("full"), it.optDouble("lat"), it.optDouble("lng"), it.optString("kind"))
        }
    }

    /** Place name at a point; null when the lookup fails or yields no name. */
    suspend fun nameAt(graph: AppGraph, lat: Double, lng: Double): String? {
        val name = runCatching {
            graph.apiClient.get("/api/v1/maps/reverse?lat=$lat&lng=$lng").body.optString("name").trim()
        }.getOrNull()
        // A blank name becomes null, the same as a failed request.
        return name?.ifBlank { null }
    }

    suspend fun road(graph: AppGraph, a: MapPin, b: MapPin): RoadLeg {
        val res = graph.apiClient.get("/api/v1/maps/route?pts=${a.lat},${a.lng};${b.lat},${b.lng}")
        val o = res.body
        val arr = o.optJSONArray("points")
        val pts = if (arr == null) {
            // Without a points array the leg is a straight two-point line from a to b.
            listOf(a.lat to a.lng, b.lat to b.lng)
        } else {
            (0 until arr.length()).mapNotNull { i -> arr.optJSONArray(i)?.let { it.optDouble(0) to it.optDouble(1) } }
        }
        // A missing meters value gives 0.0 and a missing roads value gives false.
        return RoadLeg(pts, o.optDouble("meters", 0.0), o.optBoolean("roads"))
    }
}
