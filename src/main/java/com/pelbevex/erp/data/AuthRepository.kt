/*
 * Wraps the backend's authentication endpoints in suspend calls that return Result, and keeps the
 * device's session state in step with their answers. Every sign-in path (password, Google ID
 * token, browser Google code, Microsoft code and sign-up) posts the device id, platform and app
 * version without authentication, checks the "succeeded" flag, stores the access and refresh
 * tokens in the TokenVault, then parses the returned user and caches it. The cached user, the last
 * identifier and the raw subscription JSON share one private SharedPreferences file:
 * cachedSessionUser reads it for offline starts, and signOut wipes it. Each challenge call must
 * come before its matching token or code call, and that later call must send back the nonce the
 * challenge returned.
 */
package com.pelbevex.erp.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.model.AccountProfile
import com.pelbevex.erp.data.model.AccountProfileUpdate
import com.pelbevex.erp.data.model.AccountVerification
import com.pelbevex.erp.data.model.AuthUser
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns both the token store and the user/subscription cache, so sign-in, refresh and sign-out keep
 * them consistent with each other. The injected ApiClient performs every request, and its response
 * body is read as a JSONObject.
 */
class AuthRepository(
    context: Context,
    private val api: ApiClient,
    private val tokens: TokenVault,
    private val device: DeviceIdentity
) {

    /**
     * Holds the application context rather than the one passed in, so the repository does not keep
     * the caller's context alive. The file is private to the app and holds only the keys declared
     * in the companion object.
     */
    private val sessionCache: SharedPreferences = context.applicationContext.getSharedPreferences(
        "pelbevex_auth_user_cache",
        Context.MODE_PRIVATE
    )

    /**
     * Sends only the part before the first dash, so "2.5.13-native" is reported as "2.5.13". A
     * string with no dash would be sent unchanged.
     */
    private val appVersion: String
        get() = "2.5.13-native".substringBefore('-')

    // ────────────── PelbeVex Login Core ──────────────
    suspend fun signIn(identifier: String, password: String, branchId: String? = null): Result<AuthUser> = runCatching {
        // The identifier is trimmed before it is sent. branchId is sent as an explicit JSON null
        // when absent, so the key is always present in the body.
        val response = api.post(
            path = "/api/v1/auth/login",
            body = JSONObject()
                .put("identifier", identifier.trim())
                .put("password", password)
                .put("deviceId", device.deviceId)
                .put("platform", "Android")
                .put("appVersion", appVersion)
                .put("branchId", branchId ?: JSONObject.NULL),
            authenticated = false
        )

        // A missing "succeeded" field counts as failure. The server's "message" becomes the
        // exception text, with a fixed local fallback when the field is absent, and runCatching
        // turns the exception into a failed Result.
        if (!response.body.optBoolean("succeeded", false)) {
            val error = response.body.optString("message", "تعذر تسجيل الدخول")
            throw IllegalStateException(error)
        }

        // حفظ الجلسة (JWT + Refresh)
        tokens.save(
            access = response.body.optString("accessToken"),
            refresh = response.body.optString("refreshToken")
        )

        // The tokens are already stored when this check runs. A response without a user object
        // therefore fails the Result while hasSession() already reports true.
        val userJson = response.body.optJSONObject("user") ?: throw IllegalStateException("لم يُرجع الخادم بيانات المستخدم")
        // The trimmed identifier the user typed, not the server email, is remembered as the last
        // identifier for the token-based offline fallback.
        AuthUser.fromJson(userJson).also { user ->
            cacheAuthenticatedUser(user, identifier = identifier.trim())
        }
    }

    // ────────════════ Google sign-in (→ PELBEVEX JWT) ════════
    /** Step 1 — fetch the OAuth web client id + a fresh nonce so the UI can
     *  request a Google ID token. An incomplete answer means Google sign-in is
     *  not set up on the server. */
    suspend fun prepareGoogleSignIn(): Result<GoogleSignInChallenge> = runCatching {
        // This unauthenticated challenge returns the web client id and the nonce that the UI must
        // embed in its Google ID token request.
        val response = api.post(
            path = "/api/v1/auth/google/challenge",
            body = JSONObject()
                .put("deviceId", device.deviceId)
                .put("platform", "Android")
                .put("appVersion", appVersion),
            authenticated = false
        )
        // A refusal maps to GoogleNotSetUpException rather than IllegalStateException, so callers
        // can tell "feature unavailable" apart from an ordinary failure.
        if (!response.body.optBoolean("succeeded", false)) {
            throw GoogleNotSetUpException(response.body.optString("message"))
        }
        val clientId = response.body.optString("webClientId").trim()
        val nonce = response.body.optString("nonce").trim()
        // Both values are trimmed first, so whitespace-only answers also count as not set up. In
        // that case the exception carries no message.
        if (clientId.isBlank() || nonce.isBlank()) {
            throw GoogleNotSetUpException("")
        }
        GoogleSignInChallenge(clientId, nonce)
    }

    /** Step 2 — submit the Google ID token + the SAME nonce in exchange for an
     *  PELBEVEX session. */
    suspend fun signInWithGoogle(idToken: String, nonce: String): Result<AuthUser> = runCatching {
        // These checks run before any network call, so a blank token or nonce fails locally with
        // no request sent.
        if (idToken.isBlank()) throw IllegalArgumentException("لم يتم استلام هوية Google.")
        if (nonce.isBlank()) throw IllegalArgumentException("جلسة Google الآمنة غير متاحة.")

        val response = api.post(
            path = "/api/v1/auth/google",
            body = JSONObject()
                .put("idToken", idToken)
                .put("nonce", nonce)
                .put("deviceId", device.deviceId)
                .put("platform", "Android")
                .put("appVersion", appVersion),
            authenticated = false
        )
        if (!response.body.optBoolean("succeeded", false)) {
            throw IllegalStateException(response.body.optString("message", "تعذر تسجيل الدخول بواسطة Google."))
        }

        // Unlike password sign-in, both tokens must be non-blank here. Either one missing fails
        // the Result before anything is stored.
        val accessToken = response.body.optString("accessToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("لم يُرجع الخادم جلسة PELBEVEX صالحة.")
        val refreshToken = response.body.optString("refreshToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("لم يُرجع الخادم جلسة تجديد صالحة.")
        tokens.save(accessToken, refreshToken)

        val userJson = response.body.optJSONObject("user")
            ?: throw IllegalStateException("لم يُرجع الخادم بيانات المستخدم")
        // The cached identifier is the email from the returned user, because this flow has no
        // typed identifier.
        AuthUser.fromJson(userJson).also { user -> cacheAuthenticatedUser(user, identifier = user.email) }
    }

    // ───── Desktop/browser Google OAuth (PKCE) ──────
    //
    // Fetch the desktop client id + a fresh nonce; the authorization code is
    // later handed to the backend by signInWithGoogleCode.

    /** Step 1 — fetch the desktop OAuth client id + nonce. */
    suspend fun prepareGoogleBrowserSignIn(): Result<GoogleSignInChallenge> = runCatching {
        // Same shape as the Google web challenge, but the client id is read from "clientId"
        // instead of "webClientId".
        val response = api.post(
            path = "/api/v1/auth/google/desktop/challenge",
            body = JSONObject()
                .put("deviceId", device.deviceId)
                .put("platform", "Android")
                .put("appVersion", appVersion),
            authenticated = false
        )
        if (!response.body.optBoolean("succeeded", false)) {
            throw GoogleNotSetUpException(response.body.optString("message"))
        }
        val clientId = response.body.optString("clientId").trim()
        val nonce = response.body.optString("nonce").trim()
        if (clientId.isBlank() || nonce.isBlank()) {
            throw GoogleNotSetUpException("")
        }
        GoogleSignInChallenge(clientId, nonce)
    }

    /**
     * Outlook/Microsoft loopback step 1 - fetch the client id + a fresh nonce.
     */
    suspend fun prepareOutlookSignIn(): Result<GoogleSignInChallenge> = runCatching {
        val response = api.post(
            path = "/api/v1/auth/outlook/challenge",
            body = JSONObject()
                .put("deviceId", device.deviceId)
                .put("platform", "Android")
                .put("appVersion", appVersion),
            authenticated = false
        )
        // Here a refusal is an IllegalStateException, not GoogleNotSetUpException, so callers
        // cannot use that type to detect that the Microsoft flow is unavailable.
        if (!response.body.optBoolean("succeeded", false)) {
            throw IllegalStateException(
                response.body.optString(
                    "message",
                    "الدخول بهذا الحساب غير مفعّل على الخادم."
                )
            )
        }
        // The Google challenge type is reused for the Microsoft flow because it only carries a
        // client id and a nonce. The values are trimmed and returned without a blank check.
        GoogleSignInChallenge(
            webClientId = response.body.optString("clientId").trim(),
            nonce = response.body.optString("nonce").trim()
        )
    }

    /**
     * Outlook/Microsoft loopback step 2 - submit the authorization code, the
     * PKCE verifier that created it, redirect URI, and challenge nonce in
     * exchange for an PELBEVEX session.
     */
    suspend fun signInWithOutlookCode(
        code: String,
        codeVerifier: String,
        redirectUri: String,
        nonce: String
    ): Result<AuthUser> = runCatching {
        // The code, verifier, redirect URI and nonce are posted exactly as given, with no trimming
        // or local validation, so they must match what the authorization request used.
        val response = api.post(
            path = "/api/v1/auth/outlook",
            body = JSONObject()
                .put("code", code)
                .put("codeVerifier", codeVerifier)
                .put("redirectUri", redirectUri)
                .put("nonce", nonce)
                .put("deviceId", device.deviceId)
                .put("platform", "Android")
                .put("appVersion", appVersion),
            authenticated = false
        )
        if (!response.body.optBoolean("succeeded", false)) {
            throw IllegalStateException(
                response.body.optString("message", "تعذر تسجيل الدخول.")
            )
        }
        // The token and user handling below matches the Google code flow: both tokens must be
        // non-blank before saving, and the cached identifier is the returned email.
        val accessToken = response.body.optString("accessToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("لم يُرجع الخادم جلسة PELBEVEX صالحة.")
        val refreshToken = response.body.optString("refreshToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("لم يُرجع الخادم جلسة تجديد صالحة.")
        tokens.save(accessToken, refreshToken)

        val userJson = response.body.optJSONObject("user")
            ?: throw IllegalStateException("لم يُرجع الخادم بيانات المستخدم")
        AuthUser.fromJson(userJson).also { user ->
            cacheAuthenticatedUser(user, identifier = user.email)
        }
    }

    /** Step 2 — redeem the authorization code (+ PKCE verifier) in exchange for an
     *  PELBEVEX JWT/session. */
    suspend fun signInWithGoogleCode(
        code: String,
        codeVerifier: String,
        redirectUri: String,
        nonce: String
    ): Result<AuthUser> = runCatching {
        // The redirect URI and code verifier must be the ones used when the browser authorization
        // request was built. The nonce is the one from prepareGoogleBrowserSignIn.
        val response = api.post(
            path = "/api/v1/auth/google/desktop",
            body = JSONObject()
                .put("code", code)
                .put("codeVerifier", codeVerifier)
                .put("redirectUri", redirectUri)
                .put("nonce", nonce)
                .put("deviceId", device.deviceId)
                .put("platform", "Android")
                .put("appVersion", appVersion),
            authenticated = false
        )
        if (!response.body.optBoolean("succeeded", false)) {
            throw IllegalStateException(response.body.optString("message", "تعذر تسجيل الدخول بواسطة Google."))
        }

        // The access token is checked before the refresh token, so a response missing both reports
        // the access-token message.
        val accessToken = response.body.optString("accessToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("لم يُرجع الخادم جلسة PELBEVEX صالحة.")
        val refreshToken = response.body.optString("refreshToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("لم يُرجع الخادم جلسة تجديد صالحة.")
        tokens.save(accessToken, refreshToken)

        val userJson = response.body.optJSONObject("user")
            ?: throw IllegalStateException("لم يُرجع الخادم بيانات المستخدم")
        AuthUser.fromJson(userJson).also { user -> cacheAuthenticatedUser(user, identifier = user.email) }
    }

    // ────────────── [3] SaaS Registration Layer ────────────────────
    // When the backend answers `{ codeRequired: true }` with no tokens, a code
    // was emailed to the address; [SignupCodeRequired] is thrown so the UI can
    // ask for it.
    suspend fun signUp(email: String, password: String, code: String? = null): Result<AuthUser> = runCatching {
        // The code is sent as JSON null on the first attempt. The caller repeats the call with the
        // emailed code after catching SignupCodeRequired.
        val response = api.post(
            path = "/api/v1/auth/signup",
            body = JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("deviceId", device.deviceId) // ربط الجهاز
                .put("platform", "Android")
                .put("appVersion", appVersion)
                .put("code", code ?: JSONObject.NULL),
            authenticated = false
        )

        // Gate answer: no tokens yet — a code was just emailed to the address.
        if (!response.body.optBoolean("succeeded", false) &&
            response.body.optBoolean("codeRequired", false)
        ) {
            throw SignupCodeRequired(
                response.body.optString("message", "أرسلنا رمز تأكيد إلى بريدك.")
            )
        }

        // Any other refusal, including one where codeRequired is absent or false, becomes a plain
        // IllegalStateException.
        if (!response.body.optBoolean("succeeded", false)) {
            val errorMsg = response.body.optString("message", "تعذر إنشاء الحساب.")
            throw IllegalStateException(errorMsg)
        }

        // Only the access token is mandatory on sign-up. The refresh token is stored as whatever
        // optString returns, which is an empty string when the field is missing.
        val accessToken = response.body.optString("accessToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("لم يُرجع الخادم جلسة PELBEVEX صالحة.")

        tokens.save(
            access = accessToken,
            refresh = response.body.optString("refreshToken")
        )

        val userJson = response.body.optJSONObject("user")
            ?: throw IllegalStateException("لم يُرجع الخادم بيانات المستخدم")
            
        AuthUser.fromJson(userJson).also { user ->
            cacheAuthenticatedUser(user, identifier = email.trim())
        }
    }

    // ────────────── [3.5] Account profile (email sign-up completion) ─────────
    // Read the post-sign-up identity fields (name, phone, country, company…).
    suspend fun accountProfile(): Result<AccountProfile> = runCatching {
        // This authenticated GET parses the whole response body as the profile and does not check
        // the "succeeded" flag.
        val response = api.get(path = "/api/v1/auth/profile")
        AccountProfile.fromJson(response.body)
    }

    // ────────────── [3.6] Subscription (اشتراك الشركة) ─────────────
    //
    // `GET /api/v1/auth/subscription` returns `{ set, subscription }`. The raw
    // object is cached so the gate survives offline starts; the cache is
    // cleared when no subscription is set.
    suspend fun companySubscription(): Result<CompanySubscriptionInfo?> = runCatching {
        // Example: {set: true, subscription: {...}} parses and caches the object. {set: false} or
        // {set: true} without a subscription object both yield null and clear the cache.
        val body = api.get(path = "/api/v1/auth/subscription").body
        val subscription = body.optJSONObject("subscription")
        // Both conditions are required. If the object is present but "set" is false, the result is
        // still null.
        val parsed = if (body.optBoolean("set", false) && subscription != null) {
            CompanySubscriptionInfo.fromJson(subscription)
        } else {
            null
        }

        // Persist + publish the raw object so the gate survives offline starts.
        sessionCache.edit()
            .putString(KEY_SUBSCRIPTION_JSON, if (parsed != null) subscription?.toString() else null)
            .apply()
        // The in-memory gate is updated after the write is queued, so the gate and the cache show
        // the same value after this call.
        CompanySubscription.apply(parsed)
        parsed
    }

    /**
     * Restores the cached subscription gate; an unreadable cache counts as none.
     */
    fun restoreCachedSubscription() {
        // Reads only what companySubscription stored. This makes no network call and can run
        // before any request.
        val cached = sessionCache.getString(KEY_SUBSCRIPTION_JSON, null)
        val parsed = cached?.let {
            // A malformed cached string is swallowed, so the gate becomes null instead of the
            // start-up path throwing.
            runCatching { CompanySubscriptionInfo.fromJson(JSONObject(it)) }.getOrNull()
        }
        CompanySubscription.apply(parsed)
    }

    /**
     * Sends all six fields in every request, so the update object must carry the current values of
     * fields the user did not change.
     */
    suspend fun updateAccountProfile(update: AccountProfileUpdate): Result<AccountProfile> = runCatching {
        val response = api.put(
            path = "/api/v1/auth/profile",
            body = JSONObject()
                .put("fullName", update.fullName)
                .put("phoneNumber", update.phoneNumber)
                .put("countryIsoCode", update.countryIsoCode)
                .put("city", update.city)
                .put("companyName", update.companyName)
                .put("businessActivity", update.businessActivity)
        )
        AccountProfile.fromJson(response.body).also { profile ->
            if (profile.completed) {
                // Only a completed profile clears the ApiClient's accountLocked flag. An
                // incomplete one leaves the flag as it was.
                api.accountLocked.value = false
            }
        }
    }

    // ────────── Verification wizard ───
    suspend fun accountVerification(): Result<AccountVerification> = runCatching {
        // Like the profile calls, these verification calls send authentication and parse the body
        // without checking "succeeded".
        val response = api.get(path = "/api/v1/auth/verification")
        AccountVerification.fromJson(response.body)
    }

    /** Step 2 — submit the phone number used for verification. */
    suspend fun saveVerificationPhone(phone: String): Result<AccountVerification> = runCatching {
        // The phone number is trimmed before it is sent, and the returned verification state
        // replaces whatever the caller held.
        val response = api.post(
            path = "/api/v1/auth/verification/phone",
            body = JSONObject().put("phone", phone.trim())
        )
        AccountVerification.fromJson(response.body)
    }

    /**
     * Step 3 — confirm the code. The whole verification state is returned.
     */
    suspend fun verifyAccount(code: String): Result<AccountVerification> = runCatching {
        // The code is trimmed, so a pasted code with surrounding spaces still matches.
        val response = api.post(
            path = "/api/v1/auth/verification/verify",
            body = JSONObject().put("code", code.trim())
        )
        AccountVerification.fromJson(response.body)
    }

    // ──────────────[4] Session Management ───────────────────
    // The full account (full name, company name, status, roles, permissions) is
    // fetched from /me/user and cached; the token is used only as session/auth.
    suspend fun currentUser(): Result<AuthUser> = runCatching {
        // A successful fetch refreshes the cache and its timestamp, which restarts the 30-day
        // offline window.
        val response = api.get("/api/v1/auth/me/user")
        AuthUser.fromJson(response.body).also { user ->
            cacheAuthenticatedUser(user, identifier = user.email)
        }
    }

    /**
     * Offline-first lookup that never touches the network. It returns the cached user while it is
     * fresh, otherwise a user rebuilt from the stored access token, otherwise null.
     */
    fun cachedSessionUser(): AuthUser? {
        // Without an access token, even a fresh cached user is ignored.
        if (!hasSession()) return null
        val cachedAt = sessionCache.getLong(KEY_CACHED_AT, 0L)
        val cachedJson = sessionCache.getString(KEY_USER_JSON, null)
        // Example: a user cached 31 days ago is older than the 2,592,000,000 ms window, so the
        // token path is tried. A cache with a missing or zero timestamp takes the same path.
        if (cachedJson.isNullOrBlank() || cachedAt <= 0L || System.currentTimeMillis() - cachedAt > OFFLINE_SESSION_GRACE_MS) {
            // No persisted cache, or it is older than the offline grace window — try the
            // token-derived session (it carries the server `iat`) before giving up.
            return userFromProtectedAccessToken()
        }
        // A tampered cache blob must NOT crash the offline-first warm-start path.
        val cached = runCatching { AuthUser.fromJson(JSONObject(cachedJson)) }.getOrNull()
        // Reaching this point means the cache is fresh and parseable, so the token is never
        // decoded.
        if (cached != null) return cached
        // Cache present but unparseable → last resort: the token-derived session.
        return userFromProtectedAccessToken()
    }

    /**
     * The blank check runs before trimming, and the request goes out without authentication.
     */
    suspend fun requestPasswordReset(identifier: String): Result<String> = runCatching {
        if (identifier.isBlank()) throw IllegalArgumentException("أدخل البريد الإلكتروني أو الجوال المرتبط بالحساب.")
        
        val response = api.post(
            path = "/api/v1/auth/password-reset/request",
            body = JSONObject()
                .put("identifier", identifier.trim())
                .put("deviceId", device.deviceId)
                .put("platform", "Android"),
            authenticated = false
        )
        
        // The "succeeded" flag is not consulted. The server message, or a fixed fallback when it
        // is blank, is returned either way.
        response.body.optString("message").ifBlank {
            "إذا كان الحساب موجودًا، تم إنشاء طلب استعادة كلمة المرور."
        }
    }

    /**
     * In-app password change (تغيير كلمة المرور). Requires the current password;
     * on success the server's message is returned and the session is cleared so
     * the user re-authenticates with the new password.
     */
    suspend fun changePassword(current: String, replacement: String, confirmation: String): Result<String> = runCatching {
        // The confirmation is sent to the server as given. No local comparison with the new
        // password happens here.
        val response = api.post(
            path = "/api/v1/auth/password/change",
            body = JSONObject()
                .put("currentPassword", current)
                .put("newPassword", replacement)
                .put("confirmPassword", confirmation)
        )
        // This endpoint reports failure text in "error", not "message", and a failure becomes an
        // IllegalArgumentException.
        if (!response.body.optBoolean("succeeded")) {
            throw IllegalArgumentException(response.body.optString("error", "تعذر تغيير كلمة المرور"))
        }
        // The password changed — drop this session so the user signs in fresh
        // with the new password.
        signOut()
        response.body.optString("message", "تم تغيير كلمة المرور. سجّل الدخول مجددًا.")
    }

    /**
     * Only checks that an access token is stored and not blank. Expiry is not examined.
     */
    fun hasSession(): Boolean = !tokens.accessToken().isNullOrBlank()

    /**
     * Refreshes the cached user from `/auth/me/user` (failures are ignored) and
     * returns the stored access token, or null when there is none.
     */
    suspend fun freshAccessToken(): String? {
        // The Result from currentUser is discarded. The call exists for its side effect of
        // re-caching the user, and failure leaves the old cache in place.
        runCatching { currentUser() }
        // The token is read after the refresh attempt, so the return value is whatever the vault
        // holds now, or null when that is blank.
        return tokens.accessToken()?.takeIf { it.isNotBlank() }
    }

    fun signOut() {
        // The tokens are cleared first, so hasSession() is false even if the cache write below is
        // still pending.
        tokens.clear()
        // Clearing the whole file also drops the last identifier and the cached subscription, not
        // only the user.
        sessionCache.edit().clear().apply()
        // A signed-out device has no subscription truth — the gate must not
        // linger from the previous account.
        CompanySubscription.apply(null)
    }

    /**
     * Writes the user JSON that cachedSessionUser parses back with AuthUser.fromJson, so the keys
     * here must match what fromJson reads.
     */
    private fun cacheAuthenticatedUser(user: AuthUser, identifier: String?) {
        val payload = JSONObject()
            .put("id", user.id)
            .put("fullName", user.fullName)
            .put("companyName", user.companyName)
            .put("email", user.email)
            .put("status", user.status)
            .put("roles", JSONArray(user.roles))
            .put("permissions", JSONArray(user.permissions))
            .put("tenantId", user.tenantId ?: JSONObject.NULL)
            .put("isSystemOwner", user.isSystemOwner)
            .put("isTenantOwner", user.isTenantOwner)
        // The timestamp is written in the same edit as the JSON, so the freshness check in
        // cachedSessionUser always matches the stored user.
        sessionCache.edit()
            .putString(KEY_USER_JSON, payload.toString())
            .putLong(KEY_CACHED_AT, System.currentTimeMillis())
            .apply {
                // The outer apply is Kotlin's scope function on the editor, which adds the
                // identifier only when it is non-blank and otherwise keeps the previous one. The
                // final apply() is the editor's asynchronous commit.
                if (!identifier.isNullOrBlank()) putString(KEY_LAST_IDENTIFIER, identifier)
            }
            .apply()
    }

    /**
     * Rebuilds a minimal user from the claims in the stored access token. It is used when the
     * cached user is missing, stale or unreadable, and needs both tokens to be present.
     */
    private fun userFromProtectedAccessToken(): AuthUser? = try {
        val token = tokens.accessToken()
        val refresh = tokens.refreshToken()
        if (token.isNullOrBlank() || refresh.isNullOrBlank()) {
            null
        } else {
            // A token must split into exactly three dot-separated segments. Only the middle one is
            // decoded as JSON.
            val parts = token.split('.')
            if (parts.size != 3) {
                null
            } else {
                // The segment is URL-safe Base64 without padding, so these flags are needed.
                // Standard Base64 flags would fail on "-" and "_" characters.
                val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                    .let(::JSONObject)
                // The token carries the SERVER's issue time (`iat`, Unix seconds) —
                // freshness is measured against that, NOT the user cache write time.
                // No `iat` = not a recognizable PELBEVEX session: refuse rather than guess.
                val issuedAt = payload.optLong("iat", 0L)
                // A missing, zero or negative "iat" returns null rather than assuming any age.
                if (issuedAt <= 0L) {
                    null
                } else {
                    // "iat" is in seconds. Example: iat 100 becomes 100,000 ms, and the session is
                    // accepted while the current time minus that value lies between 0 and 30 days.
                    val issuedAtMs = issuedAt * 1000L
                    val ageMs = System.currentTimeMillis() - issuedAtMs
                    // A negative age means the issue time is ahead of the device clock, and that
                    // session is refused too.
                    if (ageMs < 0L || ageMs > OFFLINE_SESSION_GRACE_MS) {
                        null
                    } else {
                        // Keeps only non-blank string entries, and returns an empty list when the
                        // claim is absent or not an array.
                        fun stringList(name: String): List<String> {
                            val array = payload.optJSONArray(name) ?: return emptyList()
                            return buildList { for (i in 0 until array.length()) array.optString(i).takeIf { it.isNotBlank() }?.let(::add) }
                        }
                        val roles = stringList("roles")
                        val permissions = stringList("permissions")
                        // The comparison is case-insensitive through lowercase(), so "Owner" and
                        // "SUPERADMIN" both mark an owner.
                        val ownerRole = roles.any { it.lowercase() in setOf("ownercompany", "owner", "systemadmin", "superadmin") }
                        // The last identifier is the only source of an email here. It is empty
                        // when none was ever cached.
                        val lastIdentifier = sessionCache.getString(KEY_LAST_IDENTIFIER, "").orEmpty()
                        val platformOwnerEmail = lastIdentifier.trim().lowercase() in AuthUser.platformOwnerEmails
                        // The names and company are fixed placeholders because the token carries
                        // no profile fields. The status defaults to "Active" when "license_status"
                        // is absent.
                        val user = AuthUser(
                            id = payload.optString("sub"),
                            fullName = if (ownerRole) "PELBEVEX Owner" else "PELBEVEX User",
                            companyName = "PELBEVEX",
                            email = lastIdentifier,
                            status = payload.optString("license_status", "Active"),
                            roles = roles,
                            permissions = permissions,
                            tenantId = payload.optString("tenant_id").takeIf { it.isNotBlank() && it != "null" },
                            isSystemOwner = ownerRole || platformOwnerEmail,
                            isTenantOwner = roles.any { it.equals("ClientAdmin", ignoreCase = true) } &&
                                !platformOwnerEmail
                        )
                        // Only a session with an identity and a tenant (or platform ownership) counts.
                        if (user.id.isNotBlank() && (user.tenantId != null || user.isSystemOwner)) user else null
                    }
                }
            }
        }
    } catch (_: Throwable) {
        // Corrupt token material from secure storage must not crash the
        // offline-grace path — fail closed to "no cached session".
        null
    }

    /**
     * These key names link cacheAuthenticatedUser, cachedSessionUser, companySubscription and
     * restoreCachedSubscription, so renaming one orphans data that is already stored.
     */
    companion object {
        private const val KEY_USER_JSON = "user_json"
        private const val KEY_CACHED_AT = "cached_at"
        private const val KEY_LAST_IDENTIFIER = "last_identifier"
        private const val KEY_SUBSCRIPTION_JSON = "company_subscription_json"

        /** Trust window: 30 days offline using the cached profile. */
        private const val OFFLINE_SESSION_GRACE_MS: Long = 30L * 24 * 60 * 60 * 1000
    }
}
