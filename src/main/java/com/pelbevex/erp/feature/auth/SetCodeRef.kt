/*
 * Adapts AuthViewModel.setCode to a (String) -> Unit text callback.
 */
package com.pelbevex.erp.feature.auth

internal class SetCodeRef(val v: AuthViewModel) : (String) -> Unit {
    override fun invoke(s: String) {
        v.setCode(s)
    }
}
