/*
 * Builds the list of customer and supplier messages that are due on a given day, from a cached
 * offline snapshot, server-side rules and per-party contact overrides, and hands them to a
 * delivery path. `run` is the entry point. It loads settings, rules and contacts over the API,
 * calls `due`, records the run time, then either posts everything to the server queue or splits
 * WhatsApp into the device queue. Each message carries a stable key, so repeated runs on the same
 * day produce the same keys for the receiving queue to count as duplicates. Per-tenant preferences
 * hold the shared-key set and the last run time.
 */
package com.pelbevex.erp.feature.messaging

import android.content.Context
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Due-message computation from the offline snapshot + rules, plus helpers. */
object AutoMessaging {

    /** Formats an amount with two decimals and the " ر.س" suffix. */
    private fun money(v: Double): String = "${"%,.2f".format(Locale.US, v)} ر.س"

    /**
     * Only the first ten characters are parsed, so an ISO timestamp with a time part still yields
     * its date; any parse failure gives null.
     */
    private fun parseDate(s: String): LocalDate? =
        runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    /** Replaces every placeholder key in [text] with its value. */
    fun fill(text: String, values: Map<String, String>): String {
        // Replacements run one key at a time in map iteration order, so a substituted value that
        // itself contains a later key is replaced again.
        var out = text
        for ((k, v) in values) out = out.replace(k, v)
        return out
    }

