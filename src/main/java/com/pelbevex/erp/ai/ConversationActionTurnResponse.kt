/*
 * Reads one turn of an action conversation from JSON, including the drafts still active, into an
 * immutable value. The opt getters make absent keys default to 0, an empty string or false.
 */
package com.pelbevex.erp.ai

import org.json.JSONObject

data class ConversationActionTurnResponse(
    val stage: Int,

    val state: String,

    val message: String,

    val draftId: String?,

    val activeDrafts: List<ConversationActionDraftSummary>,

    val requiresExplicitApproval: Boolean,

    val modelCanExecuteDirectly: Boolean
) {
    companion object {
        /**
         * draftId is null when it is blank or the literal "null"; activeDrafts comes from the
         * optional array through toDrafts.
         */
        fun fromJson(j: JSONObject): ConversationActionTurnResponse {
            return ConversationActionTurnResponse(
                stage = j.optInt("stage"),
                state = j.optString("state"),
                message = j.optString("message"),
                draftId = j.optString("draftId")
                    .takeIf { value ->
                        value.isNotBlank() && value != "null"
                    },
                activeDrafts = j.optJSONArray("activeDrafts").toDrafts(),
                requiresExplicitApproval =
                    j.optBoolean("requiresExplicitApproval"),
                modelCanExecuteDirectly =
                    j.optBoolean("modelCanExecuteDirectly")
            )
        }
    }
}
