/*
 * Packs a JSON backup into a gzip-compressed, AES-GCM-encrypted byte array and unpacks it again,
 * keyed by the tenant name and an optional password. encode compresses first, derives a key from a
 * fresh random salt, then writes a header followed by the ciphertext. decode reads that header
 * back, rejects unknown or truncated input, and tries several spellings of the tenant.
 * needsPassword reads only the flag byte, so a caller can ask for a password before calling
 * decode.
 */
package com.pelbevex.erp.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * ─────────────────────────────────────────────────────────────
 *  LocalBackupCodec : تشفير/فك تشفير نسخة الحفظ المحلي (.pelbevex)
 * ─────────────────────────────────────────────────────────────
 *
 *  كلمة المرور اختيارية: نسخة سريعة بدونها، أو محمية بكلمة مرور.
 *
 *  الصيغة V2 (الصيغة القديمة V1 لا تزال مقروءة):
 *   [magic "ASBK2" 5بايت][بت cmp (فهرس 5) 1=مع كلمة مرور][salt 16][iv 12][lenCipher 4][cipher+tag]
 *  المفتاح: PBKDF2-HMAC-SHA256(60000 تكرار) من "PELBEVEX|المستأجر|كلمة المرور".
 *  التشفير: AES-256/GCM، مع ربط الـ magic كبيانات مصادَقة (AAD).
 *  الجسم: JSON مضغوط GZIP قبل التشفير.
 */
object LocalBackupCodec {

    private val MAGIC1 = "ASBK1".toByteArray()   // صيغة قديمة
    private val MAGIC2 = "ASBK2".toByteArray()   // صيغة جديدة (كلمة مرور اختيارية + GZIP + AAD)
    /**
     * Both the magic length and the index of the password flag byte.
     */
    private const val HEAD = 5                   // طول الـ magic (فهرس بت cmp = HEAD)
    const val MIME = "application/octet-stream"

    const val EXTENSION = "pelbevex"

    /** يُرمى عندما تكون النسخة محمية بكلمة مرور ولم تُدخل كلمة المرور. */
    class PasswordNeeded : Exception("هذه النسخة محمية بكلمة مرور.")

    /** تكتشف من الرأس إن كانت النسخة تحتاج كلمة مرور. */
    fun needsPassword(bytes: ByteArray): Boolean =
        bytes.size > HEAD && bytes[HEAD].toInt() == 1

    private fun key(tenant: String, password: String, salt: ByteArray): SecretKeySpec {
        val pass = "PELBEVEX|$tenant|$password".toCharArray()
        // The tenant is mixed into the secret, so the same password on another tenant yields a
        // different 256-bit AES key.
        val spec = PBEKeySpec(pass, salt, 60_000, 256)
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(raw, "AES")
    }

    /** نص JSON → .pelbevex ثنائي. كلمة مرور اختيارية (فارغة = بلا كلمة مرور). */
    fun encode(json: JSONObject, tenant: String, password: String = ""): ByteArray {
        // الضغط أوّلاً ثم التشفير.
        val zip = ByteArrayOutputStream().also { bos ->
            GZIPOutputStream(bos).use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        }.toByteArray()

        val rnd = SecureRandom()
        // A new salt and IV on every call, so encoding the same JSON twice gives different bytes.
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        val iv = ByteArray(12).also { rnd.nextBytes(it) }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(normal(tenant), password.trim(), salt), GCMParameterSpec(128, iv))
        // The magic is authenticated but not encrypted, so altering it makes doFinal in decode
        // fail.
        cipher.updateAAD(MAGIC2) // ربط الـ magic كبيانات مصادَقة
        val enc = cipher.doFinal(zip)

