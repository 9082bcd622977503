package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.data.model.PmScheduled

/** Passes the row to onTask when invoked. */
private class CostsTaskAction(private val onTask: (PmScheduled) -> Unit, private val row: PmScheduled) :
    () -> Unit { override fun invoke() { onTask(row) } }
