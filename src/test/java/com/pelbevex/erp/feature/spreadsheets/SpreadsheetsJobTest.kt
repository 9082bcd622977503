package com.pelbevex.erp.feature.spreadsheets

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.SpreadsheetFileCodec
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The spreadsheets screen's new-from-template, favourite, delete, and import/export. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpreadsheetsJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val t = "tenant-sheets"
    private val snap = mutableStateOf<NativeErpSnapshot?>(null)
    private val error = mutableStateOf<String?>(null)
    private val section = mutableStateOf(SheetsSection.New)

    /** A template becomes a numbered workbook that opens in the editor; it is starred, then deleted. */
    @Test
    fun workbookFromTemplateIsFavouredThenDeleted() = runBlocking {
        val editing = mutableStateOf<SpreadsheetWorkbook?>(null)
        coroutineScope {
            createFromStarter(graph, t, this, mutableStateOf(false), snap, error, section, editing, SheetTemplate.all.first().build("شركة"))
        }
        val wb = editing.value!!
        assertTrue(wb.workbookNo.isNotBlank())
        assertEquals(SheetsSection.Home, section.value)
        assertEquals(listOf(wb.workbookNo), snap.value!!.spreadsheetWorkbooks.map { it.workbookNo })
        val favourites = mutableStateOf(emptySet<String>())
        val prefs = context.getSharedPreferences("pelbevex_spreadsheets", Context.MODE_PRIVATE)
        toggleFavoriteHandler(prefs, t, favourites)(wb)
        assertEquals(setOf(wb.workbookNo), favourites.value)
        assertTrue(deleteWorkbook(graph, t, wb).spreadsheetWorkbooks.isEmpty())
    }

    /** A picked CSV is imported as a workbook; its XLSX export reads back the same cells; other files are refused. */
    @Test
    fun csvIsImportedAndExportsToXlsx() = runBlocking {
        val csv = File(context.cacheDir, "أسعار.csv").apply { writeText("الصنف,السعر\nشاي,12.5\n") }
        coroutineScope { importWorkbook(context, Uri.fromFile(csv), graph, t, snap, error, section, mutableStateOf(HomeFilter.Favorites)) }
        assertNull(error.value)
        val wb = snap.value!!.spreadsheetWorkbooks.single()
        assertEquals("أسعار", wb.name)
        val back = SpreadsheetFileCodec.fromXlsx("X", "x", SpreadsheetFileCodec.toXlsx(wb))
        assertEquals(SpreadsheetFileCodec.toCsv(wb.sheets.first()), SpreadsheetFileCodec.toCsv(back.sheets.first()))
        val txt = File(context.cacheDir, "notes.txt").apply { writeText("x") }
        coroutineScope { importWorkbook(context, Uri.fromFile(txt), graph, t, snap, error, section, mutableStateOf(HomeFilter.Recent)) }
        assertTrue(error.value!!.contains("XLSX"))
    }
}
