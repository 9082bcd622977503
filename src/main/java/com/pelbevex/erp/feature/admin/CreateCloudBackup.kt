/*
 * Asks the backup repository to create a cloud backup, holding the busy flag true while the call
 * runs. The outcome goes to message and failed through ok or fail, and a success also refreshes
 * the cloud state through loadCloud.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.BackupCenterState

import kotlinx.coroutines.CoroutineScope

internal suspend fun createCloudBackup(
    busy: MutableState<Boolean>,
    graph: AppGraph,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
    scope: CoroutineScope,
    cloud: MutableState<BackupCenterState>,
    cloudError: MutableState<String>
) {
    busy.value = true
    runCatching { graph.backupRepository.createBackup() }
        .onSuccess {
            ok(
                message,
                failed,
                "تم إنشاء نسخة سحابية مشفّرة لدى SampleCo."
            )
            loadCloud(
                scope,
                graph,
                cloud,
                cloudError
            )
        }
        .onFailure {
            // The exception's own text is dropped here, so the user always sees this fixed
            // message.
            fail(
                message,
                failed,
                "تعذر إنشاء النسخة السحابية الآن. النسخ إلى Google Drive يعمل دائمًا."
            )
        }
    busy.value = false
}
