/*
 * Checks BarcodeRules.check, which accepts or refuses a read by its check digit and shape, and
 * ScanConsensus, which takes a code after repeated frames and holds it back while it stays in
 * view.
 */
package com.pelbevex.erp.feature.supply

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules a camera read passes before it fills a voucher or count line. */
class BarcodeScanRulesTest {
    @Test
    fun checkDigitAndShapeDecideWhichReadsCount() {
        assertEquals(Checked("4006381333931", 2), BarcodeRules.check("4006381333931", Symbology.EAN_13))
        // Changing only the last digit breaks the check digit.
        assertNull(BarcodeRules.check("4006381333932", Symbology.EAN_13))
        // Refused although its check digit (0) is correct, so shape is judged as well.
        assertNull(BarcodeRules.check("0000000000000", Symbology.EAN_13))
        // The Codabar start and stop letters A and B are stripped.
        assertEquals(Checked("12345", 3), BarcodeRules.check("A12345B", Symbology.CODABAR))
    }

    @Test
    fun aCodeIsTakenAfterEnoughFramesAndNotAgainWhileHeldInView() {
        val consensus = ScanConsensus(window = 500, rest = 1_100)
        val read = Checked("4006381333931", 2)
        assertNull(consensus.offer(read, 0))
        assertEquals("4006381333931", consensus.offer(read, 100))
        // Frames at 600 and 1_500 each come within rest of the previous frame (500 and 900), so
        // the held code is not taken again.
        assertNull(consensus.offer(read, 600))
        assertNull(consensus.offer(read, 1_500))
        assertNull(consensus.offer(read, 2_700))
        // After a gap of 1_200 (1_500 to 2_700), longer than rest, a second frame at 2_750 takes
        // the code anew.
        assertEquals("4006381333931", consensus.offer(read, 2_750))
    }
}
