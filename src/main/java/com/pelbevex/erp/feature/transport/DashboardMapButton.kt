/*
 * Renders a map pin button for one trip entry; tapping it sends a geo URI built from the entry's
 * lat and lng to whatever app handles ACTION_VIEW.
 */
package com.pelbevex.erp.feature.transport

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class DashboardMapButton(
    private val trip: JSONObject,
    private val scope: ColumnScope,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // Only offer the map when the entry carries a position
        if (!trip.optDouble("lat").isNaN() && trip.optDouble("lat") != 0.0) {
            IconButton(onClick = {
                runCatching {
                    // runCatching swallows a failed launch, such as no app handling geo URIs, so
                    // the tap does nothing.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:${trip.optDouble("lat")},${trip.optDouble("lng")}?q=${trip.optDouble("lat")},${trip.optDouble("lng")}")
                        )
                    )
                }
            }) { Icon(Icons.Outlined.PinDrop, "Map") }
        }
    }
}
