/*
 * Holds a fixed catalogue of eight platforms, where each platform holds pages and each page holds
 * record tabs. Alongside it are lookup tables keyed by tab key: short column lists, two lists of
 * field names, number prefixes, and two sets of lowercase state words. The catalogue and the
 * column table are built lazily on first read and are read-only after that. Lookups by platform
 * key or page key scan the catalogue in list order. The composable entry point resolves a page key
 * to its platform and page, builds a module for that platform and the current user, and passes the
 * page's title and tabs to the shared record page.
 */
package com.pelbevex.erp.feature.platforms

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocalMall
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordTab

/** كل المنصات بصفحاتها وتبويباتها. */
val GlobalPlatforms: List<GlobalPlatform> by lazy { listOf(
    GlobalPlatform("Advisory", "الاستشارات", 0xFF0F766EL, listOf(
        PlatformPage("AdvProviders", "المستشارون والمكاتب", "المستشارون والمحاسبون والمكاتب والمترجمون، خدماتهم ووثائقهم.", Icons.Default.SupervisorAccount, listOf(
            RecordTab("GadProviders", "مقدمو الخدمة", Icons.Default.SupervisorAccount),
            RecordTab("GadServices", "الخدمات", Icons.Default.SupervisorAccount),
            RecordTab("GadCredentials", "الوثائق والشهادات", Icons.Default.SupervisorAccount),
        )),
        PlatformPage("AdvBookings", "حجز الاستشارات", "الحجوزات بمواعيدها وأسعارها وحالة الدفع، والعملاء.", Icons.Default.EventAvailable, listOf(
            RecordTab("GadBookings", "الحجوزات", Icons.Default.EventAvailable),
            RecordTab("GadClients", "العملاء", Icons.Default.EventAvailable),
        )),
        PlatformPage("AdvProjects", "المشروعات والعروض", "المشروعات وطلبات العروض والمناقصات، والعروض المقدمة عليها.", Icons.Default.Work, listOf(
            RecordTab("GadProjects", "المشروعات", Icons.Default.Work),
            RecordTab("GadProposals", "العروض", Icons.Default.Work),
        )),
        PlatformPage("AdvContracts", "العقود والدفعات", "العقود ومراحل الدفع المحجوزة والمفرج عنها.", Icons.Default.Gavel, listOf(
            RecordTab("GadContracts", "العقود", Icons.Default.Gavel),
            RecordTab("GadMilestones", "مراحل الدفع", Icons.Default.Gavel),
        )),
        PlatformPage("AdvStore", "متجر الدراسات والنماذج", "الدراسات والتقارير والقوالب والسياسات والدورات.", Icons.Default.LocalMall, listOf(
            RecordTab("GadProducts", "المنتجات الرقمية", Icons.Default.LocalMall),
        )),
        PlatformPage("AdvQuality", "الجودة والنزاعات", "التقييمات والنزاعات والشهادات.", Icons.Default.Star, listOf(
            RecordTab("GadReviews", "التقييمات", Icons.Default.Star),
            RecordTab("GadDisputes", "النزاعات", Icons.Default.Star),
            RecordTab("GadCertificates", "الشهادات", Icons.Default.Star),
        )),
        PlatformPage("AdvFinance", "المالية والاشتراكات", "حركات المنصة والباقات والاشتراكات.", Icons.Default.AccountBalanceWallet, listOf(
            RecordTab("GadLedger", "حركات المنصة", Icons.Default.AccountBalanceWallet),
            RecordTab("GadPlans", "الباقات", Icons.Default.AccountBalanceWallet),
            RecordTab("GadSubscriptions", "الاشتراكات", Icons.Default.AccountBalanceWallet),
        )),
        PlatformPage("AdvMessages", "الرسائل", "محادثات الحجوزات والمشروعات والعقود.", Icons.Default.Forum, listOf(
            RecordTab("GadMessages", "الرسائل", Icons.Default.Forum),
        )),
    )),
    GlobalPlatform("Trade", "خدمات لوجستية", 0xFF0369A1L, listOf(
        PlatformPage("TrdCompanies", "الشركات والتوثيق", "المصنعون والموردون والمصدرون وشركات الشحن والتخليص، ووثائقهم.", Icons.Default.Business, listOf(
            RecordTab("GtlCompanies", "الشركات", Icons.Default.Business),
            RecordTab("GtlDocuments", "وثائق الشركات", Icons.Default.Business),
        )),
        PlatformPage("TrdProducts", "السوق العالمي", "منتجات الجملة والتجزئة بأسعارها وحدودها الدنيا وشروط التسليم.", Icons.Default.Storefront, listOf(
            RecordTab("GtlProducts", "المنتجات", Icons.Default.Storefront),
        )),
        PlatformPage("TrdRfqs", "طلبات عروض الأسعار", "طلبات الشراء والخدمات والعروض المقدمة عليها.", Icons.Default.RequestQuote, listOf(
            RecordTab("GtlRfqs", "طلبات عروض الأسعار", Icons.Default.RequestQuote),
            RecordTab("GtlQuotes", "العروض", Icons.Default.RequestQuote),
        )),
        PlatformPage("TrdOrders", "الطلبيات والعقود", "الطلبيات بأسعارها وشروطها ومراحل دفعها.", Icons.Default.Assignment, listOf(
            RecordTab("GtlOrders", "الطلبيات", Icons.Default.Assignment),
            RecordTab("GtlMilestones", "مراحل الدفع", Icons.Default.Assignment),
        )),
        PlatformPage("TrdShipments", "الشحن والتتبع", "الشحنات بموانئها ومواعيدها وأحداث تتبعها.", Icons.Default.LocalShipping, listOf(
            RecordTab("GtlShipments", "الشحنات", Icons.Default.LocalShipping),
            RecordTab("GtlShipmentEvents", "أحداث التتبع", Icons.Default.LocalShipping),
        )),
        PlatformPage("TrdQuality", "الجودة والنزاعات", "تقييمات الشركات والنزاعات.", Icons.Default.Star, listOf(
            RecordTab("GtlReviews", "التقييمات", Icons.Default.Star),
            RecordTab("GtlDisputes", "النزاعات", Icons.Default.Star),
        )),
        PlatformPage("TrdFinance", "المالية", "حركات التحصيل والإفراج والاسترداد والصرف.", Icons.Default.AccountBalanceWallet, listOf(
            RecordTab("GtlLedger", "حركات المنصة", Icons.Default.AccountBalanceWallet),
        )),
        PlatformPage("TrdMessages", "الرسائل", "محادثات المنتجات والطلبات والطلبيات والشحنات.", Icons.Default.Forum, listOf(
            RecordTab("GtlMessages", "الرسائل", Icons.Default.Forum),
        )),
    )),
    GlobalPlatform("Feasibility", "دراسات جدوى", 0xFF4338CAL, listOf(
        PlatformPage("FsbStudiesPage", "دراسات الجدوى", "الدراسات بأقسامها وافتراضاتها المالية وبنود التكاليف والإيرادات والمخاطر.", Icons.Default.QueryStats, listOf(
            RecordTab("FsbStudies", "الدراسات", Icons.Default.QueryStats),
            RecordTab("FsbStudyLines", "بنود الدراسة", Icons.Default.QueryStats),
            RecordTab("FsbStudyRisks", "المخاطر", Icons.Default.QueryStats),
        )),
        PlatformPage("FsbExpertsPage", "الخبراء والمكاتب", "المكاتب والخبراء المعتمدون ووثائقهم.", Icons.Default.SupervisorAccount, listOf(
            RecordTab("FsbExperts", "الخبراء والمكاتب", Icons.Default.SupervisorAccount),
            RecordTab("FsbCredentials", "الوثائق", Icons.Default.SupervisorAccount),
        )),
        PlatformPage("FsbRequestsPage", "طلبات الدراسات والعروض", "طلبات إعداد الدراسات ومراجعتها والعروض عليها.", Icons.Default.RequestQuote, listOf(
            RecordTab("FsbRequests", "طلبات الدراسات", Icons.Default.RequestQuote),
            RecordTab("FsbProposals", "العروض", Icons.Default.RequestQuote),
        )),
        PlatformPage("FsbEngagementsPage", "الارتباطات والاجتماعات", "العقود ومراحل الدفع والاجتماعات.", Icons.Default.Handshake, listOf(
            RecordTab("FsbEngagements", "الارتباطات", Icons.Default.Handshake),
            RecordTab("FsbMilestones", "مراحل الدفع", Icons.Default.Handshake),
            RecordTab("FsbMeetings", "الاجتماعات", Icons.Default.Handshake),
        )),
        PlatformPage("FsbReviewsPage", "المراجعات والتقييمات", "مراجعات الدراسات وتقييم الخبراء والنزاعات.", Icons.Default.FactCheck, listOf(
            RecordTab("FsbStudyReviews", "مراجعات الدراسات", Icons.Default.FactCheck),
            RecordTab("FsbRatings", "تقييم الخبراء", Icons.Default.FactCheck),
            RecordTab("FsbDisputes", "النزاعات", Icons.Default.FactCheck),
        )),
        PlatformPage("FsbInvestPage", "فرص الاستثمار", "الفرص المنشورة من الدراسات، اهتمام المستثمرين، والأعضاء.", Icons.Default.TrendingUp, listOf(
            RecordTab("FsbOpportunities", "فرص الاستثمار", Icons.Default.TrendingUp),
            RecordTab("FsbInterests", "اهتمام المستثمرين", Icons.Default.TrendingUp),
            RecordTab("FsbMembers", "الأعضاء", Icons.Default.TrendingUp),
        )),
        PlatformPage("FsbFinancePage", "المالية", "حركات المنصة والعمولات.", Icons.Default.AccountBalanceWallet, listOf(
            RecordTab("FsbLedger", "حركات المنصة", Icons.Default.AccountBalanceWallet),
        )),
    )),
    GlobalPlatform("Franchise", "الامتياز التجاري", 0xFFD97706L, listOf(
        PlatformPage("FrBrandsPage", "العلامات التجارية", "العلامات ومالكوها ونطاق حقوقها ووثائقها.", Icons.Default.Verified, listOf(
            RecordTab("FrBrands", "العلامات التجارية", Icons.Default.Verified),
            RecordTab("FrDocuments", "وثائق العلامات", Icons.Default.Verified),
        )),
        PlatformPage("FrOpportunitiesPage", "فرص الامتياز", "الفرص برأس مالها ورسومها ونسبة الإتاوة.", Icons.Default.Storefront, listOf(
            RecordTab("FrOpportunities", "فرص الامتياز", Icons.Default.Storefront),
        )),
        PlatformPage("FrApplicationsPage", "المستثمرون والطلبات", "المستثمرون وطلبات الامتياز.", Icons.Default.Groups, listOf(
            RecordTab("FrInvestors", "المستثمرون", Icons.Default.Groups),
            RecordTab("FrApplications", "طلبات الامتياز", Icons.Default.Groups),
        )),
        PlatformPage("FrAgreementsPage", "الاتفاقيات والفروع", "الاتفاقيات والفروع والدفعات الخارجية.", Icons.Default.Gavel, listOf(
            RecordTab("FrAgreements", "الاتفاقيات", Icons.Default.Gavel),
            RecordTab("FrBranches", "الفروع", Icons.Default.Gavel),
            RecordTab("FrExternalPayments", "الدفعات الخارجية", Icons.Default.Gavel),
        )),
        PlatformPage("FrPartnersPage", "الشركاء", "شركاء التوريد والتدريب والخدمات.", Icons.Default.Handshake, listOf(
            RecordTab("FrPartners", "الشركاء", Icons.Default.Handshake),
        )),
    )),
    GlobalPlatform("Universities", "جامعات وطلاب", 0xFF7C3AEDL, listOf(
        PlatformPage("UnUniversitiesPage", "الجامعات والبرامج", "الجامعات وبرامجها الأكاديمية والشراكات والترخيص الأكاديمي.", Icons.Default.School, listOf(
            RecordTab("UnUniversities", "الجامعات", Icons.Default.School),
            RecordTab("UnPrograms", "البرامج الأكاديمية", Icons.Default.School),
            RecordTab("UnPartnerships", "الشراكات", Icons.Default.School),
            RecordTab("UnAcademicLicenses", "الترخيص الأكاديمي", Icons.Default.School),
        )),
        PlatformPage("UnStudentsPage", "الطلاب والقبول", "الطلاب وطلبات القبول في البرامج.", Icons.Default.Face, listOf(
            RecordTab("UnStudents", "الطلاب", Icons.Default.Face),
            RecordTab("UnAdmissions", "طلبات القبول", Icons.Default.Face),
        )),
        PlatformPage("UnScholarshipsPage", "المنح الدراسية", "المنح وطلبات التقديم عليها.", Icons.Default.CardGiftcard, listOf(
            RecordTab("UnScholarships", "المنح", Icons.Default.CardGiftcard),
            RecordTab("UnScholarshipApplications", "طلبات المنح", Icons.Default.CardGiftcard),
        )),
        PlatformPage("UnInternshipsPage", "التدريب والمشروعات", "التدريب التعاوني والمتدربون ومشروعات التخرج والبحث.", Icons.Default.Engineering, listOf(
            RecordTab("UnInternships", "التدريب التعاوني", Icons.Default.Engineering),
            RecordTab("UnPlacements", "المتدربون", Icons.Default.Engineering),
            RecordTab("UnProjects", "مشروعات التخرج والبحث", Icons.Default.Engineering),
        )),
    )),
    GlobalPlatform("Workforce", "وظائف وكفاءات", 0xFF16A34AL, listOf(
        PlatformPage("WfJobsPage", "الوظائف", "الوظائف المعروضة وطلبات التقديم عليها.", Icons.Default.Work, listOf(
            RecordTab("WfJobs", "الوظائف", Icons.Default.Work),
            RecordTab("WfApplications", "طلبات التوظيف", Icons.Default.Work),
        )),
        PlatformPage("WfProfilesPage", "الكفاءات والمرشحون", "ملفات الكفاءات بمهنها ومهاراتها وموافقاتها.", Icons.Default.Badge, listOf(
            RecordTab("WfProfiles", "الكفاءات", Icons.Default.Badge),
        )),
        PlatformPage("WfOrganizationsPage", "جهات التوظيف", "أصحاب العمل ووكالات التوظيف وجهات التدريب.", Icons.Default.Business, listOf(
            RecordTab("WfOrganizations", "الجهات", Icons.Default.Business),
        )),
        PlatformPage("WfEngagementsPage", "الأعمال المؤقتة والتدريب", "فرق العمل والأعمال المؤقتة والموسمية، والتدريب، والعقود.", Icons.Default.Groups, listOf(
            RecordTab("WfEngagements", "الأعمال المؤقتة", Icons.Default.Groups),
            RecordTab("WfTraining", "التدريب", Icons.Default.Groups),
            RecordTab("WfContracts", "العقود", Icons.Default.Groups),
        )),
    )),
    GlobalPlatform("Ideas", "فكرة وابتكار", 0xFFEAB308L, listOf(
        PlatformPage("IdeasVaultPage", "الأفكار والابتكارات", "أفكارك ومراحلها، والمراحل المنجزة، وأدلة الملكية الفكرية.", Icons.Default.Lightbulb, listOf(
            RecordTab("Ideas", "الأفكار", Icons.Default.Lightbulb),
            RecordTab("IdeasMilestones", "مراحل التنفيذ", Icons.Default.Lightbulb),
            RecordTab("IdeasEvidence", "أدلة الملكية الفكرية", Icons.Default.Lightbulb),
        )),
        PlatformPage("IdeasInvestorsPage", "المستثمرون والشركاء", "طلبات الاهتمام بالاستثمار والشراكة والترخيص، ودعوات الاطلاع.", Icons.Default.Handshake, listOf(
            RecordTab("IdeasInterests", "طلبات الاهتمام", Icons.Default.Handshake),
            RecordTab("IdeasAccess", "دعوات الاطلاع", Icons.Default.Handshake),
        )),
    )),
    GlobalPlatform("GeoCommerce", "مواقع وعقارات تجارية", 0xFFE11D48L, listOf(
        PlatformPage("GcListingsPage", "المواقع والعقارات التجارية", "العقارات والأراضي والأنشطة وفرص الاستثمار بمواقعها وأسعارها.", Icons.Default.Place, listOf(
            RecordTab("GcListings", "الإعلانات", Icons.Default.Place),
            RecordTab("GcMedia", "الصور والوسائط", Icons.Default.Place),
        )),
        PlatformPage("GcContactsPage", "الاستفسارات والعروض", "الاستفسارات والتفاوض والعروض على الإعلانات.", Icons.Default.Forum, listOf(
            RecordTab("GcContacts", "الاستفسارات والعروض", Icons.Default.Forum),
        )),
        PlatformPage("GcSuggestionsPage", "اقتراح مواقع", "اقتراح مدن وأحياء ومناطق صناعية جديدة.", Icons.Default.AddLocationAlt, listOf(
            RecordTab("GcLocationSuggestions", "اقتراحات المواقع", Icons.Default.AddLocationAlt),
        )),
    )),
) }

