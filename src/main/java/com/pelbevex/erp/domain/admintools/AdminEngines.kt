package com.pelbevex.erp.domain.admintools

/** يرفع [AdminInputException] برسالة تُعرض للمستخدم. */
internal fun fail(message: String): Nothing = throw AdminInputException(message)

/**
 * تقريب بنكرز: إلى أقرب عدد صحيح، والنصف إلى الزوجي (2.5 → 2).
 */
internal fun roundEven(x: Double): Double = kotlin.math.round(x)
