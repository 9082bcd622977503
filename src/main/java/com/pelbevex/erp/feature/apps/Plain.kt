/*
 * Declares an IllegalStateException subclass that carries only a message.
 */
package com.pelbevex.erp.feature.apps

class Plain(message: String) : IllegalStateException(message)
