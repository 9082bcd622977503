/*
 * Declares the schemas for the ideas and geo-commerce tables as private factory functions. Each
 * function returns a fresh RecordTable built from a table name, two labels, a list of RecordField
 * definitions and a titleOf lambda that reads a record through get to produce its display title.
 * Child tables reach their parent through a Link field whose linkTo string must equal the parent
 * table's first argument ("Ideas" or "GcListings"). Choice fields store the first string of each
 * pair and show the second, so every defaultValue must be one of the first strings, as "concept"
 * is for Stage. Defaults are always strings, even for Number, Money and Bool fields, as with "0"
 * for AreaSqm and Price.
 */
package com.pelbevex.erp.data.model

// ---- Ideas ----
private fun tIdeas() = RecordTable(
    "Ideas", "الأفكار", "فكرة", listOf(
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.ideasCatalogSectors, required = true),
        RecordField("Stage", "المرحلة", FieldKind.Choice, listOf("concept" to "تصور أولي", "research" to "بحث", "prototype" to "نموذج أولي", "validated" to "تم التحقق", "market" to "جاهز للسوق", "scale" to "توسع"), defaultValue = "concept"),
        RecordField("Visibility", "الظهور", FieldKind.Choice, listOf("private" to "خاصة", "restricted" to "مقيدة", "public" to "عامة"), defaultValue = "private"),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("draft" to "مسودة", "published" to "منشورة", "archived" to "مؤرشفة"), defaultValue = "draft"),
        RecordField("PublicSummary", "الملخص العام (30 حرفًا على الأقل للنشر)", FieldKind.Multiline),
        RecordField("IdeaSecret", "وصف الفكرة السري (يُشفَّر في خزنة ويندوز عند الإنشاء)", FieldKind.Multiline),
    ), "", true,
    titleOf = { it.get("Title") },
)

/**
 * Each milestone belongs to one idea through ideaKey, which is required and linked to "Ideas".
 * State starts at "planned", one of the three codes it lists.
 */
private fun tIdeasMilestones() = RecordTable(
    "IdeasMilestones", "مراحل التنفيذ", "مرحلة", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTo = "Ideas", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("State", "الحالة", FieldKind.Choice, listOf("planned" to "مخطط", "in_progress" to "قيد التنفيذ", "done" to "تم"), defaultValue = "planned"),
    ), "", true,
    titleOf = { it.get("Title") },
)

/**
 * Category is required and has no default, so a new evidence row has no category until one is
 * picked. The title comes from Reference, which is also required, so a filled-in row never shows
 * an empty title.
 */
private fun tIdeasEvidence() = RecordTable(
    "IdeasEvidence", "أدلة الملكية الفكرية", "دليل", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTo = "Ideas", required = true),
        RecordField("Category", "الفئة", FieldKind.Choice, listOf(
            "patent" to "براءة اختراع",
            "trademark" to "شهادة تسجيل علامة",
            "copyright" to "حقوق مؤلف",
            "trade_secret" to "سر تجاري",
            "design" to "التصميم والفنون",
            "other" to "أخرى",
        ), required = true),
        RecordField("Reference", "المرجع", FieldKind.Text, required = true),
        RecordField("Note", "ملاحظة", FieldKind.Multiline),
    ), "", true,
    titleOf = { it.get("Reference") },
)

/**
 * The title is a fixed prefix followed by at most 40 characters of Message; a 100-character
 * message shows only its first 40, and a shorter one shows in full. Message is optional, so an
 * empty message leaves the prefix alone as the title.
 */
private fun tIdeasInterests() = RecordTable(
    "IdeasInterests", "طلبات الاهتمام", "طلب اهتمام", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTo = "Ideas", required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, listOf("investment" to "الاستثمار والتمويل", "partnership" to "شراكة", "license" to "ترخيص", "acquisition" to "استحواذ", "development" to "تطوير الابتكار"), required = true),
        RecordField("Message", "الرسالة", FieldKind.Multiline),
        RecordField("State", "الحالة", FieldKind.Choice, listOf("submitted" to "مقدم", "reviewing" to "قيد المراجعة", "declined" to "معتذر", "accepted" to "مقبول"), defaultValue = "submitted"),
    ), "", true,
    titleOf = { "اهتمام — ${it.get("Message").take(40)}" },
)

