/*
 * Keeps one face template per signed-in session user and checks new samples against it. A
 * persisted failure count and timed lockout are kept in a private SharedPreferences file. enroll
 * saves a template and clears failures, and delete removes both. verify checks, in order, the
 * session, the lockout, the stored template and the sample lengths, then scores the samples. A
 * match needs both a high score and enough consistent frames. Every non-matching score counts
 * toward a lockout of 30 seconds after five failures.
 */
package com.pelbevex.erp.core.security.face

import android.content.Context

import com.pelbevex.erp.data.AuthRepository

import java.security.MessageDigest

/**
 * Local face-template manager.
 */
class PelbevexFaceManager(
    context: Context,
    private val authRepository: AuthRepository
) {
    data class VerifyResult(
        val matched: Boolean,
        val similarity: Float,
        val message: String
    )

    private val store = PelbevexFaceTemplateStore(context)
    private val securityPrefs = context.applicationContext.getSharedPreferences(
        "pelbevex_face_attempts",
        Context.MODE_PRIVATE
    )

    companion object {
        const val MATCH_THRESHOLD = 0.82f
        private const val CONSISTENCY_FLOOR = 0.76f
        private const val REQUIRED_CONSISTENT_SAMPLES = 3
        private const val MAX_FAILURES = 5
        private const val LOCKOUT_MS = 30_000L
    }

    /**
     * The id is trimmed and a blank id becomes null, so every operation treats it as no session.
     */
    fun currentUserId(): String? =
        authRepository.cachedSessionUser()?.id?.trim()?.takeIf { it.isNotBlank() }

    fun isEnrolled(): Boolean = currentUserId()?.let(store::hasTemplate) == true

    fun enroll(vector: FloatArray): Result<Unit> = runCatching {
        val uid = currentUserId()
            ?: error("يلزم تسجيل الدخول إلى حساب PELBEVEX قبل تسجيل الوجه.")
        // Any other length makes runCatching return a failed Result, and nothing is saved.
        require(vector.size == 4352) {
            "قالب الوجه غير صالح."
        }
        store.save(uid, vector)
        clearFailures(uid)
    }

    fun delete(): Result<Unit> = runCatching {
        // With no session this returns success without doing anything.
        currentUserId()?.let {
            store.delete(it)
            clearFailures(it)
        }
    }

    fun verify(vector: FloatArray): VerifyResult {
        return verify(listOf(vector))
    }

    fun verify(samples: List<FloatArray>): VerifyResult {
        val uid = currentUserId() ?: return VerifyResult(
            matched = false,
            similarity = 0f,
            message = "لا توجد جلسة PELBEVEX صالحة."
        )
        // The lockout is checked before anything else that can fail, so attempts during a lockout
        // never add to the failure count.
        val lockout = lockoutRemaining(uid)
        if (lockout > 0L) {
            return VerifyResult(
                matched = false,
                similarity = 0f,
                message = "محاولات كثيرة. حاول مجددًا بعد ${(lockout + 999L) / 1000L} ثانية."
            )
        }
        val enrolled = store.load(uid) ?: return VerifyResult(
            matched = false,
            similarity = 0f,
            message = "لم يتم تسجيل وجه PELBEVEX لهذا الحساب بعد."
        )
        // Samples of the wrong length are dropped silently; the rest are still used.
        val validSamples = samples.filter { it.size == 4352 }
        if (validSamples.isEmpty()) {
            return VerifyResult(
                matched = false,
                similarity = 0f,
                message = "تعذر استخراج قالب وجه صالح للتحقق."
            )
        }
        val averageSample = PelbevexFaceFeatureExtractor.average(validSamples)
            ?: return VerifyResult(
                matched = false,
                similarity = 0f,
                message = "تعذر تثبيت قالب الوجه للتحقق."
            )
        val averageScore = PelbevexFaceFeatureExtractor.similarity(enrolled, averageSample)
        val sampleScores = validSamples
            .map { PelbevexFaceFeatureExtractor.similarity(enrolled, it) }
            .sortedDescending()
        val consistentSamples = sampleScores.count { it >= CONSISTENCY_FLOOR }
        val topSamples = sampleScores.take(REQUIRED_CONSISTENT_SAMPLES)
        val topSampleMean = topSamples.average().toFloat()
        // Takes the larger of two scores: the averaged vector's score and the mean of up to the
        // three best per-sample scores. For example, per-sample scores 0.9, 0.85, 0.8 and 0.6 give
        // a top mean of 0.85.
        val similarity = maxOf(averageScore, topSampleMean)
        // With fewer than three samples, all of them must reach 0.76. In the example above, three
        // of four reach 0.76, so it matches if the similarity is at least 0.82.
        val requiredConsistentSamples = minOf(REQUIRED_CONSISTENT_SAMPLES, sampleScores.size)
        val hasConsistentFrames = consistentSamples >= requiredConsistentSamples
        return if (similarity >= MATCH_THRESHOLD && hasConsistentFrames) {
            clearFailures(uid)
            VerifyResult(true, similarity, "تم التحقق من وجه PELBEVEX.")
        } else {
            // Only a low score counts as a failure here; the early returns above never register
            // one.
            registerFailure(uid)
            VerifyResult(
                false,
                similarity,
                "لم يتطابق الوجه. ثبّت وجهك داخل الإطار وأعد المحاولة بإضاءة واضحة."
            )
        }
    }

    private fun key(uid: String, suffix: String): String {
        // Preference keys use the first 20 hex characters of the SHA-256 of the user id, plus a
        // suffix, rather than the raw id.
        val digest = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }.take(20)
        return "${hex}_$suffix"
    }

    private fun registerFailure(uid: String) {
        val countKey = key(uid, "count")
        val untilKey = key(uid, "until")
        val count = securityPrefs.getInt(countKey, 0) + 1
        val editor = securityPrefs.edit().putInt(countKey, count)
        // On the fifth failure the lockout end time is set and the count drops back to 0, so
        // another five failures are needed for the next lockout.
        if (count >= MAX_FAILURES) {
            editor.putLong(untilKey, System.currentTimeMillis() + LOCKOUT_MS)
                .putInt(countKey, 0)
        }
        editor.apply()
    }

    private fun lockoutRemaining(uid: String): Long {
        val until = securityPrefs.getLong(key(uid, "until"), 0L)
        // An end time already in the past gives 0. It is not removed here; only clearFailures
        // removes it.
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    private fun clearFailures(uid: String) {
        securityPrefs.edit()
            .remove(key(uid, "count"))
            .remove(key(uid, "until"))
            .apply()
    }
}
