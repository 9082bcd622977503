/*
 * Reads all bytes at a URI and closes the stream, returning null when no stream opens or reading
 * throws.
 */
package com.pelbevex.erp.feature.admin

import android.content.Context
import android.net.Uri

internal fun readUriBytes(
    context: Context,
    uri: Uri
): ByteArray? {
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
        .getOrNull()
}
