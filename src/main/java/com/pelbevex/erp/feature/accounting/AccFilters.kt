package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** الحالة المُرفوعة لزر «تصفية» وقائمتها المنسدلة — يربط الزر بالفلاتر الفعلية. */
class AccFilters { var open by mutableStateOf(false); var active by mutableIntStateOf(0); var available by mutableIntStateOf(0) }
