/*
 * Keeps the list of AI skills (a fixed built-in catalog plus user-made ones) in a Compose state,
 * saves it as one JSON array in shared preferences, and picks which skills apply to a user
 * message. init must run before changes are written to disk, because until then load and persist
 * only work in memory. Every change builds a new list and passes it to persist, which updates the
 * state and rewrites the whole stored array. apply is the entry point for requests: it calls
 * forMessage, which also counts uses and so writes to storage again.
 */
package com.pelbevex.erp.data

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// مهارات الذكاء الاصطناعي — تعليمات سلوكية قابلة للتفعيل/التعطيل — رسمية + مخصّصة.
// عند وصول رسالة مطابقةً لمهارة مُفعّلة تُضاف تعليماتها إلى طلب الذكاء الاصطناعي.
object Skills {
    private const val PREFS = "pelbevex_skills"
    /**
     * Stays null until init runs, and while it is null nothing is read from or written to
     * preferences.
     */
    private var ctx: Context? = null
    /**
     * Observed by the UI. It is only replaced through persist or init, never changed in place.
     */
    val all: MutableState<List<Skill>> = mutableStateOf(emptyList())

    /**
     * Only the first call has any effect, and it keeps the application context rather than the
     * caller's context.
     */
    fun init(c: Context) {
        if (ctx != null) return
        ctx = c.applicationContext
        all.value = load()
    }

