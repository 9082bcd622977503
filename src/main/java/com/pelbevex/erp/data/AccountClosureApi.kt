/*
 * Wraps the account closure endpoints: each call sends a GET or POST through ApiClient and maps
 * the returned JSON body into an AccountClosureState with one shared parser.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import org.json.JSONObject

object AccountClosureApi {
    /**
     * optString turns a JSON null into the text "null", so that text becomes an empty string, as
     * do missing keys.
     */
    private fun JSONObject.s(name: String): String =
        optString(name).takeUnless { it == "null" }.orEmpty()

    /**
     * Missing boolean keys read as false.
     */
    private fun state(body: JSONObject) = AccountClosureState(
        canManage = body.optBoolean("canManage"),
        status = body.s("status"),
        kind = body.s("kind"),
        applied = body.optBoolean("applied"),
        effectiveAt = body.s("effectiveAt"),
        deleteAfter = body.s("deleteAfter"),
        reason = body.s("reason"),
        endDate = body.s("endDate"),
        message = body.s("message")
    )

    suspend fun state(api: ApiClient): AccountClosureState =
        state(api.get("/api/v1/account/closure").body)

    suspend fun cancel(api: ApiClient, reason: String): AccountClosureState =
        state(api.post("/api/v1/account/closure/cancel", JSONObject().put("reason", reason)).body)

    /**
     * Undo posts an empty JSON object rather than no body.
     */
    suspend fun undo(api: ApiClient): AccountClosureState =
        state(api.post("/api/v1/account/closure/undo", JSONObject()).body)

    suspend fun delete(api: ApiClient, reason: String, confirm: String): AccountClosureState =
        state(
            api.post(
                "/api/v1/account/closure/delete",
                JSONObject().put("reason", reason).put("confirm", confirm)
            ).body
        )
}
