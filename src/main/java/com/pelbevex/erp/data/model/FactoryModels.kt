/*
 * Declares the manufacturing module's data schema. The private helper builds each RecordField with
 * defaults: text kind, no options, no link, optional, and an empty default. One list of
 * RecordTable definitions covers products, bills of materials, routings, orders, shop-floor
 * operations, lots, quality, machines, subcontracting, scrap, maintenance, shifts and costs, and
 * that list is keyed by table name. Link fields name their target table by string, so a table can
 * point at one declared later, as MfgSparePartUses does with MfgMaintenance. Choice options come
 * from FactoryCatalog lists, and every default is a string, such as "1"/"0" for Bool.
 */
package com.pelbevex.erp.data.model

// ── الجداول والحقول ──────────────────────────────────────────────────────────

private fun field(
    name: String, label: String, kind: FieldKind = FieldKind.Text,
    options: List<Pair<String, String>> = emptyList(), link: String = "",
    required: Boolean = false, defaultValue: String = ""
) = RecordField(name, label, kind, options, link, required, defaultValue)

/**
 * associateBy keeps only the last table when two share a name, so every table name must stay
 * unique, and a lookup by an unknown name returns null. The titleOf lambdas resolve links through
 * FactoryLookup. For example, an MfgBoms record whose product resolves blank and whose Version is
 * "1.0" is titled "منتج • إصدار 1.0". An MfgWorkOrders record whose orderKey is missing from
 * orderNumbers falls back to an empty order number and ends in " • ". Tables given no titleOf take
 * whatever default RecordTable supplies.
 */