    /**
     * Computes every due message for [today] from the snapshot, the enabled
     * rules and the contact overrides.
     */
    fun due(
        snapshot: NativeErpSnapshot,
        rules: List<MsgRule>,
        contacts: Map<String, MsgContact>,
        company: String,
        companyPhone: String,
        today: LocalDate = LocalDate.now(),
    ): List<DueMessage> {
        val out = mutableListOf<DueMessage>()
        // Lookups by code; if codes repeat, the last customer or supplier with that code wins.
        val customers = snapshot.customers.associateBy { it.code }
        val suppliers = snapshot.suppliers.associateBy { it.code }

        fun emit(
            rule: MsgRule, keyBase: String, party: String, name: String,
            phone: String, values: Map<String, String>, params: List<String>,
            pdf: String = "",
        ) {
            // Contact overrides are keyed by party key ("c:" or "s:" plus code). A missing entry
            // falls back to a default contact.
            val c = contacts[party] ?: MsgContact()
            // Opt-out suppresses every channel for this party.
            if (c.optOut) return
            // The common placeholders are added last, so they override any same-named entry in the
            // rule-specific values.
            val all = values + mapOf(
                "{الاسم}" to name, "{الشركة}" to company,
                "{التاريخ}" to today.toString(), "{هاتف_الشركة}" to companyPhone,
            )
            // The body is filled once and shared by every channel of the rule.
            val body = fill(rule.text, all)
            for (ch in rule.channels) {
                // The email channel needs an explicit contact email. Every other channel uses the
                // contact's WhatsApp override, or else the party's phone.
                val destination = when (ch) {
                    "email" -> c.email
                    else -> c.whatsapp.ifBlank { phone }
                }
                // A blank destination drops only this channel, not the whole message.
                if (destination.isBlank()) continue
                // The channel suffix keeps one party's email and WhatsApp copies distinct under
                // the same base key.
                out += DueMessage(
                    key = "$keyBase:$ch",
                    ruleId = rule.id,
                    ruleName = rule.name,
                    channel = ch,
                    party = party,
                    name = name,
                    to = destination,
                    subject = fill(rule.subject.ifBlank { rule.name }, all),
                    body = body,
                    params = params,
                    template = rule.waTemplate,
                    // the invoice PDF is only attached to WhatsApp messages
                    attach = if (ch == "whatsapp" && rule.attachPdf) pdf else "",
                )
            }
        }

        // Disabled rules produce nothing. Unknown rule types fall through the when with no output.
        for (rule in rules.filter { it.enabled }) {
            when (rule.type) {
                "due_soon", "overdue", "thanks", "new_invoice" -> {
                    for (inv in snapshot.salesInvoices) {
                        val c = "c:${inv.customerCode}"
                        val cust = customers[inv.customerCode]
                        val name = cust?.arabicName?.ifBlank { inv.customerName } ?: inv.customerName
                        val phone = cust?.phone ?: ""
                        val base = mapOf(
                            "{الفاتورة}" to inv.invoiceNo,
                            "{المبلغ}" to money(inv.total),
                            "{المتبقي}" to money(inv.remainingAmount),
                            "{الاستحقاق}" to inv.dueDate.take(10),
                            "{الرصيد}" to money(cust?.balance ?: 0.0),
                        )
                        val tparams = listOf(name, inv.invoiceNo, money(inv.remainingAmount), inv.dueDate.take(10))
                        val inDate = parseDate(inv.invoiceDate)
                        val due = parseDate(inv.dueDate)
                        // Cancelled invoices are skipped for every invoice-based rule type. The
                        // match is a case-insensitive "cancel" or the Arabic marker.
                        if (inv.status.contains("cancel", true) || inv.status.contains("ملغ")) continue
                        when (rule.type) {
                            "due_soon" -> {
                                // Only invoices with a balance above the threshold and a parseable
                                // due date qualify.
                                if (inv.remainingAmount <= rule.minAmount || due == null) continue
                                val daysTo = ChronoUnit.DAYS.between(today, due)
                                // The range is inclusive. With days=5, an invoice due in 3 days
                                // matches; one due today (0) matches; one already overdue
                                // (negative) does not.
                                if (daysTo in 0..rule.days.toLong()) {
                                    emit(rule, "due_soon:" + inv.invoiceNo,
                                        c, name, phone, base + ("{الأيام}" to daysTo.toString()), tparams, inv.invoiceNo)
                                }
                            }
                            "overdue" -> {
                                if (inv.remainingAmount <= rule.minAmount || due == null) continue
                                // This counts days past due, so the sign is the reverse of
                                // due_soon.
                                val overdue = ChronoUnit.DAYS.between(due, today)
                                if (overdue >= rule.days) {
                                    // The reminder round advances every repeatDays. For example,
                                    // overdue=17, days=10, repeatDays=3 gives 7/3 = 2. A zero or
                                    // negative interval is treated as 1.
                                    val round = ((overdue - rule.days) / rule.repeatDays.coerceAtLeast(1)).toInt()
                                    // At most maxTimes rounds are sent (at least one). The round
                                    // number in the key gives each round its own key.
                                    if (round < rule.maxTimes.coerceAtLeast(1))
                                        emit(rule, "overdue:" + inv.invoiceNo + ":" + round, c, name, phone,
                                            base + ("{الأيام}" to overdue.toString()), tparams, inv.invoiceNo)
                                }
                            }
                            "thanks" -> {
                                if (inDate != null) {
                                    val d = ChronoUnit.DAYS.between(inDate, today)
                                    // Matches an invoice dated today or yesterday, so a run on
                                    // either day yields the same key. Unlike the due rules, this
                                    // compares the total rather than the remaining amount.
                                    if (d in 0..1 && inv.total >= rule.minAmount)
                                        emit(rule, rule.type + ":" + inv.invoiceNo, c, name, phone,
                                            base + ("{الأيام}" to "0"), tparams, inv.invoiceNo)
                                }
                            }
                            "new_invoice" -> {
                                if (inDate != null) {
                                    val d = ChronoUnit.DAYS.between(inDate, today)
                                    // Same date window and amount test as the thanks branch; only
                                    // the rule type in the key differs.
                                    if (d in 0..1 && inv.total >= rule.minAmount)
                                        emit(rule, rule.type + ":" + inv.invoiceNo, c, name, phone,
                                            base + ("{الأيام}" to "0"), tparams, inv.invoiceNo)
                                }
                            }
                            else -> {}
                        }
                    }
                }
                "inactive" -> {
                    val byCust = snapshot.salesInvoices.groupBy { it.customerCode }
                    for ((code, invs) in byCust) {
                        val dates = invs.mapNotNull { parseDate(it.invoiceDate) }
                        // A customer needs at least two invoices with parseable dates, and a
                        // non-blank code, to be judged inactive.
                        if (code.isBlank() || dates.size < 2) continue
                        val last = dates.max()
                        val idleDays = ChronoUnit.DAYS.between(last, today)
                        // Customers missing from the snapshot are skipped, since the name and
                        // phone come from the customer record.
                        val cust = customers[code] ?: continue
                        if (idleDays >= rule.days)
                            // The last invoice date is part of the key, so each new invoice starts
                            // a fresh inactivity cycle. The two middle template parameters are
                            // left blank.
                            emit(rule, "inactive:$code:$last", "c:$code", cust.arabicName, cust.phone,
                                mapOf("{الأيام}" to idleDays.toString(), "{الرصيد}" to money(cust.balance)),
                                listOf(cust.arabicName, "", "", last.toString()))
                    }
                }
                "supplier_due" -> {
                    val pending = snapshot.purchaseInvoices
                    for (inv in pending) {
                        // Purchase invoices without a parseable due date are skipped outright.
                        val due = parseDate(inv.dueDate) ?: continue
                        if (inv.remainingAmount <= rule.minAmount) continue
                        val daysTo = ChronoUnit.DAYS.between(today, due)
                        // Same inclusive window as due_soon, counted against the supplier's due
                        // date.
                        if (daysTo in 0..rule.days.toLong()) {
                            val s = suppliers[inv.supplierCode]
                            emit(rule, "supplier_due:" + inv.invoiceNo, "s:" + inv.supplierCode,
                                s?.arabicName ?: inv.supplierName, s?.phone ?: "",
                                mapOf("{الفاتورة}" to inv.supplierInvoiceNo.ifBlank { inv.invoiceNo },
                                    "{المبلغ}" to money(inv.total), "{المتبقي}" to money(inv.remainingAmount),
                                    "{الاستحقاق}" to inv.dueDate.take(10), "{الأيام}" to daysTo.toString(),
                                    "{الرصيد}" to money(s?.balance ?: 0.0)),
                                listOf(s?.arabicName ?: inv.supplierName, inv.invoiceNo,
                                    money(inv.remainingAmount), inv.dueDate.take(10)))
                        }
                    }
                }
                "statement", "supplier_statement" -> {
                    // The configured day is clamped to 1–28, so a value of 31 fires on the 28th of
                    // every month. On other days this rule is skipped.
                    if (today.dayOfMonth != rule.dayOfMonth.coerceIn(1, 28)) continue
                    val parties = if (rule.type == "statement")
                        // The absolute balance must exceed the threshold, with a floor of 0.01, so
                        // both debit and credit balances qualify.
                        snapshot.customers.filter { kotlin.math.abs(it.balance) > rule.minAmount.coerceAtLeast(0.01) }
                            .map { it.code to Triple(it.arabicName, it.phone, it.balance) }
                    else
                        snapshot.suppliers.filter { kotlin.math.abs(it.balance) > rule.minAmount.coerceAtLeast(0.01) }
                            .map { it.code to Triple(it.arabicName, it.phone, it.balance) }
                    val prefix = if (rule.type == "statement") "c:" else "s:"
                    for ((code, info) in parties) {
                        val (pname, pphone, bal) = info
                        // The key ends in the year-month prefix of today's ISO date, so at most
                        // one statement per party and month gets a distinct key.
                        emit(rule, rule.type + ":" + code + ":" + today.toString().take(7), prefix + code, pname, pphone,
                            mapOf("{الرصيد}" to money(bal)),
                            listOf(pname, "", money(bal), today.toString()))
                    }
                }
            }
        }
        return out
    }

