package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.data.model.ChartAccount

/** طلب فتح محرر الحساب، مع الحساب الأب اختيارياً. */
private data class ChartEditorRequest(val account: ChartAccount? = null, val parent: ChartAccount? = null)
