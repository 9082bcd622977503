package com.pelbevex.erp.data

/** رمز تحقق صادر مع رقم الهاتف والاسم الكامل */
data class IssuedVerificationCode(val code: String, val phone: String, val fullName: String)
