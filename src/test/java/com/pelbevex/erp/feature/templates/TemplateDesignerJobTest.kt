/*
 * Drives the template repository the way the designer does. Two templates of one document type are
 * saved as default, the default is protected from deletion, and a brand kit is stored as a synced
 * record. Each repository call returns a fresh snapshot, and later lookups read that snapshot
 * rather than the local objects.
 */
package com.pelbevex.erp.feature.templates

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.BrandKit
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The designer saves a template as the default of its type; printing uses it with the brand kit's identity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TemplateDesignerJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }

    @Test
    fun defaultTemplateIsUsedForPrintingWithTheBrand() = runBlocking {
        val repo = graph.nativeSyncRepository
        val t = "tenant-tpl"
        val first = blankTemplate("TPL-001", "سند قبض", false).copy(isDefault = true)
        repo.saveDocumentTemplate(t, first)
        // nextTemplateNo over the one existing template gives TPL-002. Saving it as default is
        // expected to clear the flag on TPL-001, leaving a single default.
        val second = blankTemplate(nextTemplateNo(listOf(first)), "سند قبض", false).copy(name = "سند الفرع", isDefault = true)
        var snapshot = repo.saveDocumentTemplate(t, second)
        assertEquals(listOf("TPL-002"), snapshot.documentTemplates.filter { it.isDefault }.map { it.templateNo })
        assertEquals("سند الفرع", templateFor(snapshot, "سند قبض").name)
        // The default cannot be deleted; the other one can.
        assertTrue(runCatching { repo.deleteDocumentTemplate(t, second) }.isFailure)
        // The template to delete is taken from the snapshot, not from first, whose local copy
        // still carries isDefault = true.
        snapshot = repo.deleteDocumentTemplate(t, snapshot.documentTemplates.single { it.templateNo == "TPL-001" })
        val kit = BrandKit.empty("شركة الندى").put("TaxNumber", "300123456700003")
        // The brand kit is stored in its string form in the Data field of the BrandKit.TABLE /
        // BrandKit.KEY record, and companyBrand reads it back from the snapshot.
        snapshot = repo.saveRecord(t, SyncedRecord.create(BrandKit.TABLE, BrandKit.KEY).with("Data", kit.toString()))
        val template = templateFor(snapshot, "سند قبض")
        val html = documentHtml(null, template, sampleDoc(template, "").withBrand(companyBrand(snapshot)))
        assertTrue(html.contains("شركة الندى") && html.contains("300123456700003"))
    }
}
