/*
 * Wraps the platform's subscriber and account-verification endpoints over an ApiClient, turning
 * JSON replies into PlatformSubscriber, SubscriberVerification, IssuedVerificationCode and
 * SubscriberPlan values. list is the main read path: it fetches subscriber rows, then the
 * verification registry, and joins them by lower-cased email so each subscriber carries a WhatsApp
 * phone and verified flag. Write calls build a small JSONObject body, put URL-encoded ids into the
 * path, and mostly return the server's "message" text. No state is kept between calls, and each
 * method takes the client it should use.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Subscribers data.
 *  - list           : GET  /api/v1/platform/subscribers
 *  - verifications  : account-verification registry (email → WhatsApp phone + verified)
 *  - status/plan    : POST /api/v1/platform/subscribers/{id}/status | PUT /subscription
 */
object PlatformSubscribers {

    /**
     * optString gives "" for a missing key, but a JSON null can come back as the literal text
     * "null"; both end up as "" here, so callers never see that word as data.
     */
    private fun text(o: JSONObject, k: String): String =
        o.optString(k).takeIf { it != "null" } ?: ""

    /**
     * URLEncoder encodes for form data, where a space becomes "+"; swapping it for "%20" suits a
     * path segment, so a tenant id "a b" becomes "a%20b".
     */
    private fun enc(v: String): String =
        URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    suspend fun list(api: ApiClient): List<PlatformSubscriber> {
        val rows = api.getArray("/api/v1/platform/subscribers").body
        // The registry only enriches the rows. If that request or its parsing throws, subscribers
        // still load with an empty map, which leaves whatsappPhone empty and accountVerified
        // false. A failure of the subscribers request itself still propagates.
        val verMap = runCatching { verifications(api) }.getOrDefault(emptyMap())
        return (0 until rows.length()).mapNotNull { i ->
            val o = rows.optJSONObject(i) ?: return@mapNotNull null
            val email = text(o, "email")
            val v = verMap[email.trim().lowercase(Locale.ROOT)]
            PlatformSubscriber(
                key = text(o, "key"),
                source = text(o, "source"),
                tenantId = text(o, "tenantId"),
                companyName = text(o, "companyName"),
                ownerName = text(o, "ownerName"),
                email = email,
                phone = text(o, "phone"),
                country = text(o, "country"),
                city = text(o, "city"),
                activity = text(o, "activity"),
                licenseStatus = text(o, "licenseStatus"),
                active = o.optBoolean("active"),
                users = o.optInt("users"),
                createdAt = text(o, "createdAt"),
                detailsCompleted = o.optBoolean("detailsCompleted"),
                platform = text(o, "platform"),
                plan = o.optJSONObject("subscription")?.let { SubscriberPlan.fromJson(it) },
                whatsapp = v?.phone ?: "",
                verified = v?.verified == true,
                closureKind = text(o, "closureKind"),
                closureBy = text(o, "closureBy"),
                closureApplied = o.optBoolean("closureApplied"),
                closureEffectiveAt = text(o, "closureEffectiveAt"),
                deleteAfter = text(o, "deleteAfter"),
                closureReason = text(o, "closureReason"),
            )
        }
    }

