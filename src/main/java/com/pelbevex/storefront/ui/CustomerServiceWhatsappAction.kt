/*
 * Packages a WhatsApp contact call as a () -> Unit object, usable wherever a no-argument callback
 * is expected.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreProfile
import kotlinx.coroutines.CoroutineScope

private class CustomerServiceWhatsappAction(
    private val whatsappPhone: String,
    private val store: StoreProfile,
    private val supportMessageState: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    /**
     * Uses values fixed at construction; only the MutableState holders can carry later changes
     * into a call.
     */
    override fun invoke() {
        whatsappStore(whatsappPhone, store, supportMessageState, context, scope, snackbar)
    }
}
