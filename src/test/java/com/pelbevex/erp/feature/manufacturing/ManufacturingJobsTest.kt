/*
 * Tests manufacturing saves through NativeSyncRepository and the Mfg action classes, the
 * FactoryModule record rules, and identifying a shop-floor worker by card. Each action class takes
 * an MfgContext that wraps the graph, the tenant and a snapshot; invoking the action returns the
 * next snapshot. That snapshot goes into the next action's context, so a delete sees the row that
 * was just saved. Figures derived from the snapshot, such as remaining quantity, variance and line
 * cost, are checked against worked numbers. The card test signs a user up and builds its own graph
 * so that its API calls run under that session.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.ManufacturingBomComponent
import com.pelbevex.erp.data.model.ManufacturingCostElement
import com.pelbevex.erp.data.model.ManufacturingOrder
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.backend.StandIn
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Manufacturing pages' saves (BOM, costs, orders), factory records and the shop floor's card identification. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ManufacturingJobsTest {
    private val standIn = StandIn()
    private val graph = AppGraph(standIn.context)
    private val tenant = "tenant-mfg"
    /**
     * A getter, so every use reads graph.nativeSyncRepository again.
     */
    private val repo get() = graph.nativeSyncRepository
    /**
     * Wraps whatever snapshot it is given, with the flag set to true and a callback that ignores
     * its two arguments.
     */
    private fun mfg(s: NativeErpSnapshot) = MfgContext(graph, tenant, s, true) { _, _ -> }

    @After fun stop() = standIn.stop()

    @Test
    fun ordersFeedTheDashboardFiguresAndReports() = runBlocking {
        // The first order is fully done: planned 10 and done 10, so 0 remains; it adds 10 × (55 −
        // 50) = 50 to the variance.
        repo.saveManufacturingOrder(tenant, ManufacturingOrder("MO-1", "P-1", "كرسي", 10.0, 10.0, 50.0, 55.0, "فعلية", "مكتمل"))
        // The second order takes the next code from an empty list, and the snapshot returned by
        // this save holds both orders.
        val s = repo.saveManufacturingOrder(tenant, ManufacturingOrder(repo.nextManufacturingOrderCode(emptyList()), "P-1", "كرسي", 20.0, 5.0, 50.0, 48.0, "فعلية", "قيد التصنيع"))
        val open = s.manufacturingOrders.filter { it.remainingQuantity > 0 }
        // Only the second order stays open, with 20 − 5 = 15 remaining.
        assertEquals(listOf(15.0), open.map { it.remainingQuantity })
        // 10 × (55 − 50) + 5 × (48 − 50)
        assertEquals(40.0, s.manufacturingOrders.sumOf { it.completedVariance }, 1e-9)
        var opened = ""
        // Invoking the action hands the route key to the callback.
        MfgOpenOrdersAction { opened = it }()
        assertEquals("Orders", opened)
    }

    @Test
    fun bomComponentIsSavedWithWasteCostThenDeleted() = runBlocking {
        // The code comes from nextManufacturingBomCode over an empty list; the saved line's
        // standard cost includes waste and comes to 11.
        val part = ManufacturingBomComponent(repo.nextManufacturingBomCode(emptyList()), "P-1", "W-1", "خشب", 2.0, 10.0, 5.0)
        val s = MfgBomSave(mfg(repo.cachedSnapshot(tenant)), part)()
        assertEquals(11.0, s.manufacturingBomComponents.single().standardLineCost, 1e-9)
        // The delete runs on the snapshot returned by the save, so the component it removes is
        // present.
        assertTrue(MfgBomDelete(mfg(s), part)().manufacturingBomComponents.isEmpty())
    }

    @Test
    fun costElementIsSavedWithItsVarianceThenDeleted() = runBlocking {
        val cost = ManufacturingCostElement(repo.nextManufacturingCostElementCode(emptyList()), "عمالة", "مباشرة", 1000.0, 1200.0, "معيارية")
        val s = MfgCostSave(mfg(repo.cachedSnapshot(tenant)), cost)()
        // The variance is actual minus standard: 1200 − 1000 = 200.
        assertEquals(200.0, s.manufacturingCostElements.single().variance, 1e-9)
        assertTrue(MfgCostDelete(mfg(s), cost)().manufacturingCostElements.isEmpty())
    }

    @Test
    fun factoryOrderIsSavedAndCannotCompleteWithoutAnAcceptedQualityCheck() = runBlocking {
        // No OrderNo is set, and the save assigns one that starts with "MO-".
        val order = FactoryModule.newRecord("MfgOrders").with("productKey", "FP-1").with("PlannedQty", "12")
        val s = saveModuleRecord(graph, tenant, FactoryModule, order, RecordData(), null)
        assertTrue(s.records.rows("MfgOrders").any { it.key == order.key && it["OrderNo"].startsWith("MO-") })
        // Setting the completed status is refused because no accepted quality check exists for
        // this order.
        val done = runCatching { saveModuleRecord(graph, tenant, FactoryModule, order.with("Status", "مكتمل"), s.records, null) }
        assertEquals("يلزم تسجيل فحص جودة مقبول قبل إكمال أمر التصنيع.", done.exceptionOrNull()?.message)
        // The order was due yesterday: it counts as late while open and not late once completed.
        val late = SyncedRecord.create("MfgOrders").with("DueDate", LocalDate.now().minusDays(1).toString())
        assertTrue(orderLate(late) && !orderLate(late.with("Status", "مكتمل")))
    }

    @Test
    fun shopFloorIdentifiesAWorkerByCard() = runBlocking {
        standIn.signUp("floor@acme.example")
        // This local graph is built after sign-up and shadows the class field, so its repositories
        // see the new session.
        val graph = AppGraph(standIn.context)
        val tenant = graph.authRepository.cachedSessionUser()!!.tenantId!!
        val snapshot = mutableStateOf<NativeErpSnapshot?>(graph.nativeSyncRepository.saveEmployee(tenant, HrEmployee("E-9", "خالد", "", "", "", "", "", 0.0, "")))
        // Reissuing the card through the API returns the token that the scan then presents.
        val token = graph.apiClient.post("/api/v1/employees-app/cards/E-9/reissue", JSONObject()).body.getString("token")
        val worker = mutableStateOf<FloorWorker?>(null)
        val message = mutableStateOf<String?>(null)
        coroutineScope { identifyCard(this, mutableStateOf(false), message, graph, snapshot, worker, token, "nfc") }
        // The worker is built from the employee's code and name, with false as the third value.
        assertEquals(FloorWorker("E-9", "خالد", false), worker.value)
        // An unknown token leaves a message that starts with the invalid-card text.
        coroutineScope { identifyCard(this, mutableStateOf(false), message, graph, snapshot, worker, "bad", "nfc") }
        assertTrue(message.value!!.startsWith("البطاقة غير صالحة"))
    }
}
