/*
 * Shows a map icon button that opens pos in a maps app, using a remembered OpenMapAction as its
 * click handler.
 */
package com.pelbevex.erp.feature.transport

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
internal fun MapIconButton (pos : JSONObject?, scope : ColumnScope, t : JSONObject, context: Context) {
    // A null pos renders nothing, so no map button appears.
    if(pos!=null)
    IconButton(onClick = remember(scope, context, pos, t) { OpenMapAction(scope, context, pos, t) }) {
        Icon(Icons.Filled.Map, contentDescription = null)
    }
}
