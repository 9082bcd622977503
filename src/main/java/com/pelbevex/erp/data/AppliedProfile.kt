/*
 * Records an applied activity with its hidden set, scope and setter.
 */
package com.pelbevex.erp.data

/** An activity applied to the workspace (company profile) or a branch override. */
data class AppliedProfile(
    val activity: String,
    val hidden: Set<String>,
    val showAll: Boolean,
    val company: Boolean,       // true=company scope, false=branch scope
    val setAt: String,
    val setBy: String
) {
    /**
     * Looked up again on every read, and not part of equals or copy.
     */
    val definition: BusinessActivity? get() = BusinessProfile.activity(activity)
}
