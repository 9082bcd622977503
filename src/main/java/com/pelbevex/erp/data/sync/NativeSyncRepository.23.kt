/*
 * Saves one inventory category for a tenant and queues every change it causes in an ordered
 * outbox. Everything runs under one mutex: validate the category, resolve or create its parent,
 * and reject parent cycles. It then builds the category upsert, parent-label updates for renamed
 * children, and product relinks, and applies each one locally. The result is persisted, a network
 * sync is tried, and a snapshot is returned that is marked online or offline by whether that sync
 * threw.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryCategory
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeSyncRepository {
    /**
     * Every save holds this lock from start to finish, so outbox edits, local applies and persists
     * from two saves never interleave.
     */
    private val gate = Mutex()
    /**
     * Keyed by operationId; the linked map keeps insertion order, so queued operations stay in the
     * order they were added.
     */
    private val outbox = linkedMapOf<String, SyncOperation>()

    suspend fun saveInventoryCategory(tenant: String, category: InventoryCategory): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        // Blank input is rejected before any state is touched.
        if (category.code.isBlank() || category.name.isBlank()) throw IllegalArgumentException("كود الفئة واسمها مطلوبان.")
        if (category.parentCode.equals(category.code, ignoreCase = true)) throw IllegalArgumentException("لا يمكن أن تكون الفئة أبًا لنفسها.")
        // Taken once; every later lookup reads this snapshot, so a section created below is not in
        // it.
        val current = buildSnapshot(online = true, message = "البيانات المحلية")
        // Skipping the same code lets an edit keep its own name, and removed categories free their
        // names for reuse.
        val nameTaken = current.inventoryCategories.any { item ->
            !item.code.equals(category.code, ignoreCase = true) && !item.isRemoved && item.name.equals(category.name, ignoreCase = true)
        }
        if (nameTaken) throw IllegalArgumentException("اسم الفئة مستخدم بالفعل.")
        // Null means a new category; nameChanged, parentChanged and the product relink all depend
        // on this.
        val oldCategory = current.inventoryCategories.firstOrNull { it.code.equals(category.code, ignoreCase = true) }
        // A missing store-catalog section parent is created on the fly from the given parent name.
        val parent = category.parentCode.takeIf { it.isNotBlank() }?.let { parentCode ->
            current.inventoryCategories.firstOrNull { it.code.equals(parentCode, ignoreCase = true) }
                ?: if (parentCode.startsWith("STORE-SEC-", ignoreCase = true) && category.parentName.isNotBlank()) {
                    // A parent is created only when its code starts with STORE-SEC- and a parent
                    // name was given; otherwise an unknown parent resolves to null.
                    InventoryCategory(
                        code = parentCode,
                        name = category.parentName,
                        parentCode = "",
                        parentName = "",
                        status = "نشط",
                        notes = "قسم من كتالوج المتجر",
                    ).also { section ->
                        val operation = createOperation(
                            entityType = "FeatureOperation",
                            entityId = "InventoryCategories:${section.code}",
                            operationType = "Upsert",
                            payload = featureOperationPayload("تصنيفات الأصناف", "Upsert", section.toFields(), section.code),
                            stableIdempotencyKey = "inventory-category:${section.code}:${section.name}:catalog-parent",
                        )
                        outbox[operation.operationId] = operation
                        // The section is queued and applied before the child's own operations, so
                        // the parent comes first in the outbox.
                        applyLocked(operation)
                    }
                } else {
                    null
                }
        }
        // A parent code that matched nothing and could not be created fails here.
        if (category.parentCode.isNotBlank() && parent == null) throw IllegalArgumentException("الفئة الرئيسية المحددة غير موجودة.")
        parent?.let { selectedParent ->
            val codeToParent = current.inventoryCategories.associateBy { it.code.lowercase() }.toMutableMap()
            // The snapshot predates any section created above, so that section is added to the
            // lookup by hand.
            codeToParent[selectedParent.code.lowercase()] = selectedParent
            val visited = linkedSetOf<String>()
            var cursor = category.parentCode.lowercase()
            // The walk climbs from the new parent and stops at a top-level category or a revisited
            // code. Example: saving A under B, where B's parent is A, gives cursor b, then a,
            // which equals A's code and throws.
            while (cursor.isNotBlank() && visited.add(cursor)) {
                if (cursor == category.code.lowercase()) throw IllegalArgumentException("لا يمكن إنشاء دورة في شجرة التصنيفات.")
                cursor = codeToParent[cursor]?.parentCode?.lowercase() ?: ""
            }
        }
        // parentName always comes from the resolved parent and is blank without one; the given
        // parentName only names a newly created section.
        val category = category.copy(parentName = parent?.name.orEmpty())
        val nameChanged = oldCategory != null && !oldCategory.name.equals(category.name, ignoreCase = true)
        val parentChanged = oldCategory != null && !oldCategory.parentCode.equals(category.parentCode, ignoreCase = true)
        // One random seed is shared by all operations of this save, so repeating a save with
        // identical values still yields fresh idempotency keys.
        val sequenceSeed = UUID.randomUUID().toString()
        val specifications = buildList {
            add(
                OperationSpec(
                    entityType = "FeatureOperation",
                    entityId = "InventoryCategories:${category.code}",
                    operationType = "Upsert",
                    payload = featureOperationPayload("تصنيفات الأصناف", "Upsert", category.toFields(), category.code),
                    stableIdempotencyKey = "inventory-category:${category.code}:${category.name}:${category.parentCode}:${category.status}:${category.showInStore}:${category.showInPos}:${category.imagePath}:${category.notes}:${sequenceSeed}",
                ),
            )
            // A rename rewrites parentName only on direct children of the old code, not on deeper
            // descendants.
            if (nameChanged) {
                current.inventoryCategories
                    .filter { it.parentCode.equals(oldCategory!!.code, ignoreCase = true) }
                    .forEach { child ->
                        val renamedChild = child.copy(parentName = category.name)
                        add(
                            OperationSpec(
                                entityType = "FeatureOperation",
                                entityId = "InventoryCategories:${renamedChild.code}",
                                operationType = "Upsert",
                                payload = featureOperationPayload("تصنيفات الأصناف", "Upsert", renamedChild.toFields(), renamedChild.code),
                                stableIdempotencyKey = "inventory-category-parent-label:${renamedChild.code}:${category.code}:${category.name}:$sequenceSeed",
                            ),
                        )
                    }
            }
            current.products.forEach { product ->
                val updatedProduct = when {
                    oldCategory == null -> product
                    // For a formerly top-level category, products whose main category equals the
                    // old name move with it. Example: "Drinks" placed under "Food" turns main
                    // "Drinks", sub "" into main "Food", sub "Drinks"; a non-blank sub is kept.
                    oldCategory.parentCode.isBlank() -> {
                        if (!product.mainCategory.equals(oldCategory.name, ignoreCase = true)) product
                        else if (category.parentCode.isBlank()) product.copy(mainCategory = category.name)
                        else product.copy(
                            mainCategory = category.parentName.ifBlank { category.name },
                            subCategory = product.subCategory.ifBlank { category.name },
                        )
                    }
                    else -> {
                        // For a formerly nested category, a product matches only when its sub
                        // equals the old name and its main equals the old parent name, or the old
                        // parent name was blank.
                        val isSelectedLeaf = (oldCategory.parentName.isBlank() || product.mainCategory.equals(oldCategory.parentName, ignoreCase = true)) &&
                            product.subCategory.equals(oldCategory.name, ignoreCase = true)
                        when {
                            !isSelectedLeaf -> product
                            // Promoting the leaf to top level makes it the main category and
                            // clears the sub.
                            category.parentCode.isBlank() -> product.copy(mainCategory = category.name, subCategory = "")
                            parentChanged -> product.copy(
                                mainCategory = category.parentName.ifBlank { product.mainCategory },
                                subCategory = category.name,
                            )
                            else -> product.copy(subCategory = category.name)
                        }
                    }
                }
                // Only products whose relinked copy differs get an operation.
                if (updatedProduct != product) {
                    add(
                        OperationSpec(
                            entityType = "Product",
                            entityId = product.code,
                            operationType = "Upsert",
                            payload = updatedProduct.toPayload(),
                            stableIdempotencyKey = "inventory-category-product-relink:${category.code}:${product.code}:${category.name}:${category.parentCode}:$sequenceSeed",
                        ),
                    )
                }
            }
        }
        // Operations are queued and applied in list order: the category, then its children, then
        // products.
        specifications.forEach { specification ->
            val operation = createOperation(
                entityType = specification.entityType,
                entityId = specification.entityId,
                operationType = specification.operationType,
                payload = specification.payload,
                stableIdempotencyKey = specification.stableIdempotencyKey,
            )
            outbox[operation.operationId] = operation
            applyLocked(operation)
        }
        // Persisting before the network attempt keeps the local changes if sync fails.
        persistLocked()
        try {
            // Sync may leave operations in the outbox; the success message then reports how many
            // are still pending.
            syncNetworkLocked()
            persistLocked()
            buildSnapshot(
                online = true,
                message = if (outbox.isEmpty()) "تم تحديث الفئة وكل البيانات المرتبطة ومزامنتها" else "تم تحديث الفئة محليًا وتوجد ${outbox.size} عملية بانتظار المزامنة",
            )
        } catch (_: Exception) {
            // Any exception from sync or the second persist falls through to here; the local
            // changes are already applied and persisted again before an offline snapshot is
            // returned.
            persistLocked()
            buildSnapshot(
                online = false,
                message = "تم تحديث الفئة وكل البيانات المرتبطة",
            )
        }
    }

}
