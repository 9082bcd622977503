/*
 * Keeps the access and refresh tokens in private SharedPreferences, each encrypted with an AES-256
 * GCM key held in the Android Keystore under a fixed alias. The getters read the stored Base64
 * string and decrypt it, returning null when the value is absent or unreadable. save encrypts
 * non-blank values and removes blank or null ones.
 */
package com.pelbevex.erp.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class TokenVault(context: Context) {

    private val prefs = context.getSharedPreferences("pelbevex_secure_session", Context.MODE_PRIVATE)
    private val alias = "PELBEVEX_SESSION_AES_V1"

    fun accessToken(): String? = decrypt(prefs.getString("access", null))

    fun refreshToken(): String? = decrypt(prefs.getString("refresh", null))

    fun save(access: String?, refresh: String?) {
        prefs.edit().apply {
            if (access.isNullOrBlank()) remove("access") else putString("access", encrypt(access))
            if (refresh.isNullOrBlank()) remove("refresh") else putString("refresh", encrypt(refresh))
        }.apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Reuses the key already stored under the alias and generates one only on first use, so every
     * later encrypt and decrypt call shares the same key.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * The cipher picks a fresh IV on each call, which is why the IV has to be stored next to the
     * ciphertext.
     */
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // Stored as the 12-byte IV followed by the ciphertext.
        val payload = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(payload, Base64.NO_WRAP)
    }

    private fun decrypt(encoded: String?): String? {
        if (encoded.isNullOrBlank()) return null
        // Any failure, such as bad Base64, a truncated or altered payload failing the GCM tag
        // check, or a replaced key, yields null instead of throwing.
        return runCatching {
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            // A payload of 12 bytes or fewer holds no ciphertext after the IV, so it is treated as
            // absent.
            if (payload.size <= 12) return@runCatching null
            val iv = payload.copyOfRange(0, 12)
            val ciphertext = payload.copyOfRange(12, payload.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV written by encrypt, and the tag length given here must
            // match the one used when encrypting.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        }.getOrNull()
    }
}
