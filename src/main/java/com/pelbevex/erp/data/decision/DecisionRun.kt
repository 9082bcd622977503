package com.pelbevex.erp.data.decision

/**
 * نتيجة موحّدة لأي تشغيل نموذج: المخرجات + الحكم + أي مشكلات إدخال.
 */
class DecisionRun<T>(
    val result: T?,
    val verdict: DecisionVerdict?,
    val problems: List<String>,
)
