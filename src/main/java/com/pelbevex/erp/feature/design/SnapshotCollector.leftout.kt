// Left out of SnapshotCollector.kt: repeated copies of the same SnapshotCollector class; one copy stays. Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.design

// ---- SnapshotCollector.kt as merged from the first commit's pieces, lines 9-18, verbatim:

private class SnapshotCollector(
    private val snapshotState: MutableState<NativeErpSnapshot>
) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        // Each emission replaces the state outright, so observers only ever see the latest
        // snapshot.
        snapshotState.value = value
    }
}

// ---- SnapshotCollector.kt as merged from the first commit's pieces, lines 32-55, verbatim:
/*
 * Feeds a flow of snapshots into Compose state.
 */
internal class SnapshotCollector(
    private val snapshotState: MutableState<NativeErpSnapshot>
) : FlowCollector<NativeErpSnapshot> {

    override suspend fun emit(value: NativeErpSnapshot) {
        // Each emission overwrites the previous value, so the state holds only the latest snapshot
        // collected.
        snapshotState.value = value
    }
}

/*
 * Flow collector that writes every emitted snapshot into a Compose state, so each emission
 * replaces the previous one.
 */
internal class SnapshotCollector(private val state: MutableState<NativeErpSnapshot>) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        state.value = value
    }
}


*/
