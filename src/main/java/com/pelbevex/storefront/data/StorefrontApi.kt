/*
 * Wraps the storefront's JSON HTTP endpoints as suspend functions. Each public method builds a
 * path with storePath, may serialize a JSONObject body, and hands both to request, which takes a
 * base URL from the endpoint resolver and calls execute. execute performs one blocking
 * HttpURLConnection exchange and either returns the raw response text or throws ApiHttpException
 * for a non-2xx status; the caller then parses that text with a model's fromJson. Store sessions
 * travel in a custom header, erpSession's access token as a Bearer header, and order-scoped calls
 * carry the order token in the query string.
 */
/*
 * Extension calls on StorefrontApi send a product review and a customer's delivery location as
 * JSON bodies on the IO dispatcher. Each call parses the reply into a model object. A helper turns
 * cart lines into a JSON array.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.CustomerAccount
import com.pelbevex.storefront.model.CustomerCheckout
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.CustomerSession
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreCouponCheck
import com.pelbevex.storefront.model.StoreCourierRatingResult
import com.pelbevex.storefront.model.StoreCustomerContact
import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import com.pelbevex.storefront.model.StoreDeliveryTracking
import com.pelbevex.storefront.model.StoreMessage
import com.pelbevex.storefront.model.StoreOrderReceipt
import com.pelbevex.storefront.model.StoreOrderReturns
import com.pelbevex.storefront.model.StoreProductQuestions
import com.pelbevex.storefront.model.StoreProductReviews
import com.pelbevex.storefront.model.StoreSupportTicket
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; storeSlug is fixed at construction and prefixes every store-scoped path,
 * while the base URL is asked of endpointResolver on every request, and all network methods run on
 * Dispatchers.IO so they may be called from the main thread.
 */
