/*
 * Records one task run: its task, time, status, result text and route.
 */
package com.pelbevex.erp.data

data class TaskRun(val id: String, val taskId: String, val title: String, val at: Long, val status: String, val result: String, val route: String)
