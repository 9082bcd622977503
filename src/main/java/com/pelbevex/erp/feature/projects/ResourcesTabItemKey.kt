package com.pelbevex.erp.feature.projects

/** Maps an item index to the key of the item at that position. */
private fun itemKey(items: List<Any?>, key: (Any?) -> Any): (Int) -> Any =
    { i -> key(items[i]) }
