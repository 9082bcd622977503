/*
 * Backend stand-in (stubs/backend): the shopper storefront API that StorefrontApi calls under
 * /api/v1/storefront/{slug}. The catalog is built from the tenant's Product entities pushed by the
 * ERP's sync; checkout prices each line from that catalog (tax from the product's own settings,
 * coupons checked against the coupons the ERP saved); orders, returns, delivery tracking and chat,
 * courier ratings, reviews, questions, tickets, inbox messages and customer accounts are stored
 * per store. The assistant answers by matching the request's words against the catalog.
 */
package com.pelbevex.stubs.backend

import java.time.Duration
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class StorefrontRoutes(private val server: BackendServer) {
    private val sync = SyncRoutes(server)

    /** One tenant's storefront data: settings, customers, orders, reviews, questions, tickets, messages, coupons... */
    fun store(tenant: String): JSONObject {
        val stores = server.area("stores")
        return stores.optJSONObject(tenant) ?: JSONObject().put("tenantId", tenant).put("settings", JSONObject().put("slug", tenant))
            .put("updatedAt", now()).also { stores.put(tenant, it) }
    }

    fun settings(tenant: String): JSONObject = store(tenant).getJSONObject("settings")

    fun touch(tenant: String) { store(tenant).put("updatedAt", now()) }

    /** A store is open to shoppers once the platform granted it and the tenant activated it. */
    fun visibility(tenant: String): JSONObject {
        val s = store(tenant)
        val reasons = JSONArray()
        if (s.optJSONObject("grant")?.optBoolean("allowed") == false) reasons.put(JSONObject().put("code", "not_granted").put("message", "لم يُمنح المتجر الإلكتروني لهذه الشركة بعد."))
        if (!s.optBoolean("activated")) reasons.put(JSONObject().put("code", "not_activated").put("message", "فعّل المتجر ليظهر للعملاء."))
        if (!settings(tenant).optBoolean("published", true)) reasons.put(JSONObject().put("code", "unpublished").put("message", "المتجر غير منشور."))
        return JSONObject().put("visible", reasons.length() == 0).put("reasons", reasons)
    }

    private fun tenantBy(match: (String, JSONObject) -> Boolean): String {
        val stores = server.area("stores")
        val tenant = stores.keySet().firstOrNull { match(it, stores.getJSONObject(it).getJSONObject("settings")) }
            ?: throw HttpError(404, "المتجر غير موجود")
        if (!visibility(tenant).optBoolean("visible")) throw HttpError(404, "المتجر غير متاح حاليًا")
        return tenant
    }

    private fun tenantOf(call: Call) = tenantBy { id, s -> s.str("slug").ifBlank { id }.equals(call.param("slug"), true) }

    // ───── catalog ─────

    fun products(tenant: String): List<JSONObject> {
        val reviews = store(tenant).optJSONObject("reviews") ?: JSONObject()
        val deals = server.list(store(tenant), "deals").objects()
        return sync.latest(tenant).filter { it.str("entityType").equals("Product", true) }.map { op ->
            val p = JSONObject(op.str("payloadJson").ifBlank { "{}" })
            val code = p.str("code").ifBlank { op.str("entityId") }
            val rated = (reviews.optJSONArray(code) ?: JSONArray()).objects()
            val quantity = p.optDouble("quantity", 0.0)
            val out = JSONObject().put("code", code).put("arabicName", p.str("arabicName")).put("englishName", p.str("englishName"))
                .put("unit", p.str("unit").ifBlank { "حبة" }).put("category", p.str("mainCategory").ifBlank { "منتجات" })
                .put("subCategory", p.str("subCategory")).put("price", p.optDouble("retailPrice", 0.0)).put("quantity", quantity)
                .put("barcode", p.str("barcode")).put("brand", p.str("brand")).put("countryOfOrigin", p.str("countryOfOrigin"))
                .put("available", quantity > 0 || !p.optBoolean("trackInventory", true))
                .put("imageUrl", store(tenant).optJSONObject("productImages")?.optString(code)?.takeIf { it.isNotBlank() }?.let { imagePath(tenant, "product", code) } ?: p.str("imagePath"))
                .put("rating", if (rated.isEmpty()) 0.0 else rated.sumOf { it.optInt("rating") }.toDouble() / rated.size)
                .put("reviewCount", rated.size).put("sponsored", p.optBoolean("sponsored")).put("sponsoredKeywords", p.optJSONArray("sponsoredKeywords") ?: JSONArray())
                .put("taxEnabled", p.optBoolean("taxEnabled")).put("taxInclusive", p.optBoolean("taxInclusive")).put("taxRate", p.optDouble("taxRate", 0.0))
            p.str("variantsJson").takeIf { it.startsWith("{") }?.let { out.put("variants", JSONObject(it)) }
            p.str("storeDetailsJson").takeIf { it.startsWith("{") }?.let { out.put("details", JSONObject(it)) }
            deals.firstOrNull { d ->
                d.str("productCode") == code && d.optBoolean("active", true) && d.optDouble("sold") < d.optDouble("quantity", Double.MAX_VALUE) &&
                    (d.str("startsAt").isBlank() || d.str("startsAt") <= now()) && (d.str("endsAt").isBlank() || d.str("endsAt") > now())
            }?.let { deal ->
                out.put("deal", deal).put("compareAtPrice", out.optDouble("price")).put("price", deal.optDouble("dealPrice", out.optDouble("price")))
            }
            out
        }
    }

    fun imagePath(tenant: String, kind: String, key: String) =
        "${server.requestBase}/api/v1/storefront/images/${enc(tenant)}/$kind/${enc(key)}"

    private fun enc(value: String) = java.net.URLEncoder.encode(value, Charsets.UTF_8)

    fun bootstrap(tenant: String): JSONObject {
        val products = products(tenant)
        val categoryImages = store(tenant).optJSONObject("categoryImages") ?: JSONObject()
        val categories = products.groupBy { it.str("category") }.map { (name, items) ->
            val subs = items.map { it.str("subCategory") }.filter { it.isNotBlank() }.distinct()
            JSONObject().put("key", name).put("name", name).put("productCount", items.size)
                .put("imageUrl", if (categoryImages.has(name)) imagePath(tenant, "category", name) else "")
                .put("subcategories", JSONArray(subs)).put("subcategoryKeys", JSONObject(subs.associateWith { it }))
                .put("subcategoryImageUrls", JSONObject())
        }
        val profile = settings(tenant).copy()
        val tenantInfo = server.area("tenants").optJSONObject(tenant)
        if (profile.str("storeName").isBlank()) profile.put("storeName", tenantInfo?.str("companyName").orEmpty().ifBlank { tenant })
        if (profile.str("slug").isBlank()) profile.put("slug", tenant)
        return JSONObject().put("store", profile).put("categories", JSONArray(categories))
            .put("products", JSONArray(products)).put("serverTime", now())
    }

    // ───── customers ─────

    private fun customers(tenant: String) = server.list(store(tenant), "customers")

    fun sessionCustomer(tenant: String, call: Call, required: Boolean = true): JSONObject? {
        val token = call.header("X-PELBEVEX-Store-Session").orEmpty()
        val found = customers(tenant).objects().firstOrNull { c ->
            (c.optJSONObject("sessions") ?: JSONObject()).let { s -> token.isNotBlank() && s.has(token) && Instant.parse(s.getString(token)).isAfter(Instant.now()) }
        }
        if (found == null && required) throw HttpError(401, "سجّل الدخول إلى المتجر أولًا.")
        return found
    }

    private fun session(customer: JSONObject, message: String): JSONObject {
        val token = BackendServer.newToken()
        val expires = Instant.now().plus(Duration.ofDays(30)).toString()
        (customer.optJSONObject("sessions") ?: JSONObject().also { customer.put("sessions", it) }).put(token, expires)
        return JSONObject().put("succeeded", true).put("message", message).put("sessionToken", token).put("expiresAt", expires)
            .put("customer", account(customer))
    }

    private fun account(c: JSONObject) = JSONObject().put("customerId", c.str("customerId")).put("fullName", c.str("fullName"))
        .put("email", c.str("email")).put("phone", c.str("phone")).put("createdAt", c.str("createdAt"))

    private fun contact(c: JSONObject): JSONObject {
        val out = JSONObject().put("fullName", c.str("fullName")).put("email", c.str("email")).put("phone", c.str("phone"))
            .put("phoneVerified", c.optBoolean("phoneVerified"))
        for (key in CONTACT_KEYS) out.put(key, c.opt(key) ?: "")
        if (out.str("preferredContact").isBlank()) out.put("preferredContact", "whatsapp")
        out.put("allowWhatsApp", c.optBoolean("allowWhatsApp")).put("allowOffers", c.optBoolean("allowOffers"))
        return out
    }

    private fun failedSession(message: String) = JSONObject().put("succeeded", false).put("message", message)

    // ───── orders ─────

    private fun orders(tenant: String) = server.list(store(tenant), "orders")

    private fun order(tenant: String, call: Call): JSONObject {
        val found = orders(tenant).objects().firstOrNull { it.str("orderNo") == call.param("no") } ?: throw HttpError(404, "الطلب غير موجود")
        if (found.str("trackingToken") != call.query["token"]) throw HttpError(403, "رمز التتبع غير صحيح.")
        return found
    }

    /** Prices [lines] from the catalog: subtotal, VAT from each product's tax settings, and the priced lines. */
    fun price(tenant: String, lines: JSONArray): Triple<Double, Double, JSONArray> {
        val catalog = products(tenant).associateBy { it.str("code") }
        var subtotal = 0.0
        var vat = 0.0
        val priced = JSONArray()
        for (line in lines.objects()) {
            val code = line.str("productCode").ifBlank { line.str("code") }
            val product = catalog[code] ?: throw HttpError(400, "المنتج $code غير موجود في المتجر.")
            val quantity = line.optDouble("quantity", 0.0)
            if (quantity <= 0) throw HttpError(400, "كمية غير صالحة للمنتج $code.")
            if (settings(tenant).optBoolean("requireStockValidation", true) && product.optDouble("quantity") < quantity && !product.optBoolean("available")) {
                throw HttpError(409, "الكمية المطلوبة من ${product.str("arabicName")} غير متوفرة.")
            }
            val amount = product.optDouble("price") * quantity
            val rate = if (product.optBoolean("taxEnabled")) product.optDouble("taxRate") else 0.0
            val lineVat = if (product.optBoolean("taxInclusive")) amount - amount / (1 + rate) else amount * rate
            subtotal += amount
            vat += lineVat
            priced.put(JSONObject().put("productCode", code).put("productName", product.str("arabicName").ifBlank { product.str("englishName") })
                .put("variantId", line.str("variantId")).put("unit", line.str("unit").ifBlank { product.str("unit") })
                .put("quantity", quantity).put("unitPrice", product.optDouble("price")).put("total", round2(amount))
                .put("vat", round2(lineVat)).put("taxInclusive", product.optBoolean("taxInclusive")))
        }
        return Triple(round2(subtotal), round2(vat), priced)
    }

    /** Checks [code] against the coupons the ERP saved; returns (discount, message) or throws a refusal text. */
    fun couponDiscount(tenant: String, code: String, subtotal: Double): Pair<Double, String> {
        val coupon = server.list(store(tenant), "coupons").objects().firstOrNull { it.str("code").equals(code, true) }
            ?: return 0.0 to "الكوبون غير موجود."
        val today = java.time.LocalDate.now().toString()
        val reason = when {
            !coupon.optBoolean("active", true) -> "الكوبون غير مفعّل."
            coupon.str("startsOn").isNotBlank() && today < coupon.str("startsOn").take(10) -> "الكوبون لم يبدأ بعد."
            coupon.str("endsOn").isNotBlank() && today > coupon.str("endsOn").take(10) -> "انتهت صلاحية الكوبون."
            coupon.optInt("usageLimit") > 0 && coupon.optInt("used") >= coupon.optInt("usageLimit") -> "استُنفد الكوبون."
            subtotal < coupon.optDouble("minimumSpend", 0.0) -> "الحد الأدنى للطلب ${coupon.optDouble("minimumSpend")}."
            else -> null
        }
        if (reason != null) return 0.0 to reason
        var discount = if (coupon.str("kind").ifBlank { "percent" } == "percent") subtotal * coupon.optDouble("value") / 100.0 else coupon.optDouble("value")
        if (coupon.optDouble("maximumDiscount", 0.0) > 0) discount = minOf(discount, coupon.optDouble("maximumDiscount"))
        return round2(minOf(discount, subtotal)) to "تم تطبيق الكوبون."
    }

    private fun returnsJson(tenant: String, order: JSONObject): JSONObject {
        val requests = server.list(order, "returns").objects()
        val windowDays = settings(tenant).optInt("returnWindowDays", 30)
        val lines = order.getJSONArray("lines").objects().map { line ->
            val taken = requests.filter { it.str("status") != "rejected" }.flatMap { it.getJSONArray("lines").objects() }
                .filter { it.str("productCode") == line.str("productCode") }.sumOf { it.optDouble("quantity") }
            JSONObject().put("productCode", line.str("productCode")).put("variantId", line.str("variantId"))
                .put("productName", line.str("productName")).put("ordered", line.optDouble("quantity"))
                .put("returnable", (line.optDouble("quantity") - taken).coerceAtLeast(0.0)).put("unitPrice", line.optDouble("unitPrice"))
        }
        val age = Duration.between(Instant.parse(order.str("createdAt")), Instant.now()).toDays()
        val canRequest = age <= windowDays && lines.any { it.optDouble("returnable") > 0 } && order.str("status") != "ملغي"
        return JSONObject().put("orderNo", order.str("orderNo")).put("canRequest", canRequest).put("windowDays", windowDays)
            .put("message", if (canRequest) "" else "لا يمكن طلب إرجاع لهذا الطلب.")
            .put("reasons", JSONArray(RETURN_REASONS)).put("lines", JSONArray(lines)).put("requests", JSONArray(requests))
    }

    private fun tracking(tenant: String, order: JSONObject): JSONObject {
        val s = settings(tenant)
        val storePoint = if (s.has("storeLatitude")) JSONObject().put("latitude", s.optDouble("storeLatitude")).put("longitude", s.optDouble("storeLongitude"))
            .put("label", s.str("storeName")).put("updatedAt", store(tenant).str("updatedAt")) else null
        val customerPoint = order.optJSONObject("customerLocation")
        val courier = order.optJSONObject("courier")
        val delivered = order.str("status") in DELIVERED
        val out = JSONObject().put("orderNo", order.str("orderNo")).put("status", order.str("status"))
            .put("chatEnabled", s.optBoolean("deliveryChatEnabled", true) && !delivered)
            .put("canRateCourier", s.optBoolean("courierRatingEnabled", true) && delivered && !order.has("courierRating"))
            .put("updatedAt", order.str("updatedAt")).put("etaMinutes", if (delivered) 0 else s.optInt("defaultDeliveryEtaMinutes", 45))
            .put("customerRating", order.optJSONObject("courierRating")?.optInt("rating") ?: 0)
        courier?.let { out.put("courier", it) }
        storePoint?.let { out.put("storeLocation", it) }
        customerPoint?.let { out.put("customerLocation", it) }
        if (storePoint != null && customerPoint != null) out.put("distanceStoreToCustomerKm", round2(km(storePoint, customerPoint)))
        return out
    }

    fun register() = with(server) {
        route("GET", "/api/v1/storefront/presentation-stamp") { call ->
            val tenant = call.query["tenantId"].orEmpty()
            val at = server.area("stores").optJSONObject(tenant)?.str("updatedAt")?.let(Instant::parse) ?: Instant.EPOCH
            JSONObject().put("updatedUtcTicks", (at.toEpochMilli() * 10_000 + DOTNET_EPOCH_TICKS).toString())
        }
        route("GET", "/api/v1/storefront/app/{appId}") { call -> bootstrap(tenantBy { _, s -> s.str("applicationId") == call.param("appId") }) }
        route("GET", "/api/v1/storefront/tenant/{t}") { call -> bootstrap(tenantBy { id, _ -> id == call.param("t") }) }
        route("GET", "/api/v1/storefront/images/{t}/{kind}/{key}") { call ->
            val map = server.area("stores").optJSONObject(call.param("t"))?.optJSONObject(if (call.param("kind") == "product") "productImages" else "categoryImages")
            val dataUrl = map?.optString(call.param("key")).orEmpty().ifBlank { throw HttpError(404, "لا توجد صورة") }
            Bytes(java.util.Base64.getDecoder().decode(dataUrl.substringAfter(",")), dataUrl.substringAfter("data:").substringBefore(";").ifBlank { "image/jpeg" })
        }
        route("GET", "/api/v1/storefront/{slug}") { call -> bootstrap(tenantOf(call)) }

        route("POST", "/api/v1/storefront/{slug}/customers/register") { call ->
            val tenant = tenantOf(call)
            val b = call.body
            val email = b.str("email").lowercase()
            when {
                !settings(tenant).optBoolean("customerRegistrationEnabled", true) -> failedSession("التسجيل مغلق في هذا المتجر.")
                b.str("fullName").isBlank() || (email.isBlank() && b.str("phone").isBlank()) -> failedSession("أدخل الاسم والبريد أو الجوال.")
                b.str("password").length < 6 -> failedSession("كلمة المرور قصيرة (6 أحرف على الأقل).")
                customers(tenant).objects().any { (email.isNotBlank() && it.str("email") == email) || (b.str("phone").isNotBlank() && it.str("phone") == b.str("phone")) } ->
                    failedSession("يوجد حساب بهذا البريد أو الجوال.")
                else -> {
                    val c = JSONObject().put("customerId", server.nextId("customer")).put("fullName", b.str("fullName")).put("email", email)
                        .put("phone", b.str("phone")).put("password", server.auth.hash(b.str("password"))).put("createdAt", now())
                    customers(tenant).put(c)
                    session(c, "تم إنشاء الحساب")
                }
            }
        }
        route("POST", "/api/v1/storefront/{slug}/customers/login") { call ->
            val tenant = tenantOf(call)
            val id = call.body.str("identifier").lowercase()
            val c = customers(tenant).objects().firstOrNull { it.str("email") == id || it.str("phone") == id }
            if (c == null || !server.auth.checkPassword(c, call.body.str("password"))) failedSession("بيانات الدخول غير صحيحة.")
            else session(c, "تم تسجيل الدخول")
        }
        route("POST", "/api/v1/storefront/{slug}/erp-session") { call ->
            val tenant = tenantOf(call)
            val user = call.user
            val c = customers(tenant).objects().firstOrNull { it.str("erpUserId") == user.str("id") }
                ?: JSONObject().put("customerId", server.nextId("customer")).put("erpUserId", user.str("id"))
                    .put("fullName", user.str("fullName")).put("email", user.str("email")).put("phone", user.str("phone"))
                    .put("createdAt", now()).also { customers(tenant).put(it) }
            session(c, "تم الدخول بحساب الشركة")
        }
        route("GET", "/api/v1/storefront/{slug}/account/me") { call -> account(sessionCustomer(tenantOf(call), call)!!) }
        route("GET", "/api/v1/storefront/{slug}/account/contact") { call -> contact(sessionCustomer(tenantOf(call), call)!!) }
        route("PUT", "/api/v1/storefront/{slug}/account/contact") { call ->
            val c = sessionCustomer(tenantOf(call), call)!!
            val b = call.body
            if (b.has("fullName") && b.str("fullName").isNotBlank()) c.put("fullName", b.str("fullName").trim())
            for (key in CONTACT_KEYS) if (b.has(key)) c.put(key, b.str(key).trim())
            for (key in listOf("allowWhatsApp", "allowOffers")) if (b.has(key)) c.put(key, b.optBoolean(key))
            val phone = b.str("whatsApp").ifBlank { b.str("phone") }
            if (phone.isNotBlank() && phone != c.str("verifiedPhone")) {
                val code = server.auth.code()
                c.put("phoneVerified", false).put("phoneCode", code).put("pendingPhone", phone)
                server.send(phone, "رمز التحقق من المتجر", "رمز التحقق: $code")
            }
            contact(c)
        }
        route("POST", "/api/v1/storefront/{slug}/account/contact/verify") { call ->
            val c = sessionCustomer(tenantOf(call), call)!!
            if (c.str("phoneCode").isBlank() || c.str("phoneCode") != call.body.str("code")) throw HttpError(400, "رمز التحقق غير صحيح.")
            c.put("phoneVerified", true).put("verifiedPhone", c.str("pendingPhone")).put("phone", c.str("phone").ifBlank { c.str("pendingPhone") }).remove("phoneCode")
            contact(c)
        }
        route("PUT", "/api/v1/storefront/{slug}/account/password") { call ->
            val c = sessionCustomer(tenantOf(call), call)!!
            val b = call.body
            when {
                !server.auth.checkPassword(c, b.str("currentPassword")) -> throw HttpError(400, "كلمة المرور الحالية غير صحيحة.")
                b.str("newPassword") != b.str("confirmPassword") -> throw HttpError(400, "كلمتا المرور غير متطابقتين.")
                b.str("newPassword").length < 6 -> throw HttpError(400, "كلمة المرور الجديدة قصيرة.")
            }
            c.put("password", server.auth.hash(b.str("newPassword")))
            ok("تم تغيير كلمة المرور.")
        }
        route("GET", "/api/v1/storefront/{slug}/account/orders") { call ->
            val tenant = tenantOf(call)
            val c = sessionCustomer(tenant, call)!!
            JSONArray(orders(tenant).objects().filter { it.str("customerId") == c.str("customerId") }.reversed().map { o ->
                JSONObject().put("storeSlug", settings(tenant).str("slug").ifBlank { tenant }).put("storeName", settings(tenant).str("storeName"))
                    .put("orderNo", o.str("orderNo")).put("trackingToken", o.str("trackingToken")).put("total", o.optDouble("total"))
                    .put("status", o.str("status")).put("createdAt", o.str("createdAt"))
            })
        }

        route("POST", "/api/v1/storefront/{slug}/coupons/check") { call ->
            val tenant = tenantOf(call)
            val (subtotal, _, _) = price(tenant, call.body.optJSONArray("lines") ?: JSONArray())
            val (discount, message) = couponDiscount(tenant, call.body.str("code"), subtotal)
            JSONObject().put("valid", discount > 0).put("message", message).put("code", call.body.str("code"))
                .put("discount", discount).put("subtotal", subtotal)
        }
        route("POST", "/api/v1/storefront/{slug}/checkout") { call ->
            val tenant = tenantOf(call)
            val b = call.body
            val customer = sessionCustomer(tenant, call, required = !settings(tenant).optBoolean("allowGuestCheckout", true))
            if (b.str("customerName").isBlank() || b.str("phone").isBlank()) throw HttpError(400, "أدخل الاسم ورقم الجوال.")
            val (subtotal, vat, lines) = price(tenant, b.optJSONArray("lines") ?: JSONArray())
            if (lines.length() == 0) throw HttpError(400, "السلة فارغة.")
            var discount = 0.0
            if (b.str("couponCode").isNotBlank()) {
                val (value, message) = couponDiscount(tenant, b.str("couponCode"), subtotal)
                if (value <= 0) throw HttpError(400, message)
                discount = value
                server.list(store(tenant), "coupons").objects().first { it.str("code").equals(b.str("couponCode"), true) }.let { it.put("used", it.optInt("used") + 1) }
            }
            val exclusiveVat = lines.objects().filter { !it.optBoolean("taxInclusive") }.sumOf { it.optDouble("vat") }
            val order = b.copy().apply { remove("lines"); remove("notes") }.put("customerNotes", b.str("notes"))
                .put("orderNo", server.nextId("SO")).put("trackingToken", BackendServer.newToken().take(24))
                .put("customerId", customer?.str("customerId").orEmpty()).put("lines", lines).put("subtotal", subtotal)
                .put("discount", discount).put("vatTotal", vat).put("total", round2(subtotal - discount + exclusiveVat))
                .put("status", "قيد المعالجة").put("createdAt", now()).put("updatedAt", now())
            if (b.has("customerLatitude") && !b.isNull("customerLatitude")) {
                order.put("customerLocation", JSONObject().put("latitude", b.optDouble("customerLatitude")).put("longitude", b.optDouble("customerLongitude"))
                    .put("label", b.str("address")).put("updatedAt", now()))
            }
            orders(tenant).put(order)
            server.notify(tenant, "store_order", "طلب جديد ${order.str("orderNo")}", "${order.str("customerName")} — ${order.optDouble("total")}")
            JSONObject().put("accepted", true).put("message", "تم استلام طلبك").put("orderNo", order.str("orderNo"))
                .put("trackingToken", order.str("trackingToken")).put("subtotal", subtotal).put("vatTotal", vat)
                .put("total", order.optDouble("total")).put("status", order.str("status")).put("createdAt", order.str("createdAt"))
        }
        route("GET", "/api/v1/storefront/{slug}/orders/{no}") { call ->
            val o = order(tenantOf(call), call)
            JSONObject().put("orderNo", o.str("orderNo")).put("status", o.str("status")).put("total", o.optDouble("total")).put("updatedAt", o.str("updatedAt"))
        }
        route("GET", "/api/v1/storefront/{slug}/orders/{no}/returns") { call -> tenantOf(call).let { returnsJson(it, order(it, call)) } }
        route("POST", "/api/v1/storefront/{slug}/orders/{no}/returns") { call ->
            val tenant = tenantOf(call)
            val o = order(tenant, call)
            val state = returnsJson(tenant, o)
            if (!state.optBoolean("canRequest")) throw HttpError(400, state.str("message"))
            val returnable = state.getJSONArray("lines").objects().associateBy { it.str("productCode") }
            val lines = (call.body.optJSONArray("lines") ?: JSONArray()).objects().map { line ->
                val known = returnable[line.str("productCode")] ?: throw HttpError(400, "المنتج ${line.str("productCode")} ليس في الطلب.")
                val quantity = line.optDouble("quantity")
                if (quantity <= 0 || quantity > known.optDouble("returnable")) throw HttpError(400, "كمية الإرجاع غير صالحة.")
                known.copy().put("quantity", quantity).put("unit", line.str("unit"))
            }
            if (lines.isEmpty()) throw HttpError(400, "اختر منتجًا للإرجاع.")
            server.list(o, "returns").put(JSONObject().put("returnId", server.nextId("RET")).put("status", "pending").put("statusText", "قيد المراجعة")
                .put("reason", call.body.str("reason")).put("note", call.body.str("note")).put("lines", JSONArray(lines))
                .put("refundAmount", round2(lines.sumOf { it.optDouble("quantity") * it.optDouble("unitPrice") })).put("decisionNote", "")
                .put("createdAt", now()))
            server.notify(tenant, "store_return", "طلب إرجاع للطلب ${o.str("orderNo")}", call.body.str("reason"))
            returnsJson(tenant, o)
        }
        route("GET", "/api/v1/storefront/{slug}/orders/{no}/delivery") { call -> tenantOf(call).let { tracking(it, order(it, call)) } }
        route("POST", "/api/v1/storefront/{slug}/orders/{no}/delivery/location") { call ->
            val tenant = tenantOf(call)
            val o = order(tenant, call)
            o.put("customerLocation", JSONObject().put("latitude", call.body.getDouble("latitude")).put("longitude", call.body.getDouble("longitude"))
                .put("label", o.str("address")).put("updatedAt", now()))
            tracking(tenant, o)
        }
        route("GET", "/api/v1/storefront/{slug}/orders/{no}/delivery/chat") { call -> tenantOf(call).let { server.list(order(it, call), "chat") } }
        route("POST", "/api/v1/storefront/{slug}/orders/{no}/delivery/chat") { call ->
            val o = order(tenantOf(call), call)
            val text = call.body.str("message").ifBlank { throw HttpError(400, "اكتب رسالة.") }
            JSONObject().put("messageId", server.nextId("msg")).put("sender", "customer").put("displayName", o.str("customerName"))
                .put("message", text).put("createdAt", now()).also { server.list(o, "chat").put(it) }
        }
        route("POST", "/api/v1/storefront/{slug}/orders/{no}/delivery/rating") { call ->
            val tenant = tenantOf(call)
            val o = order(tenant, call)
            val rating = call.body.optInt("rating")
            if (!tracking(tenant, o).optBoolean("canRateCourier") || rating !in 1..5) {
                JSONObject().put("accepted", false).put("message", "لا يمكن تقييم هذا التوصيل الآن.").put("rating", 0).put("updatedAt", now())
            } else {
                o.put("courierRating", JSONObject().put("rating", rating).put("comment", call.body.str("comment")).put("at", now()))
                JSONObject().put("accepted", true).put("message", "شكرًا لتقييمك").put("rating", rating).put("updatedAt", now())
            }
        }

        route("GET", "/api/v1/storefront/{slug}/products/{code}/reviews") { call -> reviews(tenantOf(call), call.param("code")) }
        route("POST", "/api/v1/storefront/{slug}/products/{code}/reviews") { call ->
            val tenant = tenantOf(call)
            val c = sessionCustomer(tenant, call)!!
            val rating = call.body.optInt("rating")
            if (rating !in 1..5) throw HttpError(400, "اختر تقييمًا من 1 إلى 5.")
            if (products(tenant).none { it.str("code") == call.param("code") }) throw HttpError(404, "المنتج غير موجود")
            val all = store(tenant).optJSONObject("reviews") ?: JSONObject().also { store(tenant).put("reviews", it) }
            val list = all.optJSONArray(call.param("code")) ?: JSONArray().also { all.put(call.param("code"), it) }
            val mine = list.objects().firstOrNull { it.str("customerId") == c.str("customerId") }
                ?: JSONObject().put("reviewId", server.nextId("review")).put("customerId", c.str("customerId")).put("createdAt", now()).also { list.put(it) }
            mine.put("productCode", call.param("code")).put("displayName", c.str("fullName")).put("rating", rating)
                .put("comment", call.body.str("comment")).put("updatedAt", now())
            reviews(tenant, call.param("code"))
        }
        route("GET", "/api/v1/storefront/{slug}/products/{code}/questions") { call ->
            val list = questions(tenantOf(call)).filter { it.str("productCode") == call.param("code") && it.str("answer").isNotBlank() }
            JSONObject().put("productCode", call.param("code")).put("questions", JSONArray(list)).put("answeredCount", list.size)
        }
        route("POST", "/api/v1/storefront/{slug}/products/{code}/questions") { call ->
            val tenant = tenantOf(call)
            val c = sessionCustomer(tenant, call)!!
            val text = call.body.str("question").ifBlank { throw HttpError(400, "اكتب سؤالك.") }
            server.list(store(tenant), "questions").put(JSONObject().put("id", server.nextId("question")).put("questionId", server.nextId("q"))
                .put("productCode", call.param("code")).put("customerId", c.str("customerId")).put("displayName", c.str("fullName"))
                .put("question", text).put("answer", "").put("askedAt", now()).put("answeredAt", ""))
            server.notify(tenant, "store_question", "سؤال عن المنتج ${call.param("code")}", text)
            JSONObject().put("succeeded", true).put("message", "وصل سؤالك، وسيظهر مع الرد بعد إجابة المتجر.")
        }
        route("POST", "/api/v1/storefront/{slug}/support/tickets") { call ->
            val tenant = tenantOf(call)
            val c = sessionCustomer(tenant, call, required = false)
            val text = call.body.str("message").ifBlank { throw HttpError(400, "اكتب رسالتك.") }
            JSONObject().put("ticketId", server.nextId("ticket")).put("kind", call.body.str("kind").ifBlank { "problem" })
                .put("orderNo", call.body.str("orderNo")).put("message", text).put("contactName", call.body.str("contactName"))
                .put("contact", call.body.str("contact")).put("deviceId", call.body.str("deviceId")).put("customerId", c?.str("customerId").orEmpty())
                .put("status", "new").put("reply", "").put("createdAt", now()).put("repliedAt", "")
                .also { server.list(store(tenant), "tickets").put(it); server.notify(tenant, "store_ticket", "تذكرة دعم جديدة", text) }
        }
        route("GET", "/api/v1/storefront/{slug}/support/tickets") { call ->
            val tenant = tenantOf(call)
            val c = sessionCustomer(tenant, call, required = false)
            JSONArray(server.list(store(tenant), "tickets").objects().filter {
                it.str("deviceId") == call.query["deviceId"] || (c != null && it.str("customerId") == c.str("customerId"))
            }.reversed())
        }
        route("GET", "/api/v1/storefront/{slug}/messages") { call ->
            val tenant = tenantOf(call)
            val city = call.query["city"].orEmpty()
            JSONArray(server.list(store(tenant), "messages").objects().filter { m ->
                m.optBoolean("sent") && (m.str("expiresAt").isBlank() || m.str("expiresAt") > now()) &&
                    (m.str("city").isBlank() || m.str("audience") != "city" || m.str("city").equals(city, true))
            }.reversed().map { m ->
                JSONObject().put("messageId", m.str("messageId")).put("title", m.str("title")).put("body", m.str("body"))
                    .put("kind", m.str("kind").ifBlank { "announcement" }).put("imageUrl", m.str("image"))
                    .put("action", m.str("actionType").ifBlank { "none" }).put("target", m.str("actionTarget")).put("createdAt", m.str("sentAt"))
            })
        }
        route("POST", "/api/v1/storefront/{slug}/assistant") { call ->
            val tenant = tenantOf(call)
            val words = call.body.str("message").lowercase().split(Regex("\\s+")).filter { it.length > 1 }
            val context = (call.body.optJSONArray("cart") ?: JSONArray()).strings() + (call.body.optJSONArray("favorites") ?: JSONArray()).strings()
            val scored = products(tenant).map { p ->
                val text = listOf("arabicName", "englishName", "category", "subCategory", "brand").joinToString(" ") { p.str(it) }.lowercase()
                p to words.count { it in text } + (if (p.str("code") in context) 1 else 0)
            }.filter { it.second > 0 && it.first.optBoolean("available") }.sortedByDescending { it.second }.take(6).map { it.first }
            val reply = if (scored.isEmpty()) "لم أجد منتجًا يطابق \"${call.body.str("message")}\" في المتجر. جرّب كلمات أخرى."
            else "وجدت ${scored.size} منتجات تناسب طلبك: " + scored.joinToString("، ") { "${it.str("arabicName").ifBlank { it.str("englishName") }} (${it.optDouble("price")})" }
            JSONObject().put("reply", reply).put("productCodes", JSONArray(scored.map { it.str("code") }))
        }
        route("POST", "/api/v1/storefront/{slug}/sponsored/events") { call ->
            val tenant = tenantOf(call)
            val counts = store(tenant).optJSONObject("sponsoredEvents") ?: JSONObject().also { store(tenant).put("sponsoredEvents", it) }
            val kind = call.body.str("kind").ifBlank { "impression" }
            val codes = (call.body.optJSONArray("productCodes") ?: JSONArray()).strings()
            codes.forEach { code -> counts.put("$kind:$code", counts.optInt("$kind:$code") + 1) }
            ok().put("recorded", codes.size)
        }
    }

    fun questions(tenant: String) = server.list(store(tenant), "questions").objects()

    fun reviews(tenant: String, code: String): JSONObject {
        val list = (store(tenant).optJSONObject("reviews")?.optJSONArray(code) ?: JSONArray()).objects()
        return JSONObject().put("productCode", code).put("reviewCount", list.size)
            .put("rating", if (list.isEmpty()) 0.0 else round2(list.sumOf { it.optInt("rating") }.toDouble() / list.size))
            .put("reviews", JSONArray(list.map { it.copy().apply { remove("customerId") } }))
    }

    companion object {
        const val DOTNET_EPOCH_TICKS = 621_355_968_000_000_000L
        val CONTACT_KEYS = listOf("whatsApp", "altPhone", "city", "district", "preferredContact")
        val DELIVERED = setOf("تم التسليم", "delivered", "مكتمل")
        val RETURN_REASONS = listOf("منتج تالف", "منتج مختلف عن الطلب", "لم يعد مطلوبًا", "أخرى")
        fun round2(value: Double) = round(value * 100) / 100
        fun km(a: JSONObject, b: JSONObject): Double {
            val (la1, lo1, la2, lo2) = listOf(a.optDouble("latitude"), a.optDouble("longitude"), b.optDouble("latitude"), b.optDouble("longitude")).map { Math.toRadians(it) }
            val h = sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(h))
        }
    }
}
