/*
 * Encodes a picked photo off the main thread and adds it to the design's elements as a new image
 * element through insertTabAdd.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** Encode a picked photo and add it to the design as a new image element */
internal suspend fun insertPhoto(
    context: Context,
    uri: Uri,
    elements: JSONArray,
    onSelect: (String) -> Unit,
    onChange: () -> Unit
) {
    // Any encode failure becomes null and returns early, so nothing is added and no callback runs.
    val data = withContext(Dispatchers.IO) { runCatching { DesignImages.encode(context, uri, 1400, false) }.getOrNull() } ?: return
    insertTabAdd(elements, onSelect, onChange, PrintKit.newElement("image", "", "#FFFFFF", "#FFFFFF", 0.4).put("ImageData", data).put("Y", 0.38))
}
