/*
 * Five failure categories; Other covers causes outside the named four.
 */
package com.pelbevex.erp.feature.common

/** Category of a connection failure, used for stable UI copy. */
enum class ConnectionKind {
    NoInternet,
    ServerDown,
    Slow,
    NoAccess,
    Other,
}
