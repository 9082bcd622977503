/*
 * A callable that passes the stored connector's id to onOpen.
 */
package com.pelbevex.erp.feature.profile

internal class ConnectorPickerOpenAction(
    private val onOpen: (String) -> Unit,
    private val c: Conn,
) : () -> Unit {
    override fun invoke(): Unit = onOpen(c.id)
}
