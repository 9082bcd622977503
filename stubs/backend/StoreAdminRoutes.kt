/*
 * Backend stand-in (stubs/backend): the ERP's storefront management calls. A tenant's staff edit
 * their own store under /api/v1/storefront/tenant/{t} (settings, visibility and activation, app
 * identity and icon, product and category images, coupons, lightning deals, inbox messages,
 * orders, returns, reviews, questions, support tickets, customers); the platform owner lists stores
 * and grants or withdraws them under /api/v1/storefront/admin/stores. Server-built store apps are
 * not built here: the app status answers "unavailable".
 */
package com.pelbevex.stubs.backend

import org.json.JSONArray
import org.json.JSONObject

class StoreAdminRoutes(private val server: BackendServer) {
    private val shop = StorefrontRoutes(server)

    /** The path's tenant, which must be the caller's own (or the caller is the platform owner). */
    private fun tenant(call: Call): String {
        val t = call.param("t")
        if (t != call.tenant && !isPlatformOwner(call.user)) throw HttpError(403, "ليست لديك صلاحية إدارة هذا المتجر.")
        return t
    }

    private fun list(call: Call, name: String) = server.list(shop.store(tenant(call)), name)

    fun register() = with(server) {
        val base = "/api/v1/storefront/tenant/{t}"
        route("GET", "$base/settings") { call -> shop.settings(tenant(call)) }
        route("POST", "$base/settings") { call ->
            val t = tenant(call)
            shop.settings(t).merge(call.body).put("tenantId", t)
            shop.touch(t)
            shop.settings(t)
        }
        route("GET", "$base/visibility") { call -> shop.visibility(tenant(call)) }
        route("POST", "$base/activate") { call ->
            val t = tenant(call)
            val reasons = shop.visibility(t).getJSONArray("reasons").objects().filter { it.str("code") != "not_activated" }
            if (reasons.isNotEmpty()) throw HttpError(409, reasons.first().str("message"))
            shop.store(t).put("activated", true)
            shop.settings(t).put("published", true)
            shop.touch(t)
            shop.visibility(t)
        }
        route("GET", "$base/app-identity") { call -> identity(tenant(call)) }
        for (method in listOf("PUT", "POST")) {
            route(method, "$base/app-identity") { call ->
                val t = tenant(call)
                val s = shop.settings(t)
                for (key in listOf("storeName", "appLabel", "playTitle", "playShortDescription", "companyName", "applicationId", "slug")) {
                    call.body.str(key).takeIf { it.isNotBlank() }?.let { s.put(key, it) }
                }
                shop.touch(t)
                identity(t)
            }
        }
        route("POST", "$base/app-identity/icon") { call ->
            val t = tenant(call)
            shop.settings(t).put("appIcon", call.body)
            shop.touch(t)
            ok("تم حفظ الأيقونة").put("icon", call.body)
        }
        route("GET", "$base/app") { call -> appStatus(tenant(call)) }
        route("POST", "$base/app/build") { call -> appStatus(tenant(call)) }
        route("POST", "$base/product-images/{code}") { call ->
            val t = tenant(call)
            val data = call.body.str("imageDataUrl").ifBlank { call.body.str("imageData") }
            if (!data.startsWith("data:")) throw HttpError(400, "الصورة يجب أن تكون data URL.")
            images(t, "productImages").put(call.param("code"), data)
            shop.touch(t)
            ok("تم رفع الصورة").put("imageUrl", shop.imagePath(t, "product", call.param("code")))
        }
        route("POST", "$base/category-images/{cat}") { call ->
            val t = tenant(call)
            val key = call.body.str("categoryCode").ifBlank { call.param("cat") }
            if (call.body.optBoolean("remove")) images(t, "categoryImages").remove(key)
            else images(t, "categoryImages").put(key, call.body.str("imageData").takeIf { it.startsWith("data:") } ?: throw HttpError(400, "الصورة يجب أن تكون data URL."))
            shop.touch(t)
            ok().put("categoryCode", key).put("clientMutationId", call.body.str("clientMutationId"))
                .put("imageUrl", if (call.body.optBoolean("remove")) "" else shop.imagePath(t, "category", key))
        }

        route("GET", "$base/coupons") { call ->
            val t = tenant(call)
            JSONObject().put("tenantId", t).put("coupons", list(call, "coupons")).put("updatedAt", shop.store(t).str("couponsUpdatedAt"))
        }
        route("POST", "$base/coupons") { call ->
            val t = tenant(call)
            val coupons = list(call, "coupons")
            val incoming = call.body.optJSONArray("coupons")?.objects() ?: listOf(call.body)
            if (call.body.has("coupons")) {
                val used = coupons.objects().associate { it.str("code").lowercase() to it.optInt("used") }
                shop.store(t).put("coupons", JSONArray(incoming.map { it.put("used", used[it.str("code").lowercase()] ?: it.optInt("used")) }))
            } else {
                val code = call.body.str("code").ifBlank { throw HttpError(400, "أدخل رمز الكوبون.") }
                val existing = coupons.objects().firstOrNull { it.str("code").equals(code, true) }
                if (existing != null) existing.merge(call.body) else coupons.put(call.body.copy().put("used", 0).put("createdAt", now()))
            }
            shop.store(t).put("couponsUpdatedAt", now())
            JSONObject().put("tenantId", t).put("coupons", list(call, "coupons")).put("updatedAt", shop.store(t).str("couponsUpdatedAt"))
        }
        route("GET", "$base/lightning-deals") { call -> list(call, "deals") }
        route("POST", "$base/lightning-deals") { call ->
            call.body.copy().put("dealId", server.nextId("deal")).put("sold", 0).put("createdAt", now()).also { list(call, "deals").put(it) }
        }
        route("PUT", "$base/lightning-deals/{id}") { call ->
            requireFound(list(call, "deals").objects().firstOrNull { it.str("dealId") == call.param("id") }, "العرض").merge(call.body)
        }
        route("GET", "$base/messages") { call -> list(call, "messages") }
        route("POST", "$base/messages") { call ->
            if (call.body.str("title").isBlank()) throw HttpError(400, "أدخل عنوان الرسالة.")
            call.body.copy().put("messageId", server.nextId("message")).put("sent", false).put("createdAt", now()).also { list(call, "messages").put(it) }
        }
        route("POST", "$base/messages/{id}/send") { call ->
            requireFound(list(call, "messages").objects().firstOrNull { it.str("messageId") == call.param("id") }, "الرسالة")
                .put("sent", true).put("sentAt", now())
        }
        route("DELETE", "$base/messages/{id}") { call -> removeWhere(list(call, "messages")) { it.str("messageId") == call.param("id") } }
        route("DELETE", "$base/questions/{id}") { call -> removeWhere(list(call, "questions")) { it.str("id") == call.param("id") || it.str("questionId") == call.param("id") } }
        route("DELETE", "$base/reviews/{id}") { call ->
            val all = shop.store(tenant(call)).optJSONObject("reviews") ?: JSONObject()
            val code = all.keySet().firstOrNull { k -> all.getJSONArray(k).objects().any { it.str("reviewId") == call.param("id") } } ?: throw HttpError(404, "التقييم غير موجود")
            removeWhere(all.getJSONArray(code)) { it.str("reviewId") == call.param("id") }
        }
        route("POST", "$base/customers/{id}/verification") { call ->
            val c = requireFound(list(call, "customers").objects().firstOrNull { it.str("customerId") == call.param("id") }, "العميل")
            val phone = c.str("whatsApp").ifBlank { c.str("phone") }.ifBlank { throw HttpError(400, "لا يوجد رقم جوال لهذا العميل.") }
            val code = server.auth.code()
            c.put("phoneCode", code).put("pendingPhone", phone)
            val store = shop.settings(call.param("t")).str("storeName")
            ok().put("message", "رمز التحقق من رقمك في $store: $code").put("phone", phone)
        }
        route("GET", "$base/reviews") { call ->
            val all = shop.store(tenant(call)).optJSONObject("reviews") ?: JSONObject()
            JSONArray(all.keySet().flatMap { all.getJSONArray(it).objects() })
        }
        route("GET", "$base/questions") { call -> list(call, "questions") }
        for (method in listOf("PUT", "POST", "PATCH")) {
            route(method, "$base/questions/{id}") { call ->
                requireFound(list(call, "questions").objects().firstOrNull { it.str("id") == call.param("id") || it.str("questionId") == call.param("id") }, "السؤال")
                    .merge(call.body).put("answeredAt", if (call.body.str("answer").isNotBlank()) now() else "")
            }
        }
        route("GET", "$base/returns") { call ->
            JSONArray(list(call, "orders").objects().flatMap { o -> server.list(o, "returns").objects().map { r -> r.copy().put("orderNo", o.str("orderNo")).put("customerName", o.str("customerName"))
                .put("lines", JSONArray(server.list(r, "lines").objects().map { it.copy().put("name", it.str("productName")) })) } })
        }
        route("POST", "$base/returns/decide") { call ->
            val request = list(call, "orders").objects().flatMap { server.list(it, "returns").objects() }
                .firstOrNull { it.str("returnId") == call.body.str("returnId") } ?: throw HttpError(404, "طلب الإرجاع غير موجود")
            val status = call.body.str("status")
            request.put("status", status).put("statusText", when (status) { "approved" -> "مقبول"; "rejected" -> "مرفوض"; else -> status })
                .put("decisionNote", call.body.str("decisionNote")).put("decidedAt", now())
            if (call.body.has("refundAmount")) request.put("refundAmount", call.body.optDouble("refundAmount"))
            request
        }
        route("GET", "$base/orders") { call -> list(call, "orders") }
        route("POST", "$base/orders/{no}/status") { call ->
            val status = call.body.str("status").ifBlank { throw HttpError(400, "الحالة مطلوبة.") }
            requireFound(list(call, "orders").objects().firstOrNull { it.str("orderNo") == call.param("no") }, "الطلب")
                .put("status", status).put("updatedAt", now())
        }
        route("GET", "$base/customers") { call ->
            val orders = list(call, "orders").objects()
            JSONArray(list(call, "customers").objects().map { c ->
                val mine = orders.filter { it.str("customerId") == c.str("customerId") }
                JSONObject().put("customerId", c.str("customerId")).put("fullName", c.str("fullName")).put("email", c.str("email"))
                    .put("phone", c.str("phone")).put("city", c.str("city")).put("createdAt", c.str("createdAt"))
                    .put("whatsApp", c.str("whatsApp")).put("phoneVerified", c.optBoolean("phoneVerified")).put("allowOffers", c.optBoolean("allowOffers"))
                    .put("orders", mine.size).put("ordersTotal", StorefrontRoutes.round2(mine.sumOf { it.optDouble("total") }))
                    .put("lastOrderAt", mine.maxOfOrNull { it.str("createdAt") } ?: "")
            })
        }
        route("GET", "$base/support/tickets") { call -> JSONArray(list(call, "tickets").objects().reversed()) }
        route("PATCH", "$base/support/tickets") { call -> replyTicket(call, call.body.str("id")) }
        route("POST", "$base/support/tickets/{id}") { call -> replyTicket(call, call.param("id")) }

        route("GET", "/api/v1/storefront/admin/stores") { call ->
            if (!isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val tenants = server.area("tenants")
            JSONArray(tenants.keySet().map { id ->
                val t = tenants.getJSONObject(id)
                JSONObject().put("tenantId", id).put("companyName", t.str("companyName")).put("databaseKey", id)
                    .put("tenantActive", t.str("status") == "Active").put("branding", shop.settings(id))
            })
        }
        route("PUT", "/api/v1/storefront/admin/stores") { call ->
            if (!isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val t = call.body.str("tenantId").ifBlank { throw HttpError(400, "tenantId مطلوب.") }
            shop.settings(t).merge(call.body)
            shop.touch(t)
            ok("تم الحفظ").put("branding", shop.settings(t))
        }
        route("POST", "/api/v1/storefront/admin/stores/{t}/branding") { call ->
            val t = tenant(call)
            shop.settings(t).merge(call.body).put("tenantId", t)
            shop.touch(t)
            ok("تم الحفظ").put("branding", shop.settings(t))
        }
        route("GET", "/api/v1/storefront/admin/stores/{t}/grant") { call -> grant(tenant(call)) }
        route("POST", "/api/v1/storefront/admin/stores/{t}/grant") { call ->
            if (!isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val t = call.param("t")
            shop.store(t).put("grant", JSONObject().put("allowed", call.body.optBoolean("allowed")).put("note", call.body.str("note")).put("at", now()))
            shop.touch(t)
            grant(t)
        }
    }

    private fun grant(t: String): JSONObject {
        val g = shop.store(t).optJSONObject("grant")
        val v = shop.visibility(t)
        return JSONObject().put("allowed", g?.optBoolean("allowed") ?: true).put("decided", g != null).put("note", g?.str("note").orEmpty())
            .put("configured", shop.settings(t).str("storeName").isNotBlank()).put("published", shop.settings(t).optBoolean("published", true))
            .put("visible", v.optBoolean("visible")).put("reasons", v.getJSONArray("reasons"))
    }

    private fun replyTicket(call: Call, id: String): JSONObject {
        val ticket = requireFound(list(call, "tickets").objects().firstOrNull { it.str("ticketId") == id }, "التذكرة")
        call.body.str("status").takeIf { it.isNotBlank() }?.let { ticket.put("status", it) }
        call.body.str("reply").takeIf { it.isNotBlank() }?.let { ticket.put("reply", it).put("repliedAt", now()) }
        return ticket
    }

    private fun removeWhere(array: JSONArray, match: (JSONObject) -> Boolean): JSONObject {
        val index = (0 until array.length()).firstOrNull { array.optJSONObject(it)?.let(match) == true } ?: throw HttpError(404, "العنصر غير موجود")
        array.remove(index)
        return ok("تم الحذف")
    }

    private fun images(t: String, name: String): JSONObject =
        shop.store(t).optJSONObject(name) ?: JSONObject().also { shop.store(t).put(name, it) }

    private fun identity(t: String): JSONObject {
        val s = shop.settings(t)
        val company = server.area("tenants").optJSONObject(t)?.str("companyName").orEmpty()
        return JSONObject().put("storeName", s.str("storeName")).put("appLabel", s.str("appLabel").ifBlank { s.str("storeName") })
            .put("playTitle", s.str("playTitle").ifBlank { s.str("storeName") }).put("playShortDescription", s.str("playShortDescription"))
            .put("companyName", s.str("companyName").ifBlank { company }).put("applicationId", s.str("applicationId"))
            .put("slug", s.str("slug").ifBlank { t }).put("icon", s.optJSONObject("appIcon") ?: JSONObject())
    }

    private fun appStatus(t: String): JSONObject = JSONObject().put("status", "unavailable").put("progress", 0)
        .put("message", "خادم التطوير المحلي لا يبني تطبيقات المتاجر.").put("appName", shop.settings(t).str("storeName"))
        .put("applicationId", shop.settings(t).str("applicationId")).put("stale", false)

    companion object {
        /** The platform's owner accounts, as the app itself names them (AuthUser.platformOwnerEmails). */
        fun isPlatformOwner(user: JSONObject) = user.str("email").lowercase() in setOf("owner@mail.example", "info@mail.example")
    }
}
