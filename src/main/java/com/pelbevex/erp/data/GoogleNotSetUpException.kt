package com.pelbevex.erp.data

/** Signals that Google sign-in is not set up; a blank message falls back to a default one. */
class GoogleNotSetUpException(message: String) : Exception(
    message.ifBlank { "Google sign-in is not set up on the server." }
)
