/*
 * Callback that marks its appointment row as the one being moved by storing it in moving.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MoveAppointment(
    private val row: JSONObject,
    private val moving: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        moving.value = row
    }
}
