// Left out (p7-shell): a second, unused HubAction that clashes with feature/modules/HubAction.kt (the shape every caller reads); kept verbatim, commented out.
/*
/**
 * categoryKey defaults to null, so an action can be built from a key and title alone.
 */
data class HubAction(val key: String, val title: String, val categoryKey: String? = null)
*/
