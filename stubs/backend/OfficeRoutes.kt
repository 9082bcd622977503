/*
 * Backend stand-in (stubs/backend): the ERP's online-only modules. Users and access, meetings,
 * backups, the platform owner's lists and the company profile have their own handlers; every other
 * /api/v1 path (mail, messaging, employees app, afya, energy, transport, school, courses, cost
 * centres, accounting notes, account closure, connectors, ...) is a per-tenant collection or
 * document keyed by its path: POST adds an item (or, on an item's action path, records the action),
 * PUT/PATCH updates, DELETE removes, GET lists or returns what was stored. Server-built apps answer
 * "unavailable": the stand-in builds no APKs.
 */
package com.pelbevex.stubs.backend

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class OfficeRoutes(private val server: BackendServer) {
    private fun tenantArea(call: Call): JSONObject {
        val all = server.area("office")
        return all.optJSONObject(call.tenant) ?: JSONObject().also { all.put(call.tenant, it) }
    }

    private fun users(call: Call) = server.area("users").let { u -> u.keySet().map { u.getJSONObject(it) } }.filter { it.str("tenantId") == call.tenant }

    private fun managedUser(user: JSONObject) = server.auth.userJson(user).put("branchId", user.opt("branchId") ?: JSONObject.NULL)
        .put("active", user.str("status") == "Active").put("protectedOwner", user.optBoolean("isTenantOwner"))

    fun register() = with(server) {
        // ───── users and access ─────
        route("GET", "/api/v1/access/users") { call -> call.user; JSONArray(users(call).map(::managedUser)) }
        route("POST", "/api/v1/access/users") { call ->
            if (!call.user.optBoolean("isTenantOwner")) throw HttpError(403, "ليست لديك صلاحية إدارة المستخدمين.")
            val b = call.body
            val email = b.str("email").lowercase()
            if (email.isBlank() || b.str("password").length < 8) throw HttpError(400, "أدخل بريدًا وكلمة مرور من 8 أحرف على الأقل.")
            if (server.auth.findUser(email) != null) throw HttpError(409, "يوجد مستخدم بهذا البريد.")
            val user = server.auth.newUser(email, server.auth.hash(b.str("password")), call.tenant, b.optJSONArray("roles") ?: JSONArray(),
                b.optJSONArray("permissions") ?: JSONArray(), owner = false)
            user.put("fullName", b.str("fullName")).put("branchId", b.opt("branchId") ?: JSONObject.NULL)
                .put("status", if (b.optBoolean("active", true)) "Active" else "Suspended")
            managedUser(user)
        }
        route("POST", "/api/v1/access/users/{id}") { call ->
            if (!call.user.optBoolean("isTenantOwner")) throw HttpError(403, "ليست لديك صلاحية إدارة المستخدمين.")
            val user = requireFound(users(call).firstOrNull { it.str("id") == call.param("id") }, "المستخدم")
            if (user.optBoolean("isTenantOwner") && !call.body.optBoolean("active", true)) throw HttpError(400, "لا يمكن إيقاف مالك الشركة.")
            for (key in listOf("fullName", "roles", "permissions", "branchId")) if (call.body.has(key)) user.put(key, call.body.get(key))
            if (call.body.has("active")) user.put("status", if (call.body.optBoolean("active")) "Active" else "Suspended")
            managedUser(user)
        }
        route("GET", "/api/v1/platform/devices") { call ->
            val mine = users(call).map { it.str("id") }.toSet()
            val sessions = server.area("sessions")
            JSONArray(sessions.keySet().map { sessions.getJSONObject(it) }.filter { it.str("userId") in mine }.groupBy { it.str("deviceId") }.map { (device, list) ->
                JSONObject().put("deviceId", device).put("userId", list.last().str("userId")).put("sessions", list.size).put("lastSeenAt", list.maxOf { it.str("at") })
            })
        }
        route("GET", "/api/v1/platform/subscribers") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val tenants = server.area("tenants")
            JSONArray(tenants.keySet().map { id ->
                val t = tenants.getJSONObject(id)
                val members = server.area("users").let { u -> u.keySet().map { u.getJSONObject(it) } }.filter { it.str("tenantId") == id }
                val owner = members.firstOrNull { it.optBoolean("isTenantOwner") }
                t.copy().put("tenantId", id).put("key", id).put("source", "tenant").put("ownerEmail", owner?.str("email").orEmpty())
                    .put("email", owner?.str("email").orEmpty()).put("ownerName", owner?.str("fullName").orEmpty()).put("users", members.size)
                    .put("active", t.str("status") == "Active").put("plan", t.str("plan").ifBlank { "none" })
                    .put("subscription", t.optJSONObject("subscription") ?: JSONObject().put("status", "None").put("plan", "none").put("allowedUsers", members.size))
            })
        }
        route("PUT", "/api/v1/platform/subscribers/{t}/subscription") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val t = requireFound(server.area("tenants").optJSONObject(call.param("t")), "المشترك")
            t.put("subscription", call.body.copy().put("updatedAt", now())).put("plan", call.body.str("plan")).getJSONObject("subscription")
        }
        // The owner's registry of account verifications: each tenant owner's phone and verified flag, as Auth keeps them.
        route("GET", "/api/v1/platform/account-verifications") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            JSONArray(server.area("users").let { u -> u.keySet().map { u.getJSONObject(it) } }.filter { it.optBoolean("isTenantOwner") }.map(::verification))
        }
        route("POST", "/api/v1/platform/account-verifications/{action}") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val user = requireFound(server.auth.findUser(call.body.str("email")), "الحساب")
            when (call.param("action")) {
                "phone" -> user.put("phone", call.body.str("phone"))
                "mark" -> user.put("phoneVerified", call.body.optBoolean("verified")).put("phoneVerifiedAt", now())
                "code" -> return@route verification(user).put("code", server.auth.code().also { user.put("phoneCode", it).put("phoneVerified", false) })
                else -> throw HttpError(404, "No route")
            }
            verification(user)
        }
        route("POST", "/api/v1/platform/subscribers/{t}/{action}") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val t = requireFound(server.area("tenants").optJSONObject(call.param("t")), "المشترك")
            val status = when (call.param("action")) { "cancel" -> "Cancelled"; "reopen" -> "Active"; "delete" -> "Deleted"; "status" -> if (call.body.optBoolean("active")) "Active" else "Suspended"; else -> call.body.str("status").ifBlank { t.str("status") } }
            t.put("status", status).put("statusNote", call.body.str("reason")).put("updatedAt", now())
            ok("تم").put("subscriber", t)
        }

        route("GET", "/api/v1/platform/notifications") { call -> server.area("notifications").optJSONArray(call.tenant) ?: JSONArray() }
        route("POST", "/api/v1/platform/notifications/{id}/read") { call ->
            requireFound((server.area("notifications").optJSONArray(call.tenant) ?: JSONArray()).objects().firstOrNull { it.str("id") == call.param("id") }, "الإشعار")
                .put("read", true).put("readAt", now())
        }

        // ───── company profile ─────
        route("GET", "/api/v1/company/profile") { call ->
            val profile = tenantArea(call).optJSONObject("companyProfile") ?: JSONObject()
            profile.copy().put("canChange", call.user.optBoolean("isTenantOwner")).put("tenantId", call.tenant)
        }
        route("POST", "/api/v1/company/profile") { call ->
            if (!call.user.optBoolean("isTenantOwner")) throw HttpError(403, "يعدّل بيانات الشركة مالكها فقط.")
            val profile = (tenantArea(call).optJSONObject("companyProfile") ?: JSONObject()).merge(call.body).put("updatedAt", now())
            if (call.body.has("activity")) profile.put("setBy", call.user.str("email"))
            tenantArea(call).put("companyProfile", profile)
            call.body.str("companyName").takeIf { it.isNotBlank() }?.let { server.area("tenants").optJSONObject(call.tenant)?.put("companyName", it) }
            ok("تم الحفظ").merge(profile)
        }

        // ───── meetings ─────
        for (prefix in listOf("/api/v1/meetings", "/api/meetings")) {
            route("POST", "$prefix/rooms") { call ->
                val minutes = call.body.optInt("expiresInMinutes", 60).coerceIn(15, 1440)
                val room = JSONObject().put("roomId", server.nextId("room")).put("meetingCode", (1..9).map { "abcdefghjkmnpqrstuvwxyz".random() }.joinToString(""))
                    .put("title", call.body.str("title")).put("kind", call.body.str("kind").ifBlank { "video" }).put("context", call.body.str("context"))
                    .put("createdBy", call.user.str("id")).put("createdByName", call.body.str("displayName")).put("startedAt", now())
                    .put("expiresAt", Instant.now().plus(minutes.toLong(), ChronoUnit.MINUTES).toString()).put("participantNames", JSONArray())
                server.list(tenantArea(call), "rooms").put(room)
                join(room, call)
            }
            route("POST", "$prefix/rooms/join") { call ->
                val code = call.body.str("meetingCode").trim().lowercase()
                val room = server.list(tenantArea(call), "rooms").objects().firstOrNull { it.str("meetingCode") == code && it.str("expiresAt") > now() && !it.optBoolean("ended") }
                    ?: return@route JSONObject().put("succeeded", false).put("message", "رمز الاجتماع غير صحيح أو انتهى.")
                join(room, call)
            }
        }
        route("POST", "/api/v1/meetings/rooms/end") { call ->
            val room = server.list(tenantArea(call), "rooms").objects().firstOrNull { it.str("meetingCode") == call.body.str("meetingCode").trim().lowercase() }
                ?: throw HttpError(404, "الاجتماع غير موجود")
            if (room.str("createdBy") != call.user.str("id")) throw HttpError(403, "ينهي الاجتماع منشئه فقط.")
            room.put("ended", true).put("endedAt", now())
            ok("انتهى الاجتماع")
        }
        route("GET", "/api/v1/meetings/rooms") { call ->
            JSONArray(server.list(tenantArea(call), "rooms").objects().filter { !it.optBoolean("ended") && it.str("expiresAt") > now() }.map {
                it.copy().put("isMine", it.str("createdBy") == call.user.str("id")).put("participants", it.getJSONArray("participantNames").length())
            })
        }
        route("GET", "/api/v1/meetings/status") { call -> call.user; JSONObject().put("iceServers", JSONArray()).put("activeRooms", server.list(tenantArea(call), "rooms").objects().count { !it.optBoolean("ended") }) }

        // ───── backups ─────
        route("GET", "/api/v1/backups/policy") { call ->
            call.user
            JSONObject().put("automaticEncryptedCloudBackup", false).put("storageProvider", "stand-in memory").put("encryption", "none")
                .put("clientCanDownloadCloudBackup", false).put("clientCanStartRestore", true).put("restoreRequiresOwnerApproval", true)
        }
        route("GET", "/api/v1/backups") { call -> JSONObject().put("items", server.list(tenantArea(call), "backups")) }
        route("POST", "/api/v1/backups/run") { call ->
            val size = server.area("sync").optJSONObject(call.tenant)?.toString()?.length ?: 0
            val backup = JSONObject().put("backupId", server.nextId("backup")).put("companyName", server.auth.userJson(call.user).str("companyName"))
                .put("createdAt", now()).put("encryptedSizeBytes", size).put("status", "Completed").put("storageProvider", "stand-in memory")
                .put("encryption", "none").put("restoreRequiresOwnerApproval", true)
                .put("data", server.area("sync").optJSONObject(call.tenant)?.toString().orEmpty())
            server.list(tenantArea(call), "backups").put(backup)
            ok("تم إنشاء النسخة الاحتياطية").put("backup", backup.copy().apply { remove("data") })
        }
        route("GET", "/api/v1/backups/restore-requests") { call -> server.list(tenantArea(call), "restoreRequests") }
        route("POST", "/api/v1/backups/restore-requests") { call ->
            requireFound(server.list(tenantArea(call), "backups").objects().firstOrNull { it.str("backupId") == call.body.str("backupId") }, "النسخة")
            JSONObject().put("requestId", server.nextId("restore")).put("backupId", call.body.str("backupId")).put("tenantId", call.tenant)
                .put("reason", call.body.opt("reason") ?: JSONObject.NULL).put("status", "Pending").put("requestedAt", now())
                .also { server.list(tenantArea(call), "restoreRequests").put(it) }
        }
        route("GET", "/api/v1/owner/backups/restore-requests") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            JSONArray(server.area("office").let { o -> o.keySet().flatMap { server.list(o.getJSONObject(it), "restoreRequests").objects() } })
        }
        route("POST", "/api/v1/owner/backups/restore-requests/{id}/{action}") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            val office = server.area("office")
            val request = office.keySet().flatMap { server.list(office.getJSONObject(it), "restoreRequests").objects() }
                .firstOrNull { it.str("requestId") == call.param("id") } ?: throw HttpError(404, "الطلب غير موجود")
            request.put("status", if (call.param("action") == "approve") "Approved" else "Rejected").put("reviewedAt", now())
                .put("reviewNotes", call.body.opt("notes") ?: call.body.opt("reviewNotes") ?: JSONObject.NULL)
        }

        // ───── account closure (cancel the subscription, or delete the company after a grace period) ─────
        route("GET", "/api/v1/account/closure") { call -> closure(call) }
        route("POST", "/api/v1/account/closure/{kind}") { call ->
            if (!call.user.optBoolean("isTenantOwner")) throw HttpError(403, "يغلق الحساب مالك الشركة فقط.")
            val kind = call.param("kind")
            when (kind) {
                "undo" -> tenantArea(call).remove("closure")
                "cancel", "delete" -> {
                    if (kind == "delete" && call.body.str("confirm").trim().lowercase() !in setOf("delete", "حذف", call.user.str("email").lowercase())) throw HttpError(400, "اكتب كلمة التأكيد كما هي.")
                    val effective = Instant.now().plus(CLOSURE_GRACE_DAYS, ChronoUnit.DAYS)
                    tenantArea(call).put("closure", JSONObject().put("status", "Scheduled").put("kind", kind).put("reason", call.body.str("reason"))
                        .put("effectiveAt", effective.toString()).put("deleteAfter", if (kind == "delete") effective.plus(30, ChronoUnit.DAYS).toString() else ""))
                }
                else -> throw HttpError(404, "No route")
            }
            closure(call)
        }

        // ───── cost centres and financial notes: one document each per tenant ─────
        route("GET", "/api/v1/accounting/cost-centers") { call ->
            (tenantArea(call).optJSONObject("costCenters") ?: JSONObject().put("centers", JSONArray()).put("rules", JSONObject())).copy()
                .put("canEdit", call.user.optBoolean("isTenantOwner") || "CanManageSettings" in (call.user.optJSONArray("permissions") ?: JSONArray()).strings())
        }
        route("POST", "/api/v1/accounting/cost-centers") { call ->
            val codes = (call.body.optJSONArray("centers") ?: JSONArray()).objects().map { it.str("code") }
            if (codes.any { it.isBlank() } || codes.size != codes.toSet().size) throw HttpError(400, "رموز مراكز التكلفة يجب أن تكون فريدة وغير فارغة.")
            val doc = call.body.copy().put("updatedBy", call.user.str("email")).put("updatedAt", now())
            tenantArea(call).put("costCenters", doc)
            doc.copy().put("canEdit", true)
        }
        route("GET", "/api/v1/accounting/notes") { call -> notesAnswer(call, tenantArea(call).optJSONObject("notes") ?: JSONObject()) }
        route("POST", "/api/v1/accounting/notes/{action}") { call ->
            val action = call.param("action")
            val doc = tenantArea(call).optJSONObject("notes") ?: JSONObject()
            val by = call.user.str("email")
            when (action) {
                // A draft waits beside the current notes until it is approved or rejected.
                "draft" -> doc.put("draft", JSONObject().put("notes", call.body.optJSONArray("notes") ?: JSONArray()).put("policies", call.body.optJSONArray("policies") ?: JSONArray())
                    .put("summary", call.body.str("summary")).put("by", by).put("byId", call.user.str("id")).put("at", now()))
                "approve", "reject" -> {
                    val draft = doc.optJSONObject("draft") ?: throw HttpError(409, "لا توجد مسودة إيضاحات بانتظار القرار.")
                    if (action == "approve") doc.put("notes", draft.optJSONArray("notes")).put("policies", draft.optJSONArray("policies")).put("updatedBy", by).put("updatedAt", now())
                    doc.remove("draft")
                }
                "files" -> return@route generic(call)
                else -> throw HttpError(404, "No route")
            }
            server.list(doc, "history").put(JSONObject().put("at", now()).put("by", by).put("action", action).put("summary", call.body.str("summary")))
            tenantArea(call).put("notes", doc)
            ok().merge(notesAnswer(call, doc))
        }
        route("GET", "/api/v1/accounting/notes/files/{id}") { call ->
            val file = requireFound(tenantArea(call).optJSONObject("collections")?.optJSONArray("accounting/notes/files")?.objects()?.firstOrNull { it.str("id") == call.param("id") }, "الملف")
            Bytes(java.util.Base64.getDecoder().decode(file.str("data")), file.str("mimeType").ifBlank { "application/octet-stream" })
        }

        route("GET", "/api/v1/employees-app/item-requests") { call ->
            val cols = tenantArea(call).optJSONObject("collections") ?: JSONObject()
            val aliases = JSONObject()
            (cols.optJSONArray("employees-app/item-requests/aliases") ?: JSONArray()).objects().forEach {
                aliases.put(it.str("phrase"), JSONObject().put("code", it.str("code")).put("name", it.str("name")))
            }
            // A request is saved with createdAt; the app reads its date as `at`.
            val requests = (cols.optJSONArray("employees-app/item-requests") ?: JSONArray()).objects().map { it.copy().put("at", it.str("createdAt")) }
            JSONObject().put("requests", JSONArray(requests)).put("aliases", aliases)
        }
        route("POST", "/api/v1/employees-app/item-requests") { call -> (generic(call) as JSONObject).let { it.put("at", it.str("createdAt")) } }

        // ───── employee cards: reissue makes a new token (the old one stops working); verify finds its holder and logs the check ─────
        route("POST", "/api/v1/employees-app/cards/{no}/reissue") { call ->
            val cards = collection(call, "employees-app/cards")
            val no = call.param("no")
            (0 until cards.length()).firstOrNull { cards.getJSONObject(it).str("employeeNo") == no }?.let { cards.remove(it) }
            val card = JSONObject().put("id", server.nextId("card")).put("employeeNo", no).put("token", BackendServer.newToken().take(32)).put("issuedAt", now())
            cards.put(card)
            ok("أُعيد إصدار البطاقة").merge(card)
        }
        for (action in listOf("verify", "identify")) {
            route("POST", "/api/v1/employees-app/cards/$action") { call ->
                val card = collection(call, "employees-app/cards").objects().firstOrNull { it.str("token") == call.body.str("token") }
                    ?: return@route JSONObject().put("valid", false).put("reason", "البطاقة غير معروفة أو أُلغيت.")
                val employee = SyncRoutes(server).latest(call.tenant).firstOrNull { it.str("entityType") == "HrEmployee" && it.str("entityId") == card.str("employeeNo") }
                    ?.let { JSONObject(it.str("payloadJson")) } ?: JSONObject()
                val checks = collection(call, "employees-app/cards/checks")
                val today = checks.objects().filter { it.str("employeeNo") == card.str("employeeNo") && it.str("local").take(10) == now().take(10) }
                val check = JSONObject().put("id", server.nextId("check")).put("employeeNo", card.str("employeeNo")).put("name", employee.str("fullName"))
                    .put("via", call.body.str("via")).put("type", if (today.size % 2 == 0) "in" else "out").put("local", now().take(16))
                checks.put(check)
                JSONObject().put("valid", true).put("reason", "").put("employeeNo", card.str("employeeNo")).put("name", employee.str("fullName"))
                    .put("jobTitle", employee.str("position")).put("department", employee.str("department")).put("branch", employee.str("branch"))
                    .put("photo", false).put("today", JSONArray(today + check)).put("kind", check.str("type"))
            }
        }

        // ───── kiosks: each new kiosk gets its own link (this stand-in's address and a token of the kiosk's own), kept with
        // the kiosk so the create answer and the list carry it. The stand-in serves no kiosk page behind the link. ─────
        route("POST", "/api/v1/employees-app/kiosks") { call ->
            call.body.put("url", "${server.requestBase}/kiosk/${BackendServer.newToken().take(32)}")
            generic(call)
        }

        route("GET", "/api/v1/employees-app/cards/requests") { call -> collection(call, "employees-app/cards/requests") }
        route("GET", "/api/v1/employees-app/cards/checks") { call -> JSONArray(collection(call, "employees-app/cards/checks").objects().reversed()) }

        // ───── employees-app staff admin (the rest is the generic store): a task comment is kept on the task with the status
        // chosen for it; a revoked letter is flagged; a loan needs an amount ─────
        route("POST", "/api/v1/employees-app/tasks/{id}/comment") { call ->
            val task = itemById(call, "employees-app/tasks", "المهمة")
            server.list(task, "comments").put(JSONObject().put("text", call.body.str("text")).put("by", call.user.str("id")).put("at", now()))
            call.body.str("status").takeIf { it.isNotBlank() }?.let { task.put("status", it) }
            ok("تم").merge(task.put("updatedAt", now()))
        }
        route("POST", "/api/v1/employees-app/letters/{id}/revoke") { call ->
            itemById(call, "employees-app/letters", "الخطاب")
                .put("revoked", true).put("revokedAt", now()).put("revokedBy", call.user.str("id"))
        }
        route("POST", "/api/v1/employees-app/loans") { call ->
            if (call.body.optDouble("amount", 0.0) <= 0.0) throw HttpError(400, "أدخل مبلغ السلفة.")
            generic(call)
        }

        // ───── messaging: queued messages one item each, the device's send log, and both read back ─────
        route("POST", "/api/v1/messaging/queue") { call ->
            val queue = collection(call, "messaging/queue")
            // A message whose non-blank key is already queued for the tenant is a duplicate and is not stored again.
            val (repeated, fresh) = (call.body.optJSONArray("messages") ?: JSONArray()).objects()
                .partition { m -> m.str("key").isNotBlank() && queue.objects().any { it.str("key") == m.str("key") } }
            val added = fresh.map { m ->
                m.copy().put("id", server.nextId("queued")).put("status", "queued").put("createdAt", now()).also { queue.put(it) }
            }
            ok("أضيفت ${added.size} رسائل إلى الطابور").put("accepted", added.size).put("duplicate", repeated.size)
                .put("ids", JSONArray(added.map { it.str("id") }))
        }
        route("POST", "/api/v1/messaging/log/device") { call ->
            val log = collection(call, "messaging/log")
            val entries = (call.body.optJSONArray("entries") ?: JSONArray()).objects()
            entries.forEach { log.put(it.copy().put("receivedAt", now())) }
            ok().put("logged", entries.size)
        }
        route("GET", "/api/v1/messaging/queue") { call ->
            JSONObject().put("queue", JSONArray(collection(call, "messaging/queue").objects().filter { it.str("status") == "queued" }))
                .put("log", JSONArray(collection(call, "messaging/log").objects().reversed()))
        }
        // ───── sender phone: an invite holds a one-time code for 72 h (queued to WhatsApp when asked); the sender phone,
        // an outside app, pairs with the code (POST sender/pair, the stand-in's own path) and reports its state there by token ─────
        for (action in listOf("invite", "code")) route("POST", "/api/v1/messaging/sender/$action") { call ->
            val code = server.auth.code()
            val phone = call.body.str("phone")
            val text = "ثبّت تطبيق Pelbevex Sender من ${server.erpBaseUrl}/api/v1/messaging/sender/app واربطه بالرمز $code"
            val queued = phone.isNotBlank() && (call.body.optBoolean("sendWhatsApp") || call.body.optBoolean("sendWhatsapp"))
            tenantArea(call).put("senderInvite", JSONObject().put("code", code).put("expiresAt", Instant.now().plus(72, ChronoUnit.HOURS).toString()))
            if (queued) queueWhatsApp(call, "sender-invite:$code", phone, text)
            JSONObject().put("code", code).put("hours", 72).put("queued", queued).put("text", text)
        }
        route("POST", "/api/v1/messaging/sender/pair") { call ->
            val office = server.area("office")
            val area = office.keySet().map { office.getJSONObject(it) }.firstOrNull { a ->
                val invite = a.optJSONObject("senderInvite")
                if (call.body.has("token")) a.optJSONObject("sender")?.str("token") == call.body.str("token")
                else invite != null && invite.str("code") == call.body.str("code") && invite.str("expiresAt") > now()
            } ?: throw HttpError(404, "رمز الربط غير صحيح أو انتهى.")
            if (!call.body.has("token")) area.put("sender", JSONObject().put("token", BackendServer.newToken()).put("pairedAt", now())).remove("senderInvite")
            val sender = area.getJSONObject("sender").merge(call.body.copy().apply { remove("code") }).put("lastSeen", now())
            ok("تم الربط").put("token", sender.str("token"))
        }
        route("GET", "/api/v1/messaging/sender/status") { call ->
            tenantArea(call).optJSONObject("sender")?.copy()?.apply { remove("token") }?.put("paired", true) ?: JSONObject().put("paired", false)
        }
        route("DELETE", "/api/v1/messaging/sender") { call ->
            tenantArea(call).remove("sender") ?: throw HttpError(404, "لا يوجد جوال إرسال مرتبط.")
            ok("أُلغي الربط")
        }

        // ───── medical uploads: the files of an imaging order or a clinic document, kept per record. The DICOM gateway (an
        // outside device service) is not run: an order gets its study uid here once, and its image count is its image/DICOM files ─────
        route("POST", "/api/v1/medical/tenant/{t}/{what}/{key}/upload") { call ->
            if (call.param("t") != call.tenant) throw HttpError(403, "ليس لهذه الشركة.")
            val what = call.param("what").takeIf { it == "orders" || it == "documents" } ?: throw HttpError(404, "No route")
            if (java.util.Base64.getDecoder().decode(call.body.str("data")).isEmpty()) throw HttpError(400, "الملف فارغ.")
            val records = collection(call, "medical/$what")
            val record = records.objects().firstOrNull { it.str("key") == call.param("key") }
                ?: JSONObject().put("key", call.param("key")).put("files", JSONArray()).also { records.put(it) }
            record.getJSONArray("files").put(JSONObject().put("name", call.body.str("name")).put("type", call.body.str("type"))
                .put("kind", call.body.str("kind")).put("data", call.body.str("data")).put("at", now()).put("by", call.user.str("id")))
            if (what == "orders" && record.str("studyUid").isEmpty()) {
                record.put("studyUid", "2.25." + java.math.BigInteger(java.util.UUID.randomUUID().toString().replace("-", ""), 16))
            }
            val files = record.getJSONArray("files").objects()
            ok("رُفع الملف").put("studyUid", record.str("studyUid")).put("images", files.count { it.str("kind") in setOf("images", "dicom") })
                .put("files", JSONArray(files.map { it.str("name") }))
        }

        // ───── energy: the company's counts as the Energy app page reads them, invitations (a member with a one-time code),
        // card status, a station's gateway key, shift approval and settlements import; the lists are the collections energy/{stations,pumps,tanks,cards,members,shifts,settlements} ─────
        route("GET", "/api/v1/energy/summary") { call ->
            val shifts = collection(call, "energy/shifts").objects()
            val code = tenantArea(call).str("energyCode").ifBlank { (1..6).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789".random() }.joinToString("").also { tenantArea(call).put("energyCode", it) } }
            val docs = tenantArea(call).optJSONObject("documents")
            val cards = docs?.optJSONObject("energy/settings/cards") ?: JSONObject()
            JSONObject().put("settings", (docs?.optJSONObject("energy/settings")?.copy() ?: JSONObject())
                .put("secureNfcOnly", cards.optBoolean("secureNfcOnly")).put("pinOver", cards.optDouble("pinOver", 0.0)))
                .put("stations", collection(call, "energy/stations").length()).put("publicCode", code)
                .put("todaySales", collection(call, "energy/sales").objects().count { it.str("at").take(10) == now().take(10) })
                .put("openShifts", shifts.count { it.str("status") == "open" }).put("frozenShifts", shifts.count { it.str("status") == "frozen" })
        }
        route("POST", "/api/v1/energy/invite") { call ->
            val b = call.body
            if (b.str("name").isBlank() && b.str("phone").isBlank()) throw HttpError(400, "أدخل الاسم أو رقم الجوال.")
            val code = server.auth.code()
            val member = JSONObject().put("id", server.nextId("member")).put("role", b.str("role")).put("name", b.str("name")).put("phone", b.str("phone"))
                .put("stationIds", b.optJSONArray("stationIds") ?: JSONArray()).put("code", code).put("status", "invited").put("createdAt", now())
            collection(call, "energy/members").put(member)
            val text = "ثبّت تطبيق Pelbevex Energy من ${server.erpBaseUrl}/api/v1/energy/app وادخل بالرمز $code"
            val queued = b.optBoolean("sendWhatsapp") && b.str("phone").isNotBlank()
            if (queued) queueWhatsApp(call, "energy-invite:$code", b.str("phone"), text)
            ok("أُنشئت الدعوة").put("code", code).put("text", text).put("queued", queued).put("member", member)
        }
        route("POST", "/api/v1/energy/cards/{id}/status") { call ->
            itemById(call, "energy/cards", "البطاقة")
                .put("status", call.body.str("status")).put("updatedAt", now())
        }
        route("POST", "/api/v1/energy/stations/{id}/gateway-key") { call ->
            val station = itemById(call, "energy/stations", "المحطة")
            JSONObject().put("key", BackendServer.newToken().take(32).also { station.put("gatewayKey", it).put("gatewayKeyAt", now()) })
        }
        // A frozen shift (out of tolerance) is approved by the supervisor with a note.
        route("POST", "/api/v1/energy/shifts/{id}/approve") { call ->
            val shift = itemById(call, "energy/shifts", "الوردية")
            if (shift.str("status") != "frozen") throw HttpError(400, "لا تُعتمد إلا الوردية المجمّدة.")
            ok("اعتُمدت الوردية").merge(shift.put("status", "approved").put("note", call.body.str("note")).put("approvedBy", call.user.str("id")).put("approvedAt", now()))
        }
        // A card settlements file pasted as text: on each line a 12-digit RRN and, after it, the amount. Each RRN not yet
        // imported is kept, matched with the sale of the same RRN and amount; text with no such line is refused.
        route("POST", "/api/v1/energy/settlements/import") { call ->
            val kept = collection(call, "energy/settlements")
            val lines = call.body.str("text").lines().mapNotNull { line ->
                val t = line.split(Regex("[,;\\t ]+"))
                val i = t.indexOfFirst { it.matches(Regex("\\d{12}")) }
                t.drop(i + 1).firstNotNullOfOrNull { it.toDoubleOrNull() }?.takeIf { i >= 0 }?.let { t[i] to it }
            }
            if (lines.isEmpty()) throw HttpError(400, "لم يُعثر في النص على تسوية: رقم RRN من 12 خانة ثم المبلغ في كل سطر.")
            val sales = collection(call, "energy/sales").objects()
            val fresh = lines.distinctBy { it.first }.filter { (rrn) -> kept.objects().none { it.str("rrn") == rrn } }
            val matched = fresh.count { (rrn, amount) ->
                val sale = sales.firstOrNull { it.str("rrn") == rrn && Math.abs(it.optDouble("amount") - amount) < 0.005 }
                kept.put(JSONObject().put("id", server.nextId("settlement")).put("rrn", rrn).put("amount", amount).put("matched", sale != null)
                    .put("saleId", sale?.str("id") ?: JSONObject.NULL).put("importedAt", now()))
                sale != null
            }
            ok("استُوردت ${fresh.size} تسوية").put("imported", fresh.size).put("matched", matched).put("unmatched", fresh.size - matched)
                .put("skipped", lines.size - fresh.size)
        }

        // ───── school: the school management's invitation to the Schools app, a one-time code for 72 h that the app redeems ─────
        route("POST", "/api/v1/school/admin-invite") { call ->
            val code = server.auth.code()
            val invite = JSONObject().put("id", server.nextId("school-invite")).put("name", call.body.str("name")).put("code", code)
                .put("expiresAt", Instant.now().plus(72, ChronoUnit.HOURS).toString()).put("createdBy", call.user.str("id"))
            collection(call, "school/admin-invites").put(invite)
            invite.copy().put("text", "ثبّت تطبيق Pelbevex Schools من ${server.erpBaseUrl}/api/v1/school/app وادخل بالرمز $code")
        }

        // ───── afya: the clinic's inbox, composed from what the clinic stored per patient ─────
        route("GET", "/api/v1/afya/inbox") { call ->
            val cols = tenantArea(call).optJSONObject("collections") ?: JSONObject()
            val docs = tenantArea(call).optJSONObject("documents") ?: JSONObject()
            val ids = (cols.keySet() + docs.keySet()).mapNotNull { Regex("^afya/patients/([^/]+)/").find("$it/")?.groupValues?.get(1) }.toSortedSet()
            ids.addAll(collection(call, "afya/patients").objects().map { it.str("id") })
            val patients = ids.map { id ->
                val base = collection(call, "afya/patients").objects().firstOrNull { it.str("id") == id } ?: JSONObject().put("id", id)
                base.copy().put("patientId", id).put("limits", docs.optJSONObject("afya/patients/$id/limits") ?: JSONObject())
                    .put("meds", cols.optJSONArray("afya/patients/$id/meds") ?: JSONArray())
                    .put("history", JSONArray((cols.optJSONArray("afya/patients/$id/history") ?: JSONArray()).objects().map { it.copy().put("by", "clinic") }))
            }
            JSONObject().put("patients", JSONArray(patients)).put("alerts", JSONArray(collection(call, "afya/alerts").objects().filter { it.str("status") != "ack" }))
                .put("messages", collection(call, "afya/messages")).put("appointments", collection(call, "afya/appointments"))
        }
        route("POST", "/api/v1/afya/appointments/{id}") { call ->
            val item = itemById(call, "afya/appointments", "الموعد")
            item.put("status", call.body.str("status")).put("note", call.body.str("note")).put("updatedAt", now())
        }
        route("DELETE", "/api/v1/afya/patients/{id}") { call ->
            val cols = tenantArea(call).optJSONObject("collections") ?: JSONObject()
            val docs = tenantArea(call).optJSONObject("documents") ?: JSONObject()
            val prefix = "afya/patients/${call.param("id")}/"
            cols.keySet().filter { it.startsWith(prefix) }.forEach { cols.remove(it) }
            docs.keySet().filter { it.startsWith(prefix) }.forEach { docs.remove(it) }
            val list = collection(call, "afya/patients")
            (0 until list.length()).firstOrNull { list.getJSONObject(it).str("id") == call.param("id") }?.let { list.remove(it) }
            ok("حُذف المريض")
        }

        // ───── courses: a catalog held by the platform (seeded through the data file); enrolments and orders per user ─────
        route("GET", "/api/v1/courses") { call ->
            JSONObject().put("courses", JSONArray(courses().map { card(call, it) }))
                .put("paymentOptions", JSONObject().put("whatsAppNumber", server.area("courseSettings").str("whatsAppNumber")))
        }
        route("GET", "/api/v1/courses/{id}") { call ->
            val course = requireFound(courses().firstOrNull { it.str("id") == call.param("id") }, "الدورة")
            val enrolled = enrolled(call, course.str("id"))
            val lessons = (course.optJSONArray("lessons") ?: JSONArray()).objects().map { l -> l.copy().put("playable", enrolled || l.optBoolean("freePreview")) }
            val pending = courseOrders(call).objects().firstOrNull { it.str("courseId") == course.str("id") && it.str("status") == "pending" }
            course.copy().apply { remove("lessons"); remove("price") }.put("card", card(call, course)).put("lessons", JSONArray(lessons))
                .put("canReview", enrolled).put("pendingOrder", pending ?: JSONObject.NULL).put("reviews", course.optJSONArray("reviews") ?: JSONArray())
        }
        route("POST", "/api/v1/courses/{id}/enroll") { call ->
            val course = requireFound(courses().firstOrNull { it.str("id") == call.param("id") }, "الدورة")
            if (course.optDouble("price", 0.0) > 0 && !enrolled(call, course.str("id"))) throw HttpError(402, "هذه الدورة مدفوعة؛ اطلب شراءها أولًا.")
            enrol(call, course.str("id"))
            ok("سُجّلت في الدورة")
        }
        route("POST", "/api/v1/courses/{id}/orders") { call ->
            val course = requireFound(courses().firstOrNull { it.str("id") == call.param("id") }, "الدورة")
            JSONObject().put("id", server.nextId("course-order")).put("courseId", course.str("id")).put("courseTitle", course.str("title"))
                .put("amount", course.optDouble("price", 0.0)).put("currency", course.str("currency")).put("method", call.body.str("method"))
                .put("reference", call.body.str("reference")).put("note", call.body.str("note")).put("status", "pending").put("createdAt", now())
                .put("decisionNote", "").also { courseOrders(call).put(it) }
                .let { order -> order.copy().put("order", order) }
        }
        route("POST", "/api/v1/courses/orders/{id}/cancel") { call ->
            requireFound(courseOrders(call).objects().firstOrNull { it.str("id") == call.param("id") && it.str("status") == "pending" }, "الطلب")
                .put("status", "cancelled").put("cancelledAt", now())
        }
        route("POST", "/api/v1/courses/redeem") { call ->
            val codes = server.area("courseCodes")
            val entry = codes.optJSONObject(call.body.str("code").trim()) ?: throw HttpError(404, "الرمز غير صحيح.")
            if (entry.optBoolean("used")) throw HttpError(409, "استُخدم هذا الرمز من قبل.")
            entry.put("used", true).put("usedBy", call.user.str("id")).put("usedAt", now())
            enrol(call, entry.str("courseId"))
            ok("فُعّلت الدورة").put("card", card(call, requireFound(courses().firstOrNull { it.str("id") == entry.str("courseId") }, "الدورة")))
        }

        // ───── public pages and map proxy: the stand-in holds no legal texts and no map data ─────
        route("GET", "/api/v1/legal/{slug}") { throw HttpError(404, "هذا المستند غير متوفر على خادم التطوير المحلي.") }
        route("GET", "/api/v1/maps/tiles/{z}/{x}/{y}") { throw HttpError(404, "لا توجد خرائط على خادم التطوير المحلي.") }
        route("GET", "/api/v1/maps/search") { call -> call.user; JSONArray() }
        route("GET", "/api/v1/maps/reverse") { call ->
            call.user
            JSONObject().put("name", "${call.query["lat"]}, ${call.query["lng"]}").put("full", "${call.query["lat"]}, ${call.query["lng"]}")
        }
        route("GET", "/api/v1/maps/route") { call ->
            call.user
            // A straight line between the points: no road data here.
            val points = call.query["pts"].orEmpty().split(';').mapNotNull { p ->
                p.split(',').takeIf { it.size == 2 }?.let { JSONObject().put("latitude", it[0].toDouble()).put("longitude", it[1].toDouble()) }
            }
            val meters = points.zipWithNext().sumOf { (a, b) -> StorefrontRoutes.km(a, b) * 1000 }
            JSONObject().put("roads", false).put("meters", meters)
                .put("points", JSONArray(points.map { JSONArray().put(it.getDouble("latitude")).put(it.getDouble("longitude")) }))
        }

        // ───── server-built apps: the stand-in builds none ─────
        for (app in SERVER_APPS) {
            val path = if (app == "apps/erp") "/api/v1/apps/erp" else "/api/v1/$app/app"
            route("GET", path) { call -> call.user; appStatus(app) }
            route("POST", "$path/build") { call -> call.user; appStatus(app) }
        }

        // ───── connectors: the catalog the server offers (area "connectors", from its data file) and each tenant's links to them ─────
        route("GET", "/api/v1/connectors") { call ->
            val links = tenantArea(call).optJSONObject("connectors") ?: JSONObject()
            val catalog = server.area("connectors")
            JSONObject().put("connectors", JSONArray(catalog.keySet().sorted().map { id ->
                catalog.getJSONObject(id).copy().put("id", id).put("connected", links.has(id)).put("account", links.optJSONObject(id)?.str("account").orEmpty())
            }))
        }
        route("POST", "/api/v1/connectors/{id}") { call ->
            requireFound(server.area("connectors").optJSONObject(call.param("id")), "الموصل")
            val key = call.body.str("key")
            if (key.length < 8) throw HttpError(400, "مفتاح الربط غير صالح.")
            val links = tenantArea(call).optJSONObject("connectors") ?: JSONObject().also { tenantArea(call).put("connectors", it) }
            links.put(call.param("id"), JSONObject().put("account", "••••" + key.takeLast(4)).put("by", call.user.str("email")).put("at", now()))
            ok("تم الربط")
        }
        route("DELETE", "/api/v1/connectors/{id}") { call ->
            tenantArea(call).optJSONObject("connectors")?.remove(call.param("id")) ?: throw HttpError(404, "الموصل غير مربوط")
            ok("تم قطع الاتصال")
        }

        // ───── support tickets to the company: each user sees the tickets they sent ─────
        route("POST", "/api/v1/support/tickets") { call ->
            if (call.body.str("message").isBlank()) throw HttpError(400, "اكتب رسالتك.")
            JSONObject().put("ticketId", server.nextId("ticket")).put("kind", call.body.str("kind").ifBlank { "problem" }).put("message", call.body.str("message"))
                .put("status", "new").put("reply", "").put("createdAt", now()).put("by", call.user.str("id")).also { server.list(tenantArea(call), "tickets").put(it) }
        }
        route("GET", "/api/v1/support/tickets") { call -> JSONArray(server.list(tenantArea(call), "tickets").objects().filter { it.str("by") == call.user.str("id") }) }

        // A release request is recorded (id, who, when); the stand-in builds none, so every app is reported unavailable.
        route("GET", "/api/v1/apps/release") { call -> call.user; release() }
        route("POST", "/api/v1/apps/release") { call ->
            if (!StoreAdminRoutes.isPlatformOwner(call.user)) throw HttpError(403, "للمالك فقط.")
            server.root.put("release", JSONObject().put("id", server.nextId("release")).put("by", call.user.str("email")).put("at", now()))
            ok("سُجّل طلب الإصدار.").merge(release())
        }

        // ───── everything else: per-tenant collections keyed by path ─────
        for (method in listOf("GET", "POST", "PUT", "PATCH", "DELETE")) {
            route(method, "/api/{rest*}") { call -> generic(call) }
        }
    }

    private fun courses(): List<JSONObject> = server.area("courses").let { c -> c.keySet().map { c.getJSONObject(it).copy().put("id", it) } }
    private fun courseOrders(call: Call) = server.list(server.area("courseUsers").optJSONObject(call.user.str("id"))
        ?: JSONObject().also { server.area("courseUsers").put(call.user.str("id"), it) }, "orders")
    private fun enrolled(call: Call, id: String) = id in server.list(server.area("courseUsers").optJSONObject(call.user.str("id")) ?: JSONObject(), "enrolled").strings()
    private fun enrol(call: Call, id: String) {
        courseOrders(call)
        val list = server.list(server.area("courseUsers").getJSONObject(call.user.str("id")), "enrolled")
        if (id !in list.strings()) list.put(id)
    }
    private fun card(call: Call, course: JSONObject) = JSONObject().apply {
        for (key in listOf("id", "title", "channelName", "category", "level", "price", "currency", "durationSeconds", "rating", "ratingCount", "thumbnailVersion", "officialChannel")) {
            course.opt(key)?.let { put(key, it) }
        }
        put("lessonCount", (course.optJSONArray("lessons") ?: JSONArray()).length())
        put("learners", server.area("courseUsers").let { u -> u.keySet().count { course.str("id") in server.list(u.getJSONObject(it), "enrolled").strings() } })
        put("enrolled", enrolled(call, course.str("id")))
        put("progressPercent", 0)
    }

    /** Queues one WhatsApp message for the tenant's sender phone, as a queued item of POST /messaging/queue. */
    private fun queueWhatsApp(call: Call, key: String, to: String, body: String) {
        collection(call, "messaging/queue").put(JSONObject().put("id", server.nextId("queued")).put("key", key)
            .put("channel", "whatsapp").put("to", to).put("body", body).put("status", "queued").put("createdAt", now()))
    }

    /** The item of the collection at [path] whose id is the route's {id}, or 404 naming [what]. */
    private fun itemById(call: Call, path: String, what: String) =
        requireFound(collection(call, path).objects().firstOrNull { it.str("id") == call.param("id") }, what)

    /** A per-tenant collection of the generic store, by its path. */
    private fun collection(call: Call, path: String): JSONArray {
        val cols = tenantArea(call).optJSONObject("collections") ?: JSONObject().also { tenantArea(call).put("collections", it) }
        return cols.optJSONArray(path) ?: JSONArray().also { cols.put(path, it) }
    }

    private fun join(room: JSONObject, call: Call): JSONObject {
        val names = room.getJSONArray("participantNames")
        call.body.str("displayName").takeIf { it.isNotBlank() && it !in names.strings() }?.let { names.put(it) }
        return ok().put("meetingCode", room.str("meetingCode")).put("roomId", room.str("roomId")).put("joinToken", BackendServer.newToken().take(32))
            .put("title", room.str("title")).put("expiresAt", room.str("expiresAt"))
    }

    private fun notesAnswer(call: Call, doc: JSONObject): JSONObject {
        val edit = call.user.optBoolean("isTenantOwner") || "CanManageSettings" in (call.user.optJSONArray("permissions") ?: JSONArray()).strings()
        return doc.copy().put("canEdit", edit).put("canApprove", edit)
    }

    private fun verification(user: JSONObject) = JSONObject().put("email", user.str("email")).put("phone", user.str("phone"))
        .put("verified", user.optBoolean("phoneVerified")).put("fullName", user.str("fullName"))

    private fun closure(call: Call): JSONObject {
        val c = tenantArea(call).optJSONObject("closure") ?: JSONObject().put("status", "Active")
        val applied = c.str("effectiveAt").isNotBlank() && c.str("effectiveAt") < now()
        return c.copy().put("canManage", call.user.optBoolean("isTenantOwner")).put("applied", applied)
            .put("endDate", c.str("effectiveAt").take(10)).put("message", if (c.has("kind")) "الإغلاق مجدول في ${c.str("effectiveAt").take(10)}" else "")
    }

    private fun release(): JSONObject = (server.root.optJSONObject("release")?.copy() ?: JSONObject()).put("building", false)
        .put("apps", JSONArray(SERVER_APPS.map { JSONObject().put("name", it).put("available", false).put("status", "unavailable").put("message", appStatus(it).str("message")) }))

    private fun appStatus(app: String) = JSONObject().put("status", "unavailable").put("progress", 0)
        .put("message", "خادم التطوير المحلي لا يبني التطبيقات ($app).").put("stale", false)

    /**
     * A collection is the path without a trailing item id: `POST a/b` adds to `a/b`; `POST a/b/{id}/{action}` on a stored
     * item records the action on it; `PUT/PATCH a/b/{id}` updates it; `PUT a/b` stores a document; `DELETE a/b/{id}` removes.
     */
    private fun generic(call: Call): Any {
        val tenant = tenantArea(call)
        val cols = tenant.optJSONObject("collections") ?: JSONObject().also { tenant.put("collections", it) }
        val docs = tenant.optJSONObject("documents") ?: JSONObject().also { tenant.put("documents", it) }
        val segs = call.segments.drop(1).let { if (it.firstOrNull() == "v1") it.drop(1) else it }
        val path = segs.joinToString("/")
        fun items(p: String) = cols.optJSONArray(p) ?: JSONArray().also { cols.put(p, it) }
        fun find(p: String, id: String) = cols.optJSONArray(p)?.objects()?.firstOrNull { it.str("id") == id }
        val parent = segs.dropLast(1).joinToString("/")
        val grand = segs.dropLast(2).joinToString("/")
        return when (call.method) {
            "GET" -> docs.optJSONObject(path)?.copy()
                ?: find(parent, segs.last())?.copy()
                ?: (cols.optJSONArray(path) ?: JSONArray()).let { list -> JSONObject().put("items", list).put("rows", list).put(segs.last(), list) }
            "DELETE" -> {
                val list = cols.optJSONArray(parent)
                val index = list?.objects()?.indexOfFirst { it.str("id") == segs.last() } ?: -1
                when {
                    index >= 0 -> { list!!.remove(index); ok("تم الحذف") }
                    docs.has(path) -> { docs.remove(path); ok("تم الحذف") }
                    else -> throw HttpError(404, "العنصر غير موجود")
                }
            }
            "PUT", "PATCH" -> {
                val item = find(parent, segs.last())
                if (item != null) ok("تم الحفظ").merge(item.merge(call.body).put("updatedAt", now()))
                else ok("تم الحفظ").merge((docs.optJSONObject(path) ?: JSONObject().also { docs.put(path, it) }).merge(call.body).put("updatedAt", now()))
            }
            else -> {
                val target = find(grand, segs.getOrElse(segs.size - 2) { "" })
                if (docs.has(path) || path in DOCUMENT_PATHS) {
                    ok("تم الحفظ").merge((docs.optJSONObject(path) ?: JSONObject().also { docs.put(path, it) }).merge(call.body).put("updatedAt", now()))
                } else if (target != null) {
                    target.merge(call.body).put("status", segs.last()).put("updatedAt", now())
                    server.list(target, "history").put(JSONObject().put("action", segs.last()).put("by", call.user.str("id")).put("at", now()))
                    ok("تم").merge(target)
                } else {
                    // An item that carries its own id (made on the device) is saved under it, once.
                    val existing = call.body.str("id").takeIf { it.isNotBlank() }?.let { find(path, it) }
                    if (existing != null) return ok("تم الحفظ").merge(existing.merge(call.body).put("updatedAt", now()))
                    val item = call.body.copy().put("id", call.body.str("id").ifBlank { server.nextId(segs.last()) }).put("createdAt", now()).put("createdBy", call.user.str("id"))
                    if (call.body.length() == 0 && call.rawBody.isNotEmpty()) {
                        item.put("data", java.util.Base64.getEncoder().encodeToString(call.rawBody)).put("mimeType", call.header("Content-Type").orEmpty())
                    }
                    items(path).put(item)
                    ok("تم الحفظ").merge(item)
                }
            }
        }
    }

    companion object {
        const val CLOSURE_GRACE_DAYS = 14L
        val SERVER_APPS = listOf("afya", "transport", "school", "energy", "employees-app", "messaging/sender", "apps/erp")
        /** Paths whose POST saves the tenant's one document there rather than adding an item. */
        val DOCUMENT_PATHS = setOf("energy/settings", "energy/settings/cards", "employees-app/settings/face", "mail/domain", "mail/work/templates", "messaging/settings")
    }
}
