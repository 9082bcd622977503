// Left out (p7-shell): a repeat of ConnectionKind, which stands in ConnectionKind.kt; kept verbatim, commented out.
/*
/** Error classes we can recognize from an exception or a Throwable chain. */
enum class ConnectionKind { NoInternet, ServerDown, Slow, NoAccess, Other }
*/
