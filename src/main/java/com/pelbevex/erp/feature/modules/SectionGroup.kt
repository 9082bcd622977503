/*
 * Titled list of section entries, placed on the ERP page unless another page is given.
 */
package com.pelbevex.erp.feature.modules

data class SectionGroup(
    val title: String,
    val entries: List<SectionEntry>,
    val page: String = SectionPages.Erp,
)
