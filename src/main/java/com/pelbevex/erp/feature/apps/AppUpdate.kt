package com.pelbevex.erp.feature.apps

/** An available update for an installed app. */
data class AppUpdate(
    val key: String,
    val name: String,
    val packageName: String,
    val installedName: String,
    val newName: String,
    val newCode: Long,
)
