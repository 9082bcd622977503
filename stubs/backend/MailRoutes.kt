/*
 * Backend stand-in (stubs/backend): the company mail calls (/api/v1/mail). Each tenant has a mail
 * domain, staff accounts, shared boxes with their allowed senders, work-account templates and the
 * messages sent between these addresses. No real mail leaves the stand-in: a message is delivered
 * to the addresses of this tenant that it names, and GET /api/v1/mail shows the caller's inbox.
 */
package com.pelbevex.stubs.backend

import org.json.JSONArray
import org.json.JSONObject

class MailRoutes(private val server: BackendServer) {
    private fun mail(call: Call): JSONObject {
        val all = server.area("mail")
        return all.optJSONObject(call.tenant) ?: JSONObject().put("domain", "").put("accounts", JSONArray()).put("boxes", JSONArray())
            .put("messages", JSONArray()).put("templates", JSONArray()).also { all.put(call.tenant, it) }
    }

    private fun manager(call: Call) {
        if (!call.user.optBoolean("isTenantOwner")) throw HttpError(403, "يدير البريد مالك الشركة فقط.")
    }

    /** The caller's address: the staff account made for their e-mail, else their sign-in e-mail. */
    private fun myAddress(call: Call): String = mail(call).getJSONArray("accounts").objects()
        .firstOrNull { it.str("ownerEmail").equals(call.user.str("email"), true) }?.str("email") ?: call.user.str("email")

    private fun address(call: Call, local: String): String {
        val domain = mail(call).str("domain").ifBlank { throw HttpError(409, "أضف نطاق بريد الشركة أولًا.") }
        if (!Regex("[a-z0-9._-]+").matches(local)) throw HttpError(400, "اسم الحساب يقبل الحروف اللاتينية والأرقام فقط.")
        return "$local@$domain"
    }

    private fun box(call: Call, address: String) =
        requireFound(mail(call).getJSONArray("boxes").objects().firstOrNull { it.str("address").equals(address, true) }, "الصندوق")

    private fun account(call: Call) =
        requireFound(mail(call).getJSONArray("accounts").objects().firstOrNull { it.str("id") == call.param("id") }, "الحساب")

