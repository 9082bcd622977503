/*
 * Holds alert strings plus titled sections, each an ordered list of labelled entries, each with the SyncedRecord it came from when there is one.
 */
package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.data.model.SyncedRecord

internal class Summary(val alerts: List<String>, val sections: List<Pair<String, List<Pair<String, SyncedRecord?>>>>)
