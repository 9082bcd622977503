/*
 * Holds a country's ISO code, display name and dial code together.
 */
package com.pelbevex.erp.feature.auth

internal data class CompletionCountry(val iso: String, val name: String, val dial: String)
