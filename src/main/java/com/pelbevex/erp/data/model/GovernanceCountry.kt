package com.pelbevex.erp.data.model

/** دولة (أو إقليم) في الخزانة. */
data class GovernanceCountry(
    val code: String,        // رمز ISO مثل: ae
    val arabicName: String,
    val englishName: String,
    val region: String,      // gulf | mena | africa | europe | asia | americas | oceania
    val portal: String       // نطاق البوابة الحكومية عند غياب منصات مفصلة
) {
    /** علم الدولة مولّداً من رمز الدولة (بدون صور خارجية). */
    val flag: String
        get() = code.uppercase().map { String(Character.toChars(0x1F1E6 - 'A'.code + it.code)) }
            .fold("") { acc, s -> acc + s }
}
