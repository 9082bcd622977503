package com.pelbevex.erp.data.model

// ======================================================================
//  Models — advisory marketplace (GAD tables)
// ======================================================================

// Clients.
private fun tGadClients() = RecordTable(
    tableName = "GadClients",
    nameAr = "العملاء", nameEn = "عميل",
    prefix = "ADV-C",
    autoNumber = true,
    labelOf = { it.get("Name").ifBlank { it.get("Code") } },
    fields = listOf(
        RecordField("Code", "الرمز", FieldKind.Text),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.advisoryModelsClientKinds, required = true),
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
        RecordField("Phone", "الهاتف", FieldKind.Phone),
        RecordField("TaxNumber", "الرقم الضريبي", FieldKind.Text),
        RecordField("Language", "اللغة", FieldKind.Choice, PL.advisoryModelsLanguages, default = "ar"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("Notes", "ملاحظات", FieldKind.Multiline),
    ),
)

// Projects.
private fun tGadProjects() = RecordTable(
    tableName = "GadProjects",
    nameAr = "المشروعات", nameEn = "مشروع",
    prefix = "",
    autoNumber = true,
    labelOf = { it.get("Title").ifBlank { it.get("Number") } },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("clientKey", "العميل", FieldKind.Link, linkTo = "GadClients", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Specialty", "التخصص", FieldKind.Choice, PL.advisoryModelsSpecialties),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Deliverables", "المخرجات", FieldKind.Multiline),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("Language", "اللغة", FieldKind.Choice, PL.advisoryModelsLanguages, default = "ar"),
        RecordField("BudgetFrom", "الميزانية من", FieldKind.Money, default = "0"),
        RecordField("BudgetTo", "الميزانية إلى", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("Deadline", "آخر موعد", FieldKind.Date),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.advisoryModelsKinds, default = "project"),
        RecordField("TeamAllowed", "يقبل فرق العمل", FieldKind.Bool, default = "1"),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "open" to "مفتوح للعروض", "evaluating" to "قيد التقييم",
            "awarded" to "تمت الترسية", "closed" to "مغلق", "cancelled" to "ملغى",
        ), default = "open"),
        RecordField("awardedProposalKey", "العرض المُرسى", FieldKind.Link, linkTo = "GadProposals"),
        RecordField("ContractNo", "رقم العقد", FieldKind.Text),
    ),
)

// Proposals.
private fun tGadProposals() = RecordTable(
    tableName = "GadProposals",
    nameAr = "العروض", nameEn = "عرض",
    prefix = "",
    autoNumber = true,
    labelOf = { "عرض ${it.get("Price")} ${it.get("Currency")}" },
    fields = listOf(
        RecordField("projectKey", "مشروع", FieldKind.Link, linkTo = "GadProjects", required = true),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTo = "GadProviders", required = true),
        RecordField("Price", "السعر", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("DurationDays", "المدة بالأيام", FieldKind.Integer, default = "30"),
        RecordField("Approach", "المنهجية", FieldKind.Multiline),
        RecordField("Team", "فريق العمل", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "submitted" to "مقدم", "shortlisted" to "في القائمة المختصرة",
            "accepted" to "مقبول", "rejected" to "مرفوض", "withdrawn" to "مسحوب",
        ), default = "submitted"),
    ),
)

// Contracts.
private fun tGadContracts() = RecordTable(
    tableName = "GadContracts",
    nameAr = "العقود", nameEn = "عقد",
    prefix = "",
    autoNumber = true,
    labelOf = { it.get("Title").ifBlank { it.get("Number") } },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("SourceType", "نوع المصدر", FieldKind.Text),
        RecordField("SourceNo", "رقم المصدر", FieldKind.Text),
        RecordField("clientKey", "العميل", FieldKind.Link, linkTo = "GadClients", required = true),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTo = "GadProviders", required = true),
        RecordField("Team", "فريق العمل", FieldKind.Multiline),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Scope", "النطاق", FieldKind.Multiline),
        RecordField("Terms", "الشروط", FieldKind.Multiline),
        RecordField("Value", "القيمة", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money, default = "30"),
        RecordField("VatRate", "ضريبة القيمة المضافة %", FieldKind.Money, default = "0"),
        RecordField("StartDate", "تاريخ البدء", FieldKind.Date),
        RecordField("EndDate", "تاريخ الانتهاء", FieldKind.Date),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "draft" to "مسودة", "sent" to "بانتظار التوقيع", "active" to "سارٍ",
            "completed" to "مكتمل", "terminated" to "منتهٍ بالفسخ", "cancelled" to "ملغى",
        ), default = "draft"),
        RecordField("ClientSignedAt", "توقيع العميل", FieldKind.DateTime),
        RecordField("ProviderSignedAt", "توقيع مقدم الخدمة", FieldKind.DateTime),
        RecordField("CompletedAt", "تاريخ الإكمال", FieldKind.DateTime),
        RecordField("TerminationReason", "سبب الفسخ", FieldKind.Multiline),
    ),
)

// Milestones.
private fun tGadMilestones() = RecordTable(
    tableName = "GadMilestones",
    nameAr = "مراحل الدفع", nameEn = "مرحلة",
    prefix = "",
    autoNumber = false,
    labelOf = { it.get("Title") },
    fields = listOf(
        RecordField("contractKey", "عقد", FieldKind.Link, linkTo = "GadContracts", required = true),
        RecordField("Seq", "الترتيب", FieldKind.Integer, default = "1"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("DueDate", "تاريخ الاستحقاق", FieldKind.Date),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "pending" to "قيد المراجعة", "funded" to "ممول ومحجوز",
            "delivered" to "سُلّم بانتظار القبول", "released" to "مُفرج عنه",
            "refunded" to "مسترد", "disputed" to "متنازع عليه",
        ), default = "pending"),
        RecordField("Deliverable", "\u0627\u0644\u0645\u064f\u0633\u0644\u064e\u0651\u0645", FieldKind.Multiline),
        RecordField("Refunded", "المسترد", FieldKind.Money, default = "0"),
        RecordField("FundedAt", "تاريخ التمويل", FieldKind.DateTime),
        RecordField("DeliveredAt", "تاريخ التسليم", FieldKind.DateTime),
        RecordField("ReleasedAt", "تاريخ الإفراج", FieldKind.DateTime),
    ),
)

// Digital products.
private fun tGadProducts() = RecordTable(
    tableName = "GadProducts",
    nameAr = "المنتجات الرقمية", nameEn = "منتج",
    prefix = "ADV-S",
    autoNumber = true,
    labelOf = { it.get("Title").ifBlank { it.get("Code") } },
    fields = listOf(
        RecordField("Code", "الرمز", FieldKind.Text),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTo = "GadProviders", required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.advisoryModelsProductKinds, required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Specialty", "التخصص", FieldKind.Choice, PL.advisoryModelsSpecialties),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Language", "اللغة", FieldKind.Choice, PL.advisoryModelsLanguages, default = "ar"),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("Price", "السعر", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("FileName", "اسم الملف", FieldKind.Text),
        RecordField("Status", "الحالة", FieldKind.Choice, PL.advisoryMoneyAdvStoreStatuses, default = "pending"),
    ),
)
