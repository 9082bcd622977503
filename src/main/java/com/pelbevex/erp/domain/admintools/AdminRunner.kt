/*
 * AdminRunner turns a tool key and a map of raw text inputs into an AdminReport. run is the entry
 * point: it hands the key to calculate, which dispatches to one calculation per key, and converts
 * anything thrown into an error report through failure. statusText and statusTone map a solver
 * status code to display text and a tone. productionInput parses the production fields and
 * validates them before use.
 */
package com.pelbevex.erp.domain.admintools

object AdminRunner {

    private fun f(v: Double): String = AdminFormat.number(v)
    private fun pct(v: Double): String = AdminFormat.percent(v)
    private fun whole(v: Long): String = AdminFormat.whole(v)
    private fun n(raw: String, where: String): Double = AdmText.number(raw, where)

    /**
     * Unknown status codes come back unchanged, so a new code still shows as its raw text.
     */
    fun statusText(status: String): String = when (status) {
        "optimal" -> "حل أمثل مثبت"
        "feasible_not_proven" -> "حل ممكن غير مثبت الأمثلية"
        "infeasible" -> "لا يوجد حل يحقق القيود"
        "unbounded" -> "دالة الهدف غير محدودة"
        "unbounded_relaxation" -> "النموذج غير محدود؛ أضف قيدًا على الكميات"
        "numerical_failure" -> "تعذر التحقق العددي من الحل"
        "node_limit" -> "توقف البحث عند حدّه دون إثبات"
        "not_applicable" -> "غير قابل للتطبيق"
        "not_comparable" -> "غير قابلة للمقارنة"
        "invalid" -> "مدخلات غير صالحة"
        else -> status
    }

    /**
     * Only "optimal" gives Success, and the two partial outcomes give Warning. Every other status,
     * including unrecognised ones, falls to Error.
     */
    fun statusTone(status: String): AdminTone = when (status) {
        "optimal" -> AdminTone.Success
        "feasible_not_proven", "node_limit" -> AdminTone.Warning
        else -> AdminTone.Error
    }

    /**
     * Argument, state and arithmetic exceptions show only their own message, which is empty if
     * null. Any other throwable gets a generic prefix before its message.
     */
    fun failure(section: String, error: Throwable): AdminReport = AdminReport(
        section,
        AdminTone.Error,
        if (error is IllegalArgumentException || error is IllegalStateException || error is ArithmeticException) error.message.orEmpty()
        else "تعذر إكمال الحساب لهذه المدخلات: ${error.message.orEmpty()}"
    )

    /**
     * run never throws, because catching Throwable means every failure, errors included, becomes
     * an Error-tone report whose section is the key.
     */
    fun run(key: String, i: Map<String, String>, options: AdminOptions, variant: String = ""): AdminReport =
        try {
            calculate(key, i, options, variant)
        } catch (error: Throwable) {
            // OutOfMemoryError and StackOverflowError are wrapped in an IllegalStateException, so
            // failure takes its message-only branch and shows the fixed memory text.
            if (error is OutOfMemoryError || error is StackOverflowError) {
                failure(key, IllegalStateException("تجاوز الحساب حدود الذاكرة؛ قلّل حجم النموذج."))
            } else failure(key, error)
        }

    // Dispatches a tool key to its calculation.
    private fun calculate(
        key: String,
        i: Map<String, String>,
        o: AdminOptions,
        variant: String,
    ): AdminReport =
        when (key) {
            "transport" -> transport(i)
            "shifts" -> shifts(i)
            "lab" -> lab(i, o)
            "ahp" -> ahp(i)
            "decision-tree" -> decisionTree(i)
            "capital" -> capital(i)
            "decision" -> topsis(i)
            "enterprise-production" -> production(i, variant == "sensitivity")
            "linear" -> linear(i, o)
            "inventory" -> eoq(i)
            "pricing" -> pricing(i)
            "projects" -> projects(i)
            "enterprise-inventory" -> portfolio(i)
            "forecast" -> forecast(i, o)
            "break-even" -> breakEven(i)
            "finance" -> finance(i)
            "assignment" -> assignment(i)
            "simulation" -> if (i["simMode"] == "profit") profitSimulation(i) else simulation(i)
            else -> AdminReport(key, AdminTone.Error, "أداة غير معروفة.")
        }

    /**
     * whole defaults to the parsed "whole" flag, and validate runs before the input is returned,
     * so callers get either a checked input or an exception.
     */
    private fun productionInput(i: Map<String, String>, whole: Boolean = AdmText.flag(i["whole"])) =
        EnterprisePlanning.ProductionInput(
            AdmText.vector(i["margin"], "هامش المساهمة"),
            AdmText.matrix(i["resourceUsage"], "استهلاك الموارد", "المورد", "المنتج"),
            AdmText.vector(i["capacity"], "الطاقة المتاحة"),
            AdmText.vector(i["minimum"], "الحد الأدنى"),
            AdmText.vector(i["maximum"], "الحد الأقصى"),
            whole,
        ).also(EnterprisePlanning::validate)

}
