/*
 * Holds one subscriber record, and its flags are recomputed on every read from the plan or license
 * status, the closure fields and the source, so they never go stale after copy().
 */
package com.pelbevex.erp.data

data class PlatformSubscriber(
    val key: String,
    val source: String,
    val tenantId: String,
    val companyName: String,
    val ownerName: String,
    val email: String,
    val phone: String,
    val country: String,
    val city: String,
    val activity: String,
    val licenseStatus: String,
    val active: Boolean,
    val users: Int,
    val createdAt: String,
    val detailsCompleted: Boolean,
    val platform: String,
    val plan: SubscriberPlan?,
    val whatsapp: String = "",
    val verified: Boolean = false,
    val closureKind: String = "",
    val closureBy: String = "",
    val closureApplied: Boolean = false,
    val closureEffectiveAt: String = "",
    val deleteAfter: String = "",
    val closureReason: String = ""
) {
    // A non-blank plan status takes precedence over the license status.
    val status: String
        get() = plan?.status?.takeIf { it.isNotBlank() } ?: licenseStatus

    /**
     * Both status checks ignore case, so a plan status of "cancelled" makes this true whatever
     * licenseStatus says.
     */
    val cancelled: Boolean get() = status.equals("Cancelled", ignoreCase = true)
    val pendingDeletion: Boolean get() = status.equals("PendingDeletion", ignoreCase = true)
    /**
     * The match on "cancel" is case-sensitive, and the flag turns false once closureApplied is
     * set.
     */
    val cancelScheduled: Boolean get() = closureKind == "cancel" && !closureApplied

    val isRequest: Boolean get() = source.equals("request", ignoreCase = true)
    /**
     * A key without the prefix is returned unchanged: "request:42" gives "42", while "abc" stays
     * "abc".
     */
    val requestId: String get() = key.removePrefix("request:")
    /**
     * Falls back to phone when whatsapp is empty or only whitespace.
     */
    val contactNumber: String get() = whatsapp.ifBlank { phone }
}