class StorefrontApi(
    private val endpointResolver: StoreApiEndpointResolver,
    private val storeSlug: String,
) {
    /**
     * storePath() with no suffix yields the store root, e.g. slug "main" gives
     * /api/v1/storefront/main.
     */
    suspend fun bootstrap(): StoreBootstrap = withContext(Dispatchers.IO) {
        StoreBootstrap.fromJson(JSONObject(request("GET", storePath())))
    }

    /**
     * Unlike bootstrap, the store is chosen by application id, so storeSlug is not part of the
     * path.
     */
    suspend fun bootstrapForApp(applicationId: String): StoreBootstrap = withContext(Dispatchers.IO) {
        StoreBootstrap.fromJson(JSONObject(request("GET", "/api/v1/storefront/app/${encode(applicationId)}")))
    }

    /**
     * Same as bootstrapForApp but keyed by tenant id, URL-encoded into the path segment.
     */
    suspend fun bootstrapForTenant(tenantId: String): StoreBootstrap = withContext(Dispatchers.IO) {
        StoreBootstrap.fromJson(JSONObject(request("GET", "/api/v1/storefront/tenant/${encode(tenantId)}")))
    }

    suspend fun presentationStamp(tenantId: String = ""): String = withContext(Dispatchers.IO) {
        val value = JSONObject(request("GET", "/api/v1/storefront/presentation-stamp?tenantId=${encode(tenantId)}"))
        // When the field is absent the result is the string "0" rather than an exception.
        value.optString("updatedUtcTicks", "0")
    }

    suspend fun register(
        fullName: String,
        email: String,
        phone: String,
        password: String,
        deviceId: String,
    ): CustomerSession = withContext(Dispatchers.IO) {
        // Name, email and phone are trimmed but the password is sent exactly as typed, so leading
        // or trailing spaces stay part of it.
        val body = JSONObject()
            .put("fullName", fullName.trim())
            .put("email", email.trim())
            .put("phone", phone.trim())
            .put("password", password)
            .put("deviceId", deviceId)
        // No session header is sent; the returned CustomerSession supplies the sessionToken that
        // later calls pass.
        CustomerSession.fromJson(JSONObject(request("POST", storePath("/customers/register"), body.toString())))
    }

    suspend fun login(
        identifier: String,
        password: String,
        deviceId: String,
    ): CustomerSession = withContext(Dispatchers.IO) {
        // Only the identifier is trimmed; the password is left untouched as in register.
        val body = JSONObject()
            .put("identifier", identifier.trim())
            .put("password", password)
            .put("deviceId", deviceId)
        CustomerSession.fromJson(JSONObject(request("POST", storePath("/customers/login"), body.toString())))
    }

    suspend fun erpSession(accessToken: String, deviceId: String): CustomerSession = withContext(Dispatchers.IO) {
        val body = JSONObject().put("deviceId", deviceId)
        // The access token goes in the Authorization Bearer header, not the store session header,
        // and is exchanged for a CustomerSession.
        CustomerSession.fromJson(JSONObject(request("POST", storePath("/erp-session"), body.toString(), bearer = accessToken)))
    }

    suspend fun changePassword(
        sessionToken: String,
        current: String,
        replacement: String,
        confirmation: String,
    ): Unit = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("currentPassword", current)
            .put("newPassword", replacement)
            .put("confirmPassword", confirmation)
        // The response text is discarded; success means no exception, while any non-2xx reply is
        // thrown as ApiHttpException carrying the server's message.
        request("PUT", storePath("/account/password"), body.toString(), sessionToken)
    }

    suspend fun me(sessionToken: String): CustomerAccount = withContext(Dispatchers.IO) {
        // A 401 or 403 reply is thrown as ApiHttpException, which isAuthenticationFailure
        // recognizes.
        CustomerAccount.fromJson(JSONObject(request("GET", storePath("/account/me"), sessionToken = sessionToken)))
    }

    suspend fun contact(sessionToken: String): StoreCustomerContact = withContext(Dispatchers.IO) {
        StoreCustomerContact.fromJson(JSONObject(request("GET", storePath("/account/contact"), sessionToken = sessionToken)))
    }

    suspend fun saveContact(sessionToken: String, contact: StoreCustomerContact): StoreCustomerContact =
        withContext(Dispatchers.IO) {
            // The whole contact is sent via toJson, and the result is parsed from the response
            // rather than echoing the argument.
            val body = contact.toJson()
            StoreCustomerContact.fromJson(
                JSONObject(request("PUT", storePath("/account/contact"), body.toString(), sessionToken)),
            )
        }

    suspend fun verifyContact(sessionToken: String, code: String): StoreCustomerContact =
        withContext(Dispatchers.IO) {
            // The code is trimmed so pasted whitespace is not sent.
            val body = JSONObject().put("code", code.trim())
            StoreCustomerContact.fromJson(
                JSONObject(request("POST", storePath("/account/contact/verify"), body.toString(), sessionToken)),
            )
        }

    suspend fun orders(sessionToken: String): List<CustomerOrder> = withContext(Dispatchers.IO) {
        // The endpoint replies with a top-level JSON array; a reply that is an object makes the
        // JSONArray constructor throw.
        val array = JSONArray(request("GET", storePath("/account/orders"), sessionToken = sessionToken))
        // Built by index, so server order is kept and an empty array gives an empty list.
        List(array.length()) { array.getJSONObject(it).let(CustomerOrder::fromJson) }
    }

    suspend fun checkout(
        customer: CustomerCheckout,
        cart: List<CartLine>,
        sessionToken: String,
    ): StoreOrderReceipt = withContext(Dispatchers.IO) {
        // put mutates and returns the same object, so lines is added to the customer's own JSON as
        // a top-level field.
        val body = customer.toJson()
            .put("lines", JSONArray(cart.map { it.toJson() }))
        StoreOrderReceipt.fromJson(JSONObject(request("POST", storePath("/checkout"), body.toString(), sessionToken)))
    }

    suspend fun checkCoupon(code: String, cart: List<CartLine>): StoreCouponCheck =
        withContext(Dispatchers.IO) {
            // Cart lines use the same toJson serialization as checkout; no session header is sent.
            val body = JSONObject()
                .put("code", code.trim())
                .put("lines", JSONArray(cart.map { it.toJson() }))
            StoreCouponCheck.fromJson(JSONObject(request("POST", storePath("/coupons/check"), body.toString())))
        }

    suspend fun track(orderNo: String, token: String): Pair<String, Double> = withContext(Dispatchers.IO) {
        // Order number and token are both URL-encoded, into the path and the query, and no session
        // header is sent.
        val json = JSONObject(
            request("GET", storePath("/orders/${encode(orderNo)}?token=${encode(token)}")),
        )
        // Missing fields fall back to a fixed status text and a total of 0.0, so an incomplete
        // object does not throw; only non-JSON or HTTP errors do.
        json.optString("status", "قيد المعالجة") to json.optDouble("total", 0.0)
    }

    suspend fun deliveryTracking(orderNo: String, token: String): StoreDeliveryTracking =
        withContext(Dispatchers.IO) {
            // Same order-token scheme as track, but returns the full delivery model.
            StoreDeliveryTracking.fromJson(
                JSONObject(
                    request("GET", storePath("/orders/${encode(orderNo)}/delivery?token=${encode(token)}")),
                ),
            )
        }

    suspend fun deliveryChat(orderNo: String, token: String): List<StoreDeliveryChatMessage> =
        withContext(Dispatchers.IO) {
            val array = JSONArray(
                request("GET", storePath("/orders/${encode(orderNo)}/delivery/chat?token=${encode(token)}")),
            )
            // An empty array yields an empty list.
            List(array.length()) { index -> StoreDeliveryChatMessage.fromJson(array.getJSONObject(index)) }
        }

    suspend fun sendDeliveryMessage(
        orderNo: String,
        token: String,
        message: String,
    ): StoreDeliveryChatMessage = withContext(Dispatchers.IO) {
        val body = JSONObject().put("message", message.trim())
        // Returns the stored message as parsed from the server reply, not the local text.
        StoreDeliveryChatMessage.fromJson(
            JSONObject(
                request(
                    "POST",
                    storePath("/orders/${encode(orderNo)}/delivery/chat?token=${encode(token)}"),
                    body.toString(),
                ),
            ),
        )
    }

    suspend fun updateCustomerLocation(
        orderNo: String,
        token: String,
        latitude: Double,
        longitude: Double,
    ): StoreDeliveryTracking = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("latitude", latitude)
            .put("longitude", longitude)
        // Returns the refreshed tracking, so one call both reports the coordinates and reloads
        // delivery state.
        StoreDeliveryTracking.fromJson(
            JSONObject(
                request(
                    "POST",
                    storePath("/orders/${encode(orderNo)}/delivery/location?token=${encode(token)}"),
                    body.toString(),
                ),
            ),
        )
    }

    suspend fun rateCourier(
        orderNo: String,
        token: String,
        rating: Int,
        comment: String,
    ): StoreCourierRatingResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("rating", rating)
            .put("comment", comment.trim())
        // Authorized by the order token alone; no session header is sent.
        StoreCourierRatingResult.fromJson(
            JSONObject(
                request(
                    "POST",
                    storePath("/orders/${encode(orderNo)}/delivery/rating?token=${encode(token)}"),
                    body.toString(),
                ),
            ),
        )
    }

    suspend fun productReviews(productCode: String): StoreProductReviews = withContext(Dispatchers.IO) {
        // Reviews are read without a session, while submitProductReview sends one.
        StoreProductReviews.fromJson(
            JSONObject(request("GET", storePath("/products/${encode(productCode)}/reviews"))),
        )
    }

    suspend fun submitProductReview(
        productCode: String,
        rating: Int,
        comment: String,
        sessionToken: String,
    ): StoreProductReviews = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("rating", rating)
            .put("comment", comment.trim())
        // The POST reply is parsed as the whole review set, so the caller can replace its list in
        // one step.
        StoreProductReviews.fromJson(
            JSONObject(
                request("POST", storePath("/products/${encode(productCode)}/reviews"), body.toString(), sessionToken),
            ),
        )
    }

    suspend fun productQuestions(productCode: String): StoreProductQuestions = withContext(Dispatchers.IO) {
        // Read without a session, like productReviews.
        StoreProductQuestions.fromJson(
            JSONObject(request("GET", storePath("/products/${encode(productCode)}/questions"))),
        )
    }

    suspend fun askProductQuestion(
        productCode: String,
        question: String,
        sessionToken: String,
    ): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("question", question.trim())
        val response = JSONObject(
            request("POST", storePath("/products/${encode(productCode)}/questions"), body.toString(), sessionToken),
        )
        // Only the message text is returned; without that field optString yields an empty string.
        response.optString("message")
    }

    suspend fun orderReturns(orderNo: String, token: String): StoreOrderReturns =
        withContext(Dispatchers.IO) {
            // Authorized by the order token in the query, as in the delivery calls.
            StoreOrderReturns.fromJson(
                JSONObject(request("GET", storePath("/orders/${encode(orderNo)}/returns?token=${encode(token)}"))),
            )
        }

    /**
     * Each Triple is productCode, unit and quantity, in that order, as mapped into the lines
     * objects below.
     */
    suspend fun requestReturn(
        orderNo: String,
        token: String,
        lines: List<Triple<String, String, Double>>,
        reason: String,
        note: String,
    ): StoreOrderReturns = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("reason", reason.trim())
            .put("note", note.trim())
        val path = storePath("/orders/${encode(orderNo)}/returns?token=${encode(token)}")
        // For example Triple("P1", "box", 2.0) becomes
        // {"productCode":"P1","unit":"box","quantity":2.0}.
        body.put(
            "lines",
            JSONArray(
                lines.map { line ->
                    JSONObject()
                        .put("productCode", line.first)
                        .put("unit", line.second)
                        .put("quantity", line.third)
                },
            ),
        )
        // The order token in the path is the only authorization sent; there is no session header.
        StoreOrderReturns.fromJson(JSONObject(request("POST", path, body.toString())))
    }

    suspend fun sendSupportTicket(
        kind: String,
        orderNo: String,
        message: String,
        contactName: String,
        contact: String,
        deviceId: String,
        sessionToken: String,
    ): StoreSupportTicket = withContext(Dispatchers.IO) {
        // kind and deviceId are sent untrimmed and the free-text fields trimmed; a blank
        // sessionToken simply leaves out the session header in execute.
        val body = JSONObject()
            .put("kind", kind)
            .put("orderNo", orderNo.trim())
            .put("message", message.trim())
            .put("contactName", contactName.trim())
            .put("contact", contact.trim())
            .put("deviceId", deviceId)
        StoreSupportTicket.fromJson(
            JSONObject(request("POST", storePath("/support/tickets"), body.toString(), sessionToken)),
        )
    }

    suspend fun supportTickets(deviceId: String, sessionToken: String?): List<StoreSupportTicket> =
        withContext(Dispatchers.IO) {
            val array = JSONArray(
                request("GET", storePath("/support/tickets?deviceId=${encode(deviceId)}"), sessionToken = sessionToken?.takeIf { it.isNotBlank() }),
            )
            List(array.length()) { index -> StoreSupportTicket.fromJson(array.getJSONObject(index)) }
        }

    suspend fun storeMessages(sessionToken: String?, city: String): List<StoreMessage> =
        withContext(Dispatchers.IO) {
            val array = JSONArray(
                request("GET", storePath("/messages?city=${encode(city.trim())}"), sessionToken = sessionToken?.takeIf { it.isNotBlank() }),
            )
            List(array.length()) { index -> StoreMessage.fromJson(array.getJSONObject(index)) }
        }

    suspend fun askAi(
        message: String,
        history: List<Pair<Boolean, String>>,
        viewed: List<String>,
        favorites: List<String>,
        cart: List<String>,
        searches: List<String>,
        deviceId: String,
        sessionToken: String,
    ): Pair<String, List<String>> = withContext(Dispatchers.IO) {
        // The chat message goes with browsing context lists and earlier turns; the result pairs
        // the reply text with the productCodes from the response.
        val body = JSONObject()
            .put("message", message.trim())
            .put("deviceId", deviceId)
            .put("viewed", JSONArray(viewed))
            .put("favorites", JSONArray(favorites))
            .put("cart", JSONArray(cart))
            .put("searches", JSONArray(searches))
        // Each history pair maps true to role user and false to assistant, e.g. (true, "hi")
        // becomes {"role":"user","text":"hi"}.
        body.put(
            "history",
            JSONArray(
                history.map { (fromUser, text) ->
                    JSONObject()
                        .put("role", if (fromUser) "user" else "assistant")
                        .put("text", text)
                },
            ),
        )
        val json = JSONObject(request("POST", storePath("/assistant"), body.toString(), sessionToken))
        // A missing productCodes array is treated as empty, giving an empty list rather than null.
        val codes = json.optJSONArray("productCodes") ?: JSONArray()
        json.optString("reply") to List(codes.length()) { index -> codes.optString(index) }
    }

    /**
     * The response text is ignored; only a thrown exception tells the caller the report failed.
     */
    suspend fun sponsoredEvent(codes: List<String>, kind: String) {
        // An empty list returns before switching dispatcher, so no request is made.
        if (codes.isEmpty()) return
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("kind", kind)
                .put("productCodes", JSONArray(codes))
            request("POST", storePath("/sponsored/events"), body.toString())
        }
    }

    /**
     * Suffixes carry their own leading slash and may include a query string, e.g. slug "main" and
     * "/checkout" give /api/v1/storefront/main/checkout.
     */
    internal fun storePath(suffix: String = ""): String =
        "/api/v1/storefront/${encode(storeSlug)}$suffix"

    /**
     * Single entry for all calls; returns the raw body text of a 2xx reply.
     */
    internal fun request(
        method: String,
        path: String,
        body: String? = null,
        sessionToken: String? = null,
        bearer: String? = null,
    ): String {
        // Resolved per call, so a change made by the resolver applies from the next request on.
        val resolvedBaseUrl = endpointResolver.resolve()
        // Only IOException triggers the retry, resending the same body; ApiHttpException is a
        // RuntimeException, so an HTTP error status reaches the caller directly, and an
        // IOException from the second attempt propagates unchanged. A POST whose reply timed out
        // may already have been carried out by the server, so that timeout is not retried.
        return try {
            execute(resolvedBaseUrl, method, path, body, sessionToken, bearer)
        } catch (error: IOException) {
            if (method == "POST" && error is SocketTimeoutException && error.message?.contains("connect", ignoreCase = true) != true) throw error
            // Retry once against the endpoint the resolver falls back to.
            val recoveredBaseUrl = endpointResolver.recoverAfterFailure(resolvedBaseUrl)
            // recoverAfterFailure receives the base URL that failed and returns the one used for
            // the second attempt.
            execute(recoveredBaseUrl, method, path, body, sessionToken, bearer)
        }
    }

    private fun execute(
        baseUrl: String,
        method: String,
        path: String,
        body: String?,
        sessionToken: String?,
        bearer: String? = null,
    ): String {
        val connection = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            // Local network hosts get a shorter connect timeout.
            connection.connectTimeout = if (baseUrl.startsWith("http://192.168.") || baseUrl.startsWith("http://10.")) 4_000 else 12_000
            // The 30 second read timeout applies to every host, unlike the connect timeout.
            connection.readTimeout = 30_000
            // Every request asks for JSON in Arabic and identifies the client with a fixed header.
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", "ar")
            connection.setRequestProperty("X-PELBEVEX-Client", "PELBEVEX-Store-Android")
            // Added only for a non-blank token, so callers may pass empty strings for anonymous
            // calls.
            if (!sessionToken.isNullOrBlank()) {
                connection.setRequestProperty("X-PELBEVEX-Store-Session", sessionToken)
            }
            if (!bearer.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $bearer")
            }
            // GET calls pass a null body and never open an output stream; a body is always written
            // as UTF-8 JSON.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null on an error without a body, so the safe calls and orEmpty
            // give an empty string.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                // runCatching covers bodies that are empty or not JSON, falling back to a blank
                // message.
                val serverMessage = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
                // Without a usable server message, a fixed text ending in the status code is used,
                // e.g. a 500 reply ends with (500).
                val safeMessage = serverMessage.ifBlank { "تعذر الاتصال بالمتجر ($statusCode)" }
                throw ApiHttpException(statusCode, safeMessage)
            }
            return text
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect()
        }
    }


    /**
     * Only ApiHttpException with status 401 or 403 counts; IOExceptions and other statuses give
     * false.
     */
    fun isAuthenticationFailure(error: Throwable): Boolean =
        error is ApiHttpException && error.statusCode in setOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN)

    /**
     * True for transport errors, including the SocketTimeoutException raised by execute's
     * timeouts, which is an IOException subclass.
     */
    fun isNetworkFailure(error: Throwable): Boolean = error is IOException

    /**
     * Form-style UTF-8 encoding, so a space becomes + and / becomes %2F, keeping each value inside
     * one path segment or query value.
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * The message is either the server's text or the fallback built in execute, and statusCode
     * lets isAuthenticationFailure classify it.
     */
    class ApiHttpException(val statusCode: Int, message: String) : RuntimeException(message)
}

