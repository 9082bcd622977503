/*
 * Fetches icons for gov platform hosts and turns them into Compose images. load checks the memory
 * cache, then the failed-host set, then a per-host PNG in the app cache directory, and only then
 * the network. cached reads memory alone, so UI code can show a known icon at once and call load
 * to fill in the rest.
 */
package com.pelbevex.erp.feature.governance

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.LinkedHashSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lazy favicon fetcher for gov platforms. Uses Google's favicon service, decoded with
 *  BitmapFactory. Cached in memory and on disk, with a negative cache for hosts whose
 *  icon could not be fetched or decoded. */
internal object GovIcons {
    /**
     * Holds at most 160 icons, one unit per entry because no size function is given, and drops the
     * least recently used first.
     */
    private val memory = LruCache<String, ImageBitmap>(160)
    /**
     * Nothing in this object removes a host once added, so a failed host is not tried again while
     * the process lives.
     */
    private val missing: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    /** In-memory hit only — never blocks, safe to call during composition. */
    fun cached(host: String): ImageBitmap? = memory[host]

    suspend fun load(context: Context, host: String): ImageBitmap? = withContext(Dispatchers.IO) {
        memory[host]?.let { return@withContext it }
        if (host in missing) return@withContext null
        val dir = File(context.cacheDir, "gov-icons").apply { mkdirs() }
        // Characters other than letters, digits, dots and hyphens become underscores, so
        // gov.sa:8080 is stored as gov.sa_8080.png.
        val file = File(dir, host.replace(Regex("[^a-zA-Z0-9.-]"), "_") + ".png")
        // A zero-length file counts as absent and is fetched again.
        val bytes: ByteArray? = if (file.exists() && file.length() > 0) {
            file.readBytes()
        } else {
            runCatching {
                val url = URL("https://www.google.com/s2/favicons?domain=$host&sz=128")
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 6000
                }.let { conn ->
                    try {
                        conn.inputStream.use { it.readBytes() }.also { file.writeBytes(it) }
                    } finally {
                        runCatching { conn.errorStream?.close() }
                        conn.disconnect()
                    }
                }
            }.getOrNull()
        }
        // A decode that returns null or throws puts the host in missing, the same as a failed
        // download.
        val bitmap = bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
        if (bitmap == null) missing.add(host) else memory.put(host, bitmap)
        bitmap
    }
}
