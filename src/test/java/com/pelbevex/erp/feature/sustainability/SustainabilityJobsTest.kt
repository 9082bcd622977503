package com.pelbevex.erp.feature.sustainability

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.emissionsByScope
import com.pelbevex.erp.data.model.energyMwh
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sustainability records saved as the record pages save them, and the year's dashboard figures. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SustainabilityJobsTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-sus"
    private val m = SustainabilityModule

    @Test
    fun activityTakesItsFactorAndCountsInTheYearsEmissionsAndEnergy() = runBlocking {
        val factor = m.newRecord("SusFactors").with("Name", "ديزل").with("Unit", "لتر").with("Category", "stationary")
            .with("Factor", "2.5").with("KwhPerUnit", "10").with("Source", "هيئة 2026")
        var s = saveModuleRecord(graph, tenant, m, factor, RecordData(), null)
        val activity = m.newRecord("SusActivities").with("factorKey", factor.key).with("Quantity", "2000")
        // The activity gives only a factorKey and a quantity. It is expected to take the factor's
        // name as its Description and the factor's figures. Emissions are 2.5 × 2000 = 5000,
        // reported as 5.0 under scope 1 for the stationary category. Energy is 10 kWh × 2000 = 20
        // 000 kWh, which is 20 MWh.
        s = saveModuleRecord(graph, tenant, m, activity, s.records, null)
        // The activity carries no date, yet it is expected in the current year's figures.
        val year = LocalDate.now().year
        assertEquals(5.0, s.records.emissionsByScope(year)[1]!!, 1e-9)
        assertEquals(20.0, s.records.energyMwh(year), 1e-9)
        assertEquals("ديزل", s.records.find("SusActivities", activity.key)!!["Description"])
    }

    @Test
    fun recordRulesRefuseIncompleteIncidentsPoliciesAndPurchaseActivities() = runBlocking {
        val incident = m.newRecord("SusIncidents").with("Description", "انزلاق").with("Kind", "lostTime")
        val refused = runCatching { saveModuleRecord(graph, tenant, m, incident, RecordData(), null) }
        assertEquals("الإصابة مع أيام ضائعة تحتاج عدد الأيام.", refused.exceptionOrNull()?.message)
        // Adding LostDays is enough for the same incident to pass, which leaves one stored row.
        val s = saveModuleRecord(graph, tenant, m, incident.with("LostDays", "3"), RecordData(), null)
        assertEquals(1, s.records.rows("SusIncidents").size)
        assertEquals("اكتب تاريخ اعتماد السياسة.", m.validate(m.newRecord("SusPolicies").with("Status", "approved"), RecordData()))
        assertFalse(m.canDelete(m.newRecord("SusActivities").with("Origin", "purchases")))
    }
}
