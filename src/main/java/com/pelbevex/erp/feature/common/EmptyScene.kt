package com.pelbevex.erp.feature.common

/** ชนิดฉากที่แสดงเมื่อหน้าไม่มีรายการ */
enum class EmptyScene { Sheets, Shared, Favorites, Search, Empty }
