/*
 * Writes install events to logcat and, once init has set the directory, also to
 * logs/app-install.log in app storage. Only the first init sets the directory; writes before it
 * reach logcat only.
 */
package com.pelbevex.erp.feature.apps

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object InstallLog {
    private const val TAG = "PelbevexInstall"
    private var dir: File? = null

    fun init(context: Context) {
        if (dir == null) File(context.applicationContext.filesDir, "logs").also { it.mkdirs() }.also { dir = it }
    }

    fun write(app: String, what: String, failure: Throwable? = null) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val line = "$stamp [$app] $what" + (failure?.let { " — ${it.javaClass.simpleName}: ${it.message ?: ""}" } ?: "")
        if (failure != null) Log.w(TAG, line, failure) else Log.i(TAG, line)
        val file = dir?.let { File(it, "app-install.log") } ?: return
        runCatching {
            // Past 512 KiB the file is cut to its last 400 lines before appending; file errors are
            // ignored.
            if (file.length() > 512 * 1024) file.writeText(file.readLines().takeLast(400).joinToString("\n") + "\n")
            file.appendText(line + "\n")
        }
    }
}