/**
 * The comment is trimmed before sending, but rating goes as given. The session token is passed as
 * the bearer token rather than in the path.
 */
internal suspend fun StorefrontApi.submitProductReview(
    productCode: String,
    rating: Int,
    comment: String,
    sessionToken: String
): StoreProductReviews = withContext(Dispatchers.IO) {
    StoreProductReviews.fromJson(
        JSONObject(
            request(
                method = "POST",
                path = storePath("/products/${encode(productCode)}/reviews"),
                body = JSONObject()
                    .put("rating", rating)
                    .put("comment", comment.trim())
                    .toString(),
                bearer = sessionToken
            )
        )
    )
}

/**
 * Unlike the review call, the token travels as an encoded query parameter and no bearer token is
 * passed. The reply is read as delivery tracking.
 */
internal suspend fun StorefrontApi.updateCustomerLocation(
    orderNo: String,
    token: String,
    latitude: Double,
    longitude: Double
): StoreDeliveryTracking = withContext(Dispatchers.IO) {
    StoreDeliveryTracking.fromJson(
        JSONObject(
            request(
                method = "POST",
                path = storePath("/orders/${encode(orderNo)}/delivery/customer-location?token=${encode(token)}"),
                body = JSONObject()
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .toString()
            )
        )
    )
}

fun cartLinesJson(cart: List<CartLine>): JSONArray = JSONArray().apply {
    cart.forEach { line ->
        put(
            JSONObject()
                .put("productCode", line.product.code)
                .put("quantity", line.quantity)
                .apply {
                    // A blank variantId, such as one of spaces only, is left out, so that line
                    // carries just productCode and quantity.
                    if (line.product.variantId.isNotBlank()) put("variantId", line.product.variantId)
                }
        )
    }
}
