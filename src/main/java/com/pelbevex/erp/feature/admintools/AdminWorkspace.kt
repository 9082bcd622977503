/*
 * Holds each account's tool inputs and options in memory, and of() fills an account's inputs from
 * the catalogue defaults only on first access.
 */
package com.pelbevex.erp.feature.admintools

import com.pelbevex.erp.domain.admintools.AdminCatalog
import com.pelbevex.erp.domain.admintools.AdminOptions

/**
 * In-session store for the Admin Toolkit. Each account gets its own working set,
 * seeded from the catalogue defaults.
 */
internal object AdminWorkspace {
    /**
     * Keyed by account, then by tool key; each value is that tool's map of field values.
     */
    val inputs = mutableMapOf<String, MutableMap<String, Map<String, String>>>()
    val options = mutableMapOf<String, AdminOptions>()

    fun of(account: String): MutableMap<String, Map<String, String>> =
        inputs.getOrPut(account) {
            AdminCatalog.tools.associate { it.key to AdminCatalog.defaults(it.key) }.toMutableMap()
        }

}
