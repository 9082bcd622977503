package com.pelbevex.storefront.ui

// رسالة منفردة داخل جلسة المحادثة.
data class AiModeMessage(
    val fromUser: Boolean,
    val text: String,
    // السؤال المرتبط بهذه الرسالة.
    val question: String = "",
    // يُعلَّم به الرد الذي فشل.
    val failed: Boolean = false,
)