    fun register() = with(server) {
        route("GET", "/api/v1/mail") { call ->
            val m = mail(call)
            val me = myAddress(call)
            val boxes = m.getJSONArray("boxes").objects()
            val mine = setOf(me.lowercase()) + if (call.user.optBoolean("isTenantOwner")) boxes.map { it.str("address").lowercase() } else emptyList()
            val inbox = m.getJSONArray("messages").objects().filter { msg ->
                ((msg.optJSONArray("to") ?: JSONArray()).strings() + (msg.optJSONArray("cc") ?: JSONArray()).strings()).any { it.lowercase() in mine }
            }.reversed()
            val pending = boxes.flatMap { (it.optJSONArray("allowed") ?: JSONArray()).strings() }
            val staff = JSONArray(m.getJSONArray("accounts").objects().map { it.copy().apply { remove("password"); remove("sessions") } })
            val directory = JSONArray(m.getJSONArray("accounts").objects().map { JSONObject().put("address", it.str("email")).put("name", it.str("name")) })
            JSONObject().put("me", me).put("employeeId", call.user.str("id")).put("pending", JSONArray(pending))
                .put("team", staff).put("directory", directory).put("gmail", call.user.str("email"))
                .put("isManager", call.user.optBoolean("isTenantOwner")).put("canManage", call.user.optBoolean("isTenantOwner"))
                .put("domain", m.str("domain")).put("defaultPassword", "").put("subtitle", me)
                .put("staff", staff)
                .put("boxes", JSONArray(boxes)).put("templates", m.getJSONArray("templates")).put("inbox", JSONArray(inbox))
                .put("sent", JSONArray(m.getJSONArray("messages").objects().filter { it.str("from").equals(me, true) }.reversed()))
        }
        route("POST", "/api/v1/mail/domain") { call ->
            manager(call)
            val slug = call.body.str("slug").trim().lowercase()
            if (!Regex("[a-z0-9-]{2,40}").matches(slug)) throw HttpError(400, "اسم النطاق يقبل الحروف اللاتينية والأرقام والشرطة.")
            mail(call).put("domain", "$slug.workmail.example")
            ok("تم حفظ النطاق").put("domain", mail(call).str("domain"))
        }
        route("POST", "/api/v1/mail/accounts") { call ->
            manager(call)
            val email = address(call, call.body.str("local").trim().lowercase())
            val accounts = mail(call).getJSONArray("accounts")
            if (accounts.objects().any { it.str("email") == email }) throw HttpError(409, "الحساب موجود.")
            if (call.body.str("password").length < 8) throw HttpError(400, "كلمة المرور قصيرة (8 أحرف على الأقل).")
            val account = JSONObject().put("id", server.nextId("mailbox")).put("name", call.body.str("name")).put("email", email)
                .put("password", server.auth.hash(call.body.str("password"))).put("active", true).put("sessions", 0).put("createdAt", now())
            accounts.put(account)
            ok("تم إنشاء الحساب").put("email", email).put("id", account.str("id"))
        }
        route("POST", "/api/v1/mail/accounts/{id}/password") { call ->
            manager(call)
            if (call.body.str("password").length < 8) throw HttpError(400, "كلمة المرور قصيرة (8 أحرف على الأقل).")
            account(call).put("password", server.auth.hash(call.body.str("password"))).put("passwordChangedAt", now())
            ok("تم تغيير كلمة المرور.")
        }
        route("POST", "/api/v1/mail/accounts/{id}/signout") { call ->
            manager(call)
            account(call).put("sessions", 0).put("signedOutAt", now())
            ok("سُجّل خروجه من كل أجهزته.")
        }
        route("POST", "/api/v1/mail/boxes") { call ->
            manager(call)
            val email = address(call, call.body.str("local").trim().lowercase())
            val boxes = mail(call).getJSONArray("boxes")
            if (boxes.objects().any { it.str("address") == email }) throw HttpError(409, "الصندوق موجود.")
            boxes.put(JSONObject().put("address", email).put("kind", call.body.optString("kind", "work")).put("name", call.body.str("name")).put("instructions", call.body.str("instructions"))
                .put("allowed", JSONArray()).put("createdAt", now()))
            ok("تم إنشاء الصندوق").put("address", email)
        }
        route("POST", "/api/v1/mail/boxes/remove") { call ->
            manager(call)
            val boxes = mail(call).getJSONArray("boxes")
            val index = boxes.objects().indexOfFirst { it.str("address").equals(call.body.str("address"), true) }
            if (index < 0) throw HttpError(404, "الصندوق غير موجود")
            boxes.remove(index)
            ok("حُذف الصندوق")
        }
        route("POST", "/api/v1/mail/allowed") { call ->
            val target = box(call, call.body.str("address"))
            val allowed = (target.optJSONArray("allowed") ?: JSONArray()).strings().toMutableList()
            val sender = call.body.str("sender").trim().lowercase().ifBlank { throw HttpError(400, "أدخل عنوان المرسل.") }
            if (call.body.optBoolean("remove")) allowed.remove(sender) else if (sender !in allowed) allowed += sender
            target.put("allowed", JSONArray(allowed))
            ok().put("allowed", target.getJSONArray("allowed"))
        }
        route("POST", "/api/v1/mail/send") { call ->
            val to = call.body.optJSONArray("to") ?: JSONArray()
            if (to.length() == 0) throw HttpError(400, "حدد مستلمًا.")
            val message = JSONObject().put("id", server.nextId("mail")).put("at", now()).put("from", call.body.str("from").ifBlank { myAddress(call) })
                .put("fromName", call.user.str("fullName")).put("to", to).put("cc", call.body.optJSONArray("cc") ?: JSONArray())
                .put("subject", call.body.str("subject")).put("body", call.body.str("body")).put("readBy", JSONArray()).put("via", "app")
            mail(call).getJSONArray("messages").put(message)
            ok("أُرسلت الرسالة").put("id", message.str("id"))
        }
        route("POST", "/api/v1/mail/read") { call ->
            val message = requireFound(mail(call).getJSONArray("messages").objects().firstOrNull { it.str("id") == call.body.str("id") }, "الرسالة")
            val readBy = message.getJSONArray("readBy")
            if (call.user.str("id") !in readBy.strings()) readBy.put(call.user.str("id"))
            ok()
        }
        route("POST", "/api/v1/mail/team/assign") { call ->
            manager(call)
            val account = requireFound(mail(call).getJSONArray("accounts").objects().firstOrNull { it.str("email").equals(call.body.str("email"), true) }, "الحساب")
            account.put("employeeName", call.body.str("employeeName")).put("managerId", call.body.str("managerId")).put("badge", call.body.str("badge"))
            ok("تم التعيين")
        }
        route("POST", "/api/v1/mail/work/templates") { call ->
            manager(call)
            val templates = mail(call).getJSONArray("templates")
            val name = call.body.str("name").ifBlank { throw HttpError(400, "أدخل اسم القالب.") }
            val existing = templates.objects().firstOrNull { it.str("name") == name }
            if (existing != null) existing.merge(call.body).put("updatedAt", now()) else templates.put(call.body.copy().put("createdAt", now()))
            ok("حُفظ القالب").put("templates", templates)
        }
        route("GET", "/api/v1/mail/work/me") { call ->
            // A template applies to a user who holds one of its roles; the tenant's owner keeps the full account.
            val roles = (call.user.optJSONArray("roles") ?: JSONArray()).strings().toSet()
            val template = mail(call).getJSONArray("templates").objects().firstOrNull { t ->
                !call.user.optBoolean("isTenantOwner") && (t.optJSONArray("roles") ?: JSONArray()).strings().any { it in roles }
            }
            JSONObject().put("customized", template != null).put("profile", template?.optJSONObject("profile") ?: JSONObject.NULL)
                .put("template", template?.str("name").orEmpty())
        }
    }
}