val factoryTables: Map<String, RecordTable> = listOf(

    // ── الدليل ───────────────────────────────────────────────────────────
    RecordTable("MfgProducts", "المنتجات المصنّعة", "منتج", listOf(
        field("ProductCode", "رمز المنتج"),
        field("ProductName", "اسم المنتج", required = true),
        field("ProductKind", "النوع", FieldKind.Choice, FactoryCatalog.productKinds, defaultValue = "منتج نهائي"),
        field("Unit", "الوحدة", defaultValue = "وحدة"),
        field("Version", "الإصدار", defaultValue = "1.0"),
        field("PackageType", "التعبئة"),
        field("Weight", "الوزن", FieldKind.Number, defaultValue = "0"),
        field("Width", "العرض", FieldKind.Number, defaultValue = "0"),
        field("Height", "الارتفاع", FieldKind.Number, defaultValue = "0"),
        field("Depth", "العمق", FieldKind.Number, defaultValue = "0"),
        field("Specification", "المواصفات", FieldKind.Multiline),
        field("DesignReference", "مرجع التصميم"),
        field("ShelfLifeDays", "مدة الصلاحية (يوم، 0 = بلا انتهاء)", FieldKind.Number, defaultValue = "0"),
        field("Active", "نشط", FieldKind.Bool, defaultValue = "1"),
        field("CreatedAt", "أُنشئ"),
        field("UpdatedAt", "آخر تعديل")
    ), stampsCreatedAt = true,
        titleOf = { it.get("ProductName").ifBlank { it.get("ProductCode") } }),

    RecordTable("MfgBoms", "قوائم المواد", "قائمة مواد", listOf(
        field("productKey", "المنتج", FieldKind.Link, link = "MfgProducts", required = true),
        field("Version", "الإصدار", defaultValue = "1.0"),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.docStates, defaultValue = "مسودة"),
        field("EffectiveFrom", "سارية من", FieldKind.Date, required = true),
        field("Notes", "ملاحظات", FieldKind.Multiline),
        field("CreatedAt", "أُنشئت"),
        field("ApprovedAt", "اعتُمدت")
    ), stampsCreatedAt = true,
        titleOf = { val name = FactoryLookup.product(it.get("productKey")).ifBlank { "منتج" }; "$name • إصدار ${it.get("Version")}" }),

    RecordTable("MfgBomLines", "مكوّنات القوائم", "مكوّن", listOf(
        field("bomKey", "قائمة المواد", FieldKind.Link, link = "MfgBoms", required = true),
        field("MaterialCode", "رمز المادة"),
        field("MaterialName", "المادة", required = true),
        field("Quantity", "الكمية لكل وحدة", FieldKind.Number, required = true, defaultValue = "1"),
        field("Unit", "الوحدة", defaultValue = "وحدة"),
        field("WastePercent", "نسبة الهدر %", FieldKind.Number, defaultValue = "0"),
        field("UnitCost", "تكلفة الوحدة", FieldKind.Money, defaultValue = "0"),
        field("SubstituteMaterial", "مادة بديلة"),
        field("IsSemiFinished", "نصف مصنع", FieldKind.Bool, defaultValue = "0"),
        field("IsPackaging", "مادة تغليف", FieldKind.Bool, defaultValue = "0")
    ), titleOf = { it.get("MaterialName") }),

    RecordTable("MfgWorkCenters", "مراكز العمل", "مركز عمل", listOf(
        field("Code", "الرمز"),
        field("Name", "اسم المركز", required = true),
        field("LineName", "خط الإنتاج"),
        field("CapacityPerHour", "الطاقة في الساعة", FieldKind.Number, defaultValue = "0"),
        field("AvailableHoursPerDay", "ساعات العمل اليومية", FieldKind.Number, defaultValue = "8"),
        field("HourlyCost", "تكلفة الساعة", FieldKind.Money, defaultValue = "0"),
        field("Workers", "العمال", FieldKind.Integer, defaultValue = "0"),
        field("ShiftName", "الوردية"),
        field("PlannedDowntimeMinutes", "توقف مخطط يومي\u064bا (دقيقة)", FieldKind.Number, defaultValue = "0"),
        field("Active", "نشط", FieldKind.Bool, defaultValue = "1"),
        field("CreatedAt", "أُنشئ")
    ), codePrefix = "WC-", stampsCreatedAt = true),

    RecordTable("MfgRoutings", "مسارات التشغيل", "مسار", listOf(
        field("productKey", "المنتج", FieldKind.Link, link = "MfgProducts", required = true),
        field("Name", "اسم المسار", required = true),
        field("Version", "الإصدار", defaultValue = "1.0"),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.docStates, defaultValue = "مسودة"),
        field("CreatedAt", "أُنشئ"),
        field("ApprovedAt", "اعتُمد")
    ), stampsCreatedAt = true,
        titleOf = { "${it.get("Name")} • ${FactoryLookup.product(it.get("productKey"))}" }),

    RecordTable("MfgRoutingSteps", "مراحل المسارات", "مرحلة", listOf(
        field("routingKey", "المسار", FieldKind.Link, link = "MfgRoutings", required = true),
        field("Sequence", "الترتيب", FieldKind.Integer, defaultValue = "10"),
        field("OperationName", "العملية", required = true),
        field("workCenterKey", "مركز العمل", FieldKind.Link, link = "MfgWorkCenters"),
        field("MachineName", "الآلة"),
        field("EmployeeName", "المسؤول"),
        field("SetupMinutes", "وقت التجهيز (دقيقة)", FieldKind.Number, defaultValue = "0"),
        field("RunMinutesPerUnit", "دقائق لكل وحدة", FieldKind.Number, defaultValue = "0"),
        field("HourlyCost", "تكلفة الساعة", FieldKind.Money, defaultValue = "0")
    ), titleOf = { "${it.int("Sequence")}. ${it.get("OperationName")}" }),

    // ── التخطيط والتشغيل ────────────────────────────────────────────────
    RecordTable("MfgOrders", "أوامر التصنيع", "أمر تصنيع", listOf(
        field("OrderNo", "رقم الأمر"),
        field("productKey", "المنتج", FieldKind.Link, link = "MfgProducts", required = true),
        field("PlannedQty", "الكمية المخططة", FieldKind.Number, required = true, defaultValue = "1"),
        field("ProducedQty", "المنتَج", FieldKind.Number, defaultValue = "0"),
        field("ScrapQty", "التالف", FieldKind.Number, defaultValue = "0"),
        field("bomKey", "قائمة المواد", FieldKind.Link, link = "MfgBoms"),
        field("routingKey", "المسار", FieldKind.Link, link = "MfgRoutings"),
        field("StartDate", "تاريخ البدء", FieldKind.Date, required = true),
        field("DueDate", "تاريخ التسليم", FieldKind.Date, required = true),
        field("Priority", "الأولوية", FieldKind.Choice, FactoryCatalog.priorities, defaultValue = "عادية"),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.orderStates, defaultValue = "مسودة"),
        field("CustomerName", "العميل"),
        field("SourceRef", "المرجع (عرض سعر أو طلب)"),
        field("PromisedDate", "الموعود للعميل", FieldKind.Date),
        field("PlannedFinish", "نهاية مخططة على الطاقة"),
        field("ProductionLine", "خط الإنتاج"),
        field("Warehouse", "المستودع"),
        field("Responsible", "المسؤول"),
        field("PlannedCost", "التكلفة المخططة", FieldKind.Money, defaultValue = "0"),
        field("ActualCost", "التكلفة الفعلية", FieldKind.Money, defaultValue = "0"),
        field("CreatedAt", "أُنشئ"),
        field("UpdatedAt", "آخر تعديل")
    ), stampsCreatedAt = true,
        titleOf = { "${it.get("OrderNo")} • ${FactoryLookup.product(it.get("productKey"))}" }),

    RecordTable("MfgWorkOrders", "العمليات على أرض المصنع", "عملية", listOf(
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders", required = true),
        field("Sequence", "الترتيب", FieldKind.Integer, defaultValue = "10"),
        field("OperationName", "العملية", required = true),
        field("workCenterKey", "مركز العمل", FieldKind.Link, link = "MfgWorkCenters"),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.workStates, defaultValue = "جاهز"),
        field("MachineName", "الآلة"),
        field("EmployeeName", "العامل"),
        field("PlannedMinutes", "الوقت المخطط (دقيقة)", FieldKind.Number, defaultValue = "0"),
        field("ActualMinutes", "الوقت الفعلي (دقيقة)", FieldKind.Number, defaultValue = "0"),
        field("ProducedQty", "المنتَج", FieldKind.Number, defaultValue = "0"),
        field("ScrapQty", "التالف", FieldKind.Number, defaultValue = "0"),
        field("StartedAt", "بدأت"),
        field("PausedAt", "أوقفت"),
        field("FinishedAt", "انتهت"),
        field("PlannedStart", "بداية مخططة"),
        field("PlannedEnd", "نهاية مخططة")
    ), titleOf = { it.get("OperationName") + " • " + (FactoryLookup.orderNumbers[it.get("orderKey")] ?: "") }),

    RecordTable("MfgWorkSessions", "جلسات العمل", "جلسة عمل", listOf(
        field("workOrderKey", "العملية", FieldKind.Link, link = "MfgWorkOrders", required = true),
        field("EmployeeNo", "الرقم الوظيفي"),
        field("EmployeeName", "العامل", required = true),
        field("StartedAt", "بدأت", required = true),
        field("EndedAt", "انتهت"),
        field("Minutes", "الدقائق", FieldKind.Number, defaultValue = "0"),
        field("ProducedQty", "المنتَج", FieldKind.Number, defaultValue = "0"),
        field("ScrapQty", "التالف", FieldKind.Number, defaultValue = "0"),
        field("HourlyCost", "أجر الساعة", FieldKind.Money, defaultValue = "0"),
        field("Source", "المصدر", defaultValue = "أندرويد"),
        field("Notes", "ملاحظات"),
        field("CreatedAt", "أُنشئت")
    ), stampsCreatedAt = true, titleOf = { it.get("EmployeeName") + " • " + it.get("StartedAt").take(16) }),

    RecordTable("MfgMaterialReservations", "حجز المواد", "حجز", listOf(
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders", required = true),
        field("MaterialName", "المادة", required = true),
        field("RequiredQty", "المطلوب", FieldKind.Number, defaultValue = "0"),
        field("ReservedQty", "المحجوز", FieldKind.Number, defaultValue = "0"),
        field("IssuedQty", "المصروف", FieldKind.Number, defaultValue = "0"),
        field("Unit", "الوحدة", defaultValue = "وحدة"),
        field("UnitCost", "تكلفة الوحدة", FieldKind.Money, defaultValue = "0"),
        field("Status", "الحالة", defaultValue = "محجوز جزئياً"),
        field("CreatedAt", "أُنشئ")
    ), stampsCreatedAt = true, titleOf = { it.get("MaterialName") }),

    RecordTable("MfgMpsLines", "خطة الإنتاج الرئيسية", "بند خطة", listOf(
        field("productKey", "المنتج", FieldKind.Link, link = "MfgProducts", required = true),
        field("PeriodStart", "بداية الفترة", FieldKind.Date, required = true),
        field("PeriodType", "الفترة", FieldKind.Choice, FactoryCatalog.periodKinds, defaultValue = "أسبوعي"),
        field("DemandQty", "الطلب المتوقع", FieldKind.Number, defaultValue = "0"),
        field("OpeningStock", "المخزون الافتتاحي", FieldKind.Number, defaultValue = "0"),
        field("PlannedProduction", "الإنتاج المخطط", FieldKind.Number, defaultValue = "0"),
        field("Status", "الحالة", defaultValue = "مخطط"),
        field("CreatedAt", "أُنشئ")
    ), stampsCreatedAt = true,
        titleOf = { "${FactoryLookup.product(it.get("productKey"))} • ${it.get("PeriodStart")}" }),

    // ── المخزون والجودة ─────────────────────────────────────────────────
    RecordTable("MfgLots", "الدفعات", "دفعة", listOf(
        field("LotNo", "رقم الدفعة"),
        field("productKey", "المنتج", FieldKind.Link, link = "MfgProducts", required = true),
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders"),
        field("ProductionDate", "تاريخ الإنتاج", FieldKind.Date, required = true),
        field("ExpiryDate", "تاريخ الانتهاء", FieldKind.Date),
        field("Quantity", "الكمية", FieldKind.Number, defaultValue = "0"),
        field("Supplier", "مورد المادة الخام"),
        field("RawMaterialLot", "دفعة المادة الخام"),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.lotStates, defaultValue = "متاح")
    ), titleOf = { "${it.get("LotNo")} • ${FactoryLookup.product(it.get("productKey"))}" }),

    RecordTable("MfgMaterialLots", "دفعات المواد الخام", "دفعة مادة", listOf(
        field("LotNo", "رقم الدفعة"),
        field("MaterialName", "المادة", required = true),
        field("MaterialCode", "رمز المادة"),
        field("Supplier", "المورد"),
        field("PurchaseRef", "فاتورة الشراء"),
        field("ReceivedDate", "تاريخ الاستلام", FieldKind.Date, required = true),
        field("ExpiryDate", "تاريخ الانتهاء", FieldKind.Date),
        field("ReceivedQty", "الكمية المستلمة", FieldKind.Number, required = true, defaultValue = "0"),
        field("RemainingQty", "المتبقي", FieldKind.Number, defaultValue = "0"),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.lotStates, defaultValue = "متاح"),
        field("Notes", "ملاحظات", FieldKind.Multiline),
        field("CreatedAt", "أُنشئت")
    ), stampsCreatedAt = true,
        titleOf = { "${it.get("LotNo")} • ${it.get("MaterialName")}" }),

    RecordTable("MfgLotConsumptions", "صرف الدفعات", "صرف", listOf(
        field("materialLotKey", "دفعة المادة", FieldKind.Link, link = "MfgMaterialLots", required = true),
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders", required = true),
        field("Quantity", "الكمية", FieldKind.Number, defaultValue = "0"),
        field("ConsumedAt", "وقت الصرف")
    ), titleOf = { FactoryLookup.orderNumbers[it.get("orderKey")] ?: "" }),

    RecordTable("MfgSerials", "الأرقام التسلسلية", "رقم تسلسلي", listOf(
        field("SerialNo", "الرقم التسلسلي"),
        field("productKey", "المنتج", FieldKind.Link, link = "MfgProducts", required = true),
        field("lotKey", "الدفعة", FieldKind.Link, link = "MfgLots"),
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders"),
        field("Status", "الحالة", defaultValue = "متاح"),
        field("CustomerReference", "مرجع العميل"),
        field("CreatedAt", "أُنشئ")
    ), stampsCreatedAt = true, titleOf = { it.get("SerialNo") }),

    RecordTable("MfgQualityPlans", "خطط الجودة", "خطة جودة", listOf(
        field("Name", "اسم الخطة", required = true),
        field("productKey", "المنتج", FieldKind.Link, link = "MfgProducts"),
        field("Active", "نشطة", FieldKind.Bool, defaultValue = "1"),
        field("CreatedAt", "أُنشئت")
    ), stampsCreatedAt = true),

    RecordTable("MfgQualityPlanPoints", "نقاط الفحص", "نقطة فحص", listOf(
        field("planKey", "خطة الجودة", FieldKind.Link, link = "MfgQualityPlans", required = true),
        field("Sequence", "الترتيب", FieldKind.Integer, defaultValue = "10"),
        field("StageName", "المرحلة"),
        field("InspectionPoint", "نقطة الفحص", required = true),
        field("TestName", "الاختبار", required = true),
        field("SampleSize", "حجم العينة", FieldKind.Number, defaultValue = "1"),
        field("AcceptanceRule", "معيار القبول", FieldKind.Multiline),
        field("MinValue", "الحد الأدنى", FieldKind.Number),
        field("MaxValue", "الحد الأعلى", FieldKind.Number),
        field("TargetValue", "المستهدف", FieldKind.Number),
        field("MeasureUnit", "وحدة القياس")
    ), titleOf = { it.get("InspectionPoint") + " • " + it.get("TestName") }),

    RecordTable("MfgMeasurements", "القياسات", "قياس", listOf(
        field("pointKey", "نقطة الفحص", FieldKind.Link, link = "MfgQualityPlanPoints"),
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders"),
        field("TestName", "الاختبار", required = true),
        field("Value", "القيمة", FieldKind.Number, required = true),
        field("MinValue", "الحد الأدنى", FieldKind.Number),
        field("MaxValue", "الحد الأعلى", FieldKind.Number),
        field("Unit", "الوحدة"),
        field("InSpec", "ضمن المواصفة", FieldKind.Bool, defaultValue = "1"),
        field("MeasuredAt", "وقت القياس"),
        field("MeasuredBy", "بواسطة"),
        field("Notes", "ملاحظات")
    ), titleOf = { it.get("TestName") + " • " + it.get("Value") + " " + it.get("Unit") }),

    // ── الآلات والتصنيع الخارجي ─────────────────────────────────────────
    RecordTable("MfgMachines", "الآلات", "آلة", listOf(
        field("Code", "الرمز"),
        field("Name", "اسم الآلة", required = true),
        field("workCenterKey", "مركز العمل", FieldKind.Link, link = "MfgWorkCenters"),
        field("Model", "الطراز"),
        field("SerialNo", "الرقم التسلسلي"),
        field("MeterUnit", "العدّاد", FieldKind.Choice, FactoryCatalog.meterUnits, defaultValue = "ساعة"),
        field("MeterReading", "قراءة العدّاد", FieldKind.Number, defaultValue = "0"),
        field("PmEvery", "صيانة وقائية كل (بوحدة العدّاد)", FieldKind.Number, defaultValue = "0"),
        field("LastPmReading", "قراءة آخر صيانة", FieldKind.Number, defaultValue = "0"),
        field("PmEveryDays", "أو كل (يوم)", FieldKind.Integer, defaultValue = "0"),
        field("LastPmDate", "تاريخ آخر صيانة", FieldKind.Date),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.machineStates, defaultValue = "يعمل"),
        field("Notes", "ملاحظات"),
        field("CreatedAt", "أُنشئت")
    ), codePrefix = "MC-", stampsCreatedAt = true),

    RecordTable("MfgMachineReadings", "قراءات العدّادات", "قراءة", listOf(
        field("machineKey", "الآلة", FieldKind.Link, link = "MfgMachines", required = true),
        field("Reading", "القراءة", FieldKind.Number, required = true),
        field("ReadAt", "الوقت"),
        field("Source", "المصدر", defaultValue = "أندرويد")
    ), titleOf = { it.get("Reading") + " • " + it.get("ReadAt").take(16) }),

    RecordTable("MfgSparePartUses", "قطع الغيار المصروفة", "قطعة", listOf(
        field("maintenanceKey", "أمر الصيانة", FieldKind.Link, link = "MfgMaintenance", required = true),
        field("ItemName", "القطعة", required = true),
        field("ItemCode", "الرمز"),
        field("Quantity", "الكمية", FieldKind.Number, defaultValue = "0"),
        field("UnitCost", "تكلفة الوحدة", FieldKind.Money, defaultValue = "0"),
        field("UsedAt", "الوقت")
    ), titleOf = { it.get("ItemName") + " × " + it.get("Quantity") }),

    RecordTable("MfgSubcontracts", "التصنيع لدى الغير", "أمر خارجي", listOf(
        field("ContractNo", "الرقم"),
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders", required = true),
        field("workOrderKey", "العملية", FieldKind.Link, link = "MfgWorkOrders"),
        field("Operation", "العملية المرسلة", required = true),
        field("Subcontractor", "المصنع المنفّذ", required = true),
        field("Quantity", "الكمية", FieldKind.Number, required = true, defaultValue = "0"),
        field("UnitPrice", "سعر الوحدة", FieldKind.Money, defaultValue = "0"),
        field("SentDate", "أُرسل", FieldKind.Date, required = true),
        field("ExpectedDate", "موعد الاستلام", FieldKind.Date, required = true),
        field("ReceivedQty", "المستلم", FieldKind.Number, defaultValue = "0"),
        field("ReceivedDate", "تاريخ الاستلام", FieldKind.Date),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.subcontractStates, defaultValue = "مرسل"),
        field("MaterialsSent", "المواد المرسلة"),
        field("Notes", "ملاحظات"),
        field("CreatedAt", "أُنشئ")
    ), stampsCreatedAt = true,
        titleOf = { it.get("ContractNo") + " • " + it.get("Subcontractor") }),

    // ── الجودة والهدر والإعادة ───────────────────────────────────────────
    RecordTable("MfgQualityChecks", "فحوص الجودة", "فحص", listOf(
        field("CheckNo", "رقم الفحص"),
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders"),
        field("workOrderKey", "العملية", FieldKind.Link, link = "MfgWorkOrders"),
        field("InspectionPoint", "نقطة الفحص", required = true),
        field("TestName", "الاختبار", required = true),
        field("SampleSize", "حجم العينة", FieldKind.Number, defaultValue = "1"),
        field("Result", "النتيجة"),
        field("Decision", "القرار", FieldKind.Choice, FactoryCatalog.decisions, defaultValue = "قيد الفحص"),
        field("DefectReason", "سبب العيب"),
        field("CorrectiveAction", "الإجراء التصحيحي", FieldKind.Multiline),
        field("PreventiveAction", "الإجراء الوقائي", FieldKind.Multiline),
        field("CheckedAt", "وقت الفحص")
    ), titleOf = { it.get("CheckNo") + " • " + it.get("TestName") }),

    RecordTable("MfgScrap", "التالف والهدر", "تالف", listOf(
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders"),
        field("ItemName", "الصنف", required = true),
        field("Quantity", "الكمية", FieldKind.Number, required = true, defaultValue = "0"),
        field("ScrapType", "النوع", FieldKind.Choice, FactoryCatalog.scrapKinds, defaultValue = "هدر طبيعي"),
        field("Reason", "السبب"),
        field("FinancialValue", "القيمة", FieldKind.Money, defaultValue = "0"),
        field("ShiftName", "الوردية"),
        field("MachineName", "الآلة"),
        field("EntryDate", "التاريخ", FieldKind.Date, required = true)
    ), titleOf = { it.get("ItemName") }),

    RecordTable("MfgByProducts", "المنتجات الثانوية", "منتج ثانوي", listOf(
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders", required = true),
        field("ProductName", "المنتج", required = true),
        field("Quantity", "الكمية", FieldKind.Number, defaultValue = "0"),
        field("AllocatedCost", "التكلفة المحمّلة", FieldKind.Money, defaultValue = "0"),
        field("Disposition", "التصرف", FieldKind.Choice, FactoryCatalog.dispositions, defaultValue = "مخزون"),
        field("CreatedAt", "أُنشئ")
    ), stampsCreatedAt = true, titleOf = { it.get("ProductName") }),

    RecordTable("MfgReworkOrders", "إعادة التشغيل", "إعادة تشغيل", listOf(
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders", required = true),
        field("Reason", "السبب", required = true),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.reworkStates, defaultValue = "مسودة"),
        field("ExtraMaterialCost", "مواد إضافية", FieldKind.Money, defaultValue = "0"),
        field("ExtraLaborHours", "ساعات عمل إضافية", FieldKind.Number, defaultValue = "0"),
        field("ExtraMachineHours", "ساعات آلة إضافية", FieldKind.Number, defaultValue = "0"),
        field("ActualCost", "التكلفة الفعلية", FieldKind.Money, defaultValue = "0"),
        field("CreatedAt", "أُنشئ")
    ), stampsCreatedAt = true, titleOf = { it.get("Reason") }),

    // ── الصيانة والوردية والتكاليف ───────────────────────────────────────
    RecordTable("MfgMaintenance", "صيانة الآلات", "صيانة", listOf(
        field("workCenterKey", "مركز العمل", FieldKind.Link, link = "MfgWorkCenters"),
        field("MachineName", "الآلة", required = true),
        field("MaintenanceType", "النوع", FieldKind.Choice, FactoryCatalog.maintenanceKinds, defaultValue = "وقائية"),
        field("Status", "الحالة", FieldKind.Choice, FactoryCatalog.maintenanceStates, defaultValue = "مخطط"),
        field("ScheduledDate", "الموعد", FieldKind.Date, required = true),
        field("Fault", "العطل", FieldKind.Multiline),
        field("SpareParts", "قطع الغيار"),
        field("DowntimeMinutes", "مدة التوقف (دقيقة)", FieldKind.Number, defaultValue = "0"),
        field("Cost", "التكلفة", FieldKind.Money, defaultValue = "0"),
        field("CompletedAt", "اكتملت")
    ), titleOf = { it.get("MachineName") + " • " + it.get("MaintenanceType") }),

    RecordTable("MfgShifts", "الورديات", "وردية", listOf(
        field("Name", "اسم الوردية", required = true),
        field("StartTime", "تبدأ (HH:mm)", defaultValue = "08:00"),
        field("EndTime", "تنتهي (HH:mm)", defaultValue = "16:00"),
        field("Supervisor", "المشرف"),
        field("Workers", "العمال", FieldKind.Integer, defaultValue = "0"),
        field("ProductionLine", "خط الإنتاج"),
        field("ActualOutput", "الإنتاج الفعلي", FieldKind.Number, defaultValue = "0"),
        field("Active", "نشطة", FieldKind.Bool, defaultValue = "1")
    )),

    RecordTable("MfgCostEntries", "عناصر التكلفة", "قيد تكلفة", listOf(
        field("orderKey", "أمر التصنيع", FieldKind.Link, link = "MfgOrders", required = true),
        field("CostType", "النوع", FieldKind.Choice, FactoryCatalog.costKinds, defaultValue = "مواد مباشرة"),
        field("Amount", "المبلغ", FieldKind.Money, required = true, defaultValue = "0"),
        field("EntryDate", "التاريخ", FieldKind.Date, required = true),
        field("Notes", "ملاحظات")
    ), titleOf = { it.get("CostType") + " • " + (FactoryLookup.orderNumbers[it.get("orderKey")] ?: "") })
).associateBy { it.name }
