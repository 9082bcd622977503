package com.pelbevex.erp.domain.admintools

/** How a table cell should be rendered / edited. */
enum class CellKind { Number, Text, Relation, Direction, Check }
