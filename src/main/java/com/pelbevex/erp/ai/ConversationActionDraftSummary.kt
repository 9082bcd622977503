/*
 * Holds one action draft read from a JSON object. fromJson uses org.json's opt getters, so missing
 * keys give empty strings or false instead of throwing.
 */
package com.pelbevex.erp.ai

import org.json.JSONObject

data class ConversationActionDraftSummary(
    val draftId: String,

    val action: String,

    val displayName: String,

    val status: String,

    val expiresAt: String,

    val preview: String,

    val readyForApproval: Boolean,

    val proposalId: String?
) {
    companion object {
        /**
         * proposalId becomes null when it is blank or the literal text "null", so either form
         * reads as no proposal.
         */
        fun fromJson(j: JSONObject): ConversationActionDraftSummary {
            return ConversationActionDraftSummary(
                draftId = j.optString("draftId"),
                action = j.optString("action"),
                displayName = j.optString("displayName"),
                status = j.optString("status"),
                expiresAt = j.optString("expiresAt"),
                preview = j.optString("preview"),
                readyForApproval = j.optBoolean("readyForApproval"),
                proposalId = j.optString("proposalId")
                    .takeIf { value ->
                        value.isNotBlank() && value != "null"
                    }
            )
        }
    }
}
