/*
 * Pairs a package's visibility with its keyed reasons.
 */
package com.pelbevex.erp.feature.apps

/**
 * Aggregated visibility outcome for one package.
 *  - `visible`: whether the package is exposed.
 *  - `reasons`: (key, label) pairs.
 */
data class StoreVisibilityState(val visible: Boolean, val reasons: List<Pair<String, String>>) {
    /**
     * False once any reason has the key not_granted; an empty list counts as granted.
     */
    val granted: Boolean get() = reasons.none { it.first == "not_granted" }
}
