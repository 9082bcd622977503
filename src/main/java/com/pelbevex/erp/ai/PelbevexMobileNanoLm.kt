/*
 * Runs a small transformer language model on the CPU from an app asset and turns its output into a
 * filtered reply. The first call to info or generate reads the JSON manifest, checks its flags and
 * the payload's SHA-256, then parses the binary into a Model whose weights are signed bytes with
 * one scale per tensor. The loaded model, or the first load error, is kept for the life of the
 * instance. generate encodes the prompt, feeds it token by token through Model.step to fill
 * per-layer key and value caches, samples new tokens with top-k, decodes them, and passes the text
 * through sanitize.
 */
package com.pelbevex.erp.ai

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.text.Normalizer
import kotlin.random.Random
import org.json.JSONObject

/**
 * On-device INT8 language model loaded from bundled assets.
 * The manifest and the model payload are verified before use; inference runs on the CPU
 * and every failure returns null.
 */
class PelbevexMobileNanoLm(context: Context) {
    /**
     * Snapshot returned by info; when the model is not ready, contextLength keeps its default and
     * error carries the cached load message.
     */
    data class Info(
        val ready: Boolean,
        val modelId: String = MODEL_ID,
        val parameterCount: Int = 663_424,
        val contextLength: Int = 160,
        val error: String? = null,
    )

    private val appContext = context.applicationContext

    /**
     * Read outside the lock in ensureLoaded, so volatile makes a model published by another thread
     * visible without synchronizing.
     */
    @Volatile
    private var loaded: Model? = null

    /**
     * Once set, loading is never retried: every later call returns null straight away.
     */
    @Volatile
    private var loadError: String? = null

    /**
     * Calling this loads the model if nothing has been loaded yet, so it may do the full asset
     * read and checksum.
     */
    fun info(): Info {
        val model = ensureLoaded()
        return if (model != null) Info(ready = true, contextLength = model.contextLength) else Info(ready = false, error = loadError)
    }

