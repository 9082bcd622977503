/*
 * Writes backup bytes to a uri through LocalBackupPrefs.writeTo and returns its result.
 */
package com.pelbevex.erp.feature.admin

import android.content.Context
import android.net.Uri
import com.pelbevex.erp.data.LocalBackupPrefs

internal fun writeBackupTo(context: Context, uri: Uri, bytes: ByteArray) =
    LocalBackupPrefs.writeTo(context, uri, bytes)