        val out = ByteArrayOutputStream()
        out.write(MAGIC2)
        // Flag 0 also covers whitespace-only passwords, whose key uses the empty string after
        // trim.
        out.write(if (password.isBlank()) 0 else 1)
        out.write(salt)
        out.write(iv)
        // Big-endian length that includes the 16-byte GCM tag, so 100 zipped bytes store 116.
        out.write(ByteBuffer.allocate(4).putInt(enc.size).array())
        out.write(enc)
        return out.toByteArray()
    }

    /** .pelbevex → JSON. tenant لازم لتكوين المفتاح.
     *  @throws PasswordNeeded نسخة محمية وكلمة المرور لم تُدخل. */
    fun decode(bytes: ByteArray, tenant: String, password: String = ""): JSONObject {
        val magic = if (bytes.size > HEAD) bytes.copyOfRange(0, HEAD) else ByteArray(0)
        val isV2 = magic.contentEquals(MAGIC2)
        val isV1 = magic.contentEquals(MAGIC1)
        // V2 header is 5+1+16+12+4 = 38 bytes with ciphertext at offset 38, V1 is 34; the file
        // must be strictly longer.
        val headerLen = (if (isV2) 4 else 0) + 12 + 16 + HEAD + 1
        require((isV1 || isV2) && bytes.size > headerLen) {
            "الملف ليس نسخة احتياطية من PELBEVEX."
        }
        // Thrown before any key derivation, so the caller can prompt and retry.
        if (needsPassword(bytes) && password.isBlank()) throw PasswordNeeded()
        var p = HEAD + 1
        val salt = bytes.copyOfRange(p, p + 16); p += 16
        val iv = bytes.copyOfRange(p, p + 12); p += 12
        val encLen = if (isV2) {
            val l = ByteBuffer.wrap(bytes, p, 4).int; p += 4; l
        } else bytes.size - p
        require(encLen > 0 && p + encLen <= bytes.size) {
            "النسخة ناقصة: لم يكتمل رفعها أو تنزيلها. نزّلها من جديد."
        }
        // Unprotected files were keyed with an empty password, so a typed password is ignored for
        // them.
        val pass = if (needsPassword(bytes)) password.trim() else ""
        // يجرّب عدة صيغ لاسم المستأجر ويأخذ أول صيغة ينجح بها الفك.
        val variants = listOf(normal(tenant), tenant.trim(), tenant, tenant.trim().uppercase()).distinct()
        // For " Acme " the tries are "acme", "Acme", " Acme ", "ACME". A wrong key fails the GCM
        // tag check, which runCatching turns into null, and the next spelling is tried.
        for (t in variants) {
            val zip = runCatching {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key(t, pass, salt), GCMParameterSpec(128, iv))
                if (isV2) cipher.updateAAD(magic)
                cipher.doFinal(bytes, p, encLen)
            }.getOrNull() ?: continue
            // Decompression sits outside runCatching, so a GZIP error propagates instead of trying
            // another spelling.
            val plain = if (isV2) GZIPInputStream(ByteArrayInputStream(zip)).use { it.readBytes() } else zip
            return JSONObject(plain.toString(Charsets.UTF_8))
        }
        throw CannotOpen()
    }

    /** يطبّع اسم المستأجر: قص المسافات وأحرف صغيرة. */
    private fun normal(tenant: String): String = tenant.trim().lowercase()

    /** اسم مقترح واضح:  PELBEVEX-اسم-الشركة-yyyy-MM-dd-HHmm.pelbevex */
    fun fileName(company: String): String {
        // Characters not allowed in file names become spaces, whitespace runs become one hyphen,
        // e.g. "Al/Noor Co" to "Al-Noor-Co"; the result is cut to 40 characters, or "Company" when
        // blank.
        val safeCo = company.trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), " ")
            .replace(Regex("\\s+"), "-")
            .take(40)
            .ifBlank { "Company" }
        // Local time to the minute, so two backups in one minute share a name.
        val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.now())
        return "PELBEVEX-$safeCo-$stamp.$EXTENSION"
    }

    /**
     * Covers a wrong password, a wrong tenant and damaged ciphertext alike, since GCM cannot tell
     * them apart.
     */
    class CannotOpen : Exception(
        "تعذر فتح النسخة: كلمة المرور غير صحيحة، أو النسخة لحساب آخر."
    )
}
