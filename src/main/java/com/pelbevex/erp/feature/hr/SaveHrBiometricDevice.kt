/*
 * Hands a biometric device and the context's tenant to the sync repository's save call, returning
 * its snapshot unchanged.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveHrBiometricDevice(hr: HrContext, device: HrBiometricDevice): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.saveHrBiometricDevice(hr.tenant, device)
}