    // ── settings / rules / contacts as JSON ───────────────────────────────
    suspend fun settings(graph: AppGraph): JSONObject =
        graph.apiClient.get("/api/v1/messaging/settings").body
    suspend fun rules(graph: AppGraph): List<MsgRule> {
        val arr = graph.apiClient.get("/api/v1/messaging/rules").body.optJSONArray("rules") ?: return emptyList()
        // Entries that are not JSON objects are dropped. A missing "rules" array gives an empty
        // list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(MsgRule::of) }
    }
    suspend fun saveRules(graph: AppGraph, rules: List<MsgRule>) {
        graph.apiClient.put("/api/v1/messaging/rules", JSONObject().put("rules", JSONArray(rules.map { it.toJson() })))
    }
    suspend fun contacts(graph: AppGraph): Map<String, MsgContact> {
        val obj = graph.apiClient.get("/api/v1/messaging/contacts").body
        val out = mutableMapOf<String, MsgContact>()
        // Every top-level key of the response becomes a party key, passed as-is to the contact
        // parser.
        obj.keys().forEach { k -> out[k] = MsgContact.of(obj.optJSONObject(k)) }
        return out
    }
    suspend fun saveContacts(graph: AppGraph, map: Map<String, MsgContact>) {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v.toJson()) }
        graph.apiClient.put("/api/v1/messaging/contacts", obj)
    }

    // ── shared-key store and last run time, per tenant ────────────────────
    private fun prefs(context: Context, tenant: String) =
        context.getSharedPreferences("auto-msg-$tenant", Context.MODE_PRIVATE)
    fun shared(context: Context, tenant: String): Set<String> =
        prefs(context, tenant).getStringSet("keys", emptySet()) ?: emptySet()
    fun markShared(context: Context, tenant: String, key: String) {
        // This reads the current set and writes back a new set with the key added. The write is
        // asynchronous through apply.
        val next = shared(context, tenant) + key
        prefs(context, tenant).edit().putStringSet("keys", next).apply()
    }
    /**
     * Zero means no run has been recorded for this tenant.
     */
    fun lastRun(context: Context, tenant: String) = prefs(context, tenant).getLong("lastRun", 0L)

    /** Recompute and enqueue due messages. Returns (due, accepted, duplicate) counts. */
    suspend fun run(graph: AppGraph, context: Context, tenant: String, company: String): Triple<Int, Int, Int> {
        val settings = settings(graph)
        // Settings are handed to the device queue before the enabled check, so they are stored
        // even when messaging is off.
        DeviceQueue.remember(context, tenant, company, settings)
        if (!settings.optBoolean("enabled")) return Triple(0, 0, 0)
        // Without a cached snapshot nothing is computed and the run time is not updated.
        val snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant) ?: return Triple(0, 0, 0)
        val rules = rules(graph)
        val contacts = contacts(graph)
        val label = settings.optString("senderLabel").ifBlank { company }
        val phone = settings.optString("senderPhone")
        val due = due(snapshot, rules, contacts, label, phone)
        // The run time is stored before any delivery attempt, so it advances even if the queue
        // request later fails.
        prefs(context, tenant).edit().putLong("lastRun", System.currentTimeMillis()).apply()

        val mode = settings.optString("mode", "api")
        if (mode == "device") {
            // Device mode: WhatsApp goes into the device queue; email still
            // goes through the server, and a failed request only leaves its counts at zero.
            val (wa, email) = due.partition { it.channel == "whatsapp" }
            // WhatsApp messages stay on the device; the returned pair counts the added and skipped
            // ones.
            val (added, skipped) = DeviceQueue.enqueue(context, wa)
            var accepted = 0; var duplicate = 0
            if (email.isNotEmpty()) {
                runCatching {
                    graph.apiClient.post(
                        "/api/v1/messaging/queue", JSONObject().put("messages", JSONArray(email.map { it.toJson() }))).body
                }.onSuccess { body ->
                    accepted = body.optInt("accepted"); duplicate = body.optInt("duplicate")
                }
            }
            // Totals combine the device queue counts with the server's email counts.
            return Triple(due.size, accepted + added, duplicate + skipped)
        }
        // Any mode other than device, api or sender, or an empty list, reports the due count with
        // nothing sent.
        if (mode !in setOf("api", "sender") || due.isEmpty()) return Triple(due.size, 0, 0)
        val body = graph.apiClient.post(
            "/api/v1/messaging/queue", JSONObject().put("messages", JSONArray(due.map { it.toJson() }))).body
        // Accepted and duplicate counts come from the server response and default to zero when
        // absent.
        return Triple(due.size, body.optInt("accepted"), body.optInt("duplicate"))
    }
}
