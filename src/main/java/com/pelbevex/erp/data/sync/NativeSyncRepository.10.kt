/*
 * Turns ERP and HR records into sync operations for one tenant and returns the NativeErpSnapshot
 * that the shared helpers produce. Every public method only delegates: saves go to enqueueAndSync
 * with operation "Upsert", and deletes go to moveToTrashAndSync with operation "Delete".
 * Customers, suppliers and employees are sent under their own entity type, keyed by their bare
 * code or number. Every other record type is wrapped by featureOperationPayload and sent under the
 * one entity type "FeatureOperation". For those, a key of the form "Prefix:number" keeps the
 * record types apart.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.Supplier
import org.json.JSONObject

/**
 * The class declares no fields, so calls share no state here, and the tenant argument is passed
 * through to the helper unchanged.
 */
class NativeSyncRepository {

    /**
     * The key is customer.code alone, so two customers with the same code map to the same key. No
     * sixth argument is passed, unlike the feature-operation saves further down.
     */
    suspend fun saveCustomer(tenant: String, customer: Customer): NativeErpSnapshot =
        enqueueAndSync(tenant, "Customer", customer.code, "Upsert", customer.toPayload())

    /**
     * The delete payload is a new JSONObject holding only "code", so the helper gets the code
     * twice, as key and as payload, and none of the customer's other fields.
     */
    suspend fun deleteCustomer(tenant: String, customer: Customer): NativeErpSnapshot =
        moveToTrashAndSync(tenant, "Customer", customer.code, "Delete", JSONObject().put("code", customer.code))

    /**
     * Same shape as saveCustomer but with entity type "Supplier", so a customer and a supplier
     * that share a code still differ by entity type.
     */
    suspend fun saveSupplier(tenant: String, supplier: Supplier): NativeErpSnapshot =
        enqueueAndSync(tenant, "Supplier", supplier.code, "Upsert", supplier.toPayload())

    suspend fun deleteSupplier(tenant: String, supplier: Supplier): NativeErpSnapshot =
        moveToTrashAndSync(tenant, "Supplier", supplier.code, "Delete", JSONObject().put("code", supplier.code))

    /**
     * Keys by employeeNo and sends the model's own toPayload under "HrEmployee" rather than a
     * feature-operation wrapper.
     */
    suspend fun saveEmployee(tenant: String, employee: HrEmployee): NativeErpSnapshot =
        enqueueAndSync(tenant, "HrEmployee", employee.employeeNo, "Upsert", employee.toPayload())

    /**
     * The escaped label, the operation name, the row's toFields result and branchCode go to
     * featureOperationPayload, and the key is "HrBranches:" plus the code. The last argument joins
     * chosen fields with colons: branchCode "B1", arabicName "N", city "C" and isActive true give
     * "hr-branch:B1:N:C:true". A save that changes any of those four values therefore yields a
     * different string.
     */
    suspend fun saveHrBranch(tenant: String, row: HrBranchRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrBranches:${row.branchCode}",
        "Upsert",
        featureOperationPayload("\u0641\u0631\u0648\u0639 \u0627\u0644\u0645\u0648\u0627\u0631\u062f \u0627\u0644\u0628\u0634\u0631\u064a\u0629", "Upsert", row.toFields(), row.branchCode),
        "hr-branch:${row.branchCode}:${row.arabicName}:${row.city}:${row.isActive}"
    )

    /**
     * The string holds both branchCode and parentDepartmentCode, so re-parenting a department
     * changes it even when the name stays. Kotlin templates write a null value as the text "null".
     */
    suspend fun saveHrDepartment(tenant: String, row: HrDepartmentRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrDepartments:${row.departmentCode}",
        "Upsert",
        featureOperationPayload("\u0625\u062f\u0627\u0631\u0627\u062a \u0627\u0644\u0645\u0648\u0627\u0631\u062f \u0627\u0644\u0628\u0634\u0631\u064a\u0629", "Upsert", row.toFields(), row.departmentCode),
        "hr-department:${row.departmentCode}:${row.arabicName}:${row.branchCode}:${row.parentDepartmentCode}:${row.isActive}"
    )

