/*
 * Reads the bytes of a user-picked backup off the main thread and hands them to the preview step,
 * or reports a failure through the message and failed states when nothing could be read.
 */
package com.pelbevex.erp.feature.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeSyncRepository
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun readPickedBackup(
    context: Context,
    uri: Uri,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
    pickedBytes: MutableState<ByteArray?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    graph: AppGraph,
    tenant: String,
    preview: MutableState<Pair<JSONObject, NativeSyncRepository.LocalBackupPreview>?>,
    askPassword: MutableState<Boolean>,
    restorePassword: MutableState<String>,
) {
    // Reading runs on Dispatchers.IO so the suspending caller's thread is not blocked; a null
    // result means the content could not be read.
    val bytes = withContext(Dispatchers.IO) { readUriBytes(context, uri) }
    if (bytes == null) backupFail(message, failed, "تعذر قراءة الملف المختار.")
    else {
        // The bytes are kept in state before the preview is opened, so they stay available without
        // reading the uri again.
        pickedBytes.value = bytes
        // First attempt opens the preview without a password
        openBackupPreview(
            scope, busy, graph, tenant, preview, askPassword, message,
            restorePassword, failed, bytes, ""
        )
    }
}
