/*
 * Holds one device's id, platform, app version, last-seen time and active flag.
 */
package com.pelbevex.erp.data

data class PlatformDeviceInfo(
    val deviceId: String,
    val platform: String,
    val appVersion: String,
    val lastSeenAt: String,
    val active: Boolean,
)
