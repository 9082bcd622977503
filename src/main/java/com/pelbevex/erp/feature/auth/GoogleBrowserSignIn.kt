/*
 * Runs an OAuth authorization-code sign-in with PKCE in the device's browser and captures the
 * redirect on a small local HTTP listener. authorize creates a verifier, its SHA-256 challenge and
 * a random state, and opens a server socket on a system-chosen port. It then builds the
 * authorization URL, starts the wait service and opens the browser. awaitRedirect accepts
 * connections in a loop and hands each one to handle on its own coroutine; the first handler that
 * returns an Authorization or throws settles a shared CompletableDeferred. Whatever the outcome,
 * the app is brought back to the front, the socket is closed and the wait service is stopped, all
 * within a five-minute limit.
 */
package com.pelbevex.erp.feature.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens the normal system browser for sign-in and listens only on the loopback interface.
 */
object GoogleBrowserSignIn {

    /**
     * The caller receives the code together with the verifier and the redirect URI, because a PKCE
     * token exchange must send both alongside the code.
     */
    data class Authorization(
        val code: String,
        val codeVerifier: String,
        val redirectUri: String
    )

    /**
     * 5 * 60_000 = 300,000 ms. This limit covers the whole authorize call, including the time the
     * user spends in the browser; when it runs out, withTimeout throws
     * TimeoutCancellationException.
     */
    private const val TIMEOUT_MS = 5 * 60_000L

