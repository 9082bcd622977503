package com.pelbevex.erp.data.decision

/** عقدة في الشجرة. */
data class TreeNode(
    val id: String,
    val parent: String?,
    val label: String,
    val kind: TreeKind,
    val probability: Double = 0.0,   // عند فرع من عقدة عشوائية
    val cash: Double = 0.0           // عائد نهائي عند عقدة نهاية
)
