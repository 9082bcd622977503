package com.pelbevex.erp.feature.apps

/**
 * A standalone service app the server can build as its own APK. Each entry
 * points the store's source-build flow at that app's own endpoint.
 */
class ServerApp(
    /** Store key of the app. */
    val key: String,
    /** Server endpoint serving this app. */
    val endpoint: String,
    /** Downloaded APK file prefix. */
    val filePrefix: String,
    /** Whether the server can source-build this app. */
    val canBuild: Boolean = true,
    /** The app's `applicationId`; empty when not known. */
    val pkg: String = "",
)
