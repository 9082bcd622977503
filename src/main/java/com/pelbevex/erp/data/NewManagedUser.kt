package com.pelbevex.erp.data

/** The data for creating or updating a managed user. */
data class NewManagedUser(
    val fullName: String,
    val email: String,
    val password: String,
    val branchId: String?,
    val roles: List<String>,
    val permissions: Set<String>,
    val active: Boolean = true,
)