    /**
     * Department and job grade codes are part of the string, so reassigning a position to another
     * grade alters it.
     */
    suspend fun saveHrPosition(tenant: String, row: HrPositionRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrPositions:${row.positionCode}",
        "Upsert",
        featureOperationPayload("\u0648\u0638\u0627\u0626\u0641 \u0627\u0644\u0645\u0648\u0627\u0631\u062f \u0627\u0644\u0628\u0634\u0631\u064a\u0629", "Upsert", row.toFields(), row.positionCode),
        "hr-position:${row.positionCode}:${row.arabicName}:${row.departmentCode}:${row.jobGradeCode}:${row.isActive}"
    )

    /**
     * minSalary and maxSalary enter the string in their toString form. A range of 1000 to 5000
     * adds ":1000:5000" for integers, or ":1000.0:5000.0" for doubles.
     */
    suspend fun saveHrJobGrade(tenant: String, row: HrJobGradeRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrJobGrades:${row.gradeCode}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u062f\u0631\u062c\u0627\u062a \u0627\u0644\u0648\u0638\u064a\u0641\u064a\u0629", "Upsert", row.toFields(), row.gradeCode),
        "hr-grade:${row.gradeCode}:${row.arabicName}:${row.minSalary}:${row.maxSalary}:${row.isActive}"
    )

