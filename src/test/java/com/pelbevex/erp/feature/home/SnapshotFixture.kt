package com.pelbevex.erp.feature.home

import com.pelbevex.erp.data.sync.NativeErpSnapshot

/** An empty local snapshot; tests copy in the lists they need. */
internal fun emptySnapshot(): NativeErpSnapshot {
    val e = emptyList<Nothing>()
    return NativeErpSnapshot(
        e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e,
        e,
        e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e,
        0, true, "",
    )
}
