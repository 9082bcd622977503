package com.pelbevex.erp.feature.support

/** الاتصال بنا — رقم + واتساب + إيميل + توفر التذاكر. */
internal data class CompanyContact(
    val phone: String,
    val whatsApp: String,
    val email: String,
    val ticketsAvailable: Boolean,
)
