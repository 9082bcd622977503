/*
 * Saves medical records through saveModuleRecord with one MedicalModule instance, then checks the
 * module's rules for imaging orders and the patient summary report. The patient is saved first,
 * and the order refers to that patient by key, so the pregnancy rule can read the patient's gender
 * from the records being threaded through. validate is called directly to show that it returns the
 * refusal message as a string.
 */
package com.pelbevex.erp.feature.medical

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Clinic records saved as the medical record pages save them, with the imaging safety rules, and the patient summary report (its PDF needs android.graphics.pdf, which Robolectric does not run). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MedicalJobsTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-clinic"
    /**
     * One module instance, with a no-op callback, serves both the saves and the direct validate
     * call.
     */
    private val module = MedicalModule(graph, tenant) {}

    @Test
    fun ionizingExamForAWomanOfChildBearingAgeNeedsThePregnancyCheck() = runBlocking {
        // A female patient, whom the ionizing-exam rule below applies to.
        val patient = SyncedRecord.create("MedPatients").with("Name", "منى").with("Code", "P-7").with("Gender", "F")
        var data = saveModuleRecord(graph, tenant, module, patient, RecordData(), null).records
        val order = SyncedRecord.create("MedOrders").with("patientKey", patient.key).with("Exam", "صدر").with("ClinicalIndication", "سعال")
            .with("Modality", "CT").with("Status", "inprogress")
        // A CT order that is in progress is refused until the pregnancy check is recorded.
        val refused = runCatching { saveModuleRecord(graph, tenant, module, order, data, null) }
        assertEquals("فحص بإشعاع مؤين لامرأة في سن الإنجاب: تحقق من الحمل أولًا.", refused.exceptionOrNull()?.message)
        // "true" counts as checked, and the order is then stored.
        data = saveModuleRecord(graph, tenant, module, order.with("PregnancyChecked", "true"), data, null).records
        assertEquals(1, data.rows("MedOrders").size)
        // With "1" the pregnancy rule raises nothing, so the message returned for reported status
        // is the one asking for the conclusion.
        assertEquals("اكتب الخلاصة قبل اعتماد التقرير.", module.validate(order.with("PregnancyChecked", "1").with("Status", "reported"), data))

        val report = summaryReport(data.rows("MedPatients").single(), data)
        // The title joins the patient's name and code with a bullet, and the report code is "MED".
        assertEquals("منى • P-7" to "MED", report.title to report.code)
        assertTrue(report.sections.isNotEmpty())
    }
}
