/*
 * Exercises the design studio's helpers directly against one tenant's sync repository. A business
 * card is started from a saved brand kit, and a print order is totalled and saved through
 * `saveModuleRecord`. A canvas save is fed through the JS-bridge handler and a profile is deleted.
 * A photo is cropped and rotated, an architecture project is saved and unpacked, and a building
 * bill is mapped to purchase lines. Snapshots move between calls through Compose state holders,
 * which the helpers update in place.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.BrandKit
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The design studio's print designs, canvas, photos, brand kit, profiles, building/architecture studios and print orders. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DesignJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val repo = graph.nativeSyncRepository
    private val t = "tenant-design"
    private val user = AuthUser("u-1", "ليلى", "شركة الندى", "l@x.example", "Active", emptyList(), emptyList(), t, false, true)

    /** The saved brand kit fills a new business card started in the print studio. */
    @Test
    fun newPrintDesignTakesTheBrandKit() = runBlocking {
        // The kit is saved as JSON text in the "Data" column of the kit table's fixed key.
        // `BrandKit.of` reads it back from the rows of the returned snapshot.
        val kit = BrandKit.empty("شركة الندى").put("Phone", "0500000000")
        val rows = repo.saveRecord(t, SyncedRecord.create(BrandKit.TABLE, BrandKit.KEY).with("Data", kit.toString())).records.rows(BrandKit.TABLE)
        val editing = mutableStateOf(SyncedRecord.create("MfgPrintDesigns"))
        val tab = mutableStateOf(StudioTab.Look)
        // Starting a "card" design moves the studio from the Look tab to Texts. It also copies the
        // kit's brand name and phone into the design's Data JSON, under the keys asserted below.
        startFrom(BrandKit.of(rows)!!, editing, mutableStateOf(false), tab, "card", 0)
        assertEquals(StudioTab.Texts, tab.value)
        val data = JSONObject(editing.value["Data"])
        assertEquals("شركة الندى", data.getString("Brand"))
        assertEquals("0500000000", data.getString("Size"))
    }

    /** A print order totals quantity × price + setup and refuses a zero quantity. */
    @Test
    fun printOrderTotalsAndChecksQuantity() = runBlocking {
        // This traces the total: 1000 × 0.25 + 40 setup = 290, written with two decimals as
        // "290.00". `onChange` writes it into the same map.
        val values = mutableMapOf("Quantity" to "1000", "UnitPrice" to "0.25", "Setup" to "40")
        PrintOrdersModule.onChange("DesignPrintOrders", "Quantity", "1000", values)
        assertEquals("290.00", values["Total"])
        val order = SyncedRecord("DesignPrintOrders", "o-1", values + ("Name" to "بطاقات"))
        val data = repo.cachedSnapshot(t).records
        assertEquals("290.00", saveModuleRecord(graph, t, PrintOrdersModule, order, data, user).records.find("DesignPrintOrders", "o-1")!!["Total"])
        // The same order with quantity "0" must make `saveModuleRecord` throw. `runCatching` turns
        // that into a failure result.
        assertTrue(runCatching { saveModuleRecord(graph, t, PrintOrdersModule, order.with("Quantity", "0"), data, user) }.isFailure)
    }

    /** The canvas page saves a document through the JS bridge; a company profile is deleted. */
    @Test
    fun canvasSavesThroughTheBridgeAndProfileIsDeleted() = runBlocking {
        val snap = mutableStateOf(repo.cachedSnapshot(t))
        val web = mutableStateOf(WebView(context))
        coroutineScope {
            // The message's type "save" stores a DesignCanvases row with id "c-1". The record's
            // Kind comes from the page argument "esign", not from the JSON. `coroutineScope` waits
            // for any work the handler launches in it.
            handleCanvasEvent("esign", {}, this, user, false, snap, web, graph, t, snap, context, """{"type":"save","id":"c-1","name":"عقد","data":"{}"}""")
        }
        assertEquals("esign", snap.value.records.find("DesignCanvases", "c-1")!!["Kind"])
        val profile = SyncedRecord.create("DesignProfiles").with("Name", "ملف الشركة")
        snap.value = repo.saveRecord(t, profile)
        val editing = mutableStateOf<SyncedRecord?>(profile)
        // Deleting clears the editor state and removes the row from the snapshot held in `snap`.
        deleteRecordAction(graph, t, profile, snap, editing, mutableStateOf(null))
        assertNull(editing.value)
        assertTrue(snap.value.records.rows("DesignProfiles").isEmpty())
    }

    /** The photo studio crops to the chosen aspect and turns the picture. */
    @Test
    fun photoIsCroppedThenRotated() {
        // With aspect 1.5 the 400×200 bitmap is cropped to 300×200. The 90° turn then swaps the
        // sides to 200 wide and 300 high, which are the values asserted.
        val out = renderPhoto(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), PhotoEdits(rotation = 90, aspect = 1.5f))
        assertEquals(300, out.height)
        assertEquals(200, out.width)
    }

    /** The architecture studio saves and reopens a project; the building studio's bill becomes purchase lines. */
    @Test
    fun architectureProjectIsSavedAndBillMatchesProducts() = runBlocking {
        var snap: NativeErpSnapshot? = repo.cachedSnapshot(t)
        val latest = mutableStateOf(snap)
        coroutineScope {
            // The callback stores each new snapshot both in the local `snap` and in the `latest`
            // state that the handler reads.
            handle(this, {}, latest, { null }, context, t, user, graph, { snap = it; latest.value = it },
                """{"type":"save","project":{"Id":"p-1","Name":"فيلا","Elements":[{},{}],"Levels":[{}]}}""")
        }
        val saved = snap!!.records.find("ArchStudioProjects", "p-1")!!
        // The saved row keeps the element count as text, here 2 for the two empty element objects,
        // and not the elements themselves.
        assertEquals("2", saved["Elements"])
        // `ProjectGz` holds the whole project JSON, gzipped and Base64-encoded. Unpacking it must
        // give back the project name.
        assertEquals("فيلا", JSONObject(gunzipBase64(saved["ProjectGz"])!!).getString("Name"))
        val cement = Product("CEM", "أسمنت بورتلاندي", "Cement", "طن", "", "", 300.0, 350.0, 340.0, 10.0, "", false)
        val bill = JSONArray("""[{"name":"اسمنت","unit":"كجم","qty":2500,"price":0.3,"terms":[["اسمنت"]]},{"name":"رمل","unit":"م3","qty":4,"price":50}]""")
        val lines = purchaseLines(listOf(cement), bill)
        // The first bill line matches the cement product through its terms and takes its code. Its
        // 2500 in the bill's unit becomes 2.5 in the product's unit, a factor of 1000. The sand
        // line matches nothing and gets an empty code.
        assertEquals(2.5, lines[0].quantity, 1e-9)
        assertEquals("CEM", lines[0].productCode)
        assertEquals("", lines[1].productCode)
    }
}
