package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.data.model.ManufacturingBomComponent
import com.pelbevex.erp.data.model.ManufacturingCostElement
import com.pelbevex.erp.data.model.ManufacturingOrder
import com.pelbevex.erp.data.model.MeetingPlan
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.data.model.PaymentProviderConfig
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.syncedRecordTables
import java.time.Instant

/**
 * Every public method sends one operation of type "FeatureOperation", targeted as
 * "<table>:<code>", to the enqueue or trash helpers and returns the NativeErpSnapshot they
 * produce. Save methods pass "Upsert" and delete methods pass "Delete", and both always send the
 * record's full toFields() map, so a delete carries the whole row.
 */
class NativeSyncRepository {
    /**
     * No checks run before the delete. The workbook number is used both in the target
     * "SpreadsheetWorkbooks:<workbookNo>" and as the payload id.
     */
    suspend fun deleteSpreadsheetWorkbook(tenant: String, workbook: SpreadsheetWorkbook): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "SpreadsheetWorkbooks:${workbook.workbookNo}", "Delete", featureOperationPayload("مصنفات جداول", "Delete", workbook.toFields(), workbook.workbookNo))
    }

    /**
     * The number and name must both be non-blank, or require throws IllegalArgumentException
     * before any snapshot is read. The snapshot supplies the current templates, which are used
     * only to find other defaults to clear.
     */
    suspend fun saveDocumentTemplate(tenant: String, template: DocumentTemplate): NativeErpSnapshot {
        require(template.templateNo.isNotBlank() && template.name.isNotBlank()) { "رقم القالب واسمه مطلوبان." }
        val current = snapshot(tenant, false)
        val specs = mutableListOf<OperationSpec>()
        // Only one default template per document type: clear the flag on the other defaults.
        if (template.isDefault) {
            // Matching on document type and template number ignores case. Re-saving a template
            // that is already the default therefore never clears itself, even if its number
            // differs only in letter case.
            current.documentTemplates
                .filter { it.documentType.equals(template.documentType, ignoreCase = true) && it.isDefault && !it.templateNo.equals(template.templateNo, ignoreCase = true) }
                .forEach {
                    // Each cleared copy gets the current instant as its updatedAt. That value is
                    // part of its trailing key, so clearing the same template again later produces
                    // a new key string.
                    val cleared = it.copy(isDefault = false, updatedAt = Instant.now().toString())
                    // These clearing specs are added before the template's own spec, so the batch
                    // lists the flag removals ahead of the new default.
                    specs.add(OperationSpec("FeatureOperation", "DocumentTemplates:${cleared.templateNo}", "Upsert", featureOperationPayload("قوالب المستندات", "Upsert", cleared.toFields(), cleared.templateNo), "template-default-clear:${cleared.templateNo}:${cleared.updatedAt}"))
                }
        }
        // The trailing key combines number, updatedAt and isDefault. Saving the same template with
        // only the default flag changed, for example from false to true, therefore yields a
        // distinct key.
        specs.add(OperationSpec("FeatureOperation", "DocumentTemplates:${template.templateNo}", "Upsert", featureOperationPayload("قوالب المستندات", "Upsert", template.toFields(), template.templateNo), "document-template:${template.templateNo}:${template.updatedAt}:${template.isDefault}"))
        // All specs go through one batch call rather than one call each. With no other defaults,
        // the list holds only the template's own spec.
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun deleteDocumentTemplate(tenant: String, template: DocumentTemplate): NativeErpSnapshot {
        // A default template cannot be deleted. The caller must first save another template of the
        // same type as default, which clears this one's flag through saveDocumentTemplate, and
        // then delete it.
        require(!template.isDefault) { "لا يمكن حذف القالب الافتراضي. اختر قالبًا آخر افتراضيًا أولًا." }
        return moveToTrashAndSync(tenant, "FeatureOperation", "DocumentTemplates:${template.templateNo}", "Delete", featureOperationPayload("قوالب المستندات", "Delete", template.toFields(), template.templateNo))
    }

    /**
     * Only the existing numbers and the prefix are passed to nextCode; an empty list is forwarded
     * as is.
     */
    fun nextSpreadsheetWorkbookCode(rows: List<SpreadsheetWorkbook>): String = nextCode(rows.map { it.workbookNo }, "WB")
    fun nextDocumentTemplateCode(rows: List<DocumentTemplate>): String = nextCode(rows.map { it.templateNo }, "TPL")

    suspend fun saveOnlineStoreProfile(tenant: String, profile: OnlineStoreProfile): NativeErpSnapshot {
        // The trailing key is the profile number plus updatedAt, so saving an unchanged profile
        // twice produces the same key.
        return enqueueAndSync(tenant, "FeatureOperation", "OnlineStore:${profile.profileNo}", "Upsert", featureOperationPayload("المتجر الإلكتروني", "Upsert", profile.toFields(), profile.profileNo), "online-store:${profile.profileNo}:${profile.updatedAt}")
    }

    suspend fun savePaymentProvider(tenant: String, provider: PaymentProviderConfig): NativeErpSnapshot {
        // This save passes no trailing key string and runs no validation. The provider key serves
        // as both target suffix and payload id.
        return enqueueAndSync(tenant, "FeatureOperation", "PaymentProviders:${provider.key}", "Upsert", featureOperationPayload("أجهزة الدفع", "Upsert", provider.toFields(), provider.key))
    }

    suspend fun savePromotion(tenant: String, promotion: PromotionRule): NativeErpSnapshot {
        require(promotion.promotionNo.isNotBlank()) { "رقم العرض مطلوب." }
        require(promotion.name.isNotBlank()) { "اسم العرض مطلوب." }
        require(promotion.targets.isNotEmpty()) { "اختر القسم أو الفئة أو الأصناف المشمولة بالعرض." }
        // The discount must lie in the range (0, 100]. For example, 0 and 100.5 are rejected while
        // 100 is accepted. NaN fails both comparisons and is rejected too.
        require(promotion.discountPercent > 0.0 && promotion.discountPercent <= 100.0) { "نسبة التخفيض يجب أن تكون أكبر من صفر وحتى 100%." }
        // Discount percent and the active flag are part of the key, so toggling either one changes
        // the key even if updatedAt stays the same.
        return enqueueAndSync(tenant, "FeatureOperation", "Promotions:${promotion.promotionNo}", "Upsert", featureOperationPayload("العروض والتخفيضات", "Upsert", promotion.toFields(), promotion.promotionNo), "promotion:${promotion.promotionNo}:${promotion.updatedAt}:${promotion.discountPercent}:${promotion.active}")
    }

    suspend fun deletePromotion(tenant: String, promotion: PromotionRule): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "Promotions:${promotion.promotionNo}", "Delete", featureOperationPayload("العروض والتخفيضات", "Delete", promotion.toFields(), promotion.promotionNo))
    }

    suspend fun saveRecord(tenant: String, record: SyncedRecord): NativeErpSnapshot {
        // The table must be one of the keys of syncedRecordTables. The table name then serves as
        // both the target prefix and the payload label.
        require(record.table in syncedRecordTables.keys) { "جدول غير معروف." }
        require(record.key.isNotBlank()) { "معرّف السجل مطلوب." }
        return enqueueAndSync(tenant, "FeatureOperation", "${record.table}:${record.key}", "Upsert", featureOperationPayload(record.table, "Upsert", record.toFields(), record.key))
    }

    suspend fun deleteRecord(tenant: String, record: SyncedRecord): NativeErpSnapshot {
        // Unlike saveRecord, the delete path does not check the table or the key, so any table/key
        // pair is sent.
        return moveToTrashAndSync(tenant, "FeatureOperation", "${record.table}:${record.key}", "Delete", featureOperationPayload(record.table, "Delete", record.toFields(), record.key))
    }

    suspend fun saveMeetingPlan(tenant: String, meeting: MeetingPlan): NativeErpSnapshot {
        // The meeting number is used unvalidated as both target suffix and payload id.
        return enqueueAndSync(tenant, "FeatureOperation", "Meetings:${meeting.meetingNo}", "Upsert", featureOperationPayload("الاجتماعات", "Upsert", meeting.toFields(), meeting.meetingNo))
    }

    suspend fun deleteMeetingPlan(tenant: String, meeting: MeetingPlan): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "Meetings:${meeting.meetingNo}", "Delete", featureOperationPayload("الاجتماعات", "Delete", meeting.toFields(), meeting.meetingNo))
    }

    suspend fun saveManufacturingBomComponent(tenant: String, component: ManufacturingBomComponent): NativeErpSnapshot {
        // The target is keyed by bomNo alone, while the trailing key also carries the product,
        // component, quantity, waste percent and unit cost. Editing any of those values therefore
        // produces a new key for the same target.
        return enqueueAndSync(tenant, "FeatureOperation", "ManufacturingBom:${component.bomNo}", "Upsert", featureOperationPayload("تركيبة المواد BOM", "Upsert", component.toFields(), component.bomNo), "manufacturing-bom:${component.bomNo}:${component.productCode}:${component.componentCode}:${component.quantity}:${component.wastePercent}:${component.unitCost}")
    }

    suspend fun deleteManufacturingBomComponent(tenant: String, component: ManufacturingBomComponent): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "ManufacturingBom:${component.bomNo}", "Delete", featureOperationPayload("تركيبة المواد BOM", "Delete", component.toFields(), component.bomNo))
    }

    suspend fun saveManufacturingOrder(tenant: String, order: ManufacturingOrder): NativeErpSnapshot {
        // Planned and completed quantities, both costs and the status are all in the key.
        // Recording progress, for example raising completedQuantity from 0 to 5, gives a different
        // key for the same order.
        return enqueueAndSync(tenant, "FeatureOperation", "ManufacturingOrders:${order.orderNo}", "Upsert", featureOperationPayload("أوامر التصنيع", "Upsert", order.toFields(), order.orderNo), "manufacturing-order:${order.orderNo}:${order.productCode}:${order.plannedQuantity}:${order.completedQuantity}:${order.standardCost}:${order.actualCost}:${order.status}")
    }

    suspend fun deleteManufacturingOrder(tenant: String, order: ManufacturingOrder): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "ManufacturingOrders:${order.orderNo}", "Delete", featureOperationPayload("أوامر التصنيع", "Delete", order.toFields(), order.orderNo))
    }

    suspend fun saveManufacturingCostElement(tenant: String, element: ManufacturingCostElement): NativeErpSnapshot {
        // Element type, standard and actual amounts and costing theory feed the key, so changing
        // any one of them alters it.
        return enqueueAndSync(tenant, "FeatureOperation", "ManufacturingCostElements:${element.elementCode}", "Upsert", featureOperationPayload("عناصر التكلفة", "Upsert", element.toFields(), element.elementCode), "manufacturing-cost-element:${element.elementCode}:${element.elementType}:${element.standardAmount}:${element.actualAmount}:${element.costingTheory}")
    }

    suspend fun deleteManufacturingCostElement(tenant: String, element: ManufacturingCostElement): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "ManufacturingCostElements:${element.elementCode}", "Delete", featureOperationPayload("عناصر التكلفة", "Delete", element.toFields(), element.elementCode))
    }

    suspend fun savePosHeldSale(tenant: String, held: PosHeldSale): NativeErpSnapshot {
        // The key uses heldAt and the number of lines, not their contents. Editing a line without
        // adding or removing one, with heldAt unchanged, reproduces the same key.
        return enqueueAndSync(tenant, "FeatureOperation", "PosHeldSales:${held.holdNo}", "Upsert", featureOperationPayload("فواتير POS المعلقة", "Upsert", held.toFields(), held.holdNo), "pos-hold:${held.holdNo}:${held.heldAt}:${held.lines.size}")
    }

    suspend fun deletePosHeldSale(tenant: String, held: PosHeldSale): NativeErpSnapshot {
        // Deleting a held sale sends its full fields, including lines, in the payload.
        return moveToTrashAndSync(tenant, "FeatureOperation", "PosHeldSales:${held.holdNo}", "Delete", featureOperationPayload("فواتير POS المعلقة", "Delete", held.toFields(), held.holdNo))
    }
}