    /**
     * The key prefix is the singular "HrPayroll", so a payrollNo of "P-7" gives the key
     * "HrPayroll:P-7"; netSalary and status are tracked in the string.
     */
    suspend fun saveHrPayroll(tenant: String, row: HrPayrollRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrPayroll:${row.payrollNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0631\u0648\u0627\u062a\u0628", "Upsert", row.toFields(), row.payrollNo),
        "hr-payroll:${row.payrollNo}:${row.employeeNo}:${row.period}:${row.netSalary}:${row.status}"
    )

    /**
     * The string tracks expiryDate and status, so renewing a document or changing its status
     * produces a new string for the same key.
     */
    suspend fun saveHrDocument(tenant: String, row: HrDocumentRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrDocuments:${row.documentNo}",
        "Upsert",
        featureOperationPayload("\u0645\u0633\u062a\u0646\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0638\u0641\u064a\u0646", "Upsert", row.toFields(), row.documentNo),
        "hr-document:${row.documentNo}:${row.employeeNo}:${row.documentType}:${row.expiryDate}:${row.status}"
    )

    /**
     * Uses the exact key and escaped label that saveHrDocument uses, so both calls name
     * "HrDocuments:number". Editing the prefix or label in only one of the pair would make them
     * refer to different keys.
     */
    suspend fun deleteHrDocument(tenant: String, row: HrDocumentRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrDocuments:${row.documentNo}",
        "Delete",
        featureOperationPayload("\u0645\u0633\u062a\u0646\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0638\u0641\u064a\u0646", "Delete", row.toFields(), row.documentNo)
    )

    /**
     * Start and end dates are both in the string, so moving either date changes it.
     */
    suspend fun saveHrLeave(tenant: String, row: HrLeaveRequest): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrLeaves:${row.leaveNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0625\u062c\u0627\u0632\u0627\u062a", "Upsert", row.toFields(), row.leaveNo),
        "hr-leave:${row.leaveNo}:${row.employeeNo}:${row.startDate}:${row.endDate}:${row.status}"
    )

    /**
     * Unlike the customer and supplier deletes, feature-operation deletes carry the row's full
     * toFields result, with "Delete" given both to the payload builder and as the operation
     * argument.
     */
    suspend fun deleteHrLeave(tenant: String, row: HrLeaveRequest): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrLeaves:${row.leaveNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0625\u062c\u0627\u0632\u0627\u062a", "Delete", row.toFields(), row.leaveNo)
    )

    /**
     * Both amount and paidAmount are tracked, so each repayment that changes paidAmount changes
     * the string while the key "HrLoans:loanNo" stays fixed.
     */
    suspend fun saveHrLoan(tenant: String, row: HrLoanRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrLoans:${row.loanNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0633\u0644\u0641 \u0648\u0627\u0644\u0642\u0631\u0648\u0636", "Upsert", row.toFields(), row.loanNo),
        "hr-loan:${row.loanNo}:${row.employeeNo}:${row.amount}:${row.paidAmount}:${row.status}"
    )

    /**
     * The key and label must stay identical to saveHrLoan for the delete to name the same loan.
     */
    suspend fun deleteHrLoan(tenant: String, row: HrLoanRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrLoans:${row.loanNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0633\u0644\u0641 \u0648\u0627\u0644\u0642\u0631\u0648\u0636", "Delete", row.toFields(), row.loanNo)
    )

    /**
     * The string holds amount and period, so moving a reward to another period alters it under the
     * same key.
     */
    suspend fun saveHrReward(tenant: String, row: HrRewardRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrRewards:${row.rewardNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0645\u0643\u0627\u0641\u0622\u062a \u0648\u0627\u0644\u062d\u0648\u0627\u0641\u0632", "Upsert", row.toFields(), row.rewardNo),
        "hr-reward:${row.rewardNo}:${row.employeeNo}:${row.amount}:${row.period}:${row.status}"
    )

    /**
     * Shares the key and label with saveHrReward; no sixth argument is passed on deletes.
     */
    suspend fun deleteHrReward(tenant: String, row: HrRewardRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrRewards:${row.rewardNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0645\u0643\u0627\u0641\u0622\u062a \u0648\u0627\u0644\u062d\u0648\u0627\u0641\u0632", "Delete", row.toFields(), row.rewardNo)
    )

    /**
     * The key prefix is "HrPerformance", not the model's full name, and both score and status feed
     * the string.
     */
    suspend fun saveHrPerformanceReview(tenant: String, row: HrPerformanceReview): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrPerformance:${row.reviewNo}",
        "Upsert",
        featureOperationPayload("\u062a\u0642\u064a\u064a\u0645 \u0627\u0644\u0623\u062f\u0627\u0621", "Upsert", row.toFields(), row.reviewNo),
        "hr-performance:${row.reviewNo}:${row.employeeNo}:${row.period}:${row.score}:${row.status}"
    )

    /**
     * Must keep the "HrPerformance" prefix used by saveHrPerformanceReview so both calls refer to
     * the same review.
     */
    suspend fun deleteHrPerformanceReview(tenant: String, row: HrPerformanceReview): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrPerformance:${row.reviewNo}",
        "Delete",
        featureOperationPayload("\u062a\u0642\u064a\u064a\u0645 \u0627\u0644\u0623\u062f\u0627\u0621", "Delete", row.toFields(), row.reviewNo)
    )

    /**
     * The string includes host and port as well as branch and status, so pointing a device at
     * another address changes it.
     */
    suspend fun saveHrBiometricDevice(tenant: String, row: HrBiometricDevice): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrBiometricDevices:${row.deviceNo}",
        "Upsert",
        featureOperationPayload("\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u062d\u0636\u0648\u0631 \u0648\u0627\u0644\u0627\u0646\u0635\u0631\u0627\u0641", "Upsert", row.toFields(), row.deviceNo),
        "hr-biometric:${row.deviceNo}:${row.branch}:${row.host}:${row.port}:${row.status}"
    )

    /**
     * Matches the key and label of saveHrBiometricDevice.
     */
    suspend fun deleteHrBiometricDevice(tenant: String, row: HrBiometricDevice): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrBiometricDevices:${row.deviceNo}",
        "Delete",
        featureOperationPayload("\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u062d\u0636\u0648\u0631 \u0648\u0627\u0644\u0627\u0646\u0635\u0631\u0627\u0641", "Delete", row.toFields(), row.deviceNo)
    )

    /**
     * Six fields form the string, including checkIn, checkOut and source. A record whose check-out
     * is filled in later therefore gives a different string from its first save.
     */
    suspend fun saveHrAttendance(tenant: String, row: HrAttendanceRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrAttendance:${row.attendanceNo}",
        "Upsert",
        featureOperationPayload("\u062d\u0631\u0643\u0627\u062a \u0627\u0644\u062d\u0636\u0648\u0631", "Upsert", row.toFields(), row.attendanceNo),
        "hr-attendance:${row.attendanceNo}:${row.employeeNo}:${row.attendanceDate}:${row.checkIn}:${row.checkOut}:${row.source}"
    )

    /**
     * Shares the "HrAttendance" prefix and label with saveHrAttendance.
     */
    suspend fun deleteHrAttendance(tenant: String, row: HrAttendanceRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrAttendance:${row.attendanceNo}",
        "Delete",
        featureOperationPayload("\u062d\u0631\u0643\u0627\u062a \u0627\u0644\u062d\u0636\u0648\u0631", "Delete", row.toFields(), row.attendanceNo)
    )

    /**
     * Projects use the plain prefix "Projects". The string includes plannedCost and
     * progressPercent, so a progress update from 40 to 50 changes it.
     */
    suspend fun saveProject(tenant: String, project: ErpProject): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "Projects:${project.projectNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Upsert", project.toFields(), project.projectNo),
        "project:${project.projectNo}:${project.projectName}:${project.plannedCost}:${project.progressPercent}:${project.status}"
    )

    /**
     * Sends the project's full fields with "Delete" under the same key as saveProject.
     */
    suspend fun deleteProject(tenant: String, project: ErpProject): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "Projects:${project.projectNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Delete", project.toFields(), project.projectNo)
    )

    /**
     * The string ties the task to its projectNo and tracks progress, status and dueDate.
     */
    suspend fun saveProjectTask(tenant: String, task: ErpProjectTask): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "ProjectTasks:${task.taskNo}",
        "Upsert",
        featureOperationPayload("\u0645\u0647\u0627\u0645 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Upsert", task.toFields(), task.taskNo),
        "project-task:${task.taskNo}:${task.projectNo}:${task.progressPercent}:${task.status}:${task.dueDate}"
    )

    /**
     * Matches the "ProjectTasks" key and label used by saveProjectTask.
     */
    suspend fun deleteProjectTask(tenant: String, task: ErpProjectTask): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "ProjectTasks:${task.taskNo}",
        "Delete",
        featureOperationPayload("\u0645\u0647\u0627\u0645 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Delete", task.toFields(), task.taskNo)
    )

    /**
     * The string includes referenceNo along with projectNo, amount and status.
     */
    suspend fun saveProjectCost(tenant: String, cost: ErpProjectCost): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "ProjectCosts:${cost.costNo}",
        "Upsert",
        featureOperationPayload("\u062a\u0643\u0627\u0644\u064a\u0641 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Upsert", cost.toFields(), cost.costNo),
        "project-cost:${cost.costNo}:${cost.projectNo}:${cost.amount}:${cost.referenceNo}:${cost.status}"
    )

    /**
     * Matches the "ProjectCosts" key and label used by saveProjectCost.
     */
    suspend fun deleteProjectCost(tenant: String, cost: ErpProjectCost): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "ProjectCosts:${cost.costNo}",
        "Delete",
        featureOperationPayload("\u062a\u0643\u0627\u0644\u064a\u0641 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Delete", cost.toFields(), cost.costNo)
    )

    /**
     * The key is "SalesQuotations:" plus quotationNo. The string records customerCode, total,
     * status and validUntil, so extending validity alone changes it.
     */
    suspend fun saveSalesQuotation(tenant: String, quotation: SalesQuotation): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "SalesQuotations:${quotation.quotationNo}",
        "Upsert",
        featureOperationPayload("\u0639\u0631\u0648\u0636 \u0627\u0644\u0623\u0633\u0639\u0627\u0631", "Upsert", quotation.toFields(), quotation.quotationNo),
        "sales-quotation:${quotation.quotationNo}:${quotation.customerCode}:${quotation.total}:${quotation.status}:${quotation.validUntil}"
    )

    /**
     * Uses the same key and label as saveSalesQuotation, and passes the full quotation fields to
     * the payload builder.
     */
    suspend fun deleteSalesQuotation(tenant: String, quotation: SalesQuotation): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "SalesQuotations:${quotation.quotationNo}",
        "Delete",
        featureOperationPayload("\u0639\u0631\u0648\u0636 \u0627\u0644\u0623\u0633\u0639\u0627\u0631", "Delete", quotation.toFields(), quotation.quotationNo)
    )

}
