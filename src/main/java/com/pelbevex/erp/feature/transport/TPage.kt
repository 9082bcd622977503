/*
 * Lists the transport sub-pages as a closed set, so an exhaustive when over TPage must handle
 * every case; some pages carry an id or a JSON item.
 */
package com.pelbevex.erp.feature.transport

import org.json.JSONObject

/** Transport sub-pages. */
private sealed interface TPage {
    data class Trip(val id: String) : TPage
    data object NewTrip : TPage
    data object Check : TPage
    data object Expense : TPage
    /**
     * VehicleView always needs an item, while Vehicle, Route and Invite also accept null.
     */
    data class VehicleView(val item: JSONObject) : TPage
    data class Vehicle(val item: JSONObject?) : TPage
    data class Route(val item: JSONObject?) : TPage
    data class Invite(val item: JSONObject?) : TPage
}
