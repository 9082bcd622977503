/*
 * Turns network exceptions and raw HTTP error bodies into short Arabic messages for users.
 * ApiException passes every message through humanHttpMessage, so server text that is not a status
 * dump reaches users unchanged.
 *
 * ApiClient is the JSON client every repository calls. Each request resolves the base URL from the
 * saved api_base_url through ApiEndpointResolver, sends the access token from TokenVault as a
 * bearer token, and, on a 401, renews the tokens once with the refresh token and repeats the
 * request. A 423 (account locked until its profile is completed) raises accountLocked. Failures
 * surface as ApiException (HTTP status) or ApiNetworkException (transport).
 */
package com.pelbevex.erp.core.network

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.SettingsRepository
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(
    private val settings: SettingsRepository,
    private val tokens: TokenVault,
    private val device: DeviceIdentity,
    private val endpointResolver: ApiEndpointResolver,
) {
    /** True once the server answered 423; cleared by a completed account profile or sign-out. */
    val accountLocked = MutableStateFlow(false)
    private val refreshGate = Mutex()

    suspend fun get(path: String, authenticated: Boolean = true): ApiResult =
        send("GET", path, null, authenticated).let { ApiResult(it.status, jsonObject(it.text())) }

    suspend fun getArray(path: String, authenticated: Boolean = true): ApiArrayResult =
        send("GET", path, null, authenticated).let { ApiArrayResult(it.status, jsonArray(it.text())) }

    suspend fun getBytes(path: String, authenticated: Boolean = true): ByteArray =
        send("GET", path, null, authenticated).bytes

    suspend fun post(path: String, body: JSONObject, authenticated: Boolean = true): ApiResult =
        execute("POST", path, body, authenticated)

    suspend fun postWithReadTimeout(
        path: String,
        json: JSONObject,
        readTimeoutMs: Int,
        authenticated: Boolean = true,
    ): ApiResult = send("POST", path, jsonPayload(json), authenticated, readTimeoutMs)
        .let { ApiResult(it.status, jsonObject(it.text())) }

    suspend fun put(path: String, body: JSONObject, authenticated: Boolean = true): ApiResult =
        execute("PUT", path, body, authenticated)

    suspend fun delete(path: String, authenticated: Boolean = true): ApiResult =
        execute("DELETE", path, null, authenticated)

    suspend fun patchJson(path: String, body: JSONObject): ApiResult = execute("PATCH", path, body)

    suspend fun request(path: String, method: String = "POST", body: JSONObject? = null): ApiResult =
        execute(method, path, body)

    suspend fun execute(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean = true,
    ): ApiResult = send(method.uppercase(), path, body?.let(::jsonPayload), authenticated)
        .let { ApiResult(it.status, jsonObject(it.text())) }

    /** Sends one form-data part (for example a file) as multipart/form-data. */
    suspend fun postMultipart(path: String, part: MultipartBody.Part): ApiResult {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build()
        val bytes = Buffer().also { multipart.writeTo(it) }.readByteArray()
        val payload = Payload(multipart.contentType().toString(), bytes)
        return send("POST", path, payload, true, UPLOAD_READ_TIMEOUT_MS)
            .let { ApiResult(it.status, jsonObject(it.text())) }
    }

    /** Calls a named server function with a JSON argument. */
    suspend fun invokeFunction(name: String, body: JSONObject): ApiResult =
        post("/api/v1/functions/$name", body)

    /** Streams [path] (or an absolute URL) into [target], reporting bytes done and the total (-1 if unknown). */
    suspend fun downloadTo(
        path: String,
        target: File,
        authenticated: Boolean = true,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        val call = call("GET", path, null, authenticated, DOWNLOAD_READ_TIMEOUT_MS)
        runInterruptible(Dispatchers.IO) {
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) checked(Response(response.code, response.body?.bytes() ?: ByteArray(0)))
                    val body = response.body ?: throw IOException("empty body")
                    val total = body.contentLength()
                    target.parentFile?.mkdirs()
                    val partial = File(target.parentFile, target.name + ".part")
                    body.byteStream().use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                onProgress(done, total)
                            }
                        }
                    }
                    if (!partial.renameTo(target)) { partial.copyTo(target, overwrite = true); partial.delete() }
                }
            } catch (error: IOException) {
                throw ApiNetworkException(humanNetworkMessage(error), error)
            }
        }
    }

    private class Payload(val contentType: String, val bytes: ByteArray)

    private class Response(val status: Int, val bytes: ByteArray) {
        fun text(): String = String(bytes, Charsets.UTF_8)
    }

    private fun jsonPayload(body: JSONObject) =
        Payload("application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun jsonObject(text: String): JSONObject {
        val clean = text.trim()
        if (clean.isEmpty()) return JSONObject()
        return if (clean.startsWith("[")) JSONObject().put("items", JSONArray(clean)) else JSONObject(clean)
    }

    private fun jsonArray(text: String): JSONArray {
        val clean = text.trim()
        if (clean.isEmpty()) return JSONArray()
        return if (clean.startsWith("{")) JSONObject(clean).optJSONArray("items") ?: JSONArray() else JSONArray(clean)
    }

    private suspend fun send(
        method: String,
        path: String,
        payload: Payload?,
        authenticated: Boolean,
        readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    ): Response {
        val usedToken = if (authenticated) tokens.accessToken() else null
        val first = exchange(method, path, payload, authenticated, readTimeoutMs)
        if (first.status == 401 && authenticated && refreshTokens(usedToken)) {
            return checked(exchange(method, path, payload, authenticated, readTimeoutMs))
        }
        return checked(first)
    }

    private fun checked(response: Response): Response {
        if (response.status in 200..299) return response
        if (response.status == 423) accountLocked.value = true
        val raw = response.text()
        val message = runCatching {
            val json = JSONObject(raw)
            json.optString("message").ifBlank { json.optString("error") }.ifBlank { json.optString("code") }
        }.getOrNull()?.ifBlank { null } ?: raw.ifBlank { "HTTP ${response.status}" }
        throw ApiException(response.status, message)
    }

    private suspend fun exchange(
        method: String,
        path: String,
        payload: Payload?,
        authenticated: Boolean,
        readTimeoutMs: Int,
    ): Response {
        val call = call(method, path, payload, authenticated, readTimeoutMs)
        return runInterruptible(Dispatchers.IO) {
            try {
                call.execute().use { Response(it.code, it.body?.bytes() ?: ByteArray(0)) }
            } catch (error: IOException) {
                throw ApiNetworkException(humanNetworkMessage(error), error)
            }
        }
    }

    /**
     * Builds the call against the resolved base. The HTTPS socket factory and hostname verifier
     * are the process defaults, so the policy LanTls installs applies here too.
     */
    private suspend fun call(
        method: String,
        path: String,
        payload: Payload?,
        authenticated: Boolean,
        readTimeoutMs: Int,
    ): Call {
        val base = endpointResolver.resolveForRequest(settings.baseUrl()).trimEnd('/')
        val token = if (authenticated) {
            tokens.accessToken()?.takeIf { it.isNotBlank() } ?: throw ApiException(401, "الجلسة غير متاحة")
        } else null
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path
        else base + if (path.startsWith("/")) path else "/$path"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-PELBEVEX-Client", "PELBEVEX-ERP-Android")
            .header("X-PELBEVEX-Device-Id", device.deviceId)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, payload?.let { it.bytes.toRequestBody(it.contentType.toMediaType()) }
                ?: if (method == "POST" || method == "PUT" || method == "PATCH") ByteArray(0).toRequestBody() else null)
            .build()
        return http.newBuilder()
            .connectTimeout(if (EndpointPolicy.isLanUrl(base)) 2_500L else 12_000L, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
    }

    private val http: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()?.let { platform ->
            runCatching { builder.sslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory(), platform) }
        }
        builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build()
    }

    /**
     * Renews the token pair with the stored refresh token. Returns true when the vault now holds
     * an access token other than [rejected], including one another request renewed meanwhile.
     */
    private suspend fun refreshTokens(rejected: String?): Boolean = refreshGate.withLock {
        val current = tokens.accessToken()
        if (current != null && current != rejected) return@withLock true
        val refresh = tokens.refreshToken()?.takeIf { it.isNotBlank() } ?: return@withLock false
        val body = JSONObject().put("refreshToken", refresh).put("deviceId", device.deviceId)
        val answer = runCatching {
            exchange("POST", "/api/v1/auth/refresh", jsonPayload(body), false, DEFAULT_READ_TIMEOUT_MS)
        }.getOrNull() ?: return@withLock false
        if (answer.status !in 200..299) return@withLock false
        val json = runCatching { JSONObject(answer.text()) }.getOrNull() ?: return@withLock false
        val access = json.optString("accessToken").takeIf { it.isNotBlank() } ?: return@withLock false
        tokens.save(access, json.optString("refreshToken").takeIf { it.isNotBlank() } ?: refresh)
        true
    }

    private companion object {
        const val DEFAULT_READ_TIMEOUT_MS = 30_000
        const val UPLOAD_READ_TIMEOUT_MS = 120_000
        const val DOWNLOAD_READ_TIMEOUT_MS = 60_000
    }
}

