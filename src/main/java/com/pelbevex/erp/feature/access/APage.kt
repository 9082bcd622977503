/*
 * Closed set of access page states: a person or customer JSON record, or invite details held as
 * plain strings.
 */
package com.pelbevex.erp.feature.access

import org.json.JSONObject

private sealed interface APage {
    data class Person(val p: JSONObject) : APage
    data class Customer(val c: JSONObject) : APage
    data class Invite(val name: String, val phone: String, val app: String, val role: String, val memberId: String) : APage
}
