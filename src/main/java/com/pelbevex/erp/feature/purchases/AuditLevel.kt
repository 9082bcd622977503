/*
 * Severity of an audit check, declared in order from passing through warning to failing.
 */
package com.pelbevex.erp.feature.purchases

enum class AuditLevel {
    Pass,
    Warn,
    Fail,
}
