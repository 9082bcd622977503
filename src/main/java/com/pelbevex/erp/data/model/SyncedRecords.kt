/*
 * Builds one name-to-table catalogue from every module's table map on first access.
 */
package com.pelbevex.erp.data.model

/**
 * Каталог всех синхронизируемых таблиц по имени, собранный из таблиц отдельных модулей.
 */
val SyncedRecordTables: Map<String, RecordTable> by lazy {
    // Maps are merged left to right, so a duplicate table name takes the later module's entry.
    marketingTables +
        sustainabilityTables +
        designTables +
        platformTables +
        realEstateTables +
        medicalTables +
        clinicalTables +
        decisionTables +
        brandTables +
        designProfileTables +
        projectPlanTables +
        factoryTables +
        customerGroupTables
}
