/*
 * Builds the HR dashboard summary from an employee list. Headcount covers everyone, but the salary
 * bill and average cover active employees only.
 */
package com.pelbevex.erp.data.model

fun List<HrEmployee>.toHrDashboardProjection(): HrDashboardProjection {
    // A blank status counts as active, as does either active word, ignoring case.
    fun HrEmployee.isActive(): Boolean = status.trim().let { value ->
        value.isBlank() || value.equals("نشط", true) || value.equals("active", true)
    }

    // Blank keys share one غير محدد bucket. Groups sort by headcount descending, with ties broken
    // by name. Grouping runs on the full list, so inactive staff are counted too.
    fun List<HrEmployee>.group(selector: (HrEmployee) -> String): List<HrDimensionSummary> =
        groupBy { selector(it).ifBlank { "غير محدد" } }
            .map { (name, employees) ->
                HrDimensionSummary(name, employees.size, employees.sumOf { it.basicSalary })
            }
            .sortedWith(compareByDescending<HrDimensionSummary> { it.employees }.thenBy { it.name })

    // When no one is active the average is 0.0, so it never divides by zero.
    val active = filter { it.isActive() }
    val basicSalary = active.sumOf { it.basicSalary }
    return HrDashboardProjection(
        totalEmployees = size,
        activeEmployees = active.size,
        monthlyBasicSalaryTotal = basicSalary,
        averageBasicSalary = if (active.isEmpty()) 0.0 else basicSalary / active.size,
        departments = group { it.department },
        branches = group { it.branch },
        contractTypes = group { it.contractType }
    )
}
