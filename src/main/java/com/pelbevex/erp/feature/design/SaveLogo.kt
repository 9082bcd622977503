/*
 * Stores an encoded logo in the JSON data and bumps a Compose version counter so readers
 * recompose.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

suspend fun saveLogo(
    data: JSONObject,
    context: Context,
    uri: Uri,
    versionState: MutableIntState,
) {
    // A null from encoding leaves both data and version unchanged.
    encodeLogoSafely(context, uri)?.let { logo ->
        data.put("Logo", logo); ProfileArt.forgetLogo()
        versionState.intValue++
    }
}
