/*
 * Each helper reads or writes one Compose MutableState that the caller owns, so a write here
 * updates the page state. The click handlers go through writeOpened, and the WhatsApp handler
 * picks between a direct chat and a verification request by the shopper's verified flag.
 */
package com.pelbevex.erp.feature.store

import android.content.Context
import androidx.compose.runtime.MutableState

// Small state accessors and click handlers for the store customers page: reading and writing the
// search query, chip and opened shopper states, opening a shopper, and the WhatsApp and call actions.

private fun readQuery(query: MutableState<String>): String = query.value

private fun writeQuery(
    query: MutableState<String>,
    value: String
) {
    query.value = value
}

private fun readChip(chip: MutableState<String>): String = chip.value

private fun writeChip(
    chip: MutableState<String>,
    value: String
) {
    chip.value = value
}

private fun readOpened(opened: MutableState<StoreShopper?>): StoreShopper? = opened.value

private fun writeOpened(
    opened: MutableState<StoreShopper?>,
    value: StoreShopper?
) {
    opened.value = value
}

/**
 * Opening a shopper only stores it in opened, replacing any shopper already there.
 */
private fun onOpenShopper(
    c: StoreShopper,
    opened: MutableState<StoreShopper?>
) = writeOpened(opened, c)

private fun onWhatsAppClick(
    c: StoreShopper,
    context: Context,
    phone: String,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    opened: MutableState<StoreShopper?>
) {
    if (c.verified) {
        openWhatsApp(
            context,
            phone,
            "مرحبًا ${c.name}، "
        )
    } else {
        // Unverified shoppers get a verification code sent through WhatsApp first.
        act(
            {
                // openWhatsApp runs only after requestShopperVerification returns, and it sends
                // the returned message as the chat text.
                val message = api.requestShopperVerification(c)
                openWhatsApp(context, phone, message)
            },
            "فُتح واتساب برسالة الرمز؛ اضغط إرسال."
        ) {
            // This third argument to act clears the opened shopper by writing null.
            writeOpened(opened, null)
        }
    }
}

/**
 * This dials c.phone, while the WhatsApp handler uses its separate phone argument.
 */
private fun onCallClick(
    context: Context,
    c: StoreShopper
) = dial(context, c.phone)
