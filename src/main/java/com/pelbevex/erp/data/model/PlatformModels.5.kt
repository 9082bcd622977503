/*
 * Defines the record schemas for trade quotes, orders, payment milestones, shipments and shipment
 * tracking events, one private builder per table, each returning a RecordTable of typed
 * RecordField entries. Tables refer to one another by name through Link fields: quotes point at
 * GtlRfqs and GtlCompanies, orders at GtlCompanies for both buyer and seller, milestones at
 * GtlOrders, and events at GtlShipments. Every default is given as a string, numeric ones
 * included. Each table's titleOf lambda builds a record's display title from its stored field
 * values.
 */
package com.pelbevex.erp.data.model

/**
 * Builds the GtlQuotes table, where each quote must name both the request it answers and the
 * quoting company. UnitPrice, Quantity and ExtraCharges are separate fields that all default to
 * "0". Revision starts at "1" and Status at "submitted", and Status only offers the five codes
 * listed inline. The title joins the raw UnitPrice and Currency values, so a quote with 12.5 in
 * USD is titled "عرض 12.5 USD". hasNo is true here.
 */
private fun tGtlQuotes() = RecordTable(
    name = "GtlQuotes", label = "العروض", singular = "عرض سعر",
    fields = listOf(
        RecordField("rfqKey", "طلب عرض سعر", FieldKind.Link, linkTarget = "GtlRfqs", required = true),
        RecordField("companyKey", "شركة", FieldKind.Link, linkTarget = "GtlCompanies", required = true),
        RecordField("UnitPrice", "سعر الوحدة", FieldKind.Money, default = "0"),
        RecordField("Quantity", "الكمية", FieldKind.Number, default = "0"),
        RecordField("ExtraCharges", "رسوم إضافية", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "USD"),
        RecordField("LeadDays", "مدة التجهيز بالأيام", FieldKind.Integer, default = "30"),
        RecordField("Incoterm", "شرط التسليم", FieldKind.Choice, options = PL.tradeModelsIncoterms, default = "FOB"),
        RecordField("PaymentTerms", "شروط الدفع", FieldKind.Text),
        RecordField("ValidUntil", "صالح حتى", FieldKind.Date),
        RecordField("Notes", "ملاحظات", FieldKind.Multiline),
        RecordField("Revision", "المراجعة", FieldKind.Integer, default = "1"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "submitted",
            options = listOf(
                "submitted" to "مقدم", "shortlisted" to "في القائمة المختصرة",
                "accepted" to "مقبول", "rejected" to "مرفوض", "withdrawn" to "مسحوب",
            )
        ),
    ),
    titleOf = { "عرض ${it.get("UnitPrice")} ${it.get("Currency")}" },
    icon = "", hasNo = true,
)

/**
 * Builds the GtlOrders table, whose buyerKey and sellerKey are both required links into the same
 * GtlCompanies table. SourceType is free text defaulting to "direct", with SourceNo beside it.
 * CommissionRate is a Money field holding a percentage and defaults to "3". Three DateTime fields
 * record the buyer signature, the seller signature and completion. The title uses Title and falls
 * back to Number only when Title is blank, so a record with both blank gets an empty title.
 */
private fun tGtlOrders() = RecordTable(
    name = "GtlOrders", label = "الطلبيات", singular = "طلبية",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("SourceType", "نوع المصدر", FieldKind.Text, default = "direct"),
        RecordField("SourceNo", "رقم المصدر", FieldKind.Text),
        RecordField("buyerKey", "المشتري", FieldKind.Link, linkTarget = "GtlCompanies", required = true),
        RecordField("sellerKey", "البائع", FieldKind.Link, linkTarget = "GtlCompanies", required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, default = "goods", options = listOf("goods" to "بضائع ومنتجات", "service" to "خدمة لوجستية")),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("ProductName", "المنتج", FieldKind.Text),
        RecordField("Specs", "المواصفات", FieldKind.Multiline),
        RecordField("Quantity", "الكمية", FieldKind.Number, default = "1"),
        RecordField("Unit", "الوحدة", FieldKind.Choice, options = PL.tradeModelsUnits, default = "piece"),
        RecordField("UnitPrice", "سعر الوحدة", FieldKind.Money, default = "0"),
        RecordField("ExtraCharges", "رسوم إضافية", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "USD"),
        RecordField("Incoterm", "شرط التسليم", FieldKind.Choice, options = PL.tradeModelsIncoterms, default = "FOB"),
        RecordField("Origin", "بلد المنشأ", FieldKind.Text),
        RecordField("Destination", "الوجهة", FieldKind.Text),
        RecordField("DeliveryBy", "التسليم قبل", FieldKind.Date),
        RecordField("Terms", "الشروط", FieldKind.Multiline),
        RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money, default = "3"),
        RecordField("Status", "الحالة", FieldKind.Choice, options = PL.tradeDealsTradeOrderStatuses, default = "draft"),
        RecordField("BuyerSignedAt", "توقيع المشتري", FieldKind.DateTime),
        RecordField("SellerSignedAt", "توقيع البائع", FieldKind.DateTime),
        RecordField("CompletedAt", "تاريخ الإكمال", FieldKind.DateTime),
        RecordField("TerminationReason", "سبب الفسخ", FieldKind.Multiline),
    ),
    titleOf = { it.get("Title").ifBlank { it.get("Number") } },
    icon = "", hasNo = true,
)

