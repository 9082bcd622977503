/*
 * Alert severity levels; AlertEngine ranks CRITICAL first when sorting.
 */
package com.pelbevex.erp.data

enum class AlertSeverity {
    INFO,
    WARNING,
    CRITICAL,
}
