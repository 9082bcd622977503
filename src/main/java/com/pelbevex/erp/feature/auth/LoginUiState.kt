/*
 * Holds the immutable login screen state; defaults give an empty sign-in form with no errors,
 * loading or sent code.
 */
package com.pelbevex.erp.feature.auth

data class LoginUiState(
    val mode: AuthMode = AuthMode.SignIn,
    val email: String = "",
    val password: String = "",
    val emailError: String? = null,
    val passwordError: String? = null,
    val formError: String? = null,
    val loading: Boolean = false,
    val code: String = "",
    val codeSent: Boolean = false,
    val codeMessage: String? = null,
)
