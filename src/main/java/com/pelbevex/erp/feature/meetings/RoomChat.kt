/*
 * Chat entry with a sender name, message text and an own-message flag.
 */
package com.pelbevex.erp.feature.meetings

private data class RoomChat(val sender: String, val text: String, val own: Boolean)
