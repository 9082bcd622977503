/*
 * Lists the document categories that an extraction's kind field can take.
 */
package com.pelbevex.erp.ai

enum class DocumentKind { TEXT, PDF, WORD, EXCEL, IMAGE, UNKNOWN }
