/*
 * Exercises the spreadsheets screen's top-level helpers directly, passing mutable states in place
 * of the screen's own. It then checks what those helpers wrote: the snapshot in snap, the message
 * in error and the section shown. The calls within one test share the same graph, tenant t and
 * states, so a later call sees the snapshot an earlier one produced. The file codec is checked by
 * a round trip and by reading the XLSX zip. One test drives SpreadsheetsScreen itself to see where
 * an export lands.
 */
package com.pelbevex.erp.feature.spreadsheets

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.SpreadsheetFileCodec
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.SpreadsheetCell
import com.pelbevex.erp.data.model.SpreadsheetSheet
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipInputStream

/** The spreadsheets screen's new-from-template, favourite, delete, and import/export. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpreadsheetsJobTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val t = "tenant-sheets"
    private val snap = mutableStateOf<NativeErpSnapshot?>(null)
    private val error = mutableStateOf<String?>(null)
    /**
     * section starts on New, so the move to Home after creation can be seen.
     */
    private val section = mutableStateOf(SheetsSection.New)

    /** A template becomes a numbered workbook that opens in the editor; it is starred, then deleted. */
    @Test
    fun workbookFromTemplateIsFavouredThenDeleted() = runBlocking {
        val editing = mutableStateOf<SpreadsheetWorkbook?>(null)
        // coroutineScope returns only after every coroutine that createFromStarter starts in this
        // scope has finished, so editing is set when it is read.
        coroutineScope {
            createFromStarter(graph, t, this, mutableStateOf(false), snap, error, section, editing, SheetTemplate.all.first().build("شركة"))
        }
        val wb = editing.value!!
        assertTrue(wb.workbookNo.isNotBlank())
        assertEquals(SheetsSection.Home, section.value)
        assertEquals(listOf(wb.workbookNo), snap.value!!.spreadsheetWorkbooks.map { it.workbookNo })
        val favourites = mutableStateOf(emptySet<String>())
        val prefs = context.getSharedPreferences("pelbevex_spreadsheets", Context.MODE_PRIVATE)
        // toggleFavoriteHandler returns a handler; calling it with the workbook stars that
        // workbook in favourites.
        toggleFavoriteHandler(prefs, t, favourites)(wb)
        assertEquals(setOf(wb.workbookNo), favourites.value)
        // deleteWorkbook returns the new snapshot, which holds no workbooks once this one is gone.
        assertTrue(deleteWorkbook(graph, t, wb).spreadsheetWorkbooks.isEmpty())
    }

    /** A picked CSV is imported as a workbook; its XLSX export reads back the same cells; other files are refused. */
    @Test
    fun csvIsImportedAndExportsToXlsx() = runBlocking {
        val csv = File(context.cacheDir, "أسعار.csv").apply { writeText("الصنف,السعر\nشاي,12.5\n") }
        // The workbook takes the file's name without its .csv extension, as the checks that follow
        // show.
        coroutineScope { importWorkbook(context, Uri.fromFile(csv), graph, t, snap, error, section, mutableStateOf(HomeFilter.Favorites)) }
        assertNull(error.value)
        val wb = snap.value!!.spreadsheetWorkbooks.single()
        assertEquals("أسعار", wb.name)
        // The workbook goes to XLSX and back with a throwaway number and name; comparing the first
        // sheet as CSV checks that only the cells survive unchanged.
        val back = SpreadsheetFileCodec.fromXlsx("X", "x", SpreadsheetFileCodec.toXlsx(wb))
        assertEquals(SpreadsheetFileCodec.toCsv(wb.sheets.first()), SpreadsheetFileCodec.toCsv(back.sheets.first()))
        val txt = File(context.cacheDir, "notes.txt").apply { writeText("x") }
        // A .txt file is refused, and the error it leaves mentions XLSX.
        coroutineScope { importWorkbook(context, Uri.fromFile(txt), graph, t, snap, error, section, mutableStateOf(HomeFilter.Recent)) }
        assertTrue(error.value!!.contains("XLSX"))
    }

    /** Text that only the JVM reads as a number ("NaN", "12d") is exported as text, not as a numeric value. */
    @Test
    fun xlsxWritesJvmOnlyNumbersAsText() {
        val sheet = SpreadsheetSheet("S", cells = listOf(SpreadsheetCell(0, 0, "NaN"), SpreadsheetCell(0, 1, "12d")))
        val zip = ZipInputStream(SpreadsheetFileCodec.toXlsx(SpreadsheetWorkbook("X", "x", "", "", "S", listOf(sheet))).inputStream())
        // Walks the zip entries until it reaches the first worksheet part; if that part is
        // missing, the !! ends the loop with a null-pointer failure.
        while (zip.nextEntry!!.name != "xl/worksheets/sheet1.xml") Unit
        // Numeric cells in a worksheet part carry their value in a <v> element, so the absence of
        // any <v> means both cells are written as text.
        assertFalse(zip.readBytes().decodeToString().contains("<v>"))
    }

    /** A workbook whose name holds a parent segment is still exported into the shared cache folder. */
    @Test
    fun exportStaysInTheSharedFolder() {
        // The slash in the name becomes an underscore in the file name, so ../خارج is exported as
        // .._خارج.xlsx inside cache/shared rather than one folder up.
        runBlocking { saveWorkbook(graph, t, SpreadsheetWorkbook.empty("W-1", "../خارج")) }
        val user = AuthUser("u1", "مالك", "شركة", "owner@firm.example", "Active", emptyList(), emptyList(), t, false, true)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent { SpreadsheetsScreen(graph, user, "Excel") {} }
        compose.onNodeWithText("../خارج").performClick()
        compose.onNodeWithContentDescription("تصدير").performClick()
        assertTrue(File(context.cacheDir, "shared/.._خارج.xlsx").exists())
        controller.destroy()
    }
}
