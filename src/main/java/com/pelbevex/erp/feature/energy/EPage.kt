/*
 * Lists the energy feature's pages: fixed screens as objects, editors carrying a JSON item or
 * null, and Shift identified only by id.
 */
package com.pelbevex.erp.feature.energy

import org.json.JSONObject

internal sealed interface EPage {
    data object Invite : EPage
    data object Import : EPage
    data object Settings : EPage
    data class Grade(val item: JSONObject?) : EPage
    data class Tank(val item: JSONObject?) : EPage
    data class Pump(val item: JSONObject?) : EPage
    data class Shift(val id: String) : EPage
    data class Station(val item: JSONObject?) : EPage
    data class Fleet(val item: JSONObject?) : EPage
}
