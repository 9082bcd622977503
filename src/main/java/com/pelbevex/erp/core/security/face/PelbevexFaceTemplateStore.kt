/*
 * Persists one face feature vector per user as an encrypted file and reads it back. save
 * serializes the vector behind a fixed header, encrypts it with AES-GCM under a Keystore key
 * created on first use, and writes the IV plus the ciphertext. load reverses each step and
 * validates every field, returning null on any failure. The trimmed user id both names the file
 * through its hash and is fed in as associated data, so a file only decrypts under the id it was
 * saved with.
 */
package com.pelbevex.erp.core.security.face

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores PELBEVEX Face templates only as AES-256/GCM ciphertext.
 * The AES key is kept in Android Keystore.
 */
class PelbevexFaceTemplateStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The folder is created at construction so later writes find it, and the no-backup location
     * keeps templates out of device backups.
     */
    private val directory = File(appContext.noBackupFilesDir, "pelbevex_face").also { it.mkdirs() }

    /**
     * Only checks that the file exists without decrypting it, so a corrupt file still reports true
     * while load returns null.
     */
    fun hasTemplate(userId: String): Boolean =
        userId.isNotBlank() && templateFile(userId).isFile

    fun save(userId: String, vector: FloatArray) {
        require(userId.isNotBlank()) { "لا توجد جلسة مستخدم صالحة لتسجيل الوجه." }
        require(vector.isNotEmpty()) { "قالب الوجه فارغ." }

        // The header is 20 bytes: the magic and version ints, an 8-byte save time and the element
        // count, then 4 bytes per float; 128 floats give 20 + 512 = 532 bytes.
        val plain = ByteBuffer.allocate(20 + vector.size * 4).apply {
            putInt(MAGIC)
            putInt(FORMAT_VERSION)
            putLong(System.currentTimeMillis())
            putInt(vector.size)
            vector.forEach { putFloat(it) }
        }.array()

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here, so the cipher supplies a fresh one, which is read back after
        // encryption.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        cipher.updateAAD(aad(userId))
        val encrypted = cipher.doFinal(plain)
        val iv = cipher.iv
        // File layout is the IV length as an int, the IV, then the ciphertext with its GCM tag;
        // load parses it in the same order.
        val payload = ByteBuffer.allocate(4 + iv.size + encrypted.size).apply {
            putInt(iv.size)
            put(iv)
            put(encrypted)
        }.array()

        val target = templateFile(userId)
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeBytes(payload)
        // Writing under a temp name and then renaming keeps readers from seeing a half-written
        // template; if the rename fails, the target is written directly.
        if (!temp.renameTo(target)) {
            target.writeBytes(payload)
            temp.delete()
        }
    }

    fun load(userId: String): FloatArray? {
        if (userId.isBlank()) return null
        val file = templateFile(userId)
        if (!file.isFile) return null

        // Any parse, decryption or validation error is swallowed and reported as null, the same as
        // a missing file.
        return runCatching {
            val data = ByteBuffer.wrap(file.readBytes())
            val ivSize = data.int
            // Bounds the IV length before allocating, so a damaged header cannot request a huge
            // array.
            require(ivSize in 12..32) { "Invalid PELBEVEX Face IV" }
            val iv = ByteArray(ivSize).also(data::get)
            val encrypted = ByteArray(data.remaining()).also(data::get)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, iv)
            )
            cipher.updateAAD(aad(userId))
            // Throws if the tag does not verify, which covers a changed byte, a different key or a
            // different user id in the AAD.
            val plain = cipher.doFinal(encrypted)
            val input = ByteBuffer.wrap(plain)
            require(input.int == MAGIC) { "Invalid PELBEVEX Face template" }
            require(input.int == FORMAT_VERSION) { "Unsupported PELBEVEX Face template" }
            // The save time is read only to move past it.
            input.long
            val size = input.int
            // Accepts 64 to 16,384 elements and needs exactly 4 bytes left per element; save only
            // rejects empty vectors, so a stored vector shorter than 64 loads as null.
            require(size in 64..MAX_VECTOR_SIZE && input.remaining() == size * 4) {
                "Invalid PELBEVEX Face vector"
            }
            FloatArray(size) { input.float }
        }.getOrNull()
    }

    fun delete(userId: String) {
        if (userId.isNotBlank()) templateFile(userId).delete()
    }

    private fun templateFile(userId: String): File {
        // The file name is the first 40 hex characters of the SHA-256 of the trimmed id, so ids
        // that differ only by surrounding spaces share one file.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(userId.trim().toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
            .take(40)
        return File(directory, "face_$digest.bin")
    }

    private fun aad(userId: String): ByteArray =
        "PELBEVEX_FACE|$FORMAT_VERSION|${userId.trim()}".toByteArray(Charsets.UTF_8)

    /**
     * Returns the Keystore key under the alias, or generates a 256-bit AES-GCM key that requires
     * randomized encryption, so callers cannot supply their own IV.
     */
    private fun getOrCreateKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        private const val KEY_ALIAS = "PELBEVEX_FACE_TEMPLATE_AES_V1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val FORMAT_VERSION = 1
        private const val MAGIC = 0x41554643 // "AUFC"
        private const val MAX_VECTOR_SIZE = 16_384
    }
}
