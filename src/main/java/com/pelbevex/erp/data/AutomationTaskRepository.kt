/*
 * Stores each tenant's scheduled automation tasks and their run history as JSON strings in private
 * shared preferences, and executes the tasks that are due. tick and runNow go through runTask,
 * which either sends a prompt task to the AI gateway or evaluates a job task against a local ERP
 * snapshot. finish then records a run, stamps the task's last-run fields and builds an optional
 * alert. Mail-targeted results are either sent at once or parked as "waiting" until approve sends
 * them. Reads and writes of both preference keys sit under the gate lock, and list seeds default
 * tasks the first time a tenant has no stored array.
 */
package com.pelbevex.erp.data

import android.content.Context
import com.pelbevex.erp.ai.AiRequest
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class AutomationTaskRepository(context: Context) {

    /**
     * Uses the application context, so the preferences do not hold on to whichever activity
     * created the repository.
     */
    private val prefs = context.applicationContext.getSharedPreferences("pelbevex_automation_tasks", Context.MODE_PRIVATE)
    /**
     * Monitor guarding every read-modify-write of the task and run arrays. JVM monitors are
     * reentrant, so upsert, remove and setEnabled can call list while already holding it.
     */
    private val gate = Any()

    /**
     * Blank tenant ids share one bucket, so "" and "  " both map to schedules:default.
     */
    private fun key(tenantId: String) = "schedules:${tenantId.ifBlank { "default" }}"

    fun list(tenantId: String): List<AutomationTask> = synchronized(gate) {
        // Seeding happens only when the key is absent. A stored array that is empty or unparseable
        // reads as an empty list and is never reseeded.
        if (prefs.getString(key(tenantId), null) == null) migrate(tenantId)
        read(tenantId)
    }

    /**
     * Falls back to "[]", so a missing key reads as no tasks.
     */
    private fun read(tenantId: String): List<AutomationTask> = decode(prefs.getString(key(tenantId), "[]") ?: "[]")

    /**
     * Seeds the default tasks, carrying over the enabled flags stored under the
     * older "tasks:" key.
     */
    private fun migrate(tenantId: String) {
        // Reads the old key for the same tenant bucket. A missing or malformed value becomes an
        // empty array, so every default starts enabled.
        val previous = prefs.getString("tasks:" + tenantId.ifBlank { "default" }, null)
        val legacy = runCatching { JSONArray(previous ?: "[]") }.getOrElse { JSONArray() }
        // Maps each legacy id to its enabled flag, defaulting to true when the field is absent.
        // For example, [{"id":"receivables","enabled":false}] disables only the seeded receivables
        // task.
        val enabledById = (0 until legacy.length()).associate { legacy.getJSONObject(it).optString("id") to legacy.getJSONObject(it).optBoolean("enabled", true) }
        // Each seeded task gets a fresh newId, so legacy ids are not carried over, only their
        // flags.
        val seeded = listOf(
            AutomationTask(id = newId(), title = TaskJob.Receivables.title, job = TaskJob.Receivables.key, repeat = TaskRepeat.Daily, hour = 9, enabled = enabledById["receivables"] ?: true),
            AutomationTask(id = newId(), title = TaskJob.Stock.title, job = TaskJob.Stock.key, repeat = TaskRepeat.Hourly, everyHours = 6, enabled = enabledById["inventory_watch"] ?: true),
            AutomationTask(id = newId(), title = TaskJob.Daily.title, job = TaskJob.Daily.key, repeat = TaskRepeat.Daily, hour = 21, enabled = enabledById["daily_summary"] ?: true),
        )
        // Writing the array marks the tenant as migrated, so later list calls skip this path.
        save(tenantId, seeded)
    }

    fun upsert(tenantId: String, task: AutomationTask): List<AutomationTask> = synchronized(gate) {
        val current = list(tenantId)
        // A replaced task keeps its position, while an unknown id is prepended, so new tasks
        // appear first.
        val next = if (current.any { it.id == task.id }) current.map { if (it.id == task.id) task else it } else listOf(task) + current
        save(tenantId, next)
        next
    }

    fun remove(tenantId: String, id: String): List<AutomationTask> = synchronized(gate) {
        // An unknown id leaves the tasks unchanged but still rewrites the array.
        val next = list(tenantId).filterNot { it.id == id }
        save(tenantId, next)
        next
    }

    fun setEnabled(tenantId: String, taskId: String, enabled: Boolean): List<AutomationTask> = synchronized(gate) {
        val next = list(tenantId).map { if (it.id == taskId) it.copy(enabled = enabled) else it }
        save(tenantId, next)
        next
    }

    /**
     * Builds "t", then the millisecond clock in base 36, then a random three-digit suffix. For
     * example, 1000 ms gives "trs" followed by something like 457. Two ids made in the same
     * millisecond collide only if the suffix repeats.
     */
    fun newId(): String = "t" + System.currentTimeMillis().toString(36) + (100..999).random()

    fun runs(tenantId: String): List<TaskRun> = synchronized(gate) {
        // A malformed run history reads as empty instead of throwing.
        val array = runCatching { JSONArray(prefs.getString(runsKey(tenantId), "[]") ?: "[]") }.getOrElse { JSONArray() }
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            TaskRun(
                id = item.optString("id"),
                taskId = item.optString("taskId"),
                title = item.optString("title"),
                at = item.optLong("at"),
                status = item.optString("status"),
                result = item.optString("result"),
                route = item.optString("route"),
            )
        }
    }

    fun setRunStatus(tenantId: String, runId: String, status: String) = synchronized(gate) {
        // Rewrites the whole history, and an unknown runId changes nothing.
        saveRuns(tenantId, runs(tenantId).map { if (it.id == runId) it.copy(status = status) else it })
    }

    private fun addRun(tenantId: String, run: TaskRun) = synchronized(gate) {
        // The newest run goes first and the history is cut to MaxRuns, so adding the 121st record
        // drops the oldest.
        val next = (listOf(run) + runs(tenantId)).take(MaxRuns)
        saveRuns(tenantId, next)
    }

    /** Run every active *job* task that is due against [snapshot] — no network. */
    fun runDue(tenantId: String, snapshot: NativeErpSnapshot, user: AuthUser?): List<OperationalAlert> {
        val now = System.currentTimeMillis()
        val alerts = mutableListOf<OperationalAlert>()
        // Prompt tasks are skipped because they need the AI gateway. A null from nextRunAt becomes
        // Long.MAX_VALUE, so such a task is never due.
        list(tenantId).filter { it.enabled && !it.isPrompt && (it.nextRunAt(now) ?: Long.MAX_VALUE) <= now }.forEach { task ->
            val outcome = job(task, snapshot, user)
            // finish records the run even when it returns no alert.
            finish(tenantId, task, outcome, now)?.let { alerts += it }
        }
        return alerts
    }

    /**
     * Runs every enabled task that is due; does nothing while another tick is
     * still in progress.
     */
    suspend fun tick(graph: AppGraph, user: AuthUser?): List<OperationalAlert> {
        val tenantId = user?.tenantId.orEmpty()
        // Without a tenant there is nothing to run. The ticking flag makes an overlapping call
        // return empty instead of running the same tasks twice.
        if (tenantId.isBlank() || ticking) return emptyList()
        ticking = true
        return try {
            val now = System.currentTimeMillis()
            // Unlike runDue, prompt tasks are included here, and each due task is run in list
            // order.
            val due = list(tenantId).filter { it.enabled && (it.nextRunAt(now) ?: Long.MAX_VALUE) <= now }
            val alerts = mutableListOf<OperationalAlert>()
            due.forEach { task ->
                val generated = runTask(graph, user, task, now)
                if (generated != null) alerts += generated
            }
            alerts
        } finally {
            // Reset in finally, so a throwing task does not block every later tick.
            ticking = false
        }
    }

    /** Run one task on demand. */
    suspend fun runNow(graph: AppGraph, user: AuthUser?, task: AutomationTask): OperationalAlert? = runTask(graph, user, task, System.currentTimeMillis())

    /**
     * Only tick reads or writes this flag. runNow ignores it, so an on-demand run can overlap a
     * tick.
     */
    @Volatile
    private var ticking = false

    /**
     * One now value feeds the conversation id, the run record and the alert id, so everything from
     * a single call shares a timestamp.
     */
    private suspend fun runTask(graph: AppGraph, user: AuthUser?, task: AutomationTask, now: Long): OperationalAlert? {
        val tenantId = user?.tenantId.orEmpty()
        val outcome = if (task.isPrompt) {
            try {
                // The conversation id is unique per task and start time, so each scheduled prompt
                // starts its own conversation.
                val request = AiRequest(
                    conversationId = "schedule-${task.id}-$now",
                    message = task.prompt,
                    tenantId = tenantId,
                    currentModule = "Scheduler",
                    currentPage = "Scheduler/${task.title}",
                )
                // getOrThrow turns a failed result into an exception, so the catch below builds
                // the failure outcome.
                val reply = graph.aiGateway.chat(request).getOrThrow().message
                Outcome(reply.trim(), alert = true, route = "SmartAssistant")
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // A failed prompt still raises an alert.
                Outcome(
                    text = "تعذّر التنفيذ: ${error.message ?: "حاول لاحقًا"}",
                    alert = true,
                    route = "SmartAssistant",
                    severity = AlertSeverity.WARNING,
                )
            }
        } else {
            // Prefers the cached snapshot. Only when none is cached does it load one without
            // forcing a refresh, and any load error yields null.
            val snapshot = graph.nativeSyncRepository.peekSnapshot(tenantId)
                ?: runCatching { graph.nativeSyncRepository.snapshot(tenantId, refresh = false) }
                    .getOrElse { if (it is CancellationException) throw it else null }
            if (snapshot == null) {
                // This text starts with the failure prefix, so finish records it as failed. With
                // alert false and no gating, finish also returns no alert.
                Outcome("تعذّر قراءة البيانات", alert = false, route = "Home", severity = AlertSeverity.WARNING)
            } else {
                job(task, snapshot, user)
            }
        }
        // The alert and the run record are settled before any mail is attempted.
        val alert = finish(tenantId, task, outcome, now)
        // The mail goes out even when the outcome raised no alert.
        if (task.toMail && task.skipConfirm && !outcome.text.startsWith("تعذّر")) {
            // Immediate delivery applies only when confirmation is skipped. The gated case waits
            // for approve, as does this run when its mail could not be sent.
            if (!deliver(graph, task.title, outcome.text)) runs(tenantId).firstOrNull { it.taskId == task.id && it.at == now }?.let { setRunStatus(tenantId, it.id, "waiting") }
        }
        return alert
    }

    /** Mail a task result to the user's own mailbox; false when the mail could not be sent. */
    private suspend fun deliver(graph: AppGraph, title: String, text: String): Boolean {
        return runCatching {
            // The sender's own address comes from the "me" field of the mail endpoint's response
            // body.
            val me = graph.apiClient.get("/api/v1/mail").body.optString("me")
            // return@runCatching leaves only the lambda, so a blank address sends nothing.
            if (me.isBlank()) return@runCatching
            // Sender and sole recipient are the same address.
            val mail = org.json.JSONObject()
                .put("from", me)
                .put("to", org.json.JSONArray().put(me))
                .put("subject", "مهمة مجدولة: $title")
                .put("body", text)
            graph.apiClient.post("/api/v1/mail/send", mail)
        }.isSuccess
    }

    /** Carry out a confirmation-gated run that the user approved. */
    suspend fun approve(graph: AppGraph, tenantId: String, run: TaskRun) {
        // Sends the stored result text instead of re-running the task, then marks the run done.
        // A run whose mail could not be sent stays waiting, so it can be approved again.
        if (deliver(graph, run.title, run.result)) setRunStatus(tenantId, run.id, "done")
    }

    private fun finish(tenantId: String, task: AutomationTask, outcome: Outcome, now: Long): OperationalAlert? {
        // Failure is detected only by the leading text shared by the error outcomes. A
        // no-permission or unknown-job outcome therefore counts as done.
        val failed = outcome.text.startsWith("تعذّر")
        // For example, a successful text with toMail true and skipConfirm false gives status
        // "waiting" and an approval alert. With skipConfirm true the status is "done" and runTask
        // mails the result at once, setting it to "waiting" if the mail fails.
        val gated = task.toMail && !task.skipConfirm && !failed
        val status = when {
            failed -> "failed"
            gated -> "waiting"
            else -> "done"
        }
        finishRecord(tenantId, task, outcome, now, status)
        // A quiet outcome produces no alert unless approval is pending.
        if (!outcome.alert && !gated) return null
        // The id combines task id and run time, so repeated runs give distinct alerts. The message
        // is capped at 300 characters.
        return OperationalAlert(
            id = "schedule:${task.id}:$now",
            title = task.title,
            message = if (gated) "النتيجة جاهزة بانتظار موافقتك" else outcome.text.take(300),
            severity = outcome.severity,
            routeKey = outcome.route,
            category = "المهام المجدولة",
        )
    }

    /**
     * The run id is "r", the millisecond time and two random digits, for example "r1000" followed
     * by 42.
     */
    private fun finishRecord(tenantId: String, task: AutomationTask, outcome: Outcome, now: Long, status: String) {
        addRun(
            tenantId,
            TaskRun(
                id = "r$now${(10..99).random()}",
                taskId = task.id,
                title = task.title,
                at = now,
                status = status,
                result = outcome.text,
                route = outcome.route,
            ),
        )
        // Stamps the task with this run's time and the first 200 characters of its result, leaving
        // other tasks untouched.
        synchronized(gate) {
            save(
                tenantId,
                list(tenantId).map { if (it.id == task.id) it.copy(lastRunAt = now, lastResult = outcome.text.take(200)) else it },
            )
        }
    }

    /** One pass over the business data for a job task. */
    private fun job(task: AutomationTask, snapshot: NativeErpSnapshot, user: AuthUser?): Outcome {
        // An unknown job key yields a neutral outcome with no alert.
        val known = TaskJob.of(task.job) ?: return Outcome("تم التنفيذ", alert = false, route = "Home")
        val job = known
        // Permission is checked once per job. Daily also checks sales and purchase permissions for
        // each figure.
        if (job.permission != null && !can(user, job.permission)) {
            return Outcome("لا توجد صلاحية لهذه المهمة", alert = false, route = job.route)
        }
        // LocalDate.now() uses the device's default time zone to decide today.
        val today = LocalDate.now()
        return when (job) {
            TaskJob.Receivables -> {
                // The 0.0001 threshold ignores floating-point remainders left on settled invoices.
                val unpaid = snapshot.salesInvoices.filter { it.remainingAmount > 0.0001 }
                if (unpaid.isEmpty()) {
                    Outcome("لا توجد مستحقات على العملاء", alert = false, route = job.route)
                } else {
                    val total = unpaid.sumOf { it.remainingAmount }
                    // Blank customer names share one fixed label. Amounts are summed per customer
                    // and the five largest are kept.
                    val byCustomer = unpaid.groupBy { it.customerName.ifBlank { "عميل نقدي" } }
                        .mapValues { rows -> rows.value.sumOf { row -> row.remainingAmount } }
                        .entries.sortedByDescending { it.value }.take(5)
                    val text = buildString {
                        append("${unpaid.size} فاتورة غير محصّلة • ${money(total)}")
                        appendLine()
                        byCustomer.forEach { append("• ${it.key}: ${money(it.value)}\n") }
                    }.trimEnd()
                    Outcome(text, alert = true, route = job.route, severity = AlertSeverity.WARNING)
                }
            }
            TaskJob.Overdue -> {
                // Only the first ten characters of dueDate are parsed as an ISO date. Shorter or
                // unparseable values never count as late.
                val late = snapshot.salesInvoices.filter { row ->
                    row.remainingAmount > 0.0001 && row.dueDate.length >= 10 &&
                        runCatching { LocalDate.parse(row.dueDate.take(10)).isBefore(today) }.getOrDefault(false)
                }
                if (late.isEmpty()) {
                    Outcome("لا فواتير متأخرة عن موعدها", alert = false, route = job.route)
                } else {
                    val total = late.sumOf { it.remainingAmount }
                    val text = buildString {
                        append("${late.size} فاتورة تجاوزت موعد السداد • ${money(total)}")
                        appendLine()
                        // Sorting by the raw dueDate string puts the oldest ISO-prefixed dates
                        // first.
                        late.sortedBy { it.dueDate }.take(5).forEach {
                            append("• ${it.invoiceNo} — ${it.customerName}: ${money(it.remainingAmount)}\n")
                        }
                    }.trimEnd()
                    Outcome(text, alert = true, route = job.route, severity = AlertSeverity.CRITICAL)
                }
            }
            TaskJob.Payables -> {
                val unpaid = snapshot.purchaseInvoices.filter { it.remainingAmount > 0.0001 }
                if (unpaid.isEmpty()) {
                    Outcome("لا مستحقات للموردين", alert = false, route = job.route)
                } else {
                    val total = unpaid.sumOf { it.remainingAmount }
                    Outcome(
                        "${unpaid.size} فاتورة شراء مستحقة • ${money(total)}",
                        alert = true,
                        route = job.route,
                        severity = AlertSeverity.WARNING,
                    )
                }
            }
            TaskJob.Stock -> {
                // Zero or negative quantity counts as out of stock. Only the first eight are
                // listed, by name, or by code when the name is blank.
                val out = snapshot.products.filter { it.quantity <= 0.0 }
                if (out.isEmpty()) {
                    Outcome("المخزون ضمن الحدود", alert = false, route = job.route)
                } else {
                    Outcome(
                        "${out.size} صنف نافد أو برصيد سالب\n" + out.take(8).joinToString("\n") { "• ${it.arabicName.ifBlank { it.code }}" },
                        alert = true,
                        route = job.route,
                        severity = AlertSeverity.CRITICAL,
                    )
                }
            }
            TaskJob.Daily -> {
                val day = today.toString()
                // Matches invoices whose date string begins with today's ISO date. Without the
                // permission that figure is simply zero instead of the whole job being refused.
                val sales = if (!can(user, "CanViewSales")) emptyList() else snapshot.salesInvoices.filter { it.invoiceDate.startsWith(day) }
                val purchases = if (!can(user, "CanViewPurchases")) 0.0 else snapshot.purchaseInvoices.filter { it.invoiceDate.startsWith(day) }.sumOf { it.total }
                Outcome(
                    "مبيعات اليوم ${money(sales.sumOf { it.total })} في ${sales.size} فاتورة\n" +
                        "المحصّل ${money(sales.sumOf { it.paidAmount })}\n" +
                        "المشتريات ${money(purchases)}",
                    alert = true,
                    route = job.route,
                )
            }
            TaskJob.Weekly -> {
                // Today minus six days, so the window spans seven days including today.
                val weekFrom = today.minusDays(6)
                val week = snapshot.salesInvoices.filter { inWeek(weekFrom, it.invoiceDate) }
                // Groups line totals by product name, falling back to code, and keeps the top
                // three.
                val topProducts = week.flatMap { it.lines }.groupBy { it.productName.ifBlank { it.productCode } }
                    .mapValues { it.value.sumOf { line -> line.lineTotal } }
                    .entries.sortedByDescending { it.value }.take(3)
                // With no lines the joined list is blank and is replaced by a dash.
                Outcome(
                    "مبيعات آخر 7 أيام ${money(week.sumOf { it.total })} في ${week.size} فاتورة\n" +
                        "الأكثر مبيعًا:\n" + topProducts.joinToString("\n") { "• ${it.key}: ${money(it.value)}" }.ifBlank { "—" },
                    alert = true,
                    route = job.route,
                )
            }
            TaskJob.Sync -> {
                // Raises an alert only while queued operations remain.
                if (snapshot.pendingOperations > 0) {
                    Outcome("${snapshot.pendingOperations} عملية بانتظار الرفع", alert = true, route = job.route, severity = AlertSeverity.WARNING)
                } else {
                    Outcome("البيانات محدّثة", alert = false, route = job.route)
                }
            }
        }
    }

    /**
     * True for any parseable date on or after from. Only the first ten characters are parsed, and
     * a parse failure counts as outside the window.
     */
    private fun inWeek(from: LocalDate, date: String): Boolean =
        runCatching { !LocalDate.parse(date.take(10)).isBefore(from) }.getOrDefault(false)

    /**
     * alert tells finish whether to raise an alert, and route is carried into both the run record
     * and the alert.
     */
    private data class Outcome(
        val text: String,
        val alert: Boolean,
        val route: String,
        val severity: AlertSeverity = AlertSeverity.INFO,
    )

    /**
     * Writes every task field. apply updates the in-memory preferences at once and persists
     * asynchronously, so the next read under gate already sees the new array.
     */
    private fun save(tenantId: String, tasks: List<AutomationTask>) {
        val array = JSONArray()
        tasks.forEach { task ->
            array.put(
                JSONObject()
                    .put("id", task.id)
                    .put("title", task.title)
                    .put("job", task.job)
                    .put("prompt", task.prompt)
                    .put("repeat", task.repeat.name)
                    .put("everyHours", task.everyHours)
                    .put("days", JSONArray(task.days.toList()))
                    .put("monthDay", task.monthDay)
                    .put("date", task.date)
                    .put("hour", task.hour)
                    .put("minute", task.minute)
                    .put("endless", task.endless)
                    .put("until", task.until)
                    .put("toMail", task.toMail)
                    .put("skipConfirm", task.skipConfirm)
                    .put("enabled", task.enabled)
                    .put("createdAt", task.createdAt)
                    .put("lastRunAt", task.lastRunAt)
                    .put("lastResult", task.lastResult),
            )
        }
        prefs.edit().putString(key(tenantId), array.toString()).apply()
    }

    /**
     * Any parse error discards the whole array and returns an empty list.
     */
    private fun decode(raw: String): List<AutomationTask> = runCatching {
        val array = JSONArray(raw)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // Missing fields get defaults: an unknown repeat name becomes Daily, everyHours 6,
            // hour 8, enabled and endless true, and createdAt the current time.
            AutomationTask(
                id = item.optString("id"),
                title = item.optString("title"),
                job = item.optString("job"),
                prompt = item.optString("prompt"),
                repeat = runCatching { TaskRepeat.valueOf(item.optString("repeat")) }.getOrDefault(TaskRepeat.Daily),
                everyHours = item.optInt("everyHours", 6),
                days = item.optJSONArray("days")?.let { arr -> (0 until arr.length()).map { arr.optInt(it) }.toSet() } ?: emptySet(),
                monthDay = item.optInt("monthDay", 1),
                date = item.optString("date"),
                hour = item.optInt("hour", 8),
                minute = item.optInt("minute", 0),
                endless = item.optBoolean("endless", true),
                until = item.optString("until"),
                toMail = item.optBoolean("toMail"),
                skipConfirm = item.optBoolean("skipConfirm"),
                enabled = item.optBoolean("enabled", true),
                createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                lastRunAt = item.optLong("lastRunAt"),
                lastResult = item.optString("lastResult"),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * A separate key from the tasks, with the same blank-tenant fallback.
     */
    private fun runsKey(tenantId: String) = "schedule-runs:${tenantId.ifBlank { "default" }}"

    private fun saveRuns(tenantId: String, runs: List<TaskRun>) {
        val array = JSONArray()
        runs.forEach { run ->
            array.put(
                JSONObject()
                    .put("id", run.id).put("taskId", run.taskId).put("title", run.title)
                    .put("at", run.at).put("status", run.status).put("result", run.result).put("route", run.route),
            )
        }
        prefs.edit().putString(runsKey(tenantId), array.toString()).apply()
    }

    private fun can(user: AuthUser?, permission: String): Boolean {
        if (user == null) return false
        // Owners bypass the permission list. Otherwise the permission must match one of the user's
        // permissions, ignoring case, and a null user has none.
        return user.isSystemOwner || user.isTenantOwner || user.permissions.any { it.equals(permission, ignoreCase = true) }
    }

    /**
     * Negative values print as zero. Locale.US fixes comma grouping and a dot decimal, so 1234.5
     * becomes "1,234.50" followed by the fixed suffix.
     */
    private fun money(value: Double) = String.format(Locale.US, "%,.2f ر.س", value.coerceAtLeast(0.0))

    companion object {
        /** Most runs kept in the history per tenant. */
        private const val MaxRuns = 120
    }
}