    // الكتالوج الرسمي — يُدمَج عند كل تحميل
    private fun catalog(): List<Skill> = listOf(
        Skill("o-invoices", "محلل الفواتير",
            "يقرأ فواتير البيع والشراء ويلخّصها، ويكشف المكرر والخصومات غير المعتادة والأسعار البعيدة عن المعتاد.",
            "عند تحليل الفواتير: ابدأ بملخص (العدد، الإجمالي، المدفوع، المتبقي). ثم اذكر الملاحظات: فواتير مكررة لنفس العميل والمبلغ في يوم واحد، خصم أعلى من 15%، سعر صنف أقل من تكلفته، فواتير بلا عميل. اختم بثلاث توصيات قصيرة.",
            listOf("فاتورة","فواتير","الفواتير"), true, true, ""),
        Skill("o-collect", "التحصيل الذكي",
            "يرتّب المتأخرين عن السداد حسب الأولوية ويكتب لكل عميل رسالة تذكير لبقة جاهزة للواتساب.",
            "عند التحصيل: رتّب العملاء حسب المبلغ المتبقي ثم أقدم فاتورة. لكل عميل اكتب رسالة واتساب قصيرة ومهذبة باسمه ومبلغه ورقم الفاتورة، بلا تهديد. اقترح خطة سداد إن تجاوز المبلغ 5000.",
            listOf("تحصيل","مستحقات","متأخر","ذمم"), true, true, ""),
        Skill("o-pricing", "مستشار التسعير",
            "يقترح أسعار بيع من التكلفة وهامش الربح المطلوب، وينبّه إلى الأصناف التي تُباع بخسارة.",
            "عند التسعير: احسب الهامش الحالي لكل صنف = (السعر - التكلفة) ÷ السعر. اقترح سعرًا يحقق الهامش المطلوب (25% إن لم يُذكر)، وقرّبه لأقرب 0.5. ضع الأصناف ذات الهامش السالب أولًا.",
            listOf("سعر","تسعير","هامش","ربح"), true, false, ""),
        Skill("o-vat", "مدقق ضريبة القيمة المضافة",
            "يتحقق من احتساب الضريبة 15% في الفواتير ويُعدّ ملخص الإقرار الضريبي للفترة.",
            "عند الضريبة: تحقّق أن ضريبة كل فاتورة = 15% من المبلغ الخاضع بعد الخصم (بفارق لا يتجاوز 0.05). أعدّ ملخصًا: المبيعات الخاضعة وضريبتها، المشتريات وضريبتها، الصافي المستحق. اذكر الفواتير المخالفة بأرقامها.",
            listOf("ضريبة","القيمة المضافة","الإقرار","زكاة"), true, false, ""),
        Skill("o-reorder", "خطة إعادة الطلب",
            "يحسب سرعة بيع كل صنف ويقترح كميات الشراء قبل نفاده، مرتبة حسب المورد.",
            "عند إعادة الطلب: سرعة البيع = الكمية المباعة في آخر 30 يومًا ÷ 30. أيام التغطية = الرصيد ÷ سرعة البيع. اقترح الطلب للأصناف التي تغطيتها أقل من 14 يومًا بكمية تكفي 30 يومًا، واجمعها حسب المورد في جدول.",
            listOf("طلب","إعادة الطلب","نفاد","شراء","مخزون"), true, true, ""),
        Skill("o-report", "التقرير الشهري",
            "يكتب تقرير أداء الشهر بأقسام ثابتة: الأرقام الرئيسية، المقارنة بالشهر السابق، الأفضل والأضعف، والتوصيات.",
            "عند التقرير الشهري: اكتب بهذه الأقسام: 1) الأرقام الرئيسية (المبيعات، المشتريات، الربح الإجمالي، التحصيل). 2) المقارنة بالشهر السابق بالنسب. 3) أفضل 5 أصناف وعملاء وأضعفها. 4) ثلاث توصيات عملية. بلا مقدمات.",
            listOf("تقرير","الشهر","شهري","أداء"), true, false, ""),
        Skill("o-messages", "كاتب رسائل العملاء",
            "يكتب رسائل العروض والشكر والاعتذار بأسلوب شركتك، قصيرة وجاهزة للإرسال.",
            "عند كتابة رسالة لعميل: اجعلها قصيرة (3 أسطر)، باسم العميل، بلهجة مهذبة ودودة، وتنتهي باسم الشركة. قدّم صيغتين: رسمية وودية.",
            listOf("رسالة","عرض","عميل","واتساب"), true, false, ""),
        Skill("o-suppliers", "مقارنة الموردين",
            "يقارن الموردين بالسعر والتأخر في التوريد والمرتجعات ويرشّح الأفضل لكل صنف.",
            "عند مقارنة الموردين: لكل صنف اعرض الموردين وآخر سعر لكل منهم ومتوسطه، وعدد المرتجعات. رشّح الأفضل سعرًا مع ذكر الفرق بالنسبة.",
            listOf("مورد","موردين","توريد"), true, false, ""),
        Skill("o-meetings", "محضر الاجتماع",
            "يحوّل ملاحظات الاجتماع إلى محضر: الحضور، القرارات، المهام بالمسؤول والموعد.",
            "عند محضر اجتماع: استخرج الحضور، ثم القرارات مرقمة، ثم جدول المهام (المهمة، المسؤول، الموعد). اختم بموعد الاجتماع القادم إن ذُكر.",
            listOf("اجتماع","محضر"), true, false, ""),
        Skill("o-creator", "منشئ المهارات",
            "يساعدك على كتابة مهارة جديدة: اسمها ووصفها وتعليماتها وكلمات تشغيلها.",
            "عند طلب إنشاء مهارة: اسأل عن الهدف إن لم يكن واضحًا، ثم اكتب: الاسم (كلمتان أو ثلاث)، الوصف (سطر)، التعليمات (خطوات مرقمة واضحة)، كلمات التشغيل (3 إلى 5 كلمات).",
            listOf("مهارة","مهارات"), true, true, ""),
    )

    private fun load(): List<Skill> {
        // Without a context only the built-in catalog is returned, so nothing saved by the user is
        // visible.
        val p = ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return catalog()
        // A missing or unreadable stored value gives an empty array, so every built-in skill comes
        // back with its defaults.
        val saved = runCatching { JSONArray(p.getString("skills", "[]")) }.getOrDefault(JSONArray())
        val custom = (0 until saved.length()).map { decode(saved.getJSONObject(it)) }
        val byId = custom.associateBy { it.id }
        val today = LocalDate.now().toString()
        // The stored array holds built-in entries too. Their text always comes from the catalog,
        // and only enabled, updated and uses are taken from the saved copy.
        val official = catalog().map { c ->
            byId[c.id]?.let { m -> c.copy(enabled = m.enabled, updated = m.updated.ifBlank { today }, uses = m.uses) }
                ?: c.copy(updated = today)
        }
        // Built-in skills always come first in catalog order. Saved entries marked official that
        // are no longer in the catalog are dropped.
        return official + custom.filter { !it.official }
    }

