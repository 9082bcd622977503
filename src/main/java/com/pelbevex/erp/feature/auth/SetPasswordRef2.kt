/*
 * A second adapter forwarding text input to AuthViewModel.setPassword as a (String) -> Unit
 * callback.
 */
package com.pelbevex.erp.feature.auth

private class SetPasswordRef2(val v: AuthViewModel) : (String) -> Unit {
    override fun invoke(s: String) {
        v.setPassword(s)
    }
}
