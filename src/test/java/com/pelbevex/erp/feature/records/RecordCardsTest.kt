/*
 * Checks that normalizedNumbers rewrites Arabic-Indic digits and separators in number fields to
 * plain digits, leaving text fields and unparseable values as typed, and that num groups thousands
 * with a fixed count of decimals.
 */
package com.pelbevex.erp.feature.records

import com.pelbevex.erp.data.model.SyncedRecord
import org.junit.Assert.assertEquals
import org.junit.Test

/** Numbers typed into a record (Arabic digits, separators) are stored plain before saving. */
class RecordCardsTest {
    @Test
    fun numberFieldsAreStoredPlainAndTextIsLeftAsTyped() {
        val typed = SyncedRecord.create("DesignPrintOrders")
            .with("Quantity", "١٬٢٠٠")
            .with("UnitPrice", "٠٫٢٥")
            .with("Name", "بطاقات ١٢")
            .with("Total", "abc")
        // «١٬٢٠٠» becomes "1200", since the Arabic thousands separator is dropped. «٠٫٢٥» becomes
        // "0.25", since the Arabic decimal mark turns into a dot.
        val saved = typed.normalizedNumbers()
        assertEquals("1200", saved["Quantity"])
        assertEquals("0.25", saved["UnitPrice"])
        assertEquals("بطاقات ١٢", saved["Name"])
        // A number field holding text that cannot be read as a number keeps its typed value.
        assertEquals("abc", saved["Total"])
    }

    @Test
    fun numGroupsThousandsWithTheGivenDecimals() {
        assertEquals("2,500", num(2500))
        // With 2 decimals, 1234.5 is padded to "1,234.50". The default call shows no decimals for
        // 2500.
        assertEquals("1,234.50", num(1234.5, 2))
    }
}
