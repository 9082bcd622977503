/*
 * Holds saved admin scenarios and moves them between the local store and a shareable JSON file,
 * with the same checks on both paths. Every item is checked by validate whether it is created,
 * exported, imported, serialised or loaded, so items held elsewhere always fit a section's exact
 * key set and bounds. export builds a JSON document plus a SHA-256 checksum, and import rebuilds
 * that checksum from the parsed fields before accepting anything. serialize and deserialize handle
 * the local store, which keeps ids and numeric timestamps. capture and apply move one section's
 * fields between live inputs and a stored item.
 */
package com.pelbevex.erp.domain.admintools

import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved Scenarios + checksummed, versioned scenario sharing.
 *
 *  - strict schema: allowlisted sections/modes, exact field sets, per-section
 *    required keys, length/control-char bounds and date bounds are enforced
 *    on every creation, import and storage load, so a tampered
 *    `.pelbevex-scenario` cannot bring unknown sections, fields or oversized
 *    payloads into the app;
 *  - SHA-256 checksum over a separator-delimited serialisation of every
 *    transported field (sorted keys, normalised newlines) so any change to a
 *    scenario's name, section, mode, timestamp or input value — and any
 *    scenario added, removed or reordered — invalidates the file (tamper
 *    detection only: a deliberately re-checksummed file carries no
 *    authenticity claim);
 *  - imported items always get fresh ids.
 */
object AdminScenarios {

    const val MaxScenarios = 40
    const val ShareMaxItems = 20
    /**
     * export measures its size after pretty-printing and import measures it before parsing, so
     * both sides use the same byte count of UTF-8 text.
     */
    const val ShareMaxBytes = 256 * 1024             // file-size ceiling
    const val ShareFormat = "PELBEVEX-ADMIN-SHARE"
    const val ShareVersion = 1
    const val ShareExtension = ".pelbevex-scenario"

    /**
     * Twice the share ceiling, because the store holds up to MaxScenarios items against
     * ShareMaxItems in a file.
     */
    private const val MaxStoreBytes = 512 * 1024     // local store hydration ceiling

    // Earliest accepted timestamp (2020-01-01 UTC).
    private val minimumDate = OffsetDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toEpochSecond()

    /**
     * The allowed sections come from the keys of AdminCatalog.tools, while field lists come from
     * required, so validate only accepts a section that appears in both.
     */
    private val sections = AdminCatalog.tools.map { it.key }.toSet()
    private val modes = setOf("education", "enterprise", "research", "advisor")

    // Per-section input allowlist: required keys must be present, optional
    // keys may be absent.
    private val required: Map<String, List<String>> = mapOf(
        "lab" to listOf("objective", "constraints", "integers"),
        "enterprise-production" to listOf("margin", "resourceUsage", "capacity",
            "minimum", "maximum", "whole", "step"),
        "enterprise-inventory" to listOf("skuRows", "workDays"),
        "linear" to listOf("objective", "constraints", "maximize"),
        "transport" to listOf("supply", "demand", "costs"),
        "assignment" to listOf("assignment", "assignmentMaximize"),
        "forecast" to listOf("forecast"),
        "inventory" to listOf("annualDemand", "orderCost", "holding", "days", "lead", "safety"),
        "finance" to listOf("rate", "flows"),
        "decision" to listOf("alternatives", "weights", "directions"),
        "ahp" to listOf("ahp"),
        "projects" to listOf("tasks"),
        "break-even" to listOf("price", "variable", "fixed", "target", "expected"),
        "simulation" to listOf("simMin", "simLikely", "simMax", "simCount", "simSeed"),
        "shifts" to listOf("shiftNeed", "shiftRows"),
        "pricing" to listOf("priceRows", "priceCost"),
        "capital" to listOf("capitalRows", "budget"),
        "decision-tree" to listOf("decisionRows", "probabilities"),
    )

    /**
     * Only sections listed here have optional keys; for every other section the allowed set equals
     * the required list.
     */
    private val optional: Map<String, List<String>> = mapOf(
        "simulation" to listOf("simMode", "riskTable"),
    )

    // ---- capture / apply with validated parsing -------------------------------

