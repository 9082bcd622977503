/*
 * Holds one fixed ServerApp entry for each server-served app, pairing its store key with its
 * endpoint, download file prefix and applicationId.
 */
package com.pelbevex.erp.feature.apps

object ServerApps {
    // applicationId of each server-built app.
    val AFYA = ServerApp("afya", "/api/v1/afya/app", "afya-", true, pkg = "com.pelbevex.afya")
    val TRANSPORT = ServerApp(
        "transport",
        "/api/v1/transport/app",
        "pelbevex-transport-",
        true,
        pkg = "com.pelbevex.transport",
    )
    val SCHOOL = ServerApp("school", "/api/v1/school/app", "pelbevex-school-", true, pkg = "com.pelbevex.school")
    val ENERGY = ServerApp("energy", "/api/v1/energy/app", "pelbevex-energy-", true, pkg = "com.pelbevex.energy")
    val EMPLOYEES = ServerApp(
        "employees",
        "/api/v1/employees-app/app",
        "pelbevex-employees-",
        true,
        pkg = "com.pelbevex.employees",
    )
    val SENDER = ServerApp("sender", "/api/v1/messaging/sender/app", "pelbevex-sender-", true, pkg = "com.pelbevex.sender")
    /**
     * This is the only entry with canBuild set to false, and it keeps the default empty pkg, so
     * its applicationId is not known here.
     */
    val ERP = ServerApp("erp", "/api/v1/apps/erp", "pelbevex-erp-", canBuild = false)
}
