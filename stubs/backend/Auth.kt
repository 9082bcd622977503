/*
 * Backend stand-in (stubs/backend): accounts and sessions. Sign-up with a code sent through the
 * stand-in's mail log, sign-in against a PBKDF2-hashed password, HS256 JWT access tokens carrying
 * the claims AuthRepository reads (sub, tenant_id, roles, permissions, iat, license_status),
 * rotating refresh tokens, revoke, password change and reset, profile, phone verification and the
 * subscription answer (no paid plan). Google and Microsoft sign-in are third-party services, not rebuilt:
 * the browser (PKCE) challenges and code exchanges are answered with a small consent stand-in
 * (/oauth/{provider}/authorize) that a test drives in the browser's place; the Google sheet is refused
 * as "not set up", so the app falls back to the browser.
 */
package com.pelbevex.stubs.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Auth(private val server: BackendServer) {
    private val random = SecureRandom()
    private val users get() = server.area("users")
    private val sessions get() = server.area("sessions")
    private val pending get() = server.area("pendingSignups")
    private val oauth get() = server.area("oauth")

    private val secret: ByteArray
        get() = server.root.optString("jwtSecret").ifBlank { BackendServer.newToken().also { server.root.put("jwtSecret", it) } }
            .toByteArray()

    fun register() = with(server) {
        route("POST", "/api/v1/auth/login") { call -> login(call) }
        route("POST", "/api/v1/auth/signup") { call -> signUp(call) }
        route("POST", "/api/v1/auth/refresh") { call -> refresh(call) }
        route("POST", "/api/v1/auth/revoke") { call ->
            val user = call.user
            val all = call.body.optBoolean("allDevices", false)
            val sessionId = claims(call.header("Authorization")).optString("sid")
            val revoked = sessions.keySet().toList().count { token ->
                val s = sessions.getJSONObject(token)
                val hit = s.str("userId") == user.str("id") && (all || s.str("sid") == sessionId)
                if (hit) sessions.remove(token)
                hit
            }
            ok("أُلغيت $revoked جلسة").put("revoked", revoked)
        }
        // The Google sheet's ID token comes from the device's Credential Manager, which is not rebuilt: refused as
        // "not set up", so the app falls back to the browser.
        for (path in listOf("google/challenge", "google")) {
            route("POST", "/api/v1/auth/$path") {
                JSONObject().put("succeeded", false).put("message", "الدخول بحساب خارجي غير مفعّل على هذا الخادم.")
            }
        }
        for ((provider, path) in listOf("google" to "google/desktop", "microsoft" to "outlook")) {
            route("POST", "/api/v1/auth/$path/challenge") {
                val nonce = BackendServer.newToken()
                oauth.put("nonce:$nonce", JSONObject().put("provider", provider).put("at", now()))
                ok("").put("clientId", "stand-in-$provider-client").put("nonce", nonce)
            }
            route("POST", "/api/v1/auth/$path") { call -> oauthSignIn(call, provider) }
        }
        // Stand-in of the provider's consent page (accounts.google.com / login.microsoftonline.com): the browser
        // brings the app's authorization request plus the account chosen (login_hint) and is sent back to the
        // app's loopback redirect with a one-time code bound to the PKCE challenge, nonce and redirect.
        route("GET", "/oauth/{provider}/authorize") { call ->
            val q = call.query
            val email = q["login_hint"].orEmpty().trim().lowercase()
            // Only response_type, login_hint and code_challenge are checked here, and the account
            // is taken straight from login_hint. Google's and Microsoft's authorize pages, unlike
            // this, also require a client_id they know, check the redirect_uri against that
            // client, and have the user sign in, treating login_hint only as a hint.
            if (q["response_type"] != "code" || email.isBlank() || q["code_challenge"].isNullOrBlank()) throw HttpError(400, "invalid_request")
            val code = BackendServer.newToken()
            oauth.put("code:$code", JSONObject().put("provider", call.param("provider")).put("email", email)
                .put("challenge", q["code_challenge"]).put("redirectUri", q["redirect_uri"]).put("nonce", q["nonce"]).put("at", now()))
            JSONObject().put("location", "${q["redirect_uri"]}?code=${java.net.URLEncoder.encode(code, "UTF-8")}&state=${java.net.URLEncoder.encode(q["state"].orEmpty(), "UTF-8")}")
        }
        route("GET", "/api/v1/auth/me") { call -> userJson(call.user) }
        route("GET", "/api/v1/auth/me/user") { call -> userJson(call.user) }
        route("GET", "/api/v1/auth/profile") { call -> profileJson(call.user) }
        route("PUT", "/api/v1/auth/profile") { call ->
            val user = call.user
            for (key in listOf("fullName", "phoneNumber", "countryIsoCode", "city", "companyName", "businessActivity")) {
                if (call.body.has(key)) user.put(key, call.body.optString(key).trim())
            }
            user.str("companyName").takeIf { it.isNotBlank() }?.let { name ->
                server.area("tenants").optJSONObject(user.str("tenantId"))?.put("companyName", name)
            }
            profileJson(user)
        }
        route("GET", "/api/v1/auth/subscription") { call ->
            // An account with no paid plan: the app's subscription gates stay as written.
            call.user
            JSONObject().put("set", false).put("subscription", JSONObject.NULL)
        }
        route("GET", "/api/v1/auth/verification") { call -> verificationJson(call.user, "") }
        route("POST", "/api/v1/auth/verification/phone") { call ->
            val user = call.user
            val phone = call.body.optString("phone").trim()
            if (phone.length < 7) throw HttpError(400, "رقم الجوال غير صالح.")
            val code = code()
            user.put("phone", phone).put("phoneVerified", false).put("phoneCode", code)
            server.send(phone, "PELBEVEX verification", "رمز التحقق: $code")
            verificationJson(user, "أرسلنا رمز التحقق إلى $phone")
        }
        route("POST", "/api/v1/auth/verification/verify") { call ->
            val user = call.user
            val code = call.body.optString("code").trim()
            if (user.str("phoneCode").isBlank() || code != user.str("phoneCode")) {
                verificationJson(user, "الرمز غير صحيح.")
            } else {
                user.put("phoneVerified", true).put("phoneVerifiedAt", now()).remove("phoneCode")
                verificationJson(user, "تم توثيق الحساب.")
            }
        }
        route("POST", "/api/v1/auth/password-reset/request") { call ->
            val identifier = call.body.optString("identifier").trim()
            findUser(identifier)?.let { user ->
                val code = code()
                user.put("resetCode", hash(code)).put("resetExpires", Instant.now().plus(Duration.ofMinutes(30)).toString())
                server.send(user.str("email"), "PELBEVEX password reset", "رمز الدخول المؤقت (صالح 30 دقيقة): $code")
            }
            // The same answer either way, so the call does not reveal which accounts exist.
            ok("إذا كان الحساب موجودًا، أرسلنا رمز دخول مؤقتًا إلى بريده.")
        }
        route("POST", "/api/v1/auth/password/change") { call ->
            val user = call.user
            val current = call.body.optString("currentPassword")
            val next = call.body.optString("newPassword")
            val error = when {
                !checkPassword(user, current) -> "كلمة المرور الحالية غير صحيحة."
                next != call.body.optString("confirmPassword") -> "كلمتا المرور غير متطابقتين."
                next.length < 8 -> "كلمة المرور الجديدة قصيرة (8 أحرف على الأقل)."
                else -> null
            }
            if (error != null) JSONObject().put("succeeded", false).put("error", error)
            else {
                user.put("password", hash(next))
                sessions.keySet().toList().filter { sessions.getJSONObject(it).str("userId") == user.str("id") }.forEach { sessions.remove(it) }
                ok("تم تغيير كلمة المرور. سجّل الدخول مجددًا.")
            }
        }
    }

    // ───── sign-in, sign-up, refresh ─────

    private fun login(call: Call): JSONObject {
        val user = findUser(call.body.optString("identifier").trim())
        val password = call.body.optString("password")
        val viaReset = user != null && checkPassword(JSONObject().put("password", user.str("resetCode")), password) &&
            Instant.parse(user.str("resetExpires").ifBlank { Instant.EPOCH.toString() }).isAfter(Instant.now())
        if (user == null || !(checkPassword(user, password) || viaReset)) {
            return JSONObject().put("succeeded", false).put("message", "البريد أو كلمة المرور غير صحيحة.")
        }
        if (viaReset) user.remove("resetCode")
        return issue(user, call.deviceId)
    }

    private fun signUp(call: Call): JSONObject {
        val email = call.body.optString("email").trim().lowercase()
        val password = call.body.optString("password")
        val code = call.body.optString("code").takeIf { !call.body.isNull("code") }?.trim().orEmpty()
        if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) return refusal("البريد الإلكتروني غير صالح.")
        if (password.length < 8) return refusal("كلمة المرور قصيرة (8 أحرف على الأقل).")
        if (findUser(email) != null) return refusal("يوجد حساب بهذا البريد. سجّل الدخول.")
        val waiting = pending.optJSONObject(email)
        if (code.isBlank() || waiting == null) {
            val sent = code()
            pending.put(email, JSONObject().put("code", sent).put("password", hash(password)).put("at", now()))
            server.send(email, "PELBEVEX sign-up code", "رمز تأكيد التسجيل: $sent")
            return JSONObject().put("succeeded", false).put("codeRequired", true).put("message", "أرسلنا رمز تأكيد إلى $email")
        }
        if (waiting.str("code") != code) return refusal("رمز التأكيد غير صحيح.")
        pending.remove(email)
        val tenantId = server.nextId("tenant")
        server.area("tenants").put(tenantId, JSONObject().put("tenantId", tenantId).put("createdAt", now()).put("status", "Active"))
        val user = newUser(email, hash(password), tenantId, JSONArray().put("ClientAdmin"), JSONArray(PERMISSIONS), owner = true)
        return issue(user, call.deviceId)
    }

    /** Code exchange: the code must be this provider's, unused, for the same redirect and nonce, and its PKCE verifier must hash to the challenge. */
    private fun oauthSignIn(call: Call, provider: String): JSONObject {
        val grant = oauth.optJSONObject("code:${call.body.optString("code")}")?.takeIf { it.str("provider") == provider }
            ?: return refusal("رمز التفويض غير صالح.")
        oauth.remove("code:${call.body.optString("code")}")
        val verifier = b64(MessageDigest.getInstance("SHA-256").digest(call.body.optString("codeVerifier").toByteArray()))
        if (verifier != grant.str("challenge") || call.body.optString("redirectUri") != grant.str("redirectUri") ||
            call.body.optString("nonce") != grant.str("nonce") || oauth.remove("nonce:${grant.str("nonce")}") == null
        ) return refusal("تعذر التحقق من جلسة الدخول.")
        val user = findUser(grant.str("email")) ?: run {
            val tenantId = server.nextId("tenant")
            server.area("tenants").put(tenantId, JSONObject().put("tenantId", tenantId).put("createdAt", now()).put("status", "Active"))
            newUser(grant.str("email"), "", tenantId, JSONArray().put("ClientAdmin"), JSONArray(PERMISSIONS), owner = true)
        }
        return issue(user, call.deviceId)
    }

    fun newUser(email: String, passwordHash: String, tenantId: String, roles: JSONArray, permissions: JSONArray, owner: Boolean): JSONObject {
        val id = server.nextId("user")
        val user = JSONObject().put("id", id).put("email", email).put("password", passwordHash).put("tenantId", tenantId)
            .put("fullName", "").put("companyName", "").put("status", "Active").put("roles", roles)
            .put("permissions", permissions).put("isTenantOwner", owner).put("createdAt", now())
        users.put(id, user)
        return user
    }

    private fun refresh(call: Call): JSONObject {
        val token = call.body.optString("refreshToken")
        val session = sessions.optJSONObject(token) ?: throw HttpError(401, "انتهت الجلسة؛ سجّل الدخول من جديد.")
        sessions.remove(token)
        val user = users.optJSONObject(session.str("userId")) ?: throw HttpError(401, "انتهت الجلسة؛ سجّل الدخول من جديد.")
        return issue(user, session.str("deviceId"), session.str("sid"))
    }

    /** A new session: signed access token plus a stored refresh token. */
    private fun issue(user: JSONObject, deviceId: String, sid: String = BackendServer.newToken().take(16)): JSONObject {
        val refresh = BackendServer.newToken()
        sessions.put(refresh, JSONObject().put("userId", user.str("id")).put("deviceId", deviceId).put("sid", sid).put("at", now()))
        user.put("lastSignInAt", now()).put("lastDeviceId", deviceId)
        return ok("تم تسجيل الدخول").put("accessToken", accessToken(user, sid)).put("refreshToken", refresh).put("user", userJson(user))
    }

    private fun accessToken(user: JSONObject, sid: String): String {
        val issued = Instant.now().epochSecond
        val claims = JSONObject().put("sub", user.str("id")).put("email", user.str("email")).put("tenant_id", user.str("tenantId"))
            .put("roles", user.optJSONArray("roles") ?: JSONArray()).put("permissions", user.optJSONArray("permissions") ?: JSONArray())
            .put("license_status", user.str("status")).put("sid", sid).put("iat", issued).put("exp", issued + ACCESS_TTL_SECONDS)
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64(claims.toString().toByteArray())
        return "$head.$body.${b64(sign("$head.$body"))}"
    }

    /** Verifies the token's signature and expiry, and that its session was not revoked. */
    fun userFromBearer(header: String?): JSONObject {
        val claims = claims(header)
        if (claims.optLong("exp") < Instant.now().epochSecond) throw HttpError(401, "انتهت الجلسة؛ سجّل الدخول من جديد.")
        val sid = claims.optString("sid")
        val live = sessions.keySet().any { sessions.getJSONObject(it).str("sid") == sid }
        if (!live) throw HttpError(401, "انتهت الجلسة؛ سجّل الدخول من جديد.")
        return users.optJSONObject(claims.optString("sub")) ?: throw HttpError(401, "انتهت الجلسة؛ سجّل الدخول من جديد.")
    }

    private fun claims(header: String?): JSONObject {
        val token = header?.removePrefix("Bearer ")?.trim().orEmpty()
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(b64(sign("${parts[0]}.${parts[1]}")).toByteArray(), parts[2].toByteArray())) {
            throw HttpError(401, "انتهت الجلسة؛ سجّل الدخول من جديد.")
        }
        return JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
    }

    // ───── shapes the app parses ─────

    fun userJson(user: JSONObject): JSONObject {
        val tenant = server.area("tenants").optJSONObject(user.str("tenantId"))
        return JSONObject().put("id", user.str("id")).put("email", user.str("email")).put("fullName", user.str("fullName"))
            .put("tenantId", user.str("tenantId")).put("companyName", user.str("companyName").ifBlank { tenant?.str("companyName").orEmpty() })
            .put("status", user.str("status")).put("roles", user.optJSONArray("roles") ?: JSONArray())
            .put("permissions", user.optJSONArray("permissions") ?: JSONArray())
            .put("isSystemOwner", StoreAdminRoutes.isPlatformOwner(user)).put("isTenantOwner", user.optBoolean("isTenantOwner"))
    }

    private fun profileCompleted(user: JSONObject) = listOf("fullName", "phoneNumber", "companyName").all { user.str(it).isNotBlank() }

    private fun profileDaysLeft(user: JSONObject): Long =
        (PROFILE_GRACE_DAYS - Duration.between(Instant.parse(user.str("createdAt").ifBlank { now() }), Instant.now()).toDays()).coerceAtLeast(0)

    /** Only the owner who signed up completes the profile; users the owner adds are never locked by it. */
    fun profileLocked(user: JSONObject) = user.optBoolean("isTenantOwner") && !profileCompleted(user) && profileDaysLeft(user) == 0L

    private fun profileJson(user: JSONObject): JSONObject {
        val completed = profileCompleted(user)
        val daysLeft = profileDaysLeft(user)
        val out = JSONObject().put("required", user.optBoolean("isTenantOwner") && !completed).put("completed", completed).put("daysLeft", if (completed) 0 else daysLeft)
            .put("locked", profileLocked(user))
            .put("message", if (completed) "" else "أكمل بيانات الحساب خلال $daysLeft يوم.")
        for (key in listOf("fullName", "phoneNumber", "countryIsoCode", "city", "companyName", "businessActivity")) out.put(key, user.str(key))
        return out
    }

    private fun verificationJson(user: JSONObject, message: String) = JSONObject().put("phone", user.str("phone"))
        .put("verified", user.optBoolean("phoneVerified")).put("verifiedAt", user.str("phoneVerifiedAt"))
        .put("codePending", user.str("phoneCode").isNotBlank()).put("message", message)

    // ───── helpers ─────

    fun findUser(identifier: String): JSONObject? {
        val key = identifier.trim().lowercase()
        if (key.isBlank()) return null
        return users.keySet().map { users.getJSONObject(it) }.firstOrNull {
            it.str("email").lowercase() == key || it.str("phone") == key || it.str("phoneNumber") == key
        }
    }

    fun checkPassword(user: JSONObject, password: String): Boolean {
        val stored = user.str("password").split(':')
        if (stored.size != 2) return false
        return MessageDigest.isEqual(pbkdf2(password, Base64.getDecoder().decode(stored[0])), Base64.getDecoder().decode(stored[1]))
    }

    /** "salt:hash" with PBKDF2-HMAC-SHA256. */
    fun hash(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt))
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    private fun sign(data: String): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun refusal(message: String) = JSONObject().put("succeeded", false).put("message", message)
    fun code(): String = (100000 + random.nextInt(900000)).toString()

    companion object {
        const val ACCESS_TTL_SECONDS = 3600L
        const val PROFILE_GRACE_DAYS = 7L
        /** The permission codes the app knows (AuthModels.kt); a tenant's owner holds all of them. */
        val PERMISSIONS = listOf(
            "CanViewDashboard", "CanUseSmartAssistant", "CanViewSales", "CanCreateSalesInvoice",
            "CanViewPurchases", "CanApprovePurchaseOrder", "CanViewAccounting", "CanPostJournalEntry",
            "CanViewInventory", "CanManageInventoryMovements", "CanViewPayroll", "CanManageUsers",
            "CanManageRoles", "CanViewAuditLog", "CanManageSettings", "CanManagePayroll",
        )
    }
}