    /** Snapshots every persisted field of [section]; missing ones become empty strings. */
    fun capture(section: String, inputs: Map<String, String>): Map<String, String> {
        // Required keys come first, then optional ones, so "simulation" yields seven keys and the
        // map iterates in that order.
        val keys = (required[section].orEmpty() + optional[section].orEmpty())
        return keys.associateWith { inputs[it].orEmpty() }
    }

    /**
     * Applies an item onto live inputs with strict parsing. Flag fields go
     * through [AdmText.flagText]; missing required keys are rejected.
     */
    fun apply(section: String, current: Map<String, String>, values: Map<String, String>): Map<String, String> {
        // Works on a copy, so the caller's map is not changed, and keys outside this section's
        // lists keep their current values.
        val next = current.toMutableMap()
        // An unknown section has no required list, so the loop does nothing and the copy comes
        // back unchanged.
        for (key in required[section].orEmpty()) {
            val value = values[key]
                ?: throw AdminInputException("حقل السيناريو المطلوب مفقود: $key")
            // Flag values are checked by parseBool and then rewritten by AdmText.flagText, so a
            // stored "TRUE " is accepted and any other text throws.
            next[key] = if (key in flagKeys) AdmText.flagText(parseBool(value)) else value
        }
        for (key in optional[section].orEmpty()) {
            // An absent optional key leaves the current value in place and does not clear it.
            values[key]?.let { next[key] = it }
        }
        return next
    }

    // Persisted boolean flag keys across the section set.
    private val flagKeys = setOf("whole", "integers", "maximize", "assignmentMaximize")

    /** Strict boolean parsing: only "true" or "false", case-insensitive, trimmed. */
    fun parseBool(value: String): Boolean = when (value.trim().lowercase()) {
        "true" -> true
        "false" -> false
        else -> throw AdminInputException("قيمة منطقية غير صالحة في السيناريو: $value")
    }

    /**
     * Strict finite-number parsing: rejects non-numeric, non-finite values and
     * magnitudes above 1e12.
     */
    fun finite(raw: String): Double {
        val value = raw.toDoubleOrNull()
            ?: throw AdminInputException("قيمة غير رقمية أو غير محدودة: ${raw.take(35)}")
        // The limit is inclusive: "1e12" passes and "1.5e12" throws. The message quotes at most 35
        // characters of the raw text.
        if (value.isNaN() || value.isInfinite() || abs(value) > 1e12) {
            throw AdminInputException("قيمة غير رقمية أو غير محدودة: ${raw.take(35)}")
        }
        return value
    }

    private fun abs(value: Double): Double = Math.abs(value)

    // ---- validation: the single contract for creation, import and storage ----

    /**
     * Strict validation. Enforces allowlisted sections/modes, exact key sets
     * per section (no missing required value, no unexpected field), length and
     * control-character bounds, and date bounds — so no later code path has to
     * defend against a malformed item.
     */
    fun validate(item: AdminScenario) {
        // The upper bound allows savedUtc up to 172800 seconds, that is 48 hours, past this
        // device's clock.
        val now = Instant.now().epochSecond
        if (item.name.isBlank() || item.name.length > 80 ||
            item.name.any { it.isISOControl() } ||
            item.section !in sections || item.mode !in modes ||
            item.inputs.size !in 1..20 ||
            item.savedUtc < minimumDate || item.savedUtc > now + 172800L
        ) throw AdminInputException("بيانات السيناريو غير صالحة أو تتجاوز الحدود المعتمدة.")

        // Reached only for sections that passed the catalog check, so this throws for a catalog
        // section with no field list.
        val needed = required[item.section]
            ?: throw AdminInputException("حقول السيناريو لا تتوافق مع نوع الأداة.")
        val allowed = needed + optional[item.section].orEmpty()
        // Keys must match exactly: a missing required key or any extra key fails, for example
        // "simSeed" on a "linear" item.
        if (needed.any { it !in item.inputs } || item.inputs.keys.any { it !in allowed }) {
            throw AdminInputException("حقول السيناريو لا تتوافق مع نوع الأداة.")
        }
        // Rejects NUL and every ISO control character except tab, CR and LF, which lets multi-line
        // values through but not the checksum separators.
        for ((_, value) in item.inputs) {
            if (value.length > 8000 ||
                value.any { !(it != '\u0000' && (!it.isISOControl() || it == '\r' || it == '\n' || it == '\t')) }
            ) throw AdminInputException("حقل غير معروف أو محتوى غير صالح في السيناريو.")
        }
    }

