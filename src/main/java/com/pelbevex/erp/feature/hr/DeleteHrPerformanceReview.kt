/*
 * Deletes a performance review for the context's tenant; the repository call does the work and
 * returns the snapshot.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun HrContext.deleteHrPerformanceReview(review: HrPerformanceReview): NativeErpSnapshot =
    graph.nativeSyncRepository.deleteHrPerformanceReview(tenant, review)
