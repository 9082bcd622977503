/*
 * Packages starting a new design of one catalog kind as a () -> Unit, for use wherever a plain
 * callback is expected.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.model.PrintDesignCatalog
import com.pelbevex.erp.data.model.SyncedRecord

import org.json.JSONObject

/** Starts a new design of the given catalog kind */
internal class StartFromAction(
    private val kind: PrintDesignCatalog.Kind,
    private val brandKit: JSONObject,
    private val editing: MutableState<SyncedRecord>,
    private val editingIsNew: MutableState<Boolean>,
    private val startTab: MutableState<StudioTab>
) : () -> Unit {
    override fun invoke() {
        // Every call forwards the same brand kit and kind key, along with the states that
        // startFrom updates.
        startFrom(brandKit, editing, editingIsNew, startTab, kind.key, 0)
    }
}