    // ---- creation and naming --------------------------------------------------

    /** Creates a validated item with a fresh local id and captured [inputs]. */
    fun create(name: String, section: String, mode: String, inputs: Map<String, String>): AdminScenario {
        // The id is a random UUID with its hyphens removed, 32 hex characters.
        val item = AdminScenario(
            id = UUID.randomUUID().toString().replace("-", ""),
            name = name.trim(),
            section = section,
            mode = mode,
            savedUtc = Instant.now().epochSecond,
            inputs = capture(section, inputs),
        )
        // capture fills missing fields with empty strings, so key checks pass here, but bad names,
        // modes or sections still throw.
        validate(item)
        return item
    }

    /**
     * Derives the stored name of an imported scenario, renaming names that
     * collide case-insensitively with [existing] (" (مستورد)",
     * " (مستورد 3)", …).
     */
    fun importedName(name: String, existing: Collection<String>): String {
        // Compares lowercased names, so "Plan" clashes with an existing "plan".
        val taken = existing.map { it.lowercase() }.toSet()
        val base = name.trim()
        if (base.lowercase() !in taken) return base
        var n = 2
        while (true) {
            // The second name gets the plain suffix and later ones are numbered: if "Plan" and
            // "Plan (مستورد)" are both taken, the result is "Plan (مستورد 3)".
            val suffix = if (n == 2) " (مستورد)" else " (مستورد $n)"
            // Shorten the base so the name with its suffix stays within 80 characters.
            val clippedBase = if (base.length + suffix.length > 80) {
                // A 78-character base with the 9-character plain suffix would make 87 characters,
                // so it is cut to 71, which keeps the name inside validate's 80-character limit.
                base.take(80 - suffix.length)
            } else {
                base
            }
            val candidate = clippedBase + suffix
            // Candidates are finite against a finite taken set, so the loop always ends.
            if (candidate.lowercase() !in taken) return candidate
            n++
        }
    }

    // ---- checksummed share package --------------------------------------------

    private fun clean(value: String?, max: Int): String =
        (value ?: "").filterNot { it.isISOControl() }.trim().let {
            // Whitespace left at the cut is trimmed again, so clean(clean(x)) equals clean(x).
            if (it.length <= max) it else it.take(max).trimEnd()
        }

