package com.pelbevex.erp.feature.messaging

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Auto-messaging rules and contacts as the server stores them. */
class MsgRuleTest {
    @Test
    fun ruleSurvivesTheServerRoundTrip() {
        val rule = MsgRule("r1", "تذكير", true, "overdue", setOf("whatsapp", "email"), 1, 3, 5, 100.0, 1, "مرحبًا {الاسم}", "فاتورة", "tpl", attachPdf = true)
        assertEquals(rule, MsgRule.of(JSONObject(rule.toJson().toString())))
        assertEquals("customers", rule.audience)
    }

    @Test
    fun partialObjectsFallBackToDefaults() {
        val rule = MsgRule.of(JSONObject().put("name", "x"))
        assertEquals(setOf("whatsapp"), rule.channels)
        assertEquals("due_soon", rule.type)
        assertEquals(3, rule.days)
        // An unknown type still resolves to a rule type instead of failing.
        assertEquals(RuleTypes.all.first(), RuleTypes.of("missing"))
        val contact = MsgContact.of(null)
        assertEquals("", contact.whatsapp)
        assertFalse(contact.optOut)
    }
}
