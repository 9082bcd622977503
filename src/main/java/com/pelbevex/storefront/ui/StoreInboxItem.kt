/*
 * Maps store messages into inbox rows, copying each field across except the id, which gets a
 * prefix, and fromStore, which is set to true.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreMessage

/**
 * One row in the store-side inbox; [fromStore] marks items received from the
 * store.
 */
data class StoreInboxItem(
    val id: String,
    val fromStore: Boolean,
    val kind: String,
    val title: String,
    val body: String,
    val imageUrl: String,
    val action: String,
    val target: String,
    val at: Long,
) {
    companion object {
        /**
         * The id is built by concatenation, so messageId "42" gives "msg:42".
         */
        fun fromMessage(message: StoreMessage) = StoreInboxItem(
            "msg:" + message.messageId,
            true,
            message.kind,
            message.title,
            message.body,
            message.imageUrl,
            message.action,
            message.target,
            message.createdAtMillis,
        )
    }
}
