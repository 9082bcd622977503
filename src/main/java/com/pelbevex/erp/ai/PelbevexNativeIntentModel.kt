/*
 * Sorts a text into one of a set of intent labels using a small two-layer network whose weights
 * come from a JSON asset read at construction. The constructor parses and checks that file.
 * predict then normalizes and pads the text, hashes its character n-grams into feature indices,
 * and passes those indices through a tanh hidden layer and a softmax over the labels. The weights
 * are never changed after init, so one instance can serve repeated predictions.
 */
package com.pelbevex.erp.ai

import android.content.Context
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PelbevexNativeIntentModel(context: Context) {
    data class Prediction(val intent: String, val confidence: Double)

    /**
     * Number of hash buckets. The init check requires every input-hidden row to have exactly this
     * length.
     */
    private val featureDim: Int
    private val ngrams: IntArray
    private val labels: List<String>
    private val inputHidden: Array<FloatArray>
    private val hiddenBias: FloatArray
    private val hiddenOutput: Array<FloatArray>
    private val outputBias: FloatArray

    /**
     * A missing key or a wrong type makes the JSON getters throw, and each failed require throws
     * IllegalArgumentException, so construction either loads the whole model or fails.
     * externalWeights defaults to true when it is absent, so the key must be present and false.
     */
    init {
        val text = context.assets.open(MODEL_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(text)
        require(root.optString("format") == "PELBEVEX-NATIVE-INTENT-1") { "Unsupported PELBEVEX model format" }
        require(root.optString("owner") == "PELBEVEX") { "PELBEVEX model ownership check failed" }
        require(root.isNull("baseModel")) { "External/base model weights are not accepted" }
        require(!root.optBoolean("externalWeights", true)) { "External weights are not accepted" }
        featureDim = root.getInt("featureDim")
        val jsonNgrams = root.getJSONArray("ngrams")
        ngrams = IntArray(jsonNgrams.length()) { jsonNgrams.getInt(it) }
        val jsonLabels = root.getJSONArray("labels")
        labels = List(jsonLabels.length()) { jsonLabels.getString(it) }
        val weights = root.getJSONObject("weights")
        inputHidden = weights.getJSONArray("inputHidden").matrix()
        hiddenBias = weights.getJSONArray("hiddenBias").vector()
        hiddenOutput = weights.getJSONArray("hiddenOutput").matrix()
        outputBias = weights.getJSONArray("outputBias").vector()
        require(inputHidden.all { it.size == featureDim }) { "PELBEVEX input weight shape mismatch" }
        require(hiddenOutput.size == labels.size) { "PELBEVEX output label shape mismatch" }
        require(outputBias.size == labels.size) { "PELBEVEX output bias shape mismatch" }
    }

    fun predict(text: String): Prediction {
        val active = features(text)
        // This happens only when every configured n is longer than the padded text; even empty
        // input pads to two characters.
        if (active.isEmpty()) return Prediction("unknown", 0.0)
        // Features are binary, so each active index adds its weight times scale. With 4 active
        // indices, scale is 0.5, which keeps the input vector at unit length.
        val scale = 1.0 / kotlin.math.sqrt(active.size.toDouble())
        val hidden = DoubleArray(inputHidden.size) { h ->
            var z = hiddenBias[h].toDouble()
            val row = inputHidden[h]
            for (i in active) z += row[i] * scale
            kotlin.math.tanh(z)
        }
        val logits = DoubleArray(labels.size) { o ->
            var z = outputBias[o].toDouble()
            val row = hiddenOutput[o]
            for (i in hidden.indices) z += row[i] * hidden[i]
            z
        }
        // Softmax, shifted by the largest logit for numeric stability
        val maxLogit = logits.maxOrNull() ?: 0.0
        // Shifted values are clamped to [-40, 40] before exp. The largest logit maps to exp(0) =
        // 1.
        val exps = DoubleArray(logits.size) { kotlin.math.exp((logits[it] - maxLogit).coerceIn(-40.0, 40.0)) }
        val total = exps.sum().takeIf { it > 0.0 } ?: 1.0
        // bestP starts below any probability, so the first label always takes the lead and a later
        // tie never replaces it. The result is the argmax label with its softmax probability.
        var best = 0
        var bestP = -1.0
        exps.forEachIndexed { idx, value ->
            val p = value / total
            if (p > bestP) {
                best = idx
                bestP = p
            }
        }
        return Prediction(labels[best], bestP)
    }

    // Hashed character n-grams of the padded, normalized text
    private fun features(raw: String): IntArray {
        val padded = "^${normalize(raw)}$"
        val out = LinkedHashSet<Int>()
        for (n in ngrams) {
            // Padding adds two characters. For "hi", the padded "^hi$" yields two trigrams, "^hi"
            // and "hi$".
            if (padded.length < n) continue
            for (i in 0..padded.length - n) {
                val hash = fnv1a(padded.substring(i, i + n).toByteArray(Charsets.UTF_8))
                // The hash lies in 0 until 2^32, so the remainder is a non-negative bucket when
                // featureDim is positive. The set drops repeated buckets, and sorting gives a
                // stable order.
                out.add((hash % featureDim.toLong()).toInt())
            }
        }
        return out.sorted().toIntArray()
    }

    // Drops Arabic diacritics, unifies alef and yeh forms, and collapses other symbols into single spaces
    private fun normalize(raw: String): String {
        // NFKC and lowercasing run before filtering, so compatibility forms and case variants
        // reduce to the same characters.
        val s = Normalizer.normalize(raw, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .filterNot { it.code in 0x064B until 0x0660 || it.code == 0x0670 }
            .map {
                when (it.code) {
                    0x0623, 0x0625, 0x0622 -> 'ا'
                    0x0649 -> 'ي'
                    else -> if (it.isLetterOrDigit() || it == '_') it else ' '
                }
            }
            .joinToString("")
            .trim()
        // Trimming comes first, so the result has no edge spaces and only single spaces between
        // words. For example, "a, b" becomes "a b".
        return s.replace(Regex("\\s+"), " ")
    }

    // 32-bit FNV-1a hash
    private fun fnv1a(bytes: ByteArray): Long {
        var h = 0x811C9DC5L
        bytes.forEach {
            // Masking with 0xFF turns signed bytes into 0..255. Masking the product keeps h within
            // 32 bits, and since both factors fit in 32 bits the Long multiplication cannot
            // overflow.
            h = h xor (it.toLong() and 0xFF)
            h = (h * 0x01000193L) and 0xFFFFFFFFL
        }
        return h
    }

    private fun JSONArray.matrix(): Array<FloatArray> = Array(length()) { getJSONArray(it).vector() }
    private fun JSONArray.vector(): FloatArray = FloatArray(length()) { getDouble(it).toFloat() }

    companion object {
        const val MIN_CONFIDENCE = 0.43
        private const val MODEL_ASSET = "ai/pelbevex_nano_intent_v2.pelbevex.json"
    }
}
