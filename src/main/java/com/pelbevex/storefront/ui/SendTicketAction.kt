/*
 * Bundles everything sendTicket needs into a () -> Unit object, so a ticket submission can be
 * handed around as a plain callback. Scope, API, device and session token are fixed at
 * construction. The ticket kind, order number, guest details, sending flag, message and ticket
 * list travel as MutableState holders, so sendTicket can read and update them when it runs.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.StoreSupportTicket
import kotlinx.coroutines.CoroutineScope

private class SendTicketAction(
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val supportMessageState: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val api: StorefrontApi,
    private val device: String,
    private val sessionToken: String,
    private val ticketKindState: MutableState<String>,
    private val ticketOrderNoState: MutableState<String>,
    private val guestNameState: MutableState<String>,
    private val guestContactState: MutableState<String>,
    private val myTicketsState: MutableState<List<StoreSupportTicket>>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the many same-typed state holders from being swapped by position.
        sendTicket(
            scope = scope,
            sendingState = sendingState,
            supportMessageState = supportMessageState,
            snackbar = snackbar,
            api = api,
            device = device,
            sessionToken = sessionToken,
            ticketKindState = ticketKindState,
            ticketOrderNoState = ticketOrderNoState,
            guestNameState = guestNameState,
            guestContactState = guestContactState,
            myTicketsState = myTicketsState,
        )
    }
}
