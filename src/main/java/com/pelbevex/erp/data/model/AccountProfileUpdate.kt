/*
 * Carries the edited profile fields of an account as one immutable value.
 */
package com.pelbevex.erp.data.model

data class AccountProfileUpdate(
    val fullName: String,
    val phoneNumber: String,
    val countryIsoCode: String,
    val city: String,
    val companyName: String,
    val businessActivity: String,
)
