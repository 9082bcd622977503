/*
 * Click handler that opens a position in a maps app by starting an ACTION_VIEW intent with a geo:
 * URI. It implements () -> Unit so an instance can be passed directly as an onClick.
 */
package com.pelbevex.erp.feature.transport

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope

import org.json.JSONObject

internal class OpenMapAction(
    private val scope: ColumnScope,
    private val context: Context,
    private val pos: JSONObject,
    private val t: JSONObject,
) : () -> Unit
{
    override operator fun invoke()
    {
        with(scope)
        {
            // Opens the position in a maps app; a failure (e.g. no app to handle it) is ignored.
            runCatching {
                // The URI repeats lat and lng, once as the map point and once as the query point
                // labelled with routeName. Uri.encode escapes the name so spaces or parentheses in
                // it cannot break the URI; lat 24.7 and lng 46.6 give
                // "geo:24.7,46.6?q=24.7,46.6(name)".
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,

                        Uri.parse("geo:${pos.optDouble("lat")},${pos.optDouble("lng")}?q=" +
                                "${pos.optDouble("lat")},${pos.optDouble("lng")}(${Uri.encode(t.optString("routeName"))})")
                    )
                )
            }
        }

    }
}
