/*
 * Holds one category's place in a tree, with its parent link and source index.
 */
package com.pelbevex.erp.feature.store

internal data class CategoryLayoutNode(
    val key: String,
    val name: String,
    val parentKey: String,
    val parentName: String,
    val isRoot: Boolean,
    val imageUrl: String,
    val sourceIndex: Int,
)