/**
 * Five field names in a fixed order. listOf preserves insertion order, so anything iterating this
 * list always meets them in this sequence. The List type gives no mutation through this reference,
 * so the order and contents stay as written.
 */
internal val StatusFields = listOf("Status", "State", "Verification", "VerificationStatus", "ReviewStatus")
/**
 * Four field names, with the same fixed-order, read-only rules as the list above. None of them
 * appears as a column in the column table below, which uses names such as clientKey and ownerKey
 * instead.
 */
internal val OwnerFields = listOf("OwnerId", "SenderId", "ProposerId", "PartyId")
/**
 * Maps a tab key to a short prefix. Every key here is a RecordTab key from the catalogue above,
 * but only 18 tabs have an entry, all in the first three platforms. Map.get returns null for every
 * other tab, for example "GadClients" or any Fr, Un, Wf, Ideas or Gc tab. Prefixes are not unique:
 * "LG" is shared by GadLedger, GtlLedger and FsbLedger, and "DSP" by the three dispute tabs. A
 * prefix alone therefore cannot tell which collection it came from.
 */
internal val NumberPrefixes = mapOf(
    "GadBookings" to "BK", "GadProjects" to "PRJ", "GadContracts" to "CT", "GadLedger" to "LG", "GadSubscriptions" to "SUB",
    "GadDisputes" to "DSP", "GadCertificates" to "CRT", "GtlRfqs" to "RFQ", "GtlOrders" to "PO",
    "GtlShipments" to "SHP", "GtlLedger" to "LG", "GtlDisputes" to "DSP", "FsbStudies" to "FS",
    "FsbRequests" to "RQ", "FsbEngagements" to "EG", "FsbDisputes" to "DSP", "FsbOpportunities" to "OP", "FsbLedger" to "LG",
)
/**
 * Set of 25 lowercase words, some joined with underscores. Set.contains is exact and
 * case-sensitive, so "Active" or "ACTIVE" would not match "active". None of these words appears in
 * the set below, so a word belongs to at most one of the two sets. Words found in neither set,
 * such as "pending", belong to neither.
 */
