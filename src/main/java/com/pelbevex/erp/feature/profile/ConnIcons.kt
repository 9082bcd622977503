/*
 * Resolves a connector's logo as an ImageBitmap. load checks the process-wide caches first, then
 * tries the installed app's icon through fromApp, then downloads and decodes the backend icon. It
 * records every outcome, so later calls for that id skip all of this work.
 */
package com.pelbevex.erp.feature.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.pelbevex.erp.core.AppGraph
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connector logos, fetched once. A system icon is only available while the connected app is present on
 * this device, so the backend's own icon is the fallback.
 */
object ConnIcons {

    /**
     * Holds successful results by connector id. These are concurrent maps because load does its
     * lookup on Dispatchers.IO.
     */
    val kept = ConcurrentHashMap<String, ImageBitmap>()
    /**
     * Holds the ids for which both sources failed; load returns null for these without retrying.
     */
    val missing = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** The on-device icon, while that app is installed. */
    fun fromApp(c: Context, id: String): ImageBitmap? {
        val s = AppOf[id] ?: return null
        return try {
            val d = c.packageManager.getApplicationIcon(s)
            // Draws the Drawable into a fixed 160x160 ARGB bitmap, whatever its intrinsic size or
            // type.
            val bmp = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
            d.setBounds(0, 0, 160, 160)
            d.draw(Canvas(bmp))
            bmp.asImageBitmap()
        } catch (_: Throwable) {
            null      // app not installed or its icon could not be drawn
        }
    }

    /** The app's own icon when we have it, otherwise the backend's. */
    suspend fun load(graph: AppGraph, c: Context, id: String): ImageBitmap? {
        kept[id]?.let { return it }
        if (id in missing) return null

        val got = withContext(Dispatchers.IO) {
            fromApp(c, id)
                ?: runCatching {
                    val raw = graph.apiClient.getBytes("/api/v1/connectors/$id/icon", false)
                    BitmapFactory.decodeByteArray(raw, 0, raw.size)?.asImageBitmap()
                }.getOrNull()
        }

        // A null result is cached too, so neither source is queried again for that id.
        if (got != null) kept[id] = got else missing.add(id)
        return got
    }
}
