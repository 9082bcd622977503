/*
 * Defines the record tables of a trade platform: companies, the documents each company files, the
 * products it lists and buyers' requests for quotation. Each builder returns a RecordTable made of
 * an internal name, Arabic plural and singular labels, an ordered field list, a code prefix, a
 * positional boolean flag and a displayOf lambda that picks a record's label. Tables refer to one
 * another only through linkTable name strings, so renaming a table means updating every link that
 * names it. Documents and products point at GtlCompanies through companyKey, and an RFQ points at
 * GtlCompanies through buyerKey and at GtlQuotes through awardedQuoteKey.
 */
package com.pelbevex.erp.data.model

/**
 * Company table, with fields grouped by the inline bilingual comments. Only Kind and Name are
 * required. Defaults are strings even for integers, so YearEstablished and Employees start as "0"
 * and Currency as "USD". Status choices are pairs of a stored value and its Arabic label: the
 * first element, such as "pending" or "verified", is what a record holds, and "pending" is the
 * default. displayOf falls back to Code when Name is blank. For example, Name "" with Code "X1"
 * displays "X1".
 */
private fun tGtlCompanies() =
  RecordTable(
    "GtlCompanies",
    "الشركات",
    "شركة",
    listOf(
      // الهوية / Identity
      RecordField("Code", "الرمز", FieldKind.Text),
      RecordField(
        "Kind",
        "النوع",
        FieldKind.Choice,
        choices = PL.tradeModelsCompanyKinds,
        required = true,
      ),
      RecordField("Name", "الاسم", FieldKind.Text, required = true),
      RecordField("NameEn", "الاسم بالإنجليزية", FieldKind.Text),
      RecordField("Country", "الدولة", FieldKind.Choice, choices = PL.countries),
      RecordField("City", "المدينة", FieldKind.Text),
      RecordField("Address", "العنوان", FieldKind.Multiline),
      RecordField(
        "Categories",
        "الأقسام التي تعمل فيها",
        FieldKind.Tags,
        choices = PL.tradeModelsCategories,
      ),
      RecordField(
        "Services",
        "الخدمات اللوجستية (للشحن والتخليص والتخزين والفحص)",
        FieldKind.Tags,
        choices = PL.tradeModelsServices,
      ),
      RecordField("Description", "الوصف", FieldKind.Multiline),
      // التواصل / Contact
      RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
      RecordField("Phone", "الهاتف", FieldKind.Phone),
      RecordField("Website", "الموقع الإلكتروني", FieldKind.Text),
      RecordField("ContactPerson", "جهة الاتصال", FieldKind.Text),
      // معلومات تجارية / Business
      RecordField("CrNumber", "السجل التجاري", FieldKind.Text),
      RecordField("TaxNumber", "الرقم الضريبي", FieldKind.Text),
      RecordField("YearEstablished", "سنة التأسيس", FieldKind.Integer, default = "0"),
      RecordField("Employees", "عدد الموظفين", FieldKind.Integer, default = "0"),
      RecordField(
        "Currency",
        "العملة",
        FieldKind.Choice,
        choices = PL.currencies,
        default = "USD",
      ),
      // توثيق / Verification
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        choices =
          listOf("pending" to "قيد المراجعة", "verified" to "موثّقة", "rejected" to "مرفوض", "suspended" to "موقوفة"),
        default = "pending",
      ),
      RecordField("StatusNote", "ملاحظة الحالة", FieldKind.Multiline),
      RecordField("VerifiedAt", "تاريخ التوثيق", FieldKind.DateTime),
      // العمولة / Commission
      RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money),
    ),
    codePrefix = "GTL-C",
    true,
    displayOf = { it["Name"].ifBlank { it["Code"] } },
  )

/**
 * Document table, where each record belongs to one company through the required companyKey link to
 * GtlCompanies. The code prefix is empty, unlike the "GTL-C" and "GTL-P" prefixes of companies and
 * products. displayOf returns Title with no fallback, and Title is required. The Status set here
 * uses "accepted" instead of "verified" and has no "suspended", defaulting to "pending", so
 * company and document statuses cannot be compared value for value.
 */
