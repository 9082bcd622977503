package com.pelbevex.erp.data

/** Contact e-mail and phone, with their verification state. */
data class SubscriberVerification(val email: String, val phone: String, val verified: Boolean)