internal val Good = setOf(
    "verified", "active", "completed", "accepted", "published", "approved", "done", "delivered", "released", "awarded",
    "enrolled", "graduated", "confirmed", "final", "funded", "committed", "resolved", "domain_verified", "university_verified",
    "local_listed", "offered", "open", "external_reference_recorded", "received", "reviewed",
)
/**
 * Set of 15 lowercase words, checked by exact spelling. "canceled" with one l, or "no_show" with
 * an underscore, would not match "cancelled" or "noshow".
 */
internal val Bad = setOf(
    "rejected", "cancelled", "terminated", "suspended", "disputed", "declined", "revoked", "withdrawn", "noshow",
    "refunded", "hidden", "expired", "ended", "archived", "unpaid",
)

/**
 * Scans the catalogue in order and returns the first platform whose key equals the argument, or
 * null if none does. Keys are compared case-sensitively, so "trade" gives null while "Trade" gives
 * the second entry. A first call here triggers the lazy build of the catalogue.
 */
fun globalPlatform(key: String) = GlobalPlatforms.firstOrNull { it.key == key }
/**
 * Finds which platform owns a page key and returns both together. Page keys are unique across the
 * whole catalogue, so at most one pair can match. Platform keys and tab keys are not page keys, so
 * "Trade" or "GtlOrders" yields null. Example: "TrdShipments" is found on the second platform and
 * returns the Trade platform paired with its TrdShipments page.
 */
