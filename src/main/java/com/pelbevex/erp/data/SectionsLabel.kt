package com.pelbevex.erp.data

/** خلاصة سياسة الأقسام: ما أُخفي منها أو أنها كلها ظاهرة. */
suspend fun sectionsLabel(hidden: Set<String>, showAll: Boolean): String =
    if (hidden.isNotEmpty() && !showAll) "أقسام النشاط أولًا، وأُخفي ${hidden.size} لا تخصه"
    else "كل الأقسام ظاهرة، وأقسام النشاط أولًا"
