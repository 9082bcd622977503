/*
 * Holds one message with its type, optional deep link, creation time and read flag.
 */
package com.pelbevex.erp.data

data class PlatformMessage(
    val id: String,
    val title: String,
    val body: String,
    val type: String,
    val deepLink: String?,
    val createdAt: String,
    val read: Boolean,
)