    /**
     * Starts a browser sign-in and returns the provider's authorization code.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun authorize(
        context: Context,
        clientId: String,
        nonce: String,
        scope: String = "openid email profile",
        offline: Boolean = false,
        endpoint: String = "https://accounts.google.com/o/oauth2/v2/auth"
    ): Authorization = withTimeout(TIMEOUT_MS) {
        // Socket work blocks, so it runs on IO. The outer timeout can still cancel it at the
        // suspending calls (withContext, first, await).
        withContext(Dispatchers.IO) {
            val random = SecureRandom()
            // 48 random bytes encode to 64 base64url characters without padding, which is inside
            // the 43 to 128 character range that PKCE allows for a verifier.
            val verifier = token(random, 48)
            // The challenge is the base64url form of the 32-byte SHA-256 digest of the verifier's
            // ASCII bytes, which gives 43 characters.
            val challenge = base64Url(
                java.security.MessageDigest.getInstance("SHA-256")
                    .digest(verifier.toByteArray(Charsets.US_ASCII))
            )
            // 32 random bytes give 43 characters. handle compares this value with the state
            // returned in the redirect and rejects any callback that does not match.
            val state = token(random, 32)
            // Listener on a free port of the loopback interface.
            val server = ServerSocket(0, 4, InetAddress.getByName("")).apply {
                // Because of the one-second timeout, accept throws SocketTimeoutException every
                // second, so the acceptor loop can check whether a result has arrived.
                soTimeout = 1_000
            }
            try {
                // Port 0 lets the system pick the port at bind time. The exact URI is returned in
                // Authorization because the token exchange must repeat it.
                val redirectUri = "http://127.0.0.1:${server.localPort}/"
                // Examples: offline=false gives "select_account"; offline=true with an endpoint
                // containing "google" gives "consent select_account"; offline=true with any other
                // endpoint gives "consent".
                val prompt = when {
                    !offline -> "select_account"
                    endpoint.contains("google") -> "consent select_account"
                    else -> "consent"
                }
                // linkedMapOf keeps insertion order, so the query lists these parameters in this
                // order, and any provider-specific extras come after them.
                val parameters = linkedMapOf(
                    "client_id" to clientId,
                    "redirect_uri" to redirectUri,
                    "response_type" to "code",
                    "scope" to scope,
                    "code_challenge" to challenge,
                    "code_challenge_method" to "",
                    "state" to state,
                    "nonce" to nonce,
                    "prompt" to prompt
                )
                // "google" is matched as a substring of the whole endpoint URL, not only of its
                // host.
                if (offline && endpoint.contains("google")) {
                    parameters["access_type"] = "offline"
                    parameters["include_granted_scopes"] = "true"
                }
                // Other providers are asked to return the result in the query string.
                if (!endpoint.contains("google")) {
                    parameters["response_mode"] = "query"
                }
                // URLEncoder form-encodes each key and value, so "openid email profile" becomes
                // "openid+email+profile".
                val query = parameters.entries.joinToString("&") { (key, value) ->
                    "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                }
                // "?" is appended directly, so the endpoint must not already carry a query string.
                val url = "$endpoint?$query"

                // Keep the process alive while the browser is in front, and wait briefly
                // for the wait service to reach the foreground.
                GoogleSignInWaitService.start(context.applicationContext)
                // Waits at most 2.5 s for the foreground flag to become true. On timeout the
                // result is null and sign-in continues anyway.
                withTimeoutOrNull(2_500) {
                    GoogleSignInWaitService.foreground.first { it }
                }

                withContext(Dispatchers.Main) { openSignInPage(context, url) }
                // The browser is sent to this intent URL after the callback, and it opens the
                // pelbevex scheme in this package.
                val appReturnUrl =
                    "intent://signin#Intent;scheme=pelbevex;package=${context.packageName};end"
                // Bring the app back whether or not the callback succeeded.
                try {
                    awaitRedirect(server, state, verifier, redirectUri, appReturnUrl)
                } finally {
                    // NonCancellable lets returnToApp run even when the wait ended through a
                    // timeout or because the caller cancelled.
                    withContext(NonCancellable + Dispatchers.Main) {
                        returnToApp(context)
                    }
                }
            } finally {
                // Closing the server also makes a blocked accept throw IOException, which ends the
                // acceptor loop if it is still running.
                runCatching { server.close() }
                GoogleSignInWaitService.stop(context.applicationContext)
            }
        }
    }

    // Starts the browser from the caller's Activity when there is one, otherwise in a new task.
    private fun openSignInPage(context: Context, url: String) {
        val activity = findActivity(context)
        // The SESSION extra, a null binder, marks the intent as a Custom Tabs request for browsers
        // that support the protocol; other browsers ignore these extras.
        val primary = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            putExtras(Bundle().apply {
                putBinder("android.support.customtabs.extra.SESSION", null)
            })
            // Share state off, page title shown.
            putExtra("android.support.customtabs.extra.SHARE_STATE", 2)
            putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
            putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2)

        }
        try {
            (activity ?: context).startActivity(if (activity == null) {
                primary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else primary)
            return
        } catch (_: ActivityNotFoundException) { }

        // This retry carries no Custom Tabs extras. If no app handles ACTION_VIEW either, Failed
        // propagates out of authorize after the cleanup blocks run.
        try {
            // Plain browser intent as a fallback.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: ActivityNotFoundException) {
            throw GoogleSignInClientException.Failed()
        }
    }

    // Brings the app's launcher activity back to the front.
    private fun returnToApp(context: Context) {
        // When the package has no launcher activity, the result is null and nothing is started.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // CLEAR_TOP together with SINGLE_TOP brings an existing launcher instance forward instead
        // of stacking a new one on top.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val activity = findActivity(context)
        if (activity == null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        // Best effort; a failure here must not undo the sign-in result.
        runCatching { (activity ?: context).startActivity(launch) }
    }

    /**
     * Follows baseContext through ContextWrapper layers until it finds an Activity or reaches a
     * context that is not a wrapper; tailrec turns the recursion into a loop.
     */
    private tailrec fun findActivity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }

    private suspend fun awaitRedirect(
        server: ServerSocket,
        expectedState: String,
        codeVerifier: String,
        redirectUri: String,
        appReturnUrl: String
    ): Authorization {
        // Every handler shares this deferred. After the first completion, later complete calls
        // return false, so only the first outcome counts.
        val deferred = CompletableDeferred<Authorization>()

        // With SupervisorJob, a failing child does not cancel the acceptor or the other handlers.
        val handlerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Cancelling this job does not interrupt a blocked accept. The loop ends when the deferred
        // completes, which is checked about once a second, or when closing the server makes accept
        // throw.
        val acceptor = handlerScope.launch {
            while (!deferred.isCompleted) {
                val socket = try {
                    server.accept()
                } catch (_: SocketTimeoutException) {
                    // 1s soTimeout — re-check isCompleted and loop
                    continue
                } catch (_: IOException) {
                    break                                      // socket closed externally
                }
                // parse and respond on an IO thread, never on the acceptor,
                // so a concurrent unauthenticated socket cannot block accept().
                handlerScope.launch {
                    // runCatching catches every exception from handle, including the state, error
                    // and missing-code failures. Those become the deferred's failure, and await
                    // rethrows it.
                    val result = runCatching {
                        handle(socket, expectedState, codeVerifier, redirectUri, appReturnUrl)
                    }
                    // A null result means the connection was ignored; the deferred stays open so
                    // later connections can still deliver the code.
                    result.getOrNull()?.let { deferred.complete(it) }
                    result.exceptionOrNull()?.let { deferred.completeExceptionally(it) }
                }
            }
        }

        return try {
            deferred.await()
        } finally {
            acceptor.cancel()
            handlerScope.cancel()
        }
    }

    /**
     * use closes the client socket on every return and every throw.
     */
    private fun handle(
        socket: Socket,
        expectedState: String,
        codeVerifier: String,
        redirectUri: String,
        appReturnUrl: String
    ): Authorization? = socket.use { client ->
        // Defense in depth; the server socket is bound to loopback.
        if (!client.inetAddress.isLoopbackAddress) return null

        // The peer has 4 s to send its first byte; after that check, reading the request line is
        // allowed 10 s.
        client.soTimeout = 4_000
        val stream = BufferedInputStream(client.getInputStream())
        // mark(1) followed by reset lets the peeked byte be read again by the line reader.
        stream.mark(1)
        val firstByte = runCatching { stream.read() }.getOrDefault(-1)
        // Ignore empty connections and TLS/SSL handshakes.
        if (firstByte == -1 || firstByte == 0x16 || firstByte == 0x80) return null
        stream.reset()

        client.soTimeout = 10_000
        val requestLine = runCatching {
            stream.bufferedReader(Charsets.US_ASCII).readLine()
        }.getOrNull()
        val output = client.getOutputStream()
        // Any other request, such as "GET /favicon.ico HTTP/1.1", gets a 404 and a null result,
        // and waiting continues.
        if (requestLine == null || requestLine.length > 16_000 || !requestLine.startsWith("GET /?")) {
            runCatching { respond(output, 404, "") }
            return null
        }

        // "GET /?code=a&state=b HTTP/1.1" yields "/?code=a&state=b". Without a space after index
        // 4, the target runs to the end of the line.
        val targetEnd = requestLine.lastIndexOf(' ')
        val target = requestLine.substring(4, if (targetEnd > 4) targetEnd else requestLine.length)
        val fields = parseQuery(target)
        // A missing state is compared as an empty value, so it never matches the 43-character
        // expected state.
        val stateMatches = MessageDigest.isEqual(
            expectedState.toByteArray(Charsets.UTF_8),
            (fields["state"] ?: "").toByteArray(Charsets.UTF_8)
        )

        // A mismatch is fatal: the page is sent first, then the throw fails the deferred and ends
        // the sign-in.
        if (!stateMatches) {
            respond(output, 400, page("تعذر التحقق من الجلسة", "أغلق هذه الصفحة وأعد المحاولة من PELBEVEX ERP.", appReturnUrl))
            throw IllegalStateException("فشل التحقق الأمني من جلسة Google. أعد المحاولة.")
        }
        // An error parameter from the provider is reported as a cancellation, after the browser
        // has been sent back to the app.
        if (!fields["error"].isNullOrBlank()) {
            redirectBack(output, appReturnUrl)
            throw GoogleSignInClientException.Cancelled()
        }
        val code = fields["code"]
        if (code.isNullOrBlank()) {
            respond(output, 400, page("لم يكتمل تسجيل الدخول", "أغلق هذه الصفحة وأعد المحاولة من PELBEVEX ERP.", appReturnUrl))
            throw IllegalStateException("لم يُعِد Google رمز تفويض صالحًا.")
        }
        // The authorization code is valid even if the browser-return page cannot load.
        runCatching { redirectBack(output, appReturnUrl) }
        Authorization(code, codeVerifier, redirectUri)
    }

    // Redirects the browser back to the app through the intent URL.
    private fun redirectBack(output: OutputStream, appReturnUrl: String) {
        // The body repeats the return link for browsers that do not follow the 302.
        val body = page("", "عد إلى تطبيق PELBEVEX ERP لإكمال الدخول.", appReturnUrl)
            .toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes, not characters; the Arabic text takes several bytes
        // per character.
        val header = "HTTP/1.1 302 Found\r\nLocation: $appReturnUrl\r\n" +
            "Content-Type: text/html; charset=utf-8\r\nCache-Control: no-store\r\n" +
            "Referrer-Policy: no-referrer\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.US_ASCII))
        output.write(body)
        output.flush()
    }

    private fun respond(output: OutputStream, status: Int, html: String) {
        val body = html.toByteArray(Charsets.UTF_8)
        // 400 maps to "Bad Request", and every status other than 200 and 400 maps to "Not Found",
        // for example 404.
        val reason = when (status) { 200 -> ""; 400 -> "Bad Request"; else -> "Not Found" }
        // With the CSP "default-src 'none'" plus inline styles, the page can apply its style block
        // but loads no other resources.
        val headers = "HTTP/1.1 $status $reason\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Cache-Control: no-store\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'\r\n" +
            "Referrer-Policy: no-referrer\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        output.write(headers.toByteArray(Charsets.US_ASCII))
        output.write(body)
        output.flush()
    }

    /**
     * title, message and the return URL all pass through html() before they are inserted into the
     * markup.
     */
    private fun page(title: String, message: String, appReturnUrl: String): String =
        "<!doctype html><html lang='ar' dir='rtl'><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
            "<title>PELBEVEX ERP</title><style>" +
            "body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;" +
            "background:#F7F6F2;font-family:system-ui,Tahoma,Arial,sans-serif;color:#1C1E21;padding:16px;box-sizing:border-box}" +
            "@media (prefers-color-scheme:dark){body{background:#1C1B1A;color:#F2F1EE}.card{background:#262523!important;border-color:#383733!important}p{color:#A9A7A1!important}}" +
            ".card{background:#fff;border:1px solid #E6E4DD;border-radius:16px;padding:32px 24px;" +
            "text-align:center;max-width:420px;width:100%}.mark{font-weight:700;color:#0D0D0D;margin-bottom:14px}" +
            "h1{font-size:21px;margin:0 0 10px}p{margin:0 0 20px;color:#6B6964;line-height:1.7}" +
            "a{display:inline-block;background:#0D0D0D;color:#fff;text-decoration:none;padding:12px 22px;border-radius:12px;font-weight:600}" +
            "</style></head><body><div class='card'><div class='mark'>PELBEVEX ERP</div>" +
            "<h1>" + html(title) + html(message) + "</p><a href='" + html(appReturnUrl) +
            "'>العودة إلى التطبيق</a></div></body></html>"

    /**
     * Quotes become character references, so a value cannot close the single-quoted href attribute
     * early.
     */
    private fun html(text: String) = text
        .replace("&", "").replace("<", "").replace(">", "")
        .replace("'", "&#39;").replace("\"", "&quot;")

    /**
     * Returns an empty map when there is no '?'. Only the first value of a repeated key is kept,
     * and pieces that do not split into two parts are dropped. URLDecoder turns '+' into a space
     * and throws IllegalArgumentException on a malformed escape; that exception fails the pending
     * sign-in through the handler's runCatching.
     */
    private fun parseQuery(target: String): Map<String, String> {
        val separator = target.indexOf('?')
        if (separator < 0) return emptyMap()
        val result = LinkedHashMap<String, String>()
        target.substring(separator + 1).split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .forEach { piece ->
                val parts = piece.split(*charArrayOf(), limit = 2)
                val key = URLDecoder.decode(parts[0], "UTF-8")
                if (parts.size == 2 && !result.containsKey(key)) {
                    result[key] = URLDecoder.decode(parts[1], "UTF-8")
                }
            }
        return result
    }

    /**
     * These flags produce base64url output: '-' and '_' instead of '+' and '/', no line breaks and
     * no '=' padding.
     */
    private fun base64Url(bytes: ByteArray): String = Base64.encodeToString(
        bytes,
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )

    /**
     * Each call draws new bytes; n bytes give ceil(4n/3) characters.
     */
    private fun token(random: SecureRandom, byteLength: Int): String {
        val bytes = ByteArray(byteLength)
        random.nextBytes(bytes)
        return base64Url(bytes)
    }
}
