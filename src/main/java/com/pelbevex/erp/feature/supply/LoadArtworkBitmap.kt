/*
 * Decodes a local image file into a Compose ImageBitmap, and runCatching turns any exception
 * thrown along the way into null.
 */
package com.pelbevex.erp.feature.supply

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Loads an artwork image file; null when missing, empty or unreadable. */
private suspend fun loadArtworkBitmap(artworkUrl: String): ImageBitmap? = runCatching {
    // Zero-byte files are skipped before decoding, and a null result from decodeFile also ends in
    // null.
    File(artworkUrl).takeIf { it.isFile && it.length() > 0L }?.let { BitmapFactory.decodeFile(it.absolutePath) }?.asImageBitmap()
}.getOrNull()
