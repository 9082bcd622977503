package com.pelbevex.erp

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Test rule for Compose tests (order 0, before the compose rule): applies state written outside a composition on the
 * main thread, as the app's snapshot manager does on a device; all test classes share one JVM, where that manager
 * stops after the first test.
 */
class ApplySnapshotWrites : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val main = Handler(Looper.getMainLooper())
            val writes = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
            Snapshot.sendApplyNotifications()
            try { base.evaluate() } finally { writes.dispose() }
        }
    }
}