    /**
     * Generates a short continuation for the given prompt. Returns null on any failure.
     */
    @Synchronized
    fun generate(prompt: String, maxNewTokens: Int = 52): String? {
        // Holds the instance monitor for the whole call, so the nested synchronized block in
        // ensureLoaded re-enters the same lock and concurrent generations run one after another.
        val model = ensureLoaded() ?: return null
        return try {
            val budget = maxNewTokens.coerceIn(8, 64)
            val promptIds = model.encode(prompt, addBos = true)
            if (promptIds.isEmpty()) return null
            // Leaves room for the new tokens inside the fixed context. With contextLength 160 and
            // the default 52, budget is 52 and 108 prompt ids are kept, so 108 + 52 ends exactly
            // at 160. A request of 100 is clamped to 64, leaving 96.
            val contextBudget = (model.contextLength - budget).coerceAtLeast(24)
            // Keeping the tail drops the start of a long prompt, including the BOS id when
            // truncation happens.
            val condIds = if (promptIds.size > contextBudget) promptIds.takeLast(contextBudget) else promptIds

            // Laid out as [layer][position][dModel]. The caches are rebuilt on every call, so
            // nothing carries over between prompts.
            val keyCache = FloatArray(model.layers * model.contextLength * model.dModel)
            val valueCache = FloatArray(keyCache.size)
            var position = 0
            // After this loop, logits hold the prediction that follows the last conditioning
            // token.
            var logits = FloatArray(model.vocabSize)
            for (tokenId in condIds) {
                logits = model.step(tokenId, position, keyCache, valueCache)
                position++
            }

            val generated = ArrayList<Int>(budget)
            // Seeding from the prompt hash makes the same prompt produce the same sampled tokens
            // on every run.
            val rng = Random(prompt.hashCode() xor MODEL_SEED)
            for (step in 0 until budget) {
                // The upper limit on position is the same one Model.step enforces with require;
                // stopping here ends generation without an exception.
                if (position >= model.contextLength) break
                val next = sampleTopK(logits, temperature = 0.24f, topK = 8, random = rng)
                if (next == EOS_ID) break
                generated.add(next)
                logits = model.step(next, position, keyCache, valueCache)
                position++
            }
            sanitize(model.decode(generated))
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Double-checked loading. The fast path reads the volatile fields without locking, and the
     * checks are repeated inside the lock so two threads never both load.
     */
    private fun ensureLoaded(): Model? {
        loaded?.let { return it }
        if (loadError != null) return null
        synchronized(this) {
            loaded?.let { return it }
            if (loadError != null) return null
            try {
                val manifest = JSONObject(appContext.assets.open(MODEL_MANIFEST_ASSET).bufferedReader().use { it.readText() })
                // The manifest checks use opt defaults that fail when a key is missing: absent
                // boolean flags default to true for the external checks and false for
                // activeOnAndroid, and isNull also passes when baseModel is absent.
                require(manifest.optString("owner") == "PELBEVEX") { "PELBEVEX mobile model ownership check failed" }
                require(manifest.optString("format") == "PELBEVEX-ANDROID-NANO-LM-INT8-1") { "PELBEVEX mobile model format check failed" }
                require(manifest.isNull("baseModel")) { "External/base model is forbidden" }
                require(manifest.optBoolean("externalWeights", true).not()) { "External weights are forbidden" }
                require(manifest.optBoolean("externalRuntime", true).not()) { "External runtime is forbidden" }
                require(manifest.optBoolean("activeOnAndroid", false)) { "PELBEVEX mobile model is not active" }
                val payload = appContext.assets.open(MODEL_ASSET).use { it.readBytes() }
                // sha256 yields lowercase hex, so the comparison ignores case to accept an
                // uppercase manifest value.
                require(sha256(payload).equals(manifest.getString("sha256"), ignoreCase = true)) { "PELBEVEX mobile model checksum mismatch" }
                val model = Model.read(ByteArrayInputStream(payload))
                loaded = model
                return model
            } catch (t: Throwable) {
                // Some exceptions carry no message, so the class name is stored instead to keep
                // loadError non-null and mark the failure as permanent.
                loadError = t.message ?: t.javaClass.simpleName
                return null
            }
        }
    }

    private fun sanitize(raw: String): String? {
        var text = raw.trim()
        if (text.isBlank()) return null
        // Stop at obvious pattern continuations the tiny model may drift into.
        text = text.substringBefore("[USER]").substringBefore("[TOOL_RESULT]").substringBefore("[ASSISTANT]").trim()
        if (text.contains("<tool", ignoreCase = true)) return null
        // Only the first three lines are kept, joined by spaces, with whitespace runs collapsed to
        // single spaces.
        text = text.lineSequence().take(3).joinToString(" ").replace(Regex("\\s+"), " ").trim()
        if (text.length < 18) return null
        // Require a minimum amount of Arabic text.
        val arabicChars = text.count { it in '\u0600'..'\u06FF' }
        if (arabicChars < 8) return null
        // isDigit already covers the Arabic-Indic range; the explicit range check states the rule
        // directly. Any digit rejects the whole reply, not just the number.
        if (text.any { it.isDigit() || it in '\u0660'..'\u0669' }) return null
        // Reject text that claims an action was carried out.
        val lower = text.lowercase()
        // Matching is by substring anywhere in the text, so any listed phrase inside a longer word
        // also rejects the reply.
        if (listOf("تم الحذف", "تم الاعتماد", "تم التعديل", "تم الترحيل", "نفذت", "نفّذت").any(lower::contains)) return null
        return text.take(700)
    }

    /**
     * Keeps the k largest logits in descending order by insertion, then draws one in proportion to
     * exp(logit / temperature) among them.
     */
    private fun sampleTopK(logits: FloatArray, temperature: Float, topK: Int, random: Random): Int {
        val k = topK.coerceIn(1, logits.size)
        val topIds = IntArray(k) { -1 }
        val topLogits = FloatArray(k) { Float.NEGATIVE_INFINITY }
        for (id in logits.indices) {
            val value = logits[id]
            var slot = k
            for (j in 0 until k) {
                // Strict comparison means that among equal logits the lower id stays ahead.
                if (value > topLogits[j]) {
                    slot = j
                    break
                }
            }
            if (slot < k) {
                for (j in k - 1 downTo slot + 1) {
                    topLogits[j] = topLogits[j - 1]
                    topIds[j] = topIds[j - 1]
                }
                topLogits[slot] = value
                topIds[slot] = id
            }
        }
        // The floor keeps the division away from zero. At 0.24, two logits 0.24 apart get weights
        // 1 and e^-1 ≈ 0.37.
        val temp = maxOf(temperature, 0.05f)
        val maxLogit = topLogits[0] / temp
        var total = 0.0
        val weights = DoubleArray(k)
        for (j in 0 until k) {
            // Subtracting the top scaled logit makes the first weight 1 and keeps exp from
            // overflowing; clamping at -40 turns an empty slot's negative infinity into a tiny
            // finite weight.
            weights[j] = Math.exp(((topLogits[j] / temp) - maxLogit).toDouble().coerceIn(-40.0, 0.0))
            total += weights[j]
        }
        var pick = random.nextDouble() * total
        for (j in 0 until k) {
            pick -= weights[j]
            // A slot never filled keeps id -1, which is mapped to 0 here.
            if (pick <= 0.0) return topIds[j].coerceAtLeast(0)
        }
        // Reached only when rounding leaves pick slightly above zero after the last subtraction.
        return topIds[0].coerceAtLeast(0)
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Reads the model's little-endian fields from a stream, failing with IllegalArgumentException
     * on truncation or oversized blocks.
     */
    private class LittleReader(private val input: InputStream) {
        fun int(): Int {
            val b0 = input.read()
            val b1 = input.read()
            val b2 = input.read()
            val b3 = input.read()
            // Once a stream ends, read keeps returning -1, so checking the last byte catches a
            // truncated value. Bytes 01 02 00 00 give 513.
            if (b3 < 0) throw IllegalArgumentException("Unexpected end of PELBEVEX model")
            return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        }

        fun float(): Float = Float.fromBits(int())

        /**
         * Loops because InputStream.read may fill fewer bytes than asked; the 8 MiB cap bounds the
         * allocation before any data is read.
         */
        fun bytes(length: Int): ByteArray {
            require(length in 0..MAX_BLOCK)
            val out = ByteArray(length)
            var offset = 0
            while (offset < length) {
                val read = input.read(out, offset, length - offset)
                if (read <= 0) throw IllegalArgumentException("Unexpected end of PELBEVEX model")
                offset += read
            }
            return out
        }

        /**
         * Blocks are a 4-byte length followed by that many bytes; text decodes one such block as
         * UTF-8.
         */
        fun block(): ByteArray {
            val length = int()
            require(length in 0..MAX_BLOCK)
            return bytes(length)
        }

        fun text(): String = block().toString(Charsets.UTF_8)

        companion object {
            private const val MAX_BLOCK = 8 * 1024 * 1024
        }
    }

    /**
     * Weights are signed bytes stored row-major; the real value is byte times scale. A rank-1
     * shape such as [128] gives 128 rows and 1 column.
     */
    private data class Tensor(val shape: IntArray, val scale: Float, val data: ByteArray) {
        val rows: Int get() = shape.firstOrNull() ?: 1
        val cols: Int get() = if (shape.size >= 2) shape[1] else 1
    }

    private class Model(
        val vocabSize: Int,
        val contextLength: Int,
        val dModel: Int,
        val heads: Int,
        val layers: Int,
        val dFF: Int,
        val tokenizerMode: String,
        val vocab: List<String>,
        val tensors: Map<String, Tensor>,
    ) {
        /**
         * Inverse of vocab, so encode can look up the id of a token string.
         */
        private val stoi: Map<String, Int> = vocab.withIndex().associate { (index, token) -> token to index }
        /**
         * With the enforced sizes 128 and 4, each head spans 32 values and scores are scaled by
         * 1/sqrt(32), about 0.177.
         */
        private val headDim = dModel / heads
        private val attentionScale = (1.0 / Math.sqrt(headDim.toDouble())).toFloat()

        fun encode(raw: String, addBos: Boolean): List<Int> {
            // NFKC folds compatibility forms, and line endings become LF, so text matches the
            // vocabulary's spelling before lookup.
            val normalized = Normalizer.normalize(raw, Normalizer.Form.NFKC).replace("\r\n", "\n").replace('\r', '\n')
            val out = ArrayList<Int>(normalized.length + 1)
            if (addBos) out.add(BOS_ID)
            if (tokenizerMode == "word") {
                // Runs of letters, digits and underscores form one token;
                // every other non-whitespace character is its own token.
                val re = Regex("[\\p{L}\\p{N}_]+|[^\\p{L}\\p{N}_\\s]")
                for (match in re.findAll(normalized)) {
                    out.add(stoi[match.value] ?: UNK_ID)
                }
            } else {
                // Lookup is per UTF-16 char, so a character outside the BMP is looked up as two
                // halves.
                for (ch in normalized) out.add(stoi[ch.toString()] ?: UNK_ID)
            }
            return out
        }

        fun decode(ids: List<Int>): String {
            // Ids 0 to 3 are the special tokens and are dropped, as are ids past the vocabulary.
            val pieces = ids.mapNotNull { if (it > UNK_ID) vocab.getOrNull(it) else null }
            if (tokenizerMode != "word") return pieces.joinToString("")
            // Word tokens are joined with spaces, then spaces are removed before closing
            // punctuation and after opening brackets. "[ USER ]" becomes "[USER]" through those
            // two regexes.
            return pieces.joinToString(" ")
                .replace(Regex("\\s+([،؛:,.!?؟٪\\)\\]\\}])"), "$1")
                .replace(Regex("([\\(\\[\\{])\\s+"), "$1")
                .replace("[ USER ]", "[USER]")
                .replace("[ ASSISTANT ]", "[ASSISTANT]")
                .replace("[ TOOL_RESULT ]", "[TOOL_RESULT]")
                .replace("[ KNOWLEDGE ]", "[KNOWLEDGE]")
                .replace(Regex("\\s+"), " ")
                .trim()
        }

        /**
         * Runs one token through every layer at the given position, writing its key and value into
         * the caches and attending over positions 0..position. Calls must come in position order
         * starting at 0, because earlier cache rows are read as already filled.
         */
        fun step(tokenId: Int, position: Int, keyCache: FloatArray, valueCache: FloatArray): FloatArray {
            require(position in 0 until contextLength)
            val x = FloatArray(dModel)
            addEmbedding(x, tensor("tok.weight"), tokenId)
            addEmbedding(x, tensor("pos.weight"), position)
            // Reused by every head and layer; only entries 0..position are written before they are
            // read.
            val scores = FloatArray(contextLength)
            for (layer in 0 until layers) {
                val attnIn = layerNorm(x, tensor("blocks.$layer.ln1.weight"), tensor("blocks.$layer.ln1.bias"))
                // in_proj produces 3*dModel values: query in the first dModel, then key, then
                // value.
                val qkv = linear(attnIn, tensor("blocks.$layer.attn.in_proj_weight"), tensor("blocks.$layer.attn.in_proj_bias"))
                val q = qkv.copyOfRange(0, dModel)
                // For layer 1, position 5 and the enforced sizes, this is (160 + 5) * 128 = 21120.
                val cacheBase = (layer * contextLength + position) * dModel
                for (i in 0 until dModel) {
                    keyCache[cacheBase + i] = qkv[dModel + i]
                    valueCache[cacheBase + i] = qkv[dModel * 2 + i]
                }
                val attn = FloatArray(dModel)
                for (head in 0 until heads) {
                    val headOffset = head * headDim
                    var maxScore = Float.NEGATIVE_INFINITY
                    for (t in 0..position) {
                        val base = (layer * contextLength + t) * dModel + headOffset
                        var dot = 0f
                        for (d in 0 until headDim) dot += q[headOffset + d] * keyCache[base + d]
                        val score = dot * attentionScale
                        scores[t] = score
                        if (score > maxScore) maxScore = score
                    }
                    var denom = 0.0
                    for (t in 0..position) {
                        // Softmax with the maximum subtracted, so the largest score maps to exp(0)
                        // = 1 and denom is at least 1 whenever position ≥ 0.
                        val e = Math.exp(((scores[t] - maxScore).toDouble()).coerceIn(-40.0, 0.0))
                        scores[t] = e.toFloat()
                        denom += e
                    }
                    val inv = if (denom > 0.0) (1.0 / denom).toFloat() else 1f
                    for (t in 0..position) {
                        val w = scores[t] * inv
                        val base = (layer * contextLength + t) * dModel + headOffset
                        // Each head writes only its own headDim slice of attn, so the heads do not
                        // overlap.
                        for (d in 0 until headDim) attn[headOffset + d] += w * valueCache[base + d]
                    }
                }
                val projected = linear(attn, tensor("blocks.$layer.attn.out_proj.weight"), tensor("blocks.$layer.attn.out_proj.bias"))
                // Residual add. Normalization is applied to each sub-layer's input, while x keeps
                // the raw sum.
                for (i in 0 until dModel) x[i] += projected[i]

                val ffIn = layerNorm(x, tensor("blocks.$layer.ln2.weight"), tensor("blocks.$layer.ln2.bias"))
                val hidden = linear(ffIn, tensor("blocks.$layer.ff.0.weight"), tensor("blocks.$layer.ff.0.bias"))
                for (i in hidden.indices) hidden[i] = gelu(hidden[i])
                val down = linear(hidden, tensor("blocks.$layer.ff.2.weight"), tensor("blocks.$layer.ff.2.bias"))
                for (i in 0 until dModel) x[i] += down[i]
            }
            val norm = layerNorm(x, tensor("norm.weight"), tensor("norm.bias"))
            // Logit count equals head.weight rows; linear checks only that its columns match
            // dModel.
            return linear(norm, tensor("head.weight"), null)
        }

        /**
         * A missing weight surfaces as IllegalStateException during step, which generate turns
         * into null.
         */
        private fun tensor(name: String): Tensor = tensors[name] ?: error("Missing PELBEVEX tensor: $name")

        private fun addEmbedding(out: FloatArray, t: Tensor, row: Int) {
            // Also rejects an out-of-range token or position id before indexing.
            require(t.shape.size == 2 && row in 0 until t.rows && t.cols == out.size)
            val base = row * t.cols
            for (i in out.indices) out[i] += t.data[base + i] * t.scale
        }

        /**
         * Integer-weighted dot product with the scale applied once per row. Weights [2, -1], scale
         * 0.01 and input [3, 4] give (6 - 4) × 0.01 = 0.02, plus the dequantized bias.
         */
        private fun linear(input: FloatArray, weight: Tensor, bias: Tensor?): FloatArray {
            require(weight.shape.size == 2 && weight.cols == input.size)
            val out = FloatArray(weight.rows)
            val w = weight.data
            for (r in 0 until weight.rows) {
                val base = r * weight.cols
                var sum = 0f
                for (c in 0 until weight.cols) sum += w[base + c] * input[c]
                out[r] = sum * weight.scale
                if (bias != null) out[r] += bias.data[r] * bias.scale
            }
            return out
        }

        /**
         * Uses the population variance, computed in double, with 1e-5 added before the square
         * root. Gain and bias are dequantized per element.
         */
        private fun layerNorm(input: FloatArray, weight: Tensor, bias: Tensor): FloatArray {
            var mean = 0.0
            for (value in input) mean += value
            mean /= input.size.toDouble()
            var variance = 0.0
            for (value in input) {
                val diff = value - mean
                variance += diff * diff
            }
            variance /= input.size.toDouble()
            val inv = (1.0 / Math.sqrt(variance + 1e-5)).toFloat()
            val out = FloatArray(input.size)
            for (i in input.indices) {
                val g = weight.data[i] * weight.scale
                val b = bias.data[i] * bias.scale
                out[i] = (input[i] - mean.toFloat()) * inv * g + b
            }
            return out
        }

        /**
         * Exact-form GELU, x·0.5·(1 + erf(x/√2)), where erf comes from a polynomial in t times
         * exp(-x²/2) and takes the sign of x.
         */
        private fun gelu(x: Float): Float {
            val value = x.toDouble()
            val a = 0.254829592
            val b = -0.284496736
            val c = 1.421413741
            val d = -1.453152027
            val e = 1.061405429
            val p = 0.3275911
            val sign = if (x >= 0f) 1.0 else -1.0
            val absValue = Math.abs(value)
            val ax = absValue / Math.sqrt(2.0)
            val t = 1.0 / (p * absValue / Math.sqrt(2.0) + 1.0)
            val poly = (((((e * t + d) * t + c) * t + b) * t + a) * t)
            val erf = sign * (1.0 - poly * Math.exp(-(ax * ax)))
            return (value * 0.5 * (1.0 + erf)).toFloat()
        }

        companion object {
            /**
             * The field order here is the file layout: magic, version, six dimensions, four header
             * strings, an optional tokenizer mode, the vocabulary, then named tensors.
             */
            fun read(input: InputStream): Model {
                val reader = LittleReader(input.buffered())
                val magic = reader.bytes(MAGIC.size)
                require(magic.contentEquals(MAGIC)) { "Unsupported PELBEVEX Android model format" }
                val version = reader.int()
                require(version in 1..2) { "Unsupported PELBEVEX Android model version" }
                val vocabSize = reader.int()
                val contextLength = reader.int()
                val dModel = reader.int()
                val heads = reader.int()
                val layers = reader.int()
                val dFF = reader.int()
                require(reader.text() == "PELBEVEX") { "PELBEVEX model ownership check failed" }
                require(reader.text() == MODEL_ID) { "Unexpected PELBEVEX model id" }
                require(reader.text() == "random-initialization-trained-from-scratch") { "Unexpected PELBEVEX model origin" }
                require(reader.text().length == 64) { "Invalid PELBEVEX source checksum" }
                // Version 1 files have no mode string and are read as char tokenized.
                val tokenizerMode = if (version >= 2) reader.text() else "char"
                require(tokenizerMode in setOf("char", "word")) { "Unsupported PELBEVEX tokenizer mode" }
                // Only this exact shape is accepted, which keeps the cache and head sizes used by
                // step consistent.
                require(vocabSize == 1_145 && contextLength == 160 && dModel == 128 && heads == 4 && layers == 3 && dFF == 384) { "Unexpected PELBEVEX Nano LM V3 dimensions" }
                val tokenCount = reader.int()
                require(tokenCount == vocabSize) { "PELBEVEX tokenizer mismatch" }
                val tokens = ArrayList<String>(tokenCount)
                repeat(tokenCount) { tokens.add(reader.text()) }
                // The first four entries must line up with the fixed ids: BOS_ID 1, EOS_ID 2 and
                // UNK_ID 3.
                require(tokens.take(4) == listOf("<pad>", "<bos>", "<eos>", "<unk>")) { "PELBEVEX tokenizer special-token mismatch" }
                val tensorCount = reader.int()
                require(tensorCount in 35..64) { "Unexpected PELBEVEX tensor count" }
                val tensors = LinkedHashMap<String, Tensor>(tensorCount)
                repeat(tensorCount) {
                    val name = reader.text()
                    val rank = reader.int()
                    require(rank in 1..2)
                    val shape = IntArray(rank) { reader.int().also { dimension -> require(dimension > 0) } }
                    val scale = reader.float()
                    require(scale > 0f && scale.isFinite())
                    val data = reader.block()
                    // A [384, 128] tensor must carry 49152 bytes.
                    val expectedSize = shape.fold(1) { product, dimension -> product * dimension }
                    require(data.size == expectedSize) { "PELBEVEX tensor size mismatch: $name" }
                    // put returns the previous entry, so a non-null result means the name was
                    // already present.
                    require(tensors.put(name, Tensor(shape, scale, data)) == null) { "Duplicate PELBEVEX tensor: $name" }
                }
                return Model(vocabSize, contextLength, dModel, heads, layers, dFF, tokenizerMode, tokens, tensors)
            }
        }
    }

    companion object {
        private const val MODEL_ID = "pelbevex-nano-lm-v3-mobile-int8"
        private const val MODEL_ASSET = "ai/pelbevex_nano_lm_v3_mobile_int8.bin"
        private const val MODEL_MANIFEST_ASSET = "ai/pelbevex_nano_lm_v3_mobile_int8.manifest.json"
        /**
         * XORed with the prompt hash to seed sampling in generate.
         */
        private const val MODEL_SEED = 9202026
        private const val UNK_ID = 3
        private const val BOS_ID = 1
        private const val EOS_ID = 2
        private val MAGIC = byteArrayOf('A'.code.toByte(), 'U'.code.toByte(), 'T'.code.toByte(), 'S'.code.toByte(), 'B'.code.toByte(), 'I'.code.toByte(), '9'.code.toByte(), '0'.code.toByte(), '5'.code.toByte(), 'I'.code.toByte(), 'N'.code.toByte(), 'T'.code.toByte(), '8'.code.toByte(), 0, 0, 0)
    }
}
