/*
 * Writes backup bytes to a plain file, replacing any existing contents.
 */
package com.pelbevex.erp.feature.admin

import java.io.File

internal fun writeBackupFile(file: File, bytes: ByteArray) = file.writeBytes(bytes)
