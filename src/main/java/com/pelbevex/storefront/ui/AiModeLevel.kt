/*
 * Three answer-depth choices, each pairing a displayed title with a note.
 */
package com.pelbevex.storefront.ui

// مستوى عمق الإجابة: عنوان يُعرض وملاحظة تشرحه.
enum class AiModeLevel(val title: String, val note: String) {
    Auto("تلقائي", "يختار العمق المناسب للسؤال"),
    Fast("سريع", "إجابة مختصرة فورية"),
    Deep("تفكير عميق", "تحليل أوسع ومقارنة أدق"),
}
