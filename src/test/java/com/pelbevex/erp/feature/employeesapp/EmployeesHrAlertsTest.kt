/*
 * Feeds `hrAlerts` one pending and one approved card request, and checks that only the pending one
 * becomes an HR alert.
 */
package com.pelbevex.erp.feature.employeesapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which employees-app card requests reach HR as notifications. */
class EmployeesHrAlertsTest {
    @Test
    fun onlyPendingCardRequestsAreReported() {
        val alerts = hrAlerts(null, listOf(
            JSONObject().put("id", "7").put("status", "pending").put("employeeName", "سارة").put("reason", "فقدان"),
            JSONObject().put("id", "8").put("status", "approved"),
        ))
        // The alert id is "hr-card-" followed by the request id.
        assertEquals(listOf("hr-card-7"), alerts.map { it.id })
        assertEquals("HumanResources", alerts.single().routeKey)
    }
}