    private fun persist(list: List<Skill>) {
        // The state is set before the write, so the UI updates even when there is no context and
        // nothing is stored.
        all.value = list
        val a = JSONArray(); list.forEach { a.put(encode(it)) }
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString("skills", a.toString())?.apply()
    }

    /**
     * An unknown id leaves the list as it was, but the list is still written again.
     */
    fun setEnabled(id: String, on: Boolean) =
        persist(all.value.map { if (it.id == id) it.copy(enabled = on) else it })

    fun save(skill: Skill) {
        val cur = all.value
        // If the id already exists, the skill replaces that entry in the same position. Otherwise
        // it is added at the end.
        persist(if (cur.any { it.id == skill.id }) cur.map { if (it.id == skill.id) skill else it }
                else cur + skill)
    }

    /**
     * Built-in skills always survive removal, even if their id matches.
     */
    fun remove(id: String) = persist(all.value.filter { it.id != id || it.official })

    fun newId(): String = "s" + System.currentTimeMillis().toString(36)

    // تصدير/استيراد نصّي — JSON مغلّف بتعريف عربي
    fun export(s: Skill): String = "مهارة PELBEVEX\n" + encode(s.copy(official = false, uses = 0))
    fun `import`(text: String): Skill? = runCatching {
        // Everything from the first brace onward is parsed. With no brace the index is -1,
        // substring throws, and the result is null.
        val json = text.substring(text.indexOf('{'))
        // The id in the text is ignored and a fresh one is given, so importing the same text twice
        // makes two separate skills.
        decode(JSONObject(json)).copy(
            id = newId(), official = false, enabled = true,
            updated = LocalDate.now().toString(), uses = 0)
    }.getOrNull()?.takeIf { it.name.isNotBlank() && it.instructions.isNotBlank() }

    // المهارات المطابقة لرسالة المستخدم — مُفعّلة + (مذكورة بالاسم أو بإحدى كلماتها أو بلا كلمات = عامة)
    fun forMessage(message: String): List<Skill> {
        val m = message.lowercase()
        // A skill matches if its name follows a slash in the message, if it has no triggers at
        // all, or if any non-blank trigger appears as a substring. Matching ignores case.
        val hit = all.value.filter { s ->
            s.enabled && (m.contains("/" + s.name.lowercase()) ||
                s.triggers.isEmpty() || s.triggers.any { it.isNotBlank() && m.contains(it.lowercase()) })
        }.take(4)
        if (hit.isNotEmpty())
            // Each call that finds a match adds one to uses and saves the whole list.
            persist(all.value.map { s -> if (hit.any { it.id == s.id }) s.copy(uses = s.uses + 1) else s })
        return hit
    }

    // دمج تعليمات المهارات المُطابقة في طلب الذكاء الاصطناعي
    fun apply(message: String): String {
        val hit = forMessage(message)
        if (hit.isEmpty()) return message
        // The 4000-character cut applies only to the joined instructions. The original message and
        // the header line are never shortened.
        return message + "\n\n[تعليمات المهارات المفعّلة — اتبعها في الإجابة]\n" +
            hit.joinToString("\n\n") { "• ${it.name}: ${it.instructions}" }.take(4000)
    }

    private fun encode(s: Skill) = JSONObject()
        .put("id", s.id).put("name", s.name).put("description", s.description)
        .put("instructions", s.instructions).put("triggers", JSONArray(s.triggers))
        .put("official", s.official).put("enabled", s.enabled)
        .put("updated", s.updated).put("uses", s.uses)

    /**
     * Missing fields use defaults: enabled is true, official is false, uses is 0, and blank
     * triggers are dropped.
     */
    private fun decode(o: JSONObject) = Skill(
        o.optString("id"), o.optString("name"), o.optString("description"),
        o.optString("instructions"),
        o.optJSONArray("triggers")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } } ?: emptyList(),
        o.optBoolean("official"), o.optBoolean("enabled", true),
        o.optString("updated"), o.optInt("uses"))
}
