/*
 * Saves only the option's seconds as the app lock timeout; its label is never stored.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

/** يحفظ مهلة قفل التطبيق المختارة (بالثواني). */
internal suspend fun setAppLockTimeout(graph: AppGraph, option: LockTimeoutOption) {
    graph.settings.setAppLockTimeoutSeconds(option.seconds)
}
