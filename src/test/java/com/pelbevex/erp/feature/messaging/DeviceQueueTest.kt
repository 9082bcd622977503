/*
 * Tests DeviceQueue, the phone's send queue, which persists its entries, log and daily count under
 * the application context. enqueue removes duplicate keys, finish moves an entry on by status and
 * retry count, and waDigits turns phone numbers into WhatsApp digits.
 */
package com.pelbevex.erp.feature.messaging

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone's send queue of auto-messaging. */
@RunWith(RobolectricTestRunner::class)
class DeviceQueueTest {
    /**
     * Every DeviceQueue call gets the same application context, so state written by one call is
     * read by the next.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The last argument is the attachment reference; the other fields are fixed.
     */
    private fun message(key: String, attach: String = "") =
        DueMessage(key, "r1", "تذكير", "whatsapp", "c:1", "علي", "0501234567", "", "نص", emptyList(), "", attach)

    @Test
    fun repeatedKeysAreQueuedOnce() {
        // The repeated key is taken once; when the same key comes again, the first count drops to
        // 0 while the second stays 1.
        assertEquals(1 to 1, DeviceQueue.enqueue(context, listOf(message("k1"), message("k1"))))
        assertEquals(0 to 1, DeviceQueue.enqueue(context, listOf(message("k1"))))
    }

    @Test
    fun aFirstFailureRetriesAndASentInvoiceQueuesItsPdf() {
        DeviceQueue.enqueue(context, listOf(message("k2", attach = "INV-1")))
        val id = DeviceQueue.queue(context).single().optString("id")
        // A first failure keeps the entry and raises its tries to 1.
        DeviceQueue.finish(context, id, "failed", "timeout")
        assertEquals(1, DeviceQueue.queue(context).single().optInt("tries"))
        // Once the message is sent, its invoice attachment becomes the only queued entry, the send
        // counts for today, and the newest log entry reads "sent".
        DeviceQueue.finish(context, id, "sent", "")
        assertTrue(DeviceQueue.queue(context).single().optBoolean("isAttachment"))
        assertEquals(1, DeviceQueue.sentToday(context))
        assertEquals("sent", DeviceQueue.log(context).first().optString("status"))
    }

    @Test
    fun numbersBecomeWhatsAppDigits() {
        // A leading 0 with no country code given becomes 966, a "00" international prefix is
        // dropped, and a bare local number takes the "+966" code without the plus.
        assertEquals("966501234567", waDigits("050 123 4567", ""))
        assertEquals("966501234567", waDigits("00966501234567", "966"))
        assertEquals("966501234567", waDigits("501234567", "+966"))
    }
}
