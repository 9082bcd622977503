package com.pelbevex.erp.feature.apps

/** A source-build/download in flight. */
data class StoreAppInstall(val phase: StoreAppPhase, val progress: Float)