private fun tGtlDocuments() =
  RecordTable(
    "GtlDocuments",
    "وثائق الشركات",
    "وثيقة",
    listOf(
      RecordField(
        "companyKey",
        "شركة",
        FieldKind.Link,
        required = true,
        linkTable = "GtlCompanies",
      ),
      RecordField(
        "Kind",
        "النوع",
        FieldKind.Choice,
        choices = PL.tradeModelsDocumentKinds,
        required = true,
      ),
      RecordField("Title", "العنوان", FieldKind.Text, required = true),
      RecordField("Number", "الرقم", FieldKind.Text),
      RecordField("ExpiresOn", "تاريخ الانتهاء", FieldKind.Date),
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        choices = listOf("pending" to "قيد المراجعة", "accepted" to "مقبول", "rejected" to "مرفوض"),
        default = "pending",
      ),
      RecordField("Note", "ملاحظة", FieldKind.Multiline),
    ),
    codePrefix = "",
    true,
    displayOf = { it["Title"] },
  )

/**
 * Product table, tied to a company by the required companyKey. Numeric defaults are strings:
 * MinOrder "1", PriceFrom and PriceTo "0", LeadDays "30" and WeightKg "0". The Stock label reads
 * -1 as made to order, so the "-1" default makes a new product on-demand rather than out of stock.
 * Bool fields default to "0". Tiers and Variants are free multiline text whose labels ask for one
 * entry per line, such as a quantity and its price, or an option and its values; this table stores
 * that text as typed and does not parse it. DealPrice and DealUntil together describe a
 * time-limited offer. Status is either active or hidden, and display falls back from Name to Code
 * as it does for companies.
 */
private fun tGtlProducts() =
  RecordTable(
    "GtlProducts",
    "المنتجات",
    "منتج",
    listOf(
      // الأساسيات / Essentials
      RecordField("Code", "الرمز", FieldKind.Text),
      RecordField(
        "companyKey",
        "شركة",
        FieldKind.Link,
        required = true,
        linkTable = "GtlCompanies",
      ),
      RecordField("Name", "الاسم", FieldKind.Text, required = true),
      RecordField(
        "Category",
        "الفئة",
        FieldKind.Choice,
        choices = PL.tradeModelsCategories,
        default = "other",
      ),
      RecordField("Description", "الوصف", FieldKind.Multiline),
      RecordField("Unit", "الوحدة", FieldKind.Choice, choices = PL.tradeModelsUnits, default = "piece"),
      // الطلبية والنطاق / Order & range
      RecordField("MinOrder", "الحد الأدنى للطلب", FieldKind.Number, default = "1"),
      RecordField("PriceFrom", "السعر من", FieldKind.Money, default = "0"),
      RecordField("PriceTo", "السعر إلى", FieldKind.Money, default = "0"),
      RecordField(
        "Currency",
        "العملة",
        FieldKind.Choice,
        choices = PL.currencies,
        default = "USD",
      ),
      RecordField("LeadDays", "مدة التجهيز بالأيام", FieldKind.Integer, default = "30"),
      RecordField("Origin", "بلد المنشأ", FieldKind.Text),
      RecordField("HsCode", "رمز النظام المنسق HS", FieldKind.Text),
      RecordField(
        "Incoterm",
        "شرط التسليم",
        FieldKind.Choice,
        choices = PL.tradeModelsIncoterms,
        default = "FOB",
      ),
      // البيع / Sales mode
      RecordField(
        "SaleMode",
        "طريقة البيع",
        FieldKind.Choice,
        choices = listOf("wholesale" to "جملة", "retail" to "تجزئة", "both" to "جملة وتجزئة"),
        default = "wholesale",
      ),
      RecordField(
        "Tiers",
        "أسعار الكميات (الكمية: السعر لكل سطر)",
        FieldKind.Multiline,
      ),
      RecordField("RetailPrice", "سعر التجزئة للقطعة", FieldKind.Money, default = "0"),
      // المخزون والشحن / Stock & shipping
      RecordField("Stock", "المخزون (-1 حسب الطلب)", FieldKind.Number, default = "-1"),
      RecordField("ReadyToShip", "جاهز للشحن", FieldKind.Bool, default = "0"),
      RecordField("SampleAvailable", "تتوفر عينة", FieldKind.Bool, default = "0"),
      RecordField("SamplePrice", "سعر العينة", FieldKind.Money, default = "0"),
      // المواصفات / Specs & options + OEM
      RecordField(
        "Variants",
        "الخيارات (اللون: أحمر، أزرق — خيار لكل سطر)",
        FieldKind.Multiline,
      ),
      RecordField(
        "Customization",
        "التخصيص (OEM، ODM، شعار، تغليف)",
        FieldKind.Text,
      ),
      RecordField("Brand", "العلامة التجارية", FieldKind.Text),
      RecordField("Warranty", "الضمان", FieldKind.Text),
      RecordField("WeightKg", "وزن الوحدة كجم", FieldKind.Number, default = "0"),
      // العرض / Deal
      RecordField("DealPrice", "سعر العرض المحدود", FieldKind.Money, default = "0"),
      RecordField("DealUntil", "ينتهي العرض في", FieldKind.Date),
      // الحالة / Status
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        choices = listOf("active" to "سارٍ", "hidden" to "مخفي"),
        default = "active",
      ),
    ),
    codePrefix = "GTL-P",
    true,
    displayOf = { it["Name"].ifBlank { it["Code"] } },
  )

