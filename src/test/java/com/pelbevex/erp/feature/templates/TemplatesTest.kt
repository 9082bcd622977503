/*
 * Checks the template library's plain helpers with no Android runtime: tab grouping, numbering of
 * new templates and the defaults a blank template takes.
 */
package com.pelbevex.erp.feature.templates

import com.pelbevex.erp.data.model.DocumentTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The template library's groups and the fallback template of a document type. */
class TemplatesTest {
    @Test
    fun financeTabHoldsVouchersAndStatementsOnly() {
        val kinds = typesOfTab("Finance").map { it.kind }.toSet()
        assertEquals(setOf(DocKind.Voucher, DocKind.Statement), kinds)
    }

    @Test
    fun newTemplatesTakeTheNextFreeNumber() {
        val own = listOf(blankTemplate("TPL-004", "سند قبض", false), blankTemplate("TPL-011", "فاتورة مبيعات", true))
        // Numbering follows the highest existing number, so 11 gives TPL-012 rather than filling
        // the gap after TPL-004. The true flag gives the second template a thermal paper size.
        assertEquals("TPL-012", nextTemplateNo(own))
        assertTrue(paperInfo(own[1].paperSize).thermal)
        assertEquals(docInfo("فاتورة مبيعات").columns, own[1].columns)
        DocumentTemplate.standardDefaults()
    }
}