/** Maps a transport failure to a short Arabic message. */
fun humanNetworkMessage(error: Throwable): String = when (error) {
    is java.net.SocketTimeoutException -> "الخادم تأخر في الرد. حاول مرة أخرى."
    is java.net.UnknownHostException -> "الخادم غير متصل حاليًا."
    is java.net.ConnectException, is java.net.NoRouteToHostException -> "الخادم غير متصل حاليًا."
    is javax.net.ssl.SSLException -> "تعذر إنشاء اتصال آمن بالخادم."
    else -> "الخادم غير متصل حاليًا."
}

/**
 * Maps an empty, HTML, bare "HTTP nnn" or "error code:" message to a short
 * Arabic message for the status. Any other text is passed through trimmed.
 */
fun humanHttpMessage(status: Int, raw: String): String {
    val clean = raw.trim()
    // For example, "HTTP 503" matches the regex, so status 503 selects the offline message.
    val isStatusDump = clean.isEmpty() ||
        Regex("""^HTTP \d{3}$""").matches(clean) ||
        clean.startsWith("<") ||
        clean.startsWith("error code:", ignoreCase = true)
    if (!isStatusDump) return clean
    // Explicit codes are checked before the 500..599 range, so 504 gets the timeout text and only
    // unlisted 5xx codes such as 500 get the generic server error.
    return when (status) {
        0 -> "الخادم غير متصل حاليًا."
        401 -> "انتهت الجلسة؛ سجّل الدخول من جديد."
        403 -> "ليست لديك صلاحية لهذه الصفحة."
        404 -> "هذه الخدمة غير متاحة على الخادم الآن."
        408, 504, 522, 524 -> "الخادم تأخر في الرد. حاول مرة أخرى."
        423 -> "الاشتراك موقوف."
        429 -> "طلبات كثيرة في وقت قصير. انتظر قليلًا ثم حاول."
        502, 503, 520, 521, 523, 525, 526, 530 -> "الخادم غير متصل حاليًا."
        in 500..599 -> "حدث خطأ في الخادم. حاول بعد قليل."
        else -> "تعذر إكمال الطلب (الرمز $status)."
    }
}
