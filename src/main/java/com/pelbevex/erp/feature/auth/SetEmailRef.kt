/*
 * Adapts AuthViewModel.setEmail to a (String) -> Unit text callback.
 */
package com.pelbevex.erp.feature.auth

private class SetEmailRef(val v: AuthViewModel) : (String) -> Unit {
    override fun invoke(s: String) {
        v.setEmail(s)
    }
}
