package com.pelbevex.erp.domain.admintools

/** خلل إدخال تُعرض رسالته للمستخدم (لا يُسقط بـ IllegalArgument مبهم). */
class AdminInputException(message: String) : IllegalArgumentException(message)
