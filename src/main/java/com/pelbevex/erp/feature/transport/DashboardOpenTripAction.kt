/*
 * Turns a trip entry into a no-argument click handler that hands its tripId to onOpen.
 */
package com.pelbevex.erp.feature.transport

import org.json.JSONObject

internal class DashboardOpenTripAction(private val onOpen: (String) -> Unit, private val trip: JSONObject) : () -> Unit { override fun invoke() { onOpen(trip.optString("tripId")) } }
