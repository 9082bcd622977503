/*
 * Immutable chat message; own marks whether the local user sent it.
 */
package com.pelbevex.erp.feature.meetings

private data class MeetingChatLine(
    val sender: String,
    val text: String,
    val own: Boolean,
)
