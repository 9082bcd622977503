/*
 * Describes one feature flag by its key, on state, rollout percentage and description.
 */
package com.pelbevex.erp.data

data class FeatureFlagInfo(
    val key: String,
    val enabled: Boolean,
    val rolloutPercentage: Int,
    val description: String,
)
