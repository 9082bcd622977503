/*
 * Holds the fixed placeholder tokens for message templates and builds the four starting rules,
 * each seeded from its rule type's title and default text.
 */
package com.pelbevex.erp.feature.messaging

private val Placeholders = listOf(
    "{الاسم}",
    "{الشركة}",
    "{الفاتورة}",
    "{المبلغ}",
    "{المتبقي}",
    "{الاستحقاق}",
    "{الأيام}",
    "{الرصيد}",
    "{التاريخ}",
    "{هاتف_الشركة}"
)

fun getPlaceholders(): List<String> = Placeholders

/**
 * Ids are random per call; new_invoice alone starts disabled, and overdue alone gets a 1-day
 * interval instead of 3.
 */
fun defaultRules(): List<MsgRule> =
    listOf("due_soon", "overdue", "new_invoice", "supplier_due").map { id ->
        val t = RuleTypes.of(id)
        MsgRule(
            id = java.util.UUID.randomUUID().toString(),
            name = t.title,
            enabled = id != "new_invoice",
            type = id,
            channels = setOf("whatsapp"),
            days = if (id == "overdue") 1 else 3,
            dayOfMonth = 1,
            repeatDays = 3,
            minAmount = 0.0,
            maxTimes = 1,
            text = t.defaultText,
            subject = t.title,
            waTemplate = "",
        )
    }
