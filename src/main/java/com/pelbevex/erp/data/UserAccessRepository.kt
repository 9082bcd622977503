/*
 * Maps the access-management user endpoints to ManagedUser values. Listing parses an array, while
 * create and update post a JSON body built from the model. Every response is read back through the
 * one private mapper below, so all results share the same defaults.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

class UserAccessRepository(private val api: ApiClient) {

    suspend fun listUsers(): List<ManagedUser> {
        val array = api.getArray("/api/v1/access/users").body
        return List(array.length()) { index -> array.getJSONObject(index).toManagedUser() }
    }

    suspend fun createUser(request: NewManagedUser): ManagedUser {
        // Text fields are trimmed, and a blank branch becomes null. Permissions are sorted so the
        // same set always serializes in one order, while roles keep their given order.
        val body = JSONObject()
            .put("fullName", request.fullName.trim())
            .put("email", request.email.trim())
            .put("password", request.password)
            .put("branchId", request.branchId?.trim()?.takeIf(String::isNotBlank))
            .put("roles", JSONArray(request.roles))
            .put("permissions", JSONArray(request.permissions.sorted()))
            .put("active", request.active)
        return api.post("/api/v1/access/users", body).body.toManagedUser()
    }

    suspend fun updateUser(user: ManagedUser): ManagedUser {
        // Email and password are never sent on update; the user's id selects the record through
        // the path.
        val body = JSONObject()
            .put("fullName", user.fullName.trim())
            .put("branchId", user.branchId?.trim()?.takeIf(String::isNotBlank))
            .put("roles", JSONArray(user.roles))
            .put("permissions", JSONArray(user.permissions.sorted()))
            .put("active", user.active)
        return api.post("/api/v1/access/users/${user.id}", body).body.toManagedUser()
    }

    /**
     * Missing fields get defaults: a blank name gets a fixed placeholder, active defaults to true
     * and protectedOwner to false. A blank branch, or the literal text null, becomes no branch.
     */
    private fun JSONObject.toManagedUser(): ManagedUser =
        ManagedUser(
            id = optString("id"),
            fullName = optString("fullName").ifBlank { "مستخدم Acme" },
            email = optString("email"),
            companyName = optString("companyName"),
            tenantId = optString("tenantId"),
            branchId = optString("branchId").takeIf(String::isNotBlank).takeUnless { it == "null" },
            active = optBoolean("active", true),
            roles = optJSONArray("roles").toStringList(),
            permissions = optJSONArray("permissions").toStringList().toSet(),
            protectedOwner = optBoolean("protectedOwner", false)
        )

    /**
     * A missing array gives an empty list and blank entries are dropped; for permissions, toSet
     * then also removes duplicates.
     */
    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else List(length()) { optString(it) }.filter(String::isNotBlank)
}
