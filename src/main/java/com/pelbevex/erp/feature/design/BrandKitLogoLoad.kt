/*
 * Reads the image at a content URI into a logo value and writes it into the brand kit JSON, or
 * shows a snackbar when that fails.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun loadBrandKitLogo(
    data: JSONObject,
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    dirty: MutableState<Boolean>,
    version: MutableIntState,
) {
    // Reading the image runs on the IO dispatcher; a null result sends control to the snackbar
    // branch.
    val logo = withContext(Dispatchers.IO) { encodeBrandKitLogo(context, uri) }
    if (logo != null) {
        data.put("Logo", logo)
        brandKitScreenChanged(dirty, version)
    } else {
        snackbar.showSnackbar("تعذر قراءة الصورة.")
    }
}
