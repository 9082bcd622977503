/*
 * Splits Credential Manager failures into four sealed subtypes, so callers can branch with an
 * exhaustive when and show the user-facing message.
 */
package com.pelbevex.erp.feature.auth

import androidx.credentials.exceptions.GetCredentialException

/** Failures while obtaining a Google ID token through the Android Credential Manager. */
sealed class GoogleSignInClientException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class Cancelled : GoogleSignInClientException("تم إلغاء اختيار حساب Google.")

    class NoAccount : GoogleSignInClientException(
        "لا يوجد حساب Google متاح على هذا الجهاز. أضف حساب Google ثم أعد المحاولة.",
    )

    class InvalidCredential : GoogleSignInClientException("استجاب Google ببيانات اعتماد غير صالحة.")

    /**
     * Appends the last dot-separated part of a GetCredentialException's type, so type "a.b.X" adds
     * " (X)"; any other cause adds nothing.
     */
    class Failed(cause: Throwable? = null) : GoogleSignInClientException(
        "تعذر فتح تسجيل الدخول بواسطة Google. أعد المحاولة." +
            ((cause as? GetCredentialException)?.type?.substringAfterLast('.')?.let { " ($it)" } ?: ""),
        cause,
    )
}