fun platformPage(pageKey: String): Pair<GlobalPlatform, PlatformPage>? {
    // forEach and let are inline functions, so the return inside the let lambda is a non-local
    // return from platformPage itself. The scan therefore stops at the first hit instead of
    // checking later platforms. firstOrNull gives null for a platform without the key, and ?.let
    // skips it.
    GlobalPlatforms.forEach { platform ->
        platform.pages.firstOrNull { it.key == pageKey }?.let { return platform to it }
    }
    // Reached only after every platform's pages were checked without a match, which also covers an
    // empty key.
    return null
}

/** الأعمدة الموجزة لكل مجموعة. */
internal val Meta: Map<String, List<String>> by lazy { mapOf(
    "GadProviders" to listOf("Kind", "Specialties", "Country", "HourlyRate"),
    "GadServices" to listOf("providerKey", "Specialty", "Mode", "Price"),
    "GadCredentials" to listOf("providerKey", "Kind", "ExpiresOn", "Status"),
    "GadBookings" to listOf("clientKey", "providerKey", "StartAt", "Price"),
    "GadClients" to listOf("Kind", "Country", "Phone"),
    "GadProjects" to listOf("clientKey", "Kind", "BudgetTo", "Deadline"),
    "GadProposals" to listOf("providerKey", "Price", "DurationDays"),
    "GadContracts" to listOf("clientKey", "providerKey", "Value", "EndDate"),
    "GadMilestones" to listOf("contractKey", "Amount", "DueDate"),
    "GadProducts" to listOf("providerKey", "Kind", "Price"),
    "GadReviews" to listOf("providerKey", "Rating", "At"),
    "GadDisputes" to listOf("RefNo", "Claimed", "Status"),
    "GadCertificates" to listOf("Kind", "RefNo", "IssuedAt"),
    "GadLedger" to listOf("Kind", "Amount", "At"),
    "GadPlans" to listOf("Audience", "Period", "Price"),
    "GadSubscriptions" to listOf("planKey", "SubscriberType", "EndDate"),
    "GadMessages" to listOf("RefType", "RefNo", "At"),
    "GtlCompanies" to listOf("Kind", "Country", "City"),
    "GtlDocuments" to listOf("companyKey", "Kind", "ExpiresOn"),
    "GtlProducts" to listOf("companyKey", "Category", "PriceFrom", "MinOrder"),
    "GtlRfqs" to listOf("buyerKey", "Quantity", "Deadline"),
    "GtlQuotes" to listOf("companyKey", "UnitPrice", "LeadDays"),
    "GtlOrders" to listOf("buyerKey", "sellerKey", "Quantity", "UnitPrice"),
    "GtlMilestones" to listOf("orderKey", "Trigger", "Amount"),
    "GtlShipments" to listOf("Mode", "OriginPort", "DestinationPort", "Eta"),
    "GtlShipmentEvents" to listOf("shipmentKey", "At", "Location"),
    "GtlReviews" to listOf("companyKey", "Rating", "At"),
    "GtlDisputes" to listOf("OrderNo", "Kind", "Claimed"),
    "GtlLedger" to listOf("Kind", "Amount", "At"),
    "GtlMessages" to listOf("RefType", "RefNo", "At"),
    "FsbStudies" to listOf("Sector", "StudyType", "Country", "Status"),
    "FsbStudyLines" to listOf("studyKey", "Section", "Amount"),
    "FsbStudyRisks" to listOf("studyKey", "Category", "Likelihood", "Impact"),
    "FsbExperts" to listOf("Kind", "Country", "YearsExperience"),
    "FsbCredentials" to listOf("expertKey", "Kind", "ExpiresOn"),
    "FsbRequests" to listOf("ownerKey", "Budget", "Deadline"),
    "FsbProposals" to listOf("expertKey", "Price", "Days"),
    "FsbEngagements" to listOf("ownerKey", "expertKey", "Value", "EndDate"),
    "FsbMilestones" to listOf("engagementKey", "Amount", "DueDate"),
    "FsbMeetings" to listOf("EngagementNo", "At", "Mode"),
    "FsbStudyReviews" to listOf("studyKey", "expertKey", "Overall"),
    "FsbRatings" to listOf("expertKey", "Rating", "At"),
    "FsbDisputes" to listOf("EngagementNo", "Claimed", "Status"),
    "FsbOpportunities" to listOf("Sector", "Amount", "Instrument"),
    "FsbInterests" to listOf("opportunityKey", "memberKey", "Amount"),
    "FsbMembers" to listOf("Role", "Kind", "Country"),
    "FsbLedger" to listOf("Kind", "Amount", "At"),
    "FrBrands" to listOf("Owner", "Sector", "Country"),
    "FrDocuments" to listOf("brandKey", "Reference", "Expiration"),
    "FrOpportunities" to listOf("brandKey", "MinimumCapital", "RoyaltyPercent"),
    "FrInvestors" to listOf("Kind", "Country", "AvailableCapital"),
    "FrApplications" to listOf("opportunityKey", "investorKey", "Status"),
    "FrAgreements" to listOf("applicationKey", "Status", "SignedAt"),
    "FrBranches" to listOf("agreementKey", "Country", "Status"),
    "FrExternalPayments" to listOf("agreementKey", "Kind", "Amount"),
    "FrPartners" to listOf("Kind", "Country", "Status"),
    "UnUniversities" to listOf("Kind", "Country", "City"),
    "UnPrograms" to listOf("universityKey", "Level", "Field", "Seats"),
    "UnPartnerships" to listOf("universityKey", "Scope", "EndDate"),
    "UnAcademicLicenses" to listOf("universityKey", "Instructor", "Seats"),
    "UnStudents" to listOf("universityKey", "Major", "Level"),
    "UnAdmissions" to listOf("programKey", "studentKey", "Status"),
    "UnScholarships" to listOf("ProviderName", "Coverage", "Deadline"),
    "UnScholarshipApplications" to listOf("scholarshipKey", "studentKey", "Status"),
    "UnInternships" to listOf("Company", "City", "DurationWeeks"),
    "UnPlacements" to listOf("internshipKey", "studentKey", "Hours"),
    "UnProjects" to listOf("Kind", "Sponsor", "TeamSize"),
    "WfJobs" to listOf("organizationKey", "City", "SalaryMax"),
    "WfApplications" to listOf("jobKey", "profileKey", "Status"),
    "WfProfiles" to listOf("Profession", "Country", "ExperienceYears"),
    "WfOrganizations" to listOf("Kind", "Country", "Sector"),
    "WfEngagements" to listOf("organizationKey", "WorkType", "Headcount"),
    "WfTraining" to listOf("providerKey", "Modality", "Country"),
    "WfContracts" to listOf("applicationKey", "Status"),
    "Ideas" to listOf("Sector", "Stage", "Status"),
    "IdeasMilestones" to listOf("ideaKey", "State"),
    "IdeasEvidence" to listOf("ideaKey", "Category"),
    "IdeasInterests" to listOf("ideaKey", "Kind", "State"),
    "IdeasAccess" to listOf("ideaKey", "State", "ExpiresAt"),
    "GcListings" to listOf("Kind", "Deal", "Price", "Locality"),
    "GcMedia" to listOf("listingKey", "Kind"),
    "GcContacts" to listOf("listingKey", "Kind", "Status"),
    "GcLocationSuggestions" to listOf("Country", "Status"),
) }

