/*
 * Pairs two lists of name strings with an effect text.
 */
package com.pelbevex.erp.data.model

data class DrugInteraction(
    val first: List<String>,
    val second: List<String>,
    val effect: String,
)
