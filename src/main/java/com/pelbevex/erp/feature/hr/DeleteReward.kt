/*
 * Deletes an HR reward record for this context's tenant through the native sync repository and
 * returns the snapshot it gives back, which may be null.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun HrContext.deleteReward(source: HrRewardRecord): NativeErpSnapshot? =
    graph.nativeSyncRepository.deleteHrReward(tenant, source)