/**
 * Request-for-quotation table, where buyerKey names the requesting company in GtlCompanies. Kind
 * chooses between goods and a logistics service. Category and Service are both optional fields, so
 * nothing here links which one is filled to the chosen Kind. Incoterm defaults to "CIF", while
 * products default to "FOB". Status takes its choices from PL.tradeDealsTradeRfqStatuses with
 * "open" as the default. awardedQuoteKey is an optional link to GtlQuotes. displayOf uses Title
 * and falls back to Number when Title is blank, and the code prefix is empty.
 */
private fun tGtlRfqs() =
  RecordTable(
    "GtlRfqs",
    "طلبات عروض الأسعار",
    "طلب عرض سعر",
    listOf(
      RecordField("Number", "الرقم", FieldKind.Text),
      RecordField(
        "buyerKey",
        "المشتري",
        FieldKind.Link,
        required = true,
        linkTable = "GtlCompanies",
      ),
      RecordField(
        "Kind",
        "النوع",
        FieldKind.Choice,
        choices =
          listOf("goods" to "بضائع ومنتجات", "service" to "خدمة لوجستية"),
        default = "goods",
      ),
      RecordField("Title", "العنوان", FieldKind.Text, required = true),
      RecordField("Category", "الفئة", FieldKind.Choice, choices = PL.tradeModelsCategories),
      RecordField("Service", "الخدمة", FieldKind.Choice, choices = PL.tradeModelsServices),
      RecordField("Specs", "المواصفات", FieldKind.Multiline),
      RecordField("Quantity", "الكمية", FieldKind.Number, default = "1"),
      RecordField("Unit", "الوحدة", FieldKind.Choice, choices = PL.tradeModelsUnits, default = "piece"),
      RecordField("TargetPrice", "السعر المستهدف", FieldKind.Money, default = "0"),
      RecordField(
        "Currency",
        "العملة",
        FieldKind.Choice,
        choices = PL.currencies,
        default = "USD",
      ),
      RecordField(
        "Incoterm",
        "شرط التسليم",
        FieldKind.Choice,
        choices = PL.tradeModelsIncoterms,
        default = "CIF",
      ),
      RecordField("Origin", "بلد المنشأ", FieldKind.Text),
      RecordField(
        "DeliveryCountry",
        "دولة التسليم",
        FieldKind.Choice,
        choices = PL.countries,
      ),
      RecordField("DeliveryCity", "مدينة التسليم", FieldKind.Text),
      RecordField("NeededBy", "مطلوب قبل", FieldKind.Date),
      RecordField("Deadline", "آخر موعد", FieldKind.Date),
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        choices = PL.tradeDealsTradeRfqStatuses,
        default = "open",
      ),
      RecordField("awardedQuoteKey", "العرض المُرسى", FieldKind.Link, linkTable = "GtlQuotes"),
      RecordField("OrderNo", "رقم الطلبية", FieldKind.Text),
    ),
    codePrefix = "",
    true,
    displayOf = { it["Title"].ifBlank { it["Number"] } },
  )
