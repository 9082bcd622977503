/*
 * Builds an AuthUser from a JSON payload, decoding status and permissions through the shared enum
 * helpers and deriving the owner flags from server flags plus a fixed email set.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class AuthUser(
    val id: String,
    val fullName: String,
    val companyName: String,
    val email: String,
    val status: String,
    val roles: List<String>,
    val permissions: List<String>,
    val tenantId: String?,
    val isSystemOwner: Boolean,
    val isTenantOwner: Boolean,
) {
    companion object {
        // Accounts treated as system owners even without the server flag
        val platformOwnerEmails = setOf("owner@mail.example", "info@mail.example")

        fun fromJson(json: JSONObject): AuthUser {
            val email = json.optString("email")
            val serverFlag = json.optBoolean("isSystemOwner")
            // The email is trimmed and lowercased before lookup, so a listed address in mixed case
            // still counts as a system owner.
            val isSys = serverFlag || platformOwnerEmails.contains(email.trim().lowercase())
            val rawTenant = json.optString("tenantId")
            return AuthUser(
                id = json.optString("id"),
                fullName = json.optString("fullName"),
                companyName = json.optString("companyName").let { n -> if (n.trim() == "شركتي") "" else n },
                email = email,
                status = json.enumName("status", accountStatusNames),
                roles = json.optJSONArray("roles").toStringEnumList(emptyList()),
                permissions = json.optJSONArray("permissions").toStringEnumList(permissionCodeNames),
                tenantId = rawTenant.takeIf { it.isNotBlank() && it != "null" },
                isSystemOwner = isSys,
                // Platform owner accounts are never reported as tenant owners
                isTenantOwner = json.optBoolean("isTenantOwner") && email.trim().lowercase() !in platformOwnerEmails,
            )
        }
    }
}
