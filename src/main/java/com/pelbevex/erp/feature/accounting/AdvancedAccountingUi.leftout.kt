// Left out of AdvancedAccountingUi.kt: the cash-flow card's partner detail reads CashFlowLine.partnerName, which the model does not have. Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.accounting

// ---- AdvancedAccountingUi.kt as merged from the first commit's pieces, lines 233-237, verbatim:
                        item.partnerName.takeIf {
                            it.isNotBlank()
                        }?.let {
                            add("الطرف" to it)
                        }

*/
