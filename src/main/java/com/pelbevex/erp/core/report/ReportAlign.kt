/*
 * How a report table column lays out its cells: text from the reading edge, numbers and centred
 * values in the middle of the cell.
 */
package com.pelbevex.erp.core.report

enum class ReportAlign { Text, Number, Center }