/**
 * NdaRequired defaults to the string "1" in a Bool field. NdaAcceptedAt and ExpiresAt have no
 * default, so both start empty when an invitation is created. The title is the recipient id, which
 * is required.
 */
private fun tIdeasAccess() = RecordTable(
    "IdeasAccess", "دعوات الاطلاع", "دعوة", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTo = "Ideas", required = true),
        RecordField("RecipientId", "المستلم", FieldKind.Text, required = true),
        RecordField("NdaRequired", "يتطلب اتفاقية سرية", FieldKind.Bool, defaultValue = "1"),
        RecordField("NdaAcceptedAt", "قبول اتفاقية السرية", FieldKind.DateTime),
        RecordField("State", "الحالة", FieldKind.Choice, listOf("invited" to "مدعو", "accepted" to "مقبول", "revoked" to "ملغاة"), defaultValue = "invited"),
        RecordField("ExpiresAt", "ينتهي في", FieldKind.DateTime),
    ), "", true,
    titleOf = { it.get("RecipientId") },
)

// ---- Geo-Commerce ----
private fun tGcListings() = RecordTable(
    "GcListings", "الإعلانات", "إعلان", listOf(
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.geoCommerceCatalogTypes, required = true),
        RecordField("Deal", "نوع الصفقة", FieldKind.Choice, PL.geoCommerceCatalogDeals, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("PlaceGeoId", "رمز الموقع الجغرافي", FieldKind.Text),
        RecordField("Latitude", "خط العرض", FieldKind.Number),
        RecordField("Longitude", "خط الطول", FieldKind.Number),
        RecordField("MapUrl", "رابط الخريطة", FieldKind.Text),
        RecordField("AreaSqm", "المساحة م²", FieldKind.Number, defaultValue = "0"),
        RecordField("Locality", "الحي / المنطقة", FieldKind.Text),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Price", "السعر", FieldKind.Money, defaultValue = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, defaultValue = "USD"),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("draft" to "مسودة", "submitted" to "مُرسل للمراجعة", "closed" to "مغلق"), defaultValue = "draft"),
    ), "", true,
    titleOf = { it.get("Title") },
)

/**
 * The title uses Label and falls back to Url when Label is empty or only whitespace, because
 * ifBlank covers both cases. Url is required, so the fallback has a value on any filled-in row.
 */
private fun tGcMedia() = RecordTable(
    "GcMedia", "الصور والوسائط", "وسيط", listOf(
        RecordField("listingKey", "إعلان", FieldKind.Link, linkTo = "GcListings", required = true),
        RecordField("Url", "الرابط", FieldKind.Text, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, listOf("image" to "صورة", "video" to "مكالمة مرئية", "tour3d" to "جولة افتراضية"), required = true),
        RecordField("Label", "الوصف", FieldKind.Text),
    ), "", true,
    titleOf = { it.get("Label").ifBlank { it.get("Url") } },
)

/**
 * Unlike the other choices here, each Kind pair uses the same string for the stored code and the
 * label. Message is required, and the title shows at most its first 60 characters.
 */
private fun tGcContacts() = RecordTable(
    "GcContacts", "الاستفسارات والعروض", "رسالة", listOf(
        RecordField("listingKey", "إعلان", FieldKind.Link, linkTo = "GcListings", required = true),
        RecordField("Message", "الرسالة", FieldKind.Multiline, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, listOf("inquiry" to "inquiry", "negotiation" to "negotiation", "offer" to "offer"), required = true),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("draft" to "مسودة", "received" to "مستلم", "closed" to "مغلق"), defaultValue = "draft"),
    ), "", true,
    titleOf = { it.get("Message").take(60) },
)

/**
 * ParentGeoId is plain text, not a Link, so it names no table and is not tied to any row. Status
 * starts at "pending".
 */
private fun tGcLocationSuggestions() = RecordTable(
    "GcLocationSuggestions", "اقتراحات المواقع", "اقتراح", listOf(
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("ParentGeoId", "الموقع الأب", FieldKind.Text),
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Detail", "التفاصيل", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("pending" to "بانتظار المراجعة", "reviewed" to "تمت المراجعة", "rejected" to "مرفوض"), defaultValue = "pending"),
    ), "", true,
    titleOf = { it.get("Name") },
)
