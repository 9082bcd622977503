package com.pelbevex.erp.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalBackupCodecTest {
    private val backup = JSONObject().put("companyName", "Acme").put("records", 3)

    @Test
    fun protectedBackupOpensOnlyWithItsPasswordAndTenant() {
        val bytes = LocalBackupCodec.encode(backup, " Acme ", "s3cret")
        assertTrue(LocalBackupCodec.needsPassword(bytes))
        assertThrows(LocalBackupCodec.PasswordNeeded::class.java) { LocalBackupCodec.decode(bytes, "acme") }
        assertThrows(LocalBackupCodec.CannotOpen::class.java) { LocalBackupCodec.decode(bytes, "acme", "wrong") }
        assertThrows(LocalBackupCodec.CannotOpen::class.java) { LocalBackupCodec.decode(bytes, "other", "s3cret") }
        assertEquals(3, LocalBackupCodec.decode(bytes, "ACME", "s3cret").getInt("records"))
    }

    @Test
    fun truncatedOrForeignFilesAreRefused() {
        val bytes = LocalBackupCodec.encode(backup, "acme")
        assertFalse(LocalBackupCodec.needsPassword(bytes))
        assertEquals("Acme", LocalBackupCodec.decode(bytes, "acme").getString("companyName"))
        assertThrows(IllegalArgumentException::class.java) { LocalBackupCodec.decode(bytes.copyOf(bytes.size - 4), "acme") }
        assertThrows(IllegalArgumentException::class.java) { LocalBackupCodec.decode("not a backup file at all, really".toByteArray(), "acme") }
    }
}
