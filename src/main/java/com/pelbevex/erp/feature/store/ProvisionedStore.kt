/*
 * Immutable record holding a tenant's identity, active flag, database key and branding JSON.
 */
package com.pelbevex.erp.feature.store

import org.json.JSONObject

data class ProvisionedStore(
    val tenantId: String,
    val companyName: String,
    val databaseKey: String,
    val tenantActive: Boolean,
    val branding: JSONObject
)