    /**
     * Drops sub-second precision, which matches savedUtc being whole epoch seconds.
     */
    private fun iso(seconds: Long): String =
        OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC)
            .format(isoFormat)

    // Second precision with a numeric offset (+00:00 for UTC).
    private val isoFormat =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")

    /**
     * Accepts any offset and converts to epoch seconds, so the "+00:00" written by iso reads back
     * to the same value.
     */
    private fun parseIso(text: String): Long = runCatching {
        OffsetDateTime.parse(text).toEpochSecond()
    }.getOrElse {
        throw AdminInputException("هذا ليس ملف سيناريو من PELBEVEX أو أنه تالف.")
    }

    // SHA-256 over a canonical serialisation of every transported field.
    private fun checksum(
        author: String,
        company: String,
        exported: Long,
        scenarios: List<AdminScenario>,
    ): String {
        val s = StringBuilder()
        // Fields are joined by ASCII record (1E), group (1D) and unit (1F) separators; validate
        // and clean keep control characters out of names, values and sender fields, so a field
        // boundary cannot be moved without changing the digest.
        s.append(ShareFormat).append('\u001E').append(ShareVersion).append('\u001E')
            .append(author).append('\u001E').append(company).append('\u001E')
            .append(exported)
        for (item in scenarios) {
            s.append('\u001D').append(item.name).append('\u001F').append(item.section)
                .append('\u001F').append(item.mode).append('\u001F').append(item.savedUtc)
            // Keys are sorted, so the checksum does not depend on the key order in the JSON or in
            // the map.
            for (key in item.inputs.keys.sortedWith(ordinal)) {
                // CRLF becomes LF, so a file whose line endings were rewritten in transit still
                // matches.
                val value = item.inputs.getValue(key).replace("\r\n", "\n")
                s.append('\u001F').append(key).append('=').append(value)
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(s.toString().toByteArray(Charsets.UTF_8))
        // Two lowercase hex digits per byte give a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Natural String ordering used for input keys in the checksum and the export.
    private val ordinal = Comparator<String> { a, b -> a.compareTo(b) }

    /**
     * Only unknown root keys are rejected here; a missing field turns into an empty or default
     * value, which later fails the format, version or checksum test.
     */
    private val wireKeys = setOf("format", "version", "exportedUtc", "author", "company", "scenarios", "checksum")
    private val itemKeys = setOf("name", "section", "mode", "savedUtc", "inputs")

    /** Serialises a selection to the checksummed v1 document. */
    fun export(scenarios: List<AdminScenario>, author: String, company: String): String {
        if (scenarios.size !in 1..ShareMaxItems)
            throw AdminInputException("يُشارك من سيناريو واحد إلى $ShareMaxItems سيناريو في الملف.")
        // Validation runs before anything is built, so a bad item stops the export without
        // producing partial output.
        for (scenario in scenarios) validate(scenario)

        val exported = Instant.now().epochSecond
        val cleanAuthor = clean(author, 80)
        val cleanCompany = clean(company, 120)
        // The checksum covers the cleaned sender fields, which are the exact strings written
        // below, so import can rebuild the same text.
        val signature = checksum(cleanAuthor, cleanCompany, exported, scenarios)

        val array = JSONArray()
        for (scenario in scenarios) {
            val inputs = JSONObject()
            for (key in scenario.inputs.keys.sortedWith(ordinal)) {
                inputs.put(key, scenario.inputs.getValue(key))
            }
            array.put(
                JSONObject()
                    .put("name", scenario.name)
                    .put("section", scenario.section)
                    .put("mode", scenario.mode)
                    .put("savedUtc", iso(scenario.savedUtc))
                    .put("inputs", inputs),
            )
        }
        val root = JSONObject()
            .put("format", ShareFormat)
            .put("version", ShareVersion)
            .put("exportedUtc", iso(exported))
            .put("author", cleanAuthor)
            .put("company", cleanCompany)
            .put("scenarios", array)
            .put("checksum", signature)
        // Pretty-printed with an indent of 2; whitespace outside strings does not affect the
        // checksum.
        val text = root.toString(2)
        if (text.toByteArray(Charsets.UTF_8).size > ShareMaxBytes)
            throw AdminInputException("حجم السيناريوهات المختارة يتجاوز حد ملف المشاركة (256 كيلوبايت).")
        return text
    }

    /** Parses and fully validates a checksummed document before anything is trusted. */
    fun import(json: String): AdminSharePackage {
        // The size is checked before parsing, so oversized text is rejected without being parsed.
        if (json.isBlank() ||
            json.toByteArray(Charsets.UTF_8).size > ShareMaxBytes
        ) throw AdminInputException("حجم ملف المشاركة غير صالح.")

        val root = runCatching { JSONObject(json) }
            .getOrElse { throw AdminInputException("هذا ليس ملف سيناريو من PELBEVEX أو أنه تالف.") }

        if (root.keys().asSequence().any { it !in wireKeys })
            throw AdminInputException("هذا ليس ملف سيناريو من PELBEVEX أو أنه تالف.")
        if (root.optString("format") != ShareFormat)
            throw AdminInputException("هذا ليس ملف سيناريو من PELBEVEX.")
        // A missing version reads as -1 and gets the same outdated-version message.
        if (root.optInt("version", -1) != ShareVersion)
            throw AdminInputException("صيغة الملف من إصدار آخر من التطبيق؛ حدّث التطبيق ثم أعد المحاولة.")

        val array = root.optJSONArray("scenarios")
            ?: throw AdminInputException("عدد السيناريوهات في الملف غير صالح.")
        if (array.length() !in 1..ShareMaxItems)
            throw AdminInputException("عدد السيناريوهات في الملف غير صالح.")

        // Items are built before any content check, but they are only used for the checksum until
        // validate passes at the end.
        val scenarios = (0 until array.length()).map { i ->
            val o = array.optJSONObject(i)
                ?: throw AdminInputException("سيناريو ناقص الحقول في الملف.")
            // "id" is not an allowed item key, so a file cannot choose local ids; each item gets a
            // fresh one below.
            if (o.keys().asSequence().any { it !in itemKeys })
                throw AdminInputException("هذا ليس ملف سيناريو من PELBEVEX أو أنه تالف.")
            val inputsObj = o.optJSONObject("inputs")
            if (inputsObj == null || !o.has("name") || !o.has("section") ||
                !o.has("mode") || !o.has("savedUtc")
            ) {
                throw AdminInputException("سيناريو ناقص الحقول في الملف.")
            }
            val inputs = LinkedHashMap<String, String>()
            for (key in inputsObj.keys()) {
                // Every input value must be a JSON string.
                val value = inputsObj.get(key) as? String
                    ?: throw AdminInputException("هذا ليس ملف سيناريو من PELBEVEX أو أنه تالف.")
                inputs[key] = value
            }
            AdminScenario(
                id = UUID.randomUUID().toString().replace("-", ""),
                name = o.getString("name"),
                section = o.getString("section"),
                mode = o.getString("mode"),
                savedUtc = parseIso(o.getString("savedUtc")),
                inputs = inputs,
            )
        }

        // A missing or JSON-null sender field reads as empty, which matches an export made with
        // empty author or company.
        val author = if (root.isNull("author")) "" else root.optString("author")
        val company = if (root.isNull("company")) "" else root.optString("company")
        // Rejects sender text that clean would change, for example text with a control character
        // or more than 80 characters.
        if (author != clean(author, 80) || company != clean(company, 120))
            throw AdminInputException("بيانات المرسل في الملف غير صالحة.")

        val exported = parseIso(root.optString("exportedUtc"))
        // The checksum is compared before the date bounds and validate, so edited content gets the
        // specific changed-after-export message.
        if (root.optString("checksum") != checksum(author, company, exported, scenarios))
            throw AdminInputException("تغيّر محتوى الملف بعد تصديره (فشل التحقق)؛ اطلب من المرسل نسخة جديدة.")
        if (exported > Instant.now().epochSecond + 172800L ||
            exported < minimumDate
        ) throw AdminInputException("تاريخ تصدير الملف غير صالح.")

        // Runs last and rejects an import whose checksum matched but whose content breaks the
        // schema.
        for (scenario in scenarios) validate(scenario)
        return AdminSharePackage(author, company, exported, scenarios)
    }

    // ---- local store wire format ---------------------------------------------

    /** Serialises the local scenarios store. */
    fun serialize(items: List<AdminScenario>): String {
        // Exceeding the limit throws rather than truncating, so callers must enforce MaxScenarios
        // before saving.
        if (items.size > MaxScenarios)
            throw AdminInputException("الحد الأقصى $MaxScenarios سيناريو محفوظ.")
        for (item in items) validate(item)
        val array = JSONArray()
        for (item in items) {
            val inputs = JSONObject()
            // Unlike export, inputs keep their map order and savedUtc stays a number, and the id
            // is stored as well.
            for ((key, value) in item.inputs) inputs.put(key, value)
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .put("section", item.section)
                    .put("mode", item.mode)
                    .put("savedUtc", item.savedUtc)
                    .put("inputs", inputs),
            )
        }
        val text = array.toString()
        // If the store is too large, nothing is returned and an exception is thrown instead.
        if (text.toByteArray(Charsets.UTF_8).size > MaxStoreBytes)
            throw AdminInputException("حجم السيناريوهات المحفوظة تجاوز الحد المسموح.")
        return text
    }

    /**
     * Hydrates the local store. Tolerant but never forwarding invalid data:
     * malformed entries are skipped individually and items failing validation
     * are dropped.
     */
    fun deserialize(json: String): List<AdminScenario> {
        // Unreadable stored text gives an empty list rather than an exception.
        val array = try {
            JSONArray(json)
        } catch (error: Throwable) {
            return emptyList()
        }
        // Entries past MaxScenarios are ignored, and each entry is read inside its own
        // runCatching, so one bad entry does not discard the others.
        val items = (0 until minOf(array.length(), MaxScenarios)).mapNotNull { i ->
            runCatching {
                val o = array.getJSONObject(i)
                val inputs = o.getJSONObject("inputs")
                val captured = LinkedHashMap<String, String>()
                for (key in inputs.keys().asSequence()) captured[key] = inputs.getString(key)
                // Unlike import, unknown fields in an entry are ignored and the stored id is kept;
                // validate throws inside runCatching, so failing items are dropped.
                AdminScenario(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    section = o.getString("section"),
                    mode = o.getString("mode"),
                    savedUtc = o.getLong("savedUtc"),
                    inputs = captured,
                ).also(::validate)
            }.getOrNull()
        }
        return items
    }
}
