package com.pelbevex.erp.feature.medical

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.stubs.backend.StandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** DICOM files picked in a saved imaging order's editor go up to the server, and the order takes the study uid and image count it answers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MedicalUploadJobTest {
    /**
     * The lower order makes ApplySnapshotWrites the outer rule around the compose rule.
     */
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { controller.destroy(); standIn.stop() }

    @Test
    fun pickedDicomFilesAreUploadedForTheOrder() {
        standIn.signUp("clinic@acme.example")
        val graph = AppGraph(standIn.context)
        // The tenant read runs inside runBlocking because the test body itself is not a coroutine.
        val tenant = runBlocking { graph.authRepository.cachedSessionUser()!!.tenantId!! }
        val order = SyncedRecord.create("MedOrders").with("Modality", "CT").with("Exam", "صدر")
        val edits = mutableMapOf<String, String>()
        // Only the fourth lambda does work: it records each field edit the editor makes, which is
        // what the last asserts read.
        val actions = RecordActions(true, { _, _ -> }, {}, { field, value -> edits[field] = value })
        // Two real files with the DICOM magic text, so the picked URIs can be opened and read.
        val uris = listOf("a.dcm", "b.dcm").map { Uri.fromFile(File(standIn.context.cacheDir, it).apply { writeText("DICM") }) }
        // The system file picker answers with the two files.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // No picker opens; every launch is answered at once with the two URIs for the same
                // request code.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, uris)
                }
            }
        }
        controller.get().setContent {
            // The record editor lays its extras out in a column.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { Column { MedicalModule(graph, tenant) {}.EditorExtra(order, false, RecordData(), actions) } }
        }
        compose.onNodeWithText("DICOM").performClick()
        compose.onNodeWithText("رفع الملفات").performClick()
        // The upload finishes asynchronously, so the test waits up to ten seconds for the result
        // text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("رُفع ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("رُفع 2 ملف؛ احفظ الطلب.", compose.onNode(hasText("رُفع ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text)
        // The image count is passed to the editor as the string "2".
        assertEquals("2", edits["Images"])
        // The study uid uses the DICOM "2.25." root for identifiers derived from a UUID.
        assertTrue(edits.getValue("StudyUid").startsWith("2.25."))
    }
}