/**
 * Builds the GtlMilestones table, in which each row is one payment stage of a required order link.
 * Seq defaults to "1" and holds the stage's position. Refunded is kept apart from Amount, and
 * FundedAt and ReleasedAt are separate DateTime fields. Status offers six codes starting at
 * "pending". The title is just the required Title, and hasNo is false.
 */
private fun tGtlMilestones() = RecordTable(
    name = "GtlMilestones", label = "مراحل الدفع", singular = "مرحلة",
    fields = listOf(
        RecordField("orderKey", "طلبية", FieldKind.Link, linkTarget = "GtlOrders", required = true),
        RecordField("Seq", "الترتيب", FieldKind.Integer, default = "1"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Trigger", "يستحق عند", FieldKind.Choice, options = PL.tradeModelsTriggers, default = "advance"),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "pending",
            options = listOf(
                "pending" to "قيد المراجعة", "funded" to "مدفوع ومحجوز",
                "delivered" to "سُلّم بانتظار القبول", "released" to "مُفرج عنه",
                "refunded" to "مسترد", "disputed" to "متنازع عليه",
            )
        ),
        RecordField("Refunded", "المسترد", FieldKind.Money, default = "0"),
        RecordField("FundedAt", "تاريخ التمويل", FieldKind.DateTime),
        RecordField("ReleasedAt", "تاريخ الإفراج", FieldKind.DateTime),
    ),
    titleOf = { it.get("Title") },
    icon = "", hasNo = false,
)

/**
 * Builds the GtlShipments table. Its order is referenced by the required OrderNo text field rather
 * than by a Link. The carrier, customs and warehouse links all target GtlCompanies and are
 * optional. Incoterm has no default here, unlike quotes and orders, which default to "FOB". The
 * title uses Number and falls back to TrackingNo when Number is blank. Status draws its options
 * from the same PL list as GtlShipmentEvents, so event statuses use the shipment status codes.
 */
private fun tGtlShipments() = RecordTable(
    name = "GtlShipments", label = "الشحنات", singular = "شحنة",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("OrderNo", "رقم الطلبية", FieldKind.Text, required = true),
        RecordField("carrierKey", "شركة الشحن", FieldKind.Link, linkTarget = "GtlCompanies"),
        RecordField("customsKey", "مخلص جمركي", FieldKind.Link, linkTarget = "GtlCompanies"),
        RecordField("warehouseKey", "المستودع", FieldKind.Link, linkTarget = "GtlCompanies"),
        RecordField("Mode", "الطريقة", FieldKind.Choice, options = PL.tradeModelsModes, default = "sea"),
        RecordField("Incoterm", "شرط التسليم", FieldKind.Choice, options = PL.tradeModelsIncoterms),
        RecordField("OriginCountry", "دولة الشحن", FieldKind.Choice, options = PL.countries),
        RecordField("OriginPort", "ميناء الشحن", FieldKind.Text),
        RecordField("DestinationCountry", "دولة الوصول", FieldKind.Choice, options = PL.countries),
        RecordField("DestinationPort", "ميناء الوصول", FieldKind.Text),
        RecordField("Packages", "الطرود", FieldKind.Multiline),
        RecordField("WeightKg", "الوزن كجم", FieldKind.Number, default = "0"),
        RecordField("VolumeM3", "الحجم م³", FieldKind.Number, default = "0"),
        RecordField("TrackingNo", "رقم التتبع", FieldKind.Text),
        RecordField("Vessel", "السفينة / الرحلة", FieldKind.Text),
        RecordField("Etd", "موعد المغادرة", FieldKind.Date),
        RecordField("Eta", "موعد الوصول", FieldKind.Date),
        RecordField("Freight", "أجرة الشحن", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "USD"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, options = PL.tradeModelsShipmentStatuses,
            default = "booked"
        ),
        RecordField("DeliveredAt", "تاريخ التسليم", FieldKind.DateTime),
    ),
    titleOf = { it.get("Number").ifBlank { it.get("TrackingNo") } },
    icon = "", hasNo = true,
)

/**
 * Builds the GtlShipmentEvents table, which holds the tracking history lines of a required
 * shipment link. Status is required and uses the shipment status list. The title places the stored
 * Status value before the Location, so an event with an empty Location ends with a bare dash.
 * hasNo is false.
 */
private fun tGtlShipmentEvents() = RecordTable(
    name = "GtlShipmentEvents", label = "أحداث التتبع", singular = "حدث",
    fields = listOf(
        RecordField("shipmentKey", "شحنة", FieldKind.Link, linkTarget = "GtlShipments", required = true),
        RecordField("At", "التاريخ", FieldKind.DateTime),
        RecordField("Status", "الحالة", FieldKind.Choice, options = PL.tradeModelsShipmentStatuses, required = true),
        RecordField("Location", "المكان", FieldKind.Text),
        RecordField("Note", "ملاحظة", FieldKind.Multiline),
        RecordField("UserName", "المستخدم", FieldKind.Text),
    ),
    titleOf = { "${it.get("Status")} — ${it.get("Location")}" },
    icon = "", hasNo = false,
)
