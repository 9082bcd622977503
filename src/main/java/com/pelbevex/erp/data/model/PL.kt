/*
 * Gathers dozens of read-only option lists in one singleton object. Each property is backed by a
 * `lazy` delegate that calls a private builder function the first time the property is read. After
 * that first read, every access returns the same cached list instance, so each builder runs at
 * most once per process. A list that is never read is never built. No property reads another, so
 * they can be accessed in any order with the same results.
 */
package com.pelbevex.erp.data.model

// Pick lists of (key, Arabic label) pairs, each built lazily on first use.
object PL {
    /**
     * This is the only property with a declared type; the others take their type from their
     * builder's return type, so changing a builder's return type changes the property's type for
     * every caller. `lazy` with no mode argument is synchronized, so concurrent first reads from
     * several threads still run the builder once. If the builder throws, nothing is cached and the
     * next read calls it again.
     */
    val AdvisoryModelsProviderKinds: List<Pair<String, String>> by lazy(::AdvisoryModelsProviderKinds_delegate_lambda_0)
    /**
     * Passing a function reference instead of an inline lambda keeps each list's contents in its
     * own named private function. `lazy` accepts any no-argument function returning the value, so
     * nothing but this reference ties a property to its builder.
     */
    val Countries by lazy(::Countries_delegate_lambda_0)
    val Currencies by lazy(::Currencies_delegate_lambda_0)
    val AdvisoryModelsSpecialties by lazy(::AdvisoryModelsSpecialties_delegate_lambda_0)
    val AdvisoryModelsModes by lazy(::AdvisoryModelsModes_delegate_lambda_0)
    val FeasibilityModelsCredentialKinds by lazy(::FeasibilityModelsCredentialKinds_delegate_lambda_0)
    val AdvisoryModelsLanguages by lazy(::AdvisoryModelsLanguages_delegate_lambda_0)
    val AdvisoryModelsClientKinds by lazy(::AdvisoryModelsClientKinds_delegate_lambda_0)
    val AdvisoryModelsKinds by lazy(::AdvisoryModelsKinds_delegate_lambda_0)
    val AdvisoryModelsProductKinds by lazy(::AdvisoryModelsProductKinds_delegate_lambda_0)
    val AdvisoryMoneyAdvStoreStatuses by lazy(::AdvisoryMoneyAdvStoreStatuses_delegate_lambda_0)
    val TradeModelsDisputeKinds by lazy(::TradeModelsDisputeKinds_delegate_lambda_0)
    val AdvisoryModelsArabic by lazy(::AdvisoryModelsArabic_delegate_lambda_0)
    val AdvisoryModelsAudiences by lazy(::AdvisoryModelsAudiences_delegate_lambda_0)
    val AdvisoryModelsPeriods by lazy(::AdvisoryModelsPeriods_delegate_lambda_0)
    val TradeModelsCompanyKinds by lazy(::TradeModelsCompanyKinds_delegate_lambda_0)
    val TradeModelsDocumentKinds by lazy(::TradeModelsDocumentKinds_delegate_lambda_0)
    val TradeModelsCategories by lazy(::TradeModelsCategories_delegate_lambda_0)
    val TradeModelsUnits by lazy(::TradeModelsUnits_delegate_lambda_0)
    val TradeModelsIncoterms by lazy(::TradeModelsIncoterms_delegate_lambda_0)
    val TradeModelsServices by lazy(::TradeModelsServices_delegate_lambda_0)
    val TradeDealsTradeRfqStatuses by lazy(::TradeDealsTradeRfqStatuses_delegate_lambda_0)
    val TradeDealsTradeOrderStatuses by lazy(::TradeDealsTradeOrderStatuses_delegate_lambda_0)
    val TradeModelsTriggers by lazy(::TradeModelsTriggers_delegate_lambda_0)
    val TradeModelsModes by lazy(::TradeModelsModes_delegate_lambda_0)
    val TradeModelsShipmentStatuses by lazy(::TradeModelsShipmentStatuses_delegate_lambda_0)
    val TradeDealsTradeLedgerFilters by lazy(::TradeDealsTradeLedgerFilters_delegate_lambda_0)
    val TradeMessagingTradeThreadKinds by lazy(::TradeMessagingTradeThreadKinds_delegate_lambda_0)
    val FeasibilityModelsSectors by lazy(::FeasibilityModelsSectors_delegate_lambda_0)
    val FeasibilityModelsStudyTypes by lazy(::FeasibilityModelsStudyTypes_delegate_lambda_0)
    val FeasibilityStudiesFsStudyStatuses by lazy(::FeasibilityStudiesFsStudyStatuses_delegate_lambda_0)
    val FeasibilityModelsLineSections by lazy(::FeasibilityModelsLineSections_delegate_lambda_0)
    val FeasibilityModelsCategories by lazy(::FeasibilityModelsCategories_delegate_lambda_0)
    val FeasibilityModelsExpertKinds by lazy(::FeasibilityModelsExpertKinds_delegate_lambda_0)
    val FeasibilityMarketFsExpertStatuses by lazy(::FeasibilityMarketFsExpertStatuses_delegate_lambda_0)
    val FeasibilityModelsLanguages by lazy(::FeasibilityModelsLanguages_delegate_lambda_0)
    val FeasibilityMarketFsRequestStatuses by lazy(::FeasibilityMarketFsRequestStatuses_delegate_lambda_0)
    val FeasibilityMarketFsEngagementStatuses by lazy(::FeasibilityMarketFsEngagementStatuses_delegate_lambda_0)
    val FeasibilityModelsMeetingModes by lazy(::FeasibilityModelsMeetingModes_delegate_lambda_0)
    val FeasibilityModelsVerdicts by lazy(::FeasibilityModelsVerdicts_delegate_lambda_0)
    val FeasibilityModelsInstruments by lazy(::FeasibilityModelsInstruments_delegate_lambda_0)
    val FeasibilityMarketFsOpportunityStatuses by lazy(::FeasibilityMarketFsOpportunityStatuses_delegate_lambda_0)
    val FeasibilityModelsMemberRoles by lazy(::FeasibilityModelsMemberRoles_delegate_lambda_0)
    val FeasibilityModelsMemberKinds by lazy(::FeasibilityModelsMemberKinds_delegate_lambda_0)
    val FeasibilityMarketFsLedgerFilters by lazy(::FeasibilityMarketFsLedgerFilters_delegate_lambda_0)
    val FranchiseCatalogSectors by lazy(::FranchiseCatalogSectors_delegate_lambda_0)
    val UniversitiesCatalogKinds by lazy(::UniversitiesCatalogKinds_delegate_lambda_0)
    val UniversitiesCatalogFields by lazy(::UniversitiesCatalogFields_delegate_lambda_0)
    val UniversitiesCatalogLevels by lazy(::UniversitiesCatalogLevels_delegate_lambda_0)
    val UniversitiesCatalogModes by lazy(::UniversitiesCatalogModes_delegate_lambda_0)
    val UniversitiesCatalogPartnershipScopes by lazy(::UniversitiesCatalogPartnershipScopes_delegate_lambda_0)
    val UniversitiesCatalogProviderKinds by lazy(::UniversitiesCatalogProviderKinds_delegate_lambda_0)
    val UniversitiesCatalogCoverages by lazy(::UniversitiesCatalogCoverages_delegate_lambda_0)
    val UniversitiesCatalogProjectKinds by lazy(::UniversitiesCatalogProjectKinds_delegate_lambda_0)
    val WorkforceCatalogSectors by lazy(::WorkforceCatalogSectors_delegate_lambda_0)
    val WorkforceCatalogWorkTypes by lazy(::WorkforceCatalogWorkTypes_delegate_lambda_0)
    val WorkforceCatalogWorkModes by lazy(::WorkforceCatalogWorkModes_delegate_lambda_0)
    val IdeasCatalogSectors by lazy(::IdeasCatalogSectors_delegate_lambda_0)
    val GeoCommerceCatalogTypes by lazy(::GeoCommerceCatalogTypes_delegate_lambda_0)
    /**
     * This is the last delegated property. Each entry is initialized on its own, so adding a list
     * takes both a property line here and a matching private builder passed by `::` reference.
     */
    val GeoCommerceCatalogDeals by lazy(::GeoCommerceCatalogDeals_delegate_lambda_0)
    /**
     * Builds five (key, label) pairs with `to`, putting the key first and the Arabic display text
     * second. `listOf` returns a read-only list that keeps this written order, so anything
     * iterating it sees the entries exactly as listed. For example, index 0 has key "consultant"
     * and index 4 has key "translator". The keys are lowercase ASCII and unique within this list.
     */
    private fun AdvisoryModelsProviderKinds_delegate_lambda_0(): List<Pair<String, String>> = listOf(
        "consultant" to "مستشار مستقل",
        "accountant" to "محاسب قانوني",
        "office" to "مكتب استشاري",
        "firm" to "شركة استشارية",
        "translator" to "مترجم معتمد"
    )
}
