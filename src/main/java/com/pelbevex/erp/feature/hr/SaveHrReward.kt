/*
 * Saves a reward record under the context's tenant through the sync repository, returning its
 * snapshot.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun HrContext.saveHrReward(record: HrRewardRecord): NativeErpSnapshot =
    graph.nativeSyncRepository.saveHrReward(tenant, record)
