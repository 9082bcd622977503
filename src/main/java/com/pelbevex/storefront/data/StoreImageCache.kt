/*
 * Caches remote images at two levels: decoded bitmaps in a memory LRU keyed by size bucket plus
 * URL, and raw downloaded bytes in the app's files directory named by the URL's SHA-256. load
 * checks memory first, then disk, downloading when the file is missing, then trims the disk cache,
 * decodes with power-of-two sampling and stores the bitmap in memory. prefetch fills only the disk
 * level. Concurrent downloads of one URL are serialized through a per-URL mutex.
 */
package com.pelbevex.storefront.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object StoreImageCache {
    /**
     * Disk ceiling of 160 MiB; trim deletes down to three quarters of it, 120 MiB.
     */
    private const val MAX_CACHE_BYTES = 160L * 1024L * 1024L

    // An eighth of the heap, kept between 16 and 256 MiB, measured in bitmap bytes.
    private val memory = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8)
            .coerceIn(16L * 1024L * 1024L, 256L * 1024L * 1024L)
            .toInt(),
    ) {
        // Reporting bytes makes the LRU capacity a byte budget rather than an entry count.
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }
    /**
     * One lock per URL, removed after each download attempt finishes.
     */
    private val downloads = ConcurrentHashMap<String, Mutex>()

    /**
     * Rounds the requested side up to a fixed size, so requests for 300 and 400 share one 480
     * entry; zero or negative means 720, and anything above 720 means 1280.
     */
    internal fun bucket(maxSidePx: Int): Int =
        when {
            maxSidePx <= 0 -> 720
            maxSidePx <= 256 -> 256
            maxSidePx <= 480 -> 480
            maxSidePx <= 720 -> 720
            else -> 1280
        }

    internal fun memoryKey(url: String, maxSidePx: Int): String = "${bucket(maxSidePx)}|$url"

    /**
     * Reads memory only and does no disk or network I/O.
     */
    fun peek(rawUrl: String, maxSidePx: Int): Bitmap? {
        val url = rawUrl.trim().takeIf(String::isNotBlank) ?: return null
        return memory.get(memoryKey(url, maxSidePx))
    }

    suspend fun load(context: Context, rawUrl: String, maxSidePx: Int = 720): Bitmap? = withContext(Dispatchers.IO) {
        val url = rawUrl.trim().takeIf(String::isNotBlank) ?: return@withContext null
        val key = memoryKey(url, maxSidePx)
        memory.get(key)?.let { return@withContext it }
        val file = diskFile(context, url)
        // An empty file counts as missing.
        if (!file.exists() || file.length() == 0L) {
            if (!download(url, file)) return@withContext null
            trim(file.parentFile ?: return@withContext null)
        }
        // Touching the timestamp lets trim's oldest-first order act as least-recently-used.
        file.setLastModified(System.currentTimeMillis())
        // A file that fails to decode is deleted, so the next load downloads it again.
        decodeSampled(file, bucket(maxSidePx))?.also { memory.put(key, it) }
            ?: run {
                runCatching { file.delete() }
                null
            }
    }

    /**
     * Per-URL download failures are swallowed, so the Result reflects only the final trim. limit
     * counts distinct http URLs after filtering.
     */
    suspend fun prefetch(context: Context, urls: List<String>, limit: Int = 72): Result<Unit> = withContext(Dispatchers.IO) {
        urls.asSequence()
            .map(String::trim)
            .filter { it.startsWith("http", true) }
            .distinct()
            .take(limit)
            .forEach { url ->
                val file = diskFile(context, url)
                if (!file.exists() || file.length() == 0L) runCatching { download(url, file) }
            }
        runCatching {
            // The "probe" name only serves to reach the cache directory.
            diskFile(context, "probe").parentFile?.let(::trim)
            Unit
        }
    }

    internal fun diskFile(context: Context, url: String): File {
        val dir = File(context.filesDir, "store-image-cache").apply { mkdirs() }
        return File(dir, "${url.sha256()}.img")
    }

    internal suspend fun download(url: String, target: File): Boolean {
        val lock = downloads.getOrPut(url) { Mutex() }
        return lock.withLock {
            // Re-checks under the lock, so a caller that waited finds the file its predecessor
            // wrote and skips the network.
            if (target.exists() && target.length() > 0) return@withLock true
            val connection = runCatching { URL(url).openConnection() as HttpURLConnection }.getOrNull()
                ?: return@withLock false
            val bytes = runCatching {
                connection.connectTimeout = 7_000
                connection.readTimeout = 12_000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Accept", "image/webp,image/*")
                // A non-2xx status yields null, which the caller turns into false.
                if (connection.responseCode !in 200..299) return@runCatching null
                connection.inputStream.use { it.readBytes() }
            }.getOrNull()
            if (bytes == null) {
                connection.disconnect()
                downloads.remove(url, lock)
                return@withLock false
            }
            val saved = bytes.isNotEmpty() && runCatching {
                // Writing to a .part file and renaming it means a reader never sees a half-written
                // image; trim skips .part files.
                val temp = File(target.parentFile, "${target.name}.part")
                temp.writeBytes(bytes)
                temp.renameTo(target)
            }.getOrDefault(false)
            connection.disconnect()
            downloads.remove(url, lock)
            saved
        }
    }

    internal fun decodeSampled(file: File, maxSidePx: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sample = 1
        // Doubles the sample while halving again still keeps the long side at or above the target.
        // For 3000 px and 720: 1500 gives 2, 750 gives 4, and 375 stops, so the decode is 750 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSidePx) sample *= 2
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }.getOrNull()

    internal fun trim(dir: File) {
        val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") } ?: return
        var total = files.sumOf(File::length)
        if (total <= MAX_CACHE_BYTES) return
        files.sortedBy(File::lastModified).forEach { file ->
            total -= file.length()
            runCatching { file.delete() }
            // Stopping at three quarters leaves headroom, so the next download does not trigger
            // another trim right away.
            if (total <= MAX_CACHE_BYTES * 3 / 4) return
        }
    }

    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray())
        .joinToString("") { "%02x".format(it) }
}
