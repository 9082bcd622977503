/*
 * Snapshot of one participant, with audio, video, raised-hand and self flags keyed by id.
 */
package com.pelbevex.erp.feature.meetings

private data class RoomPerson(val id: String, val name: String, val audio: Boolean, val video: Boolean, val hand: Boolean, val self: Boolean)
