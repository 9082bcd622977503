package com.pelbevex.erp.feature.auth

/** Thrown when Google sign-in is not enabled on the server. */
class GoogleSignInNotSetUp(detail: String = "") : Exception(
    "الدخول بحساب Google غير مفعّل على خادم Contoso بعد. ادخل الآن بالبريد وكلمة المرور." +
        if (detail.isNotBlank()) "\n$detail" else ""
)
