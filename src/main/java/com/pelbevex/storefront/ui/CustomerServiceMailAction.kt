/*
 * Packages the mail contact call as a () -> Unit object whose fields are captured once and passed
 * on unchanged.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreProfile
import kotlinx.coroutines.CoroutineScope

private class CustomerServiceMailAction(
    private val email: String,
    private val store: StoreProfile,
    private val supportMessageState: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    /**
     * The message goes in as its state holder, so mailStore can read or set its value at call
     * time.
     */
    override fun invoke() {
        mailStore(email, store, supportMessageState, context, scope, snackbar)
    }
}
