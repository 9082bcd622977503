/*
 * Passes a biometric device with the context's tenant to the sync repository's delete call and
 * returns the snapshot it gives back.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun deleteHrBiometricDevice(hr: HrContext, device: HrBiometricDevice): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.deleteHrBiometricDevice(hr.tenant, device)
}
