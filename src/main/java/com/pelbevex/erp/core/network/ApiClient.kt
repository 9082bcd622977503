/*
 * Turns network exceptions and raw HTTP error bodies into short Arabic messages for users.
 * ApiException passes every message through humanHttpMessage, so server text that is not a status
 * dump reaches users unchanged.
 */
package com.pelbevex.erp.core.network

/** Maps a transport failure to a short Arabic message. */
fun humanNetworkMessage(error: Throwable): String = when (error) {
    is java.net.SocketTimeoutException -> "الخادم تأخر في الرد. حاول مرة أخرى."
    is java.net.UnknownHostException -> "الخادم غير متصل حاليًا."
    is java.net.ConnectException, is java.net.NoRouteToHostException -> "الخادم غير متصل حاليًا."
    is javax.net.ssl.SSLException -> "تعذر إنشاء اتصال آمن بالخادم."
    else -> "الخادم غير متصل حاليًا."
}

/**
 * Maps an empty, HTML, bare "HTTP nnn" or "error code:" message to a short
 * Arabic message for the status. Any other text is passed through trimmed.
 */
fun humanHttpMessage(status: Int, raw: String): String {
    val clean = raw.trim()
    // For example, "HTTP 503" matches the regex, so status 503 selects the offline message.
    val isStatusDump = clean.isEmpty() ||
        Regex("""^HTTP \d{3}$""").matches(clean) ||
        clean.startsWith("<") ||
        clean.startsWith("error code:", ignoreCase = true)
    if (!isStatusDump) return clean
    // Explicit codes are checked before the 500..599 range, so 504 gets the timeout text and only
    // unlisted 5xx codes such as 500 get the generic server error.
    return when (status) {
        0 -> "الخادم غير متصل حاليًا."
        401 -> "انتهت الجلسة؛ سجّل الدخول من جديد."
        403 -> "ليست لديك صلاحية لهذه الصفحة."
        404 -> "هذه الخدمة غير متاحة على الخادم الآن."
        408, 504, 522, 524 -> "الخادم تأخر في الرد. حاول مرة أخرى."
        423 -> "الاشتراك موقوف."
        429 -> "طلبات كثيرة في وقت قصير. انتظر قليلًا ثم حاول."
        502, 503, 520, 521, 523, 525, 526, 530 -> "الخادم غير متصل حاليًا."
        in 500..599 -> "حدث خطأ في الخادم. حاول بعد قليل."
        else -> "تعذر إكمال الطلب (الرمز $status)."
    }
}