/**
 * Shows one platform page. Each recomposition re-runs the page lookup, which is a short scan over
 * the fixed catalogue. Only the module is kept across recompositions.
 */
@Composable
fun GlobalPlatformScreen(graph: AppGraph, user: AuthUser?, pageKey: String, onBack: () -> Unit) {
    // An unknown or stale page key does not fail. It falls back to the first page of the first
    // platform, so any bad key opens Advisory's AdvProviders page with its three tabs. first()
    // would throw on an empty list, but the literal catalogue always has a first platform with a
    // first page.
    val (platform, page) = platformPage(pageKey) ?: (GlobalPlatforms.first() to GlobalPlatforms.first().pages.first())
    // remember is keyed on the platform key and the user's id. Moving to a page of another
    // platform, or to a user with a different id, builds a new module. Moving between pages of the
    // same platform reuses the existing one. With no user, the id key is null. Changes to other
    // fields of a user with the same id keep the old module.
    val module = remember(platform.key, user?.id) { PlatformModule(platform, user) }
    // Passes the page's own title and tab list, not the platform's. The boolean is true exactly
    // when a user object is present. The same user is also passed as its own argument, next to the
    // graph and the back callback.
    RecordModulePage(graph, user, page.title, page.tabs, module, user != null, onBack)
}
