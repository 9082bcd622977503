/*
 * Holds alert strings plus titled sections, each an ordered list of labelled SyncedRecord entries.
 */
package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.data.model.SyncedRecord

private class Summary(val alerts: List<String>, val sections: List<Pair<String, List<Pair<String, SyncedRecord>>>>)
