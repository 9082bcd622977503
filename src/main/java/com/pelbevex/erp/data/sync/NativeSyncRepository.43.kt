/*
 * Merges raw warehouse and HR rows into deduplicated, sorted lists, and builds snapshots that
 * reflect the connection state. Each HR merge keeps explicit records keyed by lowercased code. It
 * then adds a generated record for every distinct employee branch, department or position value
 * that no record matches. buildSnapshot updates the shared connection state, then either patches a
 * cached projection or builds and caches a fresh one.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.data.model.WarehouseDefinition

class NativeSyncRepository {
    private val outbox = LinkedHashMap<String, SyncOperation>()
    private val categoryArtwork = CategoryArtworkRepository()
    private var projectionCache: NativeErpSnapshot? = null
    /**
     * Starts true, so the first buildSnapshot call always builds an uncached snapshot.
     */
    private var projectionCacheDirty = true
    private var tenantId: String? = null

    private fun mergeWarehouses(rows: List<WarehouseDefinition>): List<WarehouseDefinition> =
        rows.filter { it.code.isNotBlank() }
            .groupBy { it.code.lowercase() }
            .map { (_, duplicates) ->
                val preferred = duplicates.maxByOrNull { it.version } ?: duplicates.first()
                preferred.copy(
                    entityIds = duplicates.flatMap { it.entityIds }.distinct(),
                )
            }
            .sortedBy { it.code }

    private fun mergeHrBranchesNameKey(row: HrBranchRecord): String {
        val name = (row.arabicName.takeIf { it.isNotBlank() } ?: row.englishName).trim()
        // Whitespace runs collapse to one space, so "Main  Branch" and "main branch" give the same
        // key. The English name is used only when the Arabic one is blank.
        return Regex("""\s+""").replace(name, " ").lowercase()
    }

    private fun mergeHrBranches(
        explicit: List<Pair<Long, HrBranchRecord>>,
        operational: List<Pair<Long, HrBranchRecord>>,
        employees: List<HrEmployee>,
    ): List<HrBranchRecord> {
        // The Long in each pair ranks rows, highest first. Operational rows come first, and the
        // sorts below are stable, so an operational row wins a tie within a code group.
        val rawRows = (operational + explicit).filter { it.second.branchCode.isNotBlank() }

        // Collapse rows sharing a branch code, filling blank names and cities from the other rows.
        val mergedByCode = rawRows
            .groupBy { it.second.branchCode.trim().lowercase() }
            .map { (_, rows) ->
                val sorted = rows.sortedByDescending { it.first }
                // A blank English name or city on the top-ranked row is filled from the
                // next-ranked row that has one. For example, ranks 5 (blank city) and 3 (city
                // "Jeddah") give rank 5 with "Jeddah".
                val primary = sorted.first()
                primary.first to primary.second.copy(
                    englishName = primary.second.englishName.ifBlank {
                        sorted.firstNotNullOfOrNull { it.second.englishName.takeIf(String::isNotBlank) }.orEmpty()
                    },
                    city = primary.second.city.ifBlank {
                        sorted.firstNotNullOfOrNull { it.second.city.takeIf(String::isNotBlank) }.orEmpty()
                    },
                )
            }

        // Used only to break rank ties when branches with different codes share a display name.
        val explicitCodes = explicit.map { it.second.branchCode.trim().lowercase() }.toHashSet()

        // Keep a single branch per display name.
        val displaySafe = mergedByCode
            .groupBy { (_, branch) ->
                mergeHrBranchesNameKey(branch).ifBlank { branch.branchCode.lowercase() }
            }
            .mapValues { (_, rows) ->
                rows.sortedWith(
                    compareByDescending<Pair<Long, HrBranchRecord>> { it.first }
                        .thenByDescending { it.second.branchCode.trim().lowercase() in explicitCodes },
                ).first().second
            }
            .values
            .associateBy { it.branchCode.trim().lowercase() }
            .toMutableMap()

        // Add branches that employees reference but no record describes.
        employees.mapNotNull { it.branch.trim().takeIf(String::isNotBlank) }
            .distinct()
            .forEach { name ->
                val exists = displaySafe.values.any {
                    // Matching ignores case but not extra whitespace, and it also checks codes. An
                    // employee value that equals a branch code counts as existing.
                    it.arabicName.equals(name, true) ||
                        it.englishName.equals(name, true) ||
                        it.branchCode.equals(name, true)
                }
                if (!exists) {
                    val code = stableHrCode("BR", name)
                    // Keyed by lowercased code like the merged rows, so a generated code equal to
                    // an existing key replaces that entry.
                    displaySafe[code.lowercase()] = HrBranchRecord(code, name, "", "", true)
                }
            }

        // Branches that have an Arabic name sort first; ties order by lowercased code.
        return displaySafe.values.sortedWith(
            compareByDescending<HrBranchRecord> { it.arabicName.isNotBlank() }
                .thenBy { it.branchCode.lowercase() },
        )
    }

    private fun mergeHrDepartments(
        explicit: List<HrDepartmentRecord>,
        employees: List<HrEmployee>,
    ): List<HrDepartmentRecord> {
        // associateBy keeps the last record for each lowercased code. Unlike branch codes, these
        // codes are not trimmed.
        val active = explicit
            .filter { it.departmentCode.isNotBlank() }
            .associateBy { it.departmentCode.lowercase() }
            .toMutableMap()

        employees.mapNotNull { it.department.trim().takeIf(String::isNotBlank) }
            .distinct()
            .forEach { name ->
                val exists = active.values.any {
                    // Only names are compared, never codes, so an employee value equal to a
                    // department code still creates a generated department.
                    it.arabicName.equals(name, true) ||
                        it.englishName.equals(name, true)
                }
                if (!exists) {
                    val code = stableHrCode("DEP", name)
                    active[code.lowercase()] = HrDepartmentRecord(
                        departmentCode = code,
                        arabicName = name,
                        englishName = "",
                        managerEmployeeCode = "",
                        parentDepartmentCode = "",
                        description = "",
                        isActive = true,
                    )
                }
            }

        return active.values.sortedBy { it.departmentCode.lowercase() }
    }

    private fun mergeHrPositions(
        explicit: List<HrPositionRecord>,
        employees: List<HrEmployee>,
    ): List<HrPositionRecord> {
        // Same rules as departments: the last duplicate code wins, and employee values match only
        // names.
        val active = explicit
            .filter { it.positionCode.isNotBlank() }
            .associateBy { it.positionCode.lowercase() }
            .toMutableMap()

        employees.mapNotNull { it.position.trim().takeIf(String::isNotBlank) }
            .distinct()
            .forEach { name ->
                val exists = active.values.any {
                    it.arabicName.equals(name, true) ||
                        it.englishName.equals(name, true)
                }
                if (!exists) {
                    val code = stableHrCode("POS", name)
                    active[code.lowercase()] = HrPositionRecord(
                        positionCode = code,
                        arabicName = name,
                        englishName = "",
                        departmentCode = "",
                        gradeCode = "",
                        description = "",
                        isActive = true,
                    )
                }
            }

        return active.values.sortedBy { it.positionCode.lowercase() }
    }

    private fun buildSnapshot(online: Boolean, message: String): NativeErpSnapshot {
        // These run on both the cached and the fresh path. The reason is cleared when online and
        // left as it is when offline.
        ConnectionState.offline = !online
        ConnectionState.pending = outbox.size
        if (online) ConnectionState.reason = ""

        // Reuse the cached projection and refresh only the pending count and connection status.
        val cached = projectionCache
        if (!projectionCacheDirty && cached != null) {
            val lightweightSnapshot = cached.copy(
                pendingOutbox = outbox.size + categoryArtwork.pendingCount(tenantId ?: ""),
                online = online,
                message = message,
            )
            publishQuickSnapshotLocked(lightweightSnapshot)
            return lightweightSnapshot
        }

        val fresh = buildSnapshotUncached(online, message)
        // The cache stores neutral values for the three fields that the reuse path always
        // overwrites. Clearing the flag sends the next call down the cached path.
        projectionCache = fresh.copy(pendingOutbox = 0, online = true, message = "")
        projectionCacheDirty = false
        publishQuickSnapshotLocked(fresh)
        return fresh
    }

}
