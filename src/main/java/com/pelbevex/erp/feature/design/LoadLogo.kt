/*
 * Encodes a picked logo off the main thread and stores it on the design data under LogoData.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Encode a picked logo image and store it on the design data */
internal suspend fun loadLogo(data: JSONObject, onChange: () -> Unit, context: Context, uri: Uri) {
    // A failed encode returns early, so the old logo stays and onChange is not called.
    val encoded = withContext(Dispatchers.IO) { runCatching { DesignImages.encode(context, uri, 512, true) }.getOrNull() } ?: return
    data.put("LogoData", encoded)
    onChange()
}
