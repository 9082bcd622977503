package com.pelbevex.erp.data

/** A managed user account. */
data class ManagedUser(
    val id: String,
    val fullName: String,
    val email: String,
    val companyName: String,
    val tenantId: String,
    val branchId: String?,
    val active: Boolean,
    val roles: List<String>,
    val permissions: Set<String>,
    val protectedOwner: Boolean,
)
