/*
 * Carries one attachment's content URI, display name, MIME type and size in bytes.
 */
package com.pelbevex.erp.ai

import android.net.Uri

data class DocumentAttachmentInput(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
)
