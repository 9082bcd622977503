package com.pelbevex.erp.data.model

/** نوع حقل النموذج. */
enum class FieldKind { Text, Multiline, Phone, Email, Money, Number, Integer, Date, DateTime, Choice, Link, Bool, Scores, Tags }
