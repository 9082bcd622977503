/*
 * Sends a restore request for one cloud backup through the backup repository, and holds the busy
 * flag true while the call runs. The outcome goes to the shared message and failed states through
 * ok or fail. On success it clears the pending restore target and its reason, then calls loadCloud
 * to refresh the cloud state.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.BackupCenterState
import com.pelbevex.erp.data.model.ManagedBackupInfo

import kotlinx.coroutines.CoroutineScope

internal suspend fun restoreCloudBackup(
    busy: MutableState<Boolean>,
    graph: AppGraph,
    info: ManagedBackupInfo,
    reason: MutableState<String>,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
    restoreFor: MutableState<ManagedBackupInfo?>,
    scope: CoroutineScope,
    cloud: MutableState<BackupCenterState>,
    cloudError: MutableState<String>
) {
    busy.value = true
    // runCatching turns any exception from requestRestore into the failure branch instead of
    // letting it propagate, so busy is reset afterwards either way.
    runCatching { graph.backupRepository.requestRestore(info.backupId, reason.value) }
        .onSuccess {
            ok(
                message,
                failed,
                "أُرسل طلب الاستعادة إلى SampleCo."
            )
            restoreFor.value = null
            reason.value = ""
            loadCloud(
                scope,
                graph,
                cloud,
                cloudError
            )
        }.onFailure {
            fail(
                message,
                failed,
                it.message
            )
        }
    busy.value = false
}
