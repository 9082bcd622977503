/*
 * Mirrors a server HR snapshot into an in-memory map of sync entities. One refresh fetches the
 * snapshot for this device and walks each section. It maps every JSON row into an HR model object
 * and records it as an "Upsert" SyncOperation tagged with the ERP-HR source. Employees are stored
 * under their own entity type, and every other section is wrapped as a FeatureOperation. Entries
 * from other sources that already sit in the map are never overwritten, and the refresh timestamp
 * only moves once every section has been processed.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.model.HrRewardRecord
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class NativeSyncRepository(
    private val api: ApiClient,
    private val device: DeviceIdentity,
) {
    /**
     * Keyed by entityKey(type, id). LinkedHashMap keeps first-insertion order, so overwriting an
     * existing key leaves it in its original position.
     */
    private val entities = LinkedHashMap<String, EntityState>()

    /**
     * Stays 0 until a refresh runs to the end. An exception partway through leaves the previous
     * value in place.
     */
    private var lastHrOperationalRefreshAtMs: Long = 0L

    // Pulls the server HR snapshot and mirrors each HR record (employees, payroll, attendance,
    // documents, leaves, loans, rewards, reviews and biometric devices) into the local entity map.
    private suspend fun refreshRemoteHrSnapshotLocked() {
        // Runs before the request, so it happens even when the fetch or the parsing afterwards
        // throws.
        invalidateProjectionLocked()
        // The body is handed to snapshotArray, so it is used as a JSONObject. The device id goes
        // into the query string unchanged.
        val dto = api.get("/api/erp/snapshot?deviceId=${device.deviceId}").body
        // Each section accepts camelCase or PascalCase keys. A missing section becomes an empty
        // array, so its loop does nothing.
        snapshotArray(dto, "employees").forEachObject { o ->
            val row = HrEmployee(
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                fullName = snapshotString(o, "fullName", "FullName"),
                department = snapshotString(o, "department", "Department"),
                position = snapshotString(o, "position", "Position"),
                branch = snapshotString(o, "branch", "Branch"),
                nationality = snapshotString(o, "nationality", "Nationality"),
                contractType = snapshotString(o, "contractType", "ContractType"),
                basicSalary = snapshotNumber(o, "basicSalary", "BasicSalary"),
                status = snapshotString(o, "status", "Status").ifBlank { "نشط" },
            )
            // Employees become entities of type HrEmployee keyed by employee number alone. A blank
            // number is dropped in mirrorEntity.
            mirrorEntity("HrEmployee", row.employeeNo, row.toPayload())
        }
        snapshotArray(dto, "payroll").forEachObject { o ->
            val row = HrPayrollRecord(
                payrollNo = snapshotString(o, "payrollNo", "PayrollNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                period = snapshotString(o, "period", "Period"),
                basicSalary = snapshotNumber(o, "basicSalary", "BasicSalary"),
                allowances = snapshotNumber(o, "allowances", "Allowances"),
                deductions = snapshotNumber(o, "deductions", "Deductions"),
                netSalary = snapshotNumber(o, "netSalary", "NetSalary"),
                status = snapshotString(o, "status", "Status"),
            )
            // The prefix keeps equal numbers from different sections apart. Because of it the id
            // is never blank, so a row with an empty payrollNo is still stored, under
            // "HrPayroll:".
            mirrorFeature("HrPayroll:${row.payrollNo}", "الرواتب", row.toFields(), row.payrollNo)
        }
        snapshotArray(dto, "attendance").forEachObject { o ->
            val row = HrAttendanceRecord(
                attendanceNo = snapshotString(o, "attendanceNo", "AttendanceNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                attendanceDate = snapshotDate(snapshotString(o, "attendanceDate", "AttendanceDate")),
                checkIn = snapshotTime(snapshotString(o, "checkIn", "CheckIn")),
                checkOut = snapshotTime(snapshotString(o, "checkOut", "CheckOut")),
                sourceDevice = snapshotString(o, "sourceDevice", "SourceDevice"),
                shift = "",
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrAttendance:${row.attendanceNo}", "حركات الحضور", row.toFields(), row.attendanceNo)
        }
        snapshotArray(dto, "hrDocuments").forEachObject { o ->
            val row = HrDocumentRecord(
                documentNo = snapshotString(o, "documentNo", "DocumentNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                documentType = snapshotString(o, "documentType", "DocumentType"),
                documentName = "",
                issueDate = snapshotDate(snapshotString(o, "issueDate", "IssueDate")),
                expiryDate = snapshotDate(snapshotString(o, "expiryDate", "ExpiryDate")),
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrDocuments:${row.documentNo}", "مستندات الموظفين", row.toFields(), row.documentNo)
        }
        snapshotArray(dto, "hrLeaves").forEachObject { o ->
            val row = HrLeaveRequest(
                leaveNo = snapshotString(o, "leaveNo", "LeaveNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                leaveType = snapshotString(o, "leaveType", "LeaveType"),
                fromDate = snapshotDate(snapshotString(o, "fromDate", "FromDate")),
                toDate = snapshotDate(snapshotString(o, "toDate", "ToDate")),
                days = snapshotNumber(o, "days", "Days"),
                paidDays = 0.0,
                status = snapshotString(o, "status", "Status"),
                approver = "",
                notes = "",
            )
            mirrorFeature("HrLeaves:${row.leaveNo}", "الإجازات", row.toFields(), row.leaveNo)
        }
        snapshotArray(dto, "hrLoans").forEachObject { o ->
            val amount = snapshotNumber(o, "amount", "Amount")
            // paidAmount is derived from these two values. An amount of 1000 with 400 remaining
            // gives 600, and 1200 remaining would give -200, which is clamped to 0.0.
            val remaining = snapshotNumber(o, "remainingAmount", "RemainingAmount")
            val row = HrLoanRecord(
                loanNo = snapshotString(o, "loanNo", "LoanNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                loanType = "سلفة",
                amount = amount,
                monthlyInstallment = snapshotNumber(o, "monthlyInstallment", "MonthlyInstallment"),
                paidAmount = (amount - remaining).coerceAtLeast(0.0),
                startMonth = "",
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrLoans:${row.loanNo}", "السلف والقروض", row.toFields(), row.loanNo)
        }
        snapshotArray(dto, "hrRewards").forEachObject { o ->
            val row = HrRewardRecord(
                rewardNo = snapshotString(o, "rewardNo", "RewardNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                rewardType = snapshotString(o, "rewardType", "RewardType"),
                amount = snapshotNumber(o, "amount", "Amount"),
                approvedDate = "",
                payrollMonth = "",
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrRewards:${row.rewardNo}", "المكافآت والحوافز", row.toFields(), row.rewardNo)
        }
        snapshotArray(dto, "hrPerformanceReviews").forEachObject { o ->
            val row = HrPerformanceReview(
                reviewNo = snapshotString(o, "reviewNo", "ReviewNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                period = snapshotString(o, "period", "Period"),
                score = snapshotNumber(o, "score", "Score"),
                rating = snapshotString(o, "rating", "Rating"),
                strengths = "",
                improvements = "",
                status = snapshotString(o, "status", "Status"),
            )
            mirrorFeature("HrPerformance:${row.reviewNo}", "تقييم الأداء", row.toFields(), row.reviewNo)
        }
        snapshotArray(dto, "biometricDevices").forEachObject { o ->
            val row = HrBiometricDevice(
                deviceCode = snapshotString(o, "deviceCode", "DeviceCode"),
                deviceName = snapshotString(o, "deviceName", "DeviceName"),
                branch = snapshotString(o, "branch", "Branch"),
                ipAddress = snapshotString(o, "ipAddress", "IpAddress"),
                port = snapshotNumber(o, "port", "Port").toInt().takeIf { it > 0 } ?: 4370,
                protocol = "TCP/IP",
                status = snapshotString(o, "status", "Status"),
                lastPullAt = snapshotString(o, "lastPullAt", "LastPullAt"),
                notes = "",
            )
            mirrorFeature("HrBiometricDevices:${row.deviceCode}", "أجهزة الحضور والانصراف", row.toFields(), row.deviceCode)
        }
        // Set with the local clock, only after all nine sections have been mirrored.
        lastHrOperationalRefreshAtMs = System.currentTimeMillis()
    }

    // Falls back to the key with its first letter capitalized, then to an empty array.
    private fun snapshotArray(dto: JSONObject, key: String): JSONArray {
        // The camelCase key is tried first. A key that holds something other than an array counts
        // as missing here.
        dto.optJSONArray(key)?.let { return it }
        // Only the first character changes: "hrLeaves" becomes "HrLeaves", and a key that already
        // starts upper-case is looked up a second time unchanged.
        val pascal = key.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        return dto.optJSONArray(pascal) ?: JSONArray()
    }

    private fun snapshotString(o: JSONObject, vararg keys: String): String {
        // The first key that is present and not JSON null wins, and optString turns numbers into
        // text. A null camelCase value falls through to the PascalCase key, then to "".
        for (key in keys) if (o.has(key) && !o.isNull(key)) return o.optString(key)
        return ""
    }

    private fun snapshotNumber(o: JSONObject, vararg keys: String): Double {
        // Same key order as snapshotString. A present value that cannot be read as a number yields
        // 0.0 through optDouble's fallback.
        for (key in keys) if (o.has(key) && !o.isNull(key)) return o.optDouble(key, 0.0)
        return 0.0
    }

    /**
     * Strings shorter than 10 characters, including "", pass through whole.
     */
    private fun snapshotDate(value: String): String = value.take(10)

    private fun snapshotTime(value: String): String = value.take(5)

    private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        // Elements that are not objects, such as nulls or strings, are skipped silently.
        for (i in 0 until length()) optJSONObject(i)?.let(block)
    }

    // Entities owned by a source other than the HR mirror are left untouched.
    private fun mirrorEntity(entityType: String, entityId: String, payload: JSONObject) {
        // Rows whose id is blank are never stored.
        if (entityId.isBlank()) return
        val key = entityKey(entityType, entityId)
        val existing = entities[key]?.operation
        // A key already owned by ERP-HR is overwritten on each refresh, and a key owned by any
        // other source is kept as is.
        if (existing != null && existing.sourceDeviceId != "ERP-HR") return
        val op = SyncOperation(
            operationId = "erp-hr-${entityId.replace(':', '-')}",
            mutationId = "erp-hr:$entityType:$entityId",
            entityType = entityType,
            entityId = entityId,
            operationType = "Upsert",
            recordVersion = nextVersion(),
            payloadJson = payload.toString(),
            serverReceivedAt = Instant.now().toString(),
            sourceDeviceId = "ERP-HR",
        )
        // The whole EntityState is replaced, so nothing else held for this key survives.
        entities[key] = EntityState(op)
    }

    private fun mirrorFeature(id: String, feature: String, fields: JSONObject, reference: String) {
        // Every non-employee section ends up as entity type FeatureOperation. The feature label,
        // the "Upsert" operation and the record number are passed to featureOperationPayload.
        mirrorEntity("FeatureOperation", id, featureOperationPayload(feature, "Upsert", fields, reference))
    }

}
