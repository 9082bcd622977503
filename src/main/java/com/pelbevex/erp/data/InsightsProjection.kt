/*
 * Decides whether a user holds a given permission.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.AuthUser

/**
 * A null user fails, owners pass outright, and other users need a permission that matches ignoring
 * case.
 */
internal fun can(user: AuthUser?, permission: String): Boolean =
    user != null &&
        (user.isSystemOwner || user.isTenantOwner || user.permissions.any { it.equals(permission, ignoreCase = true) })
