/*
 * Adapts AuthViewModel.setPassword to a (String) -> Unit text callback.
 */
package com.pelbevex.erp.feature.auth

internal class SetPasswordRef(val v: AuthViewModel) : (String) -> Unit {
    override fun invoke(s: String) {
        v.setPassword(s)
    }
}
