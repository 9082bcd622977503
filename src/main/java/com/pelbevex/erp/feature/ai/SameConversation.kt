/*
 * Matches conversations by id alone, so other differing fields are ignored.
 */
package com.pelbevex.erp.feature.ai

/** Predicate matching conversations with the same id as [conversation]. */
internal fun SameConversation(conversation: AiConversation) : (AiConversation) -> Boolean {
    return { it.id == conversation.id }
}
