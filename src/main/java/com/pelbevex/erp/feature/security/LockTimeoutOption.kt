package com.pelbevex.erp.feature.security

/** خيارات مهلة الخمول قبل قفل التطبيق (بالثواني). */
internal data class LockTimeoutOption(val seconds: Int, val label: String)