    suspend fun verifications(api: ApiClient): Map<String, SubscriberVerification> {
        val rows = api.getArray("/api/v1/platform/account-verifications").body
        val map = mutableMapOf<String, SubscriberVerification>()
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val email = text(o, "email").trim()
            if (email.isBlank()) continue
            // A later row with the same normalised email overwrites an earlier one, so the last
            // wins. The stored email keeps its original case, and only the key is lower-cased.
            map[email.lowercase(Locale.ROOT)] = SubscriberVerification(
                email = email,
                phone = text(o, "phone"),
                verified = o.optBoolean("verified"),
            )
        }
        return map
    }

    suspend fun setWhatsapp(api: ApiClient, email: String, phone: String): SubscriberVerification {
        // Only the phone is trimmed before sending; the email goes exactly as passed.
        val o = api.post(
            "/api/v1/platform/account-verifications/phone",
            JSONObject().put("email", email).put("phone", phone.trim()),
        ).body
        // The result comes from the server's reply, not the arguments, so missing fields become ""
        // and verified defaults to false.
        return SubscriberVerification(text(o, "email"), text(o, "phone"), o.optBoolean("verified"))
    }

    suspend fun markVerified(api: ApiClient, email: String, verified: Boolean): SubscriberVerification {
        val o = api.post(
            "/api/v1/platform/account-verifications/mark",
            JSONObject().put("email", email).put("verified", verified),
        ).body
        return SubscriberVerification(text(o, "email"), text(o, "phone"), o.optBoolean("verified"))
    }

    /** Ask the server to issue a new verification code for the email's account. */
    @Throws(JSONException::class)
    suspend fun issueCode(api: ApiClient, email: String): IssuedVerificationCode {
        val o = api.post(
            "/api/v1/platform/account-verifications/code",
            JSONObject().put("email", email),
        ).body
        return IssuedVerificationCode(text(o, "code"), text(o, "phone"), text(o, "fullName"))
    }

    suspend fun setActive(api: ApiClient, tenantId: String, active: Boolean) {
        // Nothing is read from the response.
        api.post("/api/v1/platform/subscribers/${enc(tenantId)}/status",
            JSONObject().put("active", active))
    }

    /** Save plan/billing; returns the plan from the server, or null when the body is empty. */
    suspend fun savePlan(api: ApiClient, tenantId: String, plan: SubscriberPlan): SubscriberPlan? {
        val o = api.put("/api/v1/platform/subscribers/${enc(tenantId)}/subscription", plan.toJson()).body
        // An empty object {} has length 0 and maps to null; any field present, even one fromJson
        // ignores, goes through fromJson.
        return if (o.length() == 0) null else SubscriberPlan.fromJson(o)
    }

    // ── Cancel flow ──
    // close the subscription, optionally scheduling deletion after the grace days
    suspend fun cancel(
        api: ApiClient, tenantId: String, reason: String, deleteLater: Boolean, graceDays: Int,
    ): String {
        // graceDays is sent even when deleteLater is false.
        val o = api.post(
            "/api/v1/platform/subscribers/${enc(tenantId)}/cancel",
            JSONObject()
                .put("reason", reason)
                .put("deleteLater", deleteLater)
                .put("graceDays", graceDays),
        ).body
        // Yields "" when the reply has no message, as do reopen, deleteForGood and the request
        // calls below.
        return text(o, "message")
    }

    // reopen a closed subscriber
    suspend fun reopen(api: ApiClient, tenantId: String): String {
        val o = api.post("/api/v1/platform/subscribers/${enc(tenantId)}/reopen", JSONObject()).body
        return text(o, "message")
    }

    // permanent delete; the server checks the confirm value
    suspend fun deleteForGood(api: ApiClient, tenantId: String, confirm: String, reason: String): String {
        val o = api.post(
            "/api/v1/platform/subscribers/${enc(tenantId)}/delete",
            JSONObject().put("confirm", confirm).put("reason", reason),
        ).body
        return text(o, "message")
    }

    suspend fun approveRequest(api: ApiClient, requestId: String): String {
        val o = api.post(
            "/api/v1/platform/subscribers/requests/${enc(requestId)}/approve", JSONObject(),
        ).body
        return text(o, "message")
    }

    suspend fun rejectRequest(api: ApiClient, requestId: String): String {
        val o = api.post(
            "/api/v1/platform/subscribers/requests/${enc(requestId)}/reject", JSONObject(),
        ).body
        return text(o, "message")
    }

    /** Normalize a phone for a wa.me link: digits only; strip 00; local 05-x → 966. */
    fun whatsappDigits(raw: String): String {
        var p = raw.filter { it.isDigit() }
        if (p.startsWith("00")) p = p.drop(2)
        // Only a ten-digit number starting with 05 is rewritten: "0501234567" loses its leading 0
        // and gains the prefix, giving "966501234567", while "050123" stays as is.
        if (p.startsWith("05") && p.length == 10) p = "966" + p.drop(1)
        return p
    }
}
