/*
 * Turns backup bytes into JSON through LocalBackupCodec, using the tenant and password.
 */
package com.pelbevex.erp.feature.admin

import com.pelbevex.erp.data.LocalBackupCodec
import org.json.JSONObject

internal fun decodeBackupPreview(bytes: ByteArray, tenant: String, pass: String): JSONObject =
    LocalBackupCodec.decode(bytes, tenant, pass)
