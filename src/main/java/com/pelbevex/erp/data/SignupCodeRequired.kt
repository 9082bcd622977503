package com.pelbevex.erp.data

/** Thrown when a signup code is required. */
class SignupCodeRequired(message: String) : Exception(message)
