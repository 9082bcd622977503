package com.pelbevex.erp.feature.supply

import android.content.Context
import android.net.Uri

/** Reads the bytes of one picked category artwork image. */
private suspend fun readArtworkBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("تعذر قراءة الصورة المحددة")
