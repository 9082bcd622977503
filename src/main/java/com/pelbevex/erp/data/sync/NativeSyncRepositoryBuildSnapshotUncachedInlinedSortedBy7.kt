/*
 * Sorts HrBiometricDevice values ascending by deviceName, and an argument of another type fails
 * the cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrBiometricDevice
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy7<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as HrBiometricDevice).let { device ->
                device.deviceName.ifBlank {
                    // A blank deviceName is replaced by deviceNo, so an unnamed device numbered D3
                    // sorts as D3 among named ones.
                    device.deviceNo
                }
            },
            (b as HrBiometricDevice).let { device ->
                device.deviceName.ifBlank {
                    device.deviceNo
                }
            },
        )
    }
}
