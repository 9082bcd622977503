/*
 * Left out of CompanyMailScreen.kt (p8b-mail): the second, uncalled version of the compose page
 * (sendMail, MailBody, MailTopBar, mailComposeItems, mailComposeAccountContent). It is written
 * against graph.mail.send, a MailBody request class, MailBox, QuickMailConfig, toastSafe, msg,
 * mailBodyContent, mailComposeAccountSection, companyMailTitle/BackIcon and mailComposeSplit, which
 * stand nowhere; the screen opens MailCompose, which posts to /api/v1/mail/send. Kept verbatim.
 */
package com.pelbevex.erp.feature.profile

// private fun sendMail(
//     scope: kotlinx.coroutines.CoroutineScope,
//     busy: androidx.compose.runtime.MutableState<Boolean>,
//     err: androidx.compose.runtime.MutableState<String?>,
//     graph: AppGraph,
//     mailbox: androidx.compose.runtime.MutableState<String?>,
//     to: androidx.compose.runtime.MutableState<String>,
//     cc: androidx.compose.runtime.MutableState<String>,
//     subject: androidx.compose.runtime.MutableState<String>,
//     body: androidx.compose.runtime.MutableState<String>,
//     onSent: () -> Unit,
// ) {
//     // busy is set before launching so the send button turns off at once and a second tap cannot
//     // start another send. err is cleared so an old error is not shown during the new attempt.
//     busy.value = true; err.value = null
//     scope.launch {
//         try {
//             val mb = graph.mail.send(
//                 mailbox = mailbox.value,
//                 to = splitRecipients(to.value),
//                 body = MailBody(
//                     subject = subject.value.trim(),
//                     html = body.value.trim(),
//                     cc = splitRecipients(cc.value),
//                 ),
//             )
//             // On success, onSent runs before the toast, as the comment below says.
//             if (mb.ok) {
//                 // Back to the inbox first, then show the toast.
//                 onSent.invoke(); toastSafe(scope, "تم إرسال الرسالة")
//             } else {
//                 // A blank server message falls back to a fixed text. err is also handed to the
//                 // form body, so the failure appears there as well as in the toast.
//                 err.value = mb.msg.ifBlank { "تعذّر إرسال الرسالة" }
//                 toastSafe(scope, err.value ?: "تعذّر إرسال الرسالة")
//             }
//         } catch (e: Exception) {
//             // When the scope is cancelled, no error or toast is shown. Any other exception becomes
//             // a message in err and a toast.
//             if (e !is CancellationException) {
//                 err.value = e.msg("خطأ غير متوقع")
//                 toastSafe(scope, err.value ?: "خطأ غير متوقع")
//             }
//         } finally {
//             // Runs on every path, including cancellation, so the button is always enabled again.
//             busy.value = false
//         }
//     }
// }
//
// /**
//  * Body of the compose screen: a padded, spaced list that holds the mail form.
//  */
// @Composable
// private fun MailBody(
//     boxes: List<MailBox>,
//     hints: List<String>,
//     lastWord: String,
//     outside: Boolean,
//     gmail: String,
//     onConnectors: () -> Unit,
//     mailbox: MutableState<String?>,
//     fromMenu: MutableState<Boolean>,
//     to: MutableState<String>,
//     cc: MutableState<String>,
//     subject: MutableState<String>,
//     body: MutableState<String>,
//     err: MutableState<String?>,
//     pad: PaddingValues,
// ) {
//     // Fills the space left by the scaffold padding, adds 16dp inner padding and spaces the items
//     // 12dp apart.
//     LazyColumn(
//         modifier = Modifier.fillMaxSize().padding(pad),
//         contentPadding = PaddingValues(16.dp),
//         verticalArrangement = Arrangement.spacedBy(12.dp),
//     ) {
//         // Passes this list scope so mailBodyContent can add the form items to the column.
//         mailBodyContent(outside, hints, mailbox, fromMenu, boxes, to, lastWord, cc, subject, gmail, onConnectors, body, err, this,)
//     }
// }
//
// /**
//  * Top bar with a back button and a send button. Send is enabled only while no send is running and
//  * the To field yields at least one address. The click lambda is remembered with scope, graph and
//  * onSent as keys. It reads the state holders when it runs, so later edits to the fields are still
//  * sent.
//  */
// @Composable
// private fun MailTopBar(
//     onBack: () -> Unit,
//     scope: kotlinx.coroutines.CoroutineScope,
//     graph: AppGraph,
//     onSent: () -> Unit,
//     busy: MutableState<Boolean>,
//     to: MutableState<String>,
//     err: MutableState<String?>,
//     mailbox: MutableState<String?>,
//     cc: MutableState<String>,
//     subject: MutableState<String>,
//     body: MutableState<String>,
// ) {
//     CenterAlignedTopAppBar(
//         title = { companyMailTitle() },
//         navigationIcon = {
//             IconButton(onClick = onBack) { companyMailBackIcon() }
//         },
//         actions = {
//             val canSend = !busy.value && splitRecipients(to.value).isNotEmpty()
//             val onSendClick = remember(scope, graph, onSent) {
//                 { sendMail(scope, busy, err, graph, mailbox, to, cc, subject, body, onSent,) }
//             }
//             IconButton(
//                 onClick = onSendClick,
//                 enabled = canSend,
//             ) {
//                 // While a send is running, a small spinner replaces the send icon.
//                 if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
//                 else Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "إرسال")
//             }
//         },
//         colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = pageGround),
//     )
//
// }
//
// /*
//  * Builds the items of a mail composer inside a lazy list, always in this order: the account card,
//  * a notice shown only for recipients outside the company, the message body field, and an error
//  * line when one is set. Every editable value arrives as MutableState owned by the caller. Each
//  * item reads and writes that shared state directly and recomposes when it changes, so the function
//  * itself holds no state.
//  */
// /**
//  * Lazy list items of the mail composer: the account card, the optional
//  * outside-company notice, the body field and the error line.
//  */
// private fun LazyListScope.mailComposeItems(
//     outside: Boolean,
//     hints: List<QuickMailConfig>,
//     from: MutableState<String>,
//     fromMenu: MutableState<Boolean>,
//     boxes: List<MailBox>,
//     to: MutableState<String>,
//     lastWord: String,
//     cc: MutableState<String>,
//     subject: MutableState<String>,
//     gmail: String?,
//     onConnectors: () -> Unit,
//     body: MutableState<String>,
//     err: MutableState<String?>,
// ) {
//     item {
//         AccountCard {
//             // Sender, recipients, cc and subject are handled by mailComposeAccountSection, which
//             // gets the same state objects, so edits there land in the caller's state.
//             mailComposeAccountSection(hints, from, fromMenu, boxes, to, lastWord, cc, subject)
//         }
//     }
//     // Addresses outside the company go through a linked Gmail/Outlook account.
//     if (outside) {
//         item {
//             Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
//                 color = MaterialTheme.colorScheme.surface) {
//                 Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
//                     Icon(Icons.Outlined.Public, null, Modifier.size(18.dp))
//                     Spacer(Modifier.width(10.dp))
//                     // When gmail is non-null, the notice names that linked account. When it is
//                     // null, a prompt is shown together with the button below.
//                     Text(
//                         if (gmail != null) "عناوين خارج الشركة تُرسل عبر " + gmail
//                         else "لعناوين خارج الشركة اربط Gmail أو Outlook",
//                         Modifier.weight(1f), fontSize = 13.sp)
//                     if (gmail == null) {
//                         // The button appears only when no account is linked. Tapping it calls
//                         // onConnectors, which leaves navigation to the caller.
//                         TextButton(onConnectors) { Text("ربط") }
//                     }
//                 }
//             }
//         }
//     }
//     item {
//         Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp),
//             color = MaterialTheme.colorScheme.surface) {
//             // Input is cut to its first 20000 characters, so a longer paste is truncated and the
//             // stored body never exceeds that length.
//             TextField(
//                 body.value,
//                 { body.value = it.take(20000) },
//                 Modifier.fillMaxWidth(),
//                 placeholder = { Text("اكتب رسالتك…") },
//                 minLines = 10,
//                 colors = TextFieldDefaults.colors(
//                     focusedContainerColor = Color.Transparent,
//                     unfocusedContainerColor = Color.Transparent,
//                     focusedIndicatorColor = Color.Transparent,
//                     unfocusedIndicatorColor = Color.Transparent))
//         }
//     }
//     // The error is read once per composition. Its item exists only while err holds a message, and
//     // setting err to null removes the line.
//     val error = err.value
//     if (error != null) {
//         item {
//             Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
//         }
//     }
// }
//
//
// /*
//  * Builds the account part of a mail compose form: a sender picker, a To field with tappable
//  * address suggestions, a CC field and a subject field. Every value lives in a MutableState passed
//  * in, so edits and picks land in state the caller holds, and boxes, hints and lastWord are read
//  * fresh on each recomposition.
//  */
// @Composable
// private fun ColumnScope.mailComposeAccountContent(boxes: List<Box>, hints: List<Pair<String, String>>, fromState: MutableState<String>, fromMenuState: MutableState<Boolean>, toState: MutableState<String>, lastWord: String, ccState: MutableState<String>, subjectState: MutableState<String>) {
//     // The Box wraps the row and the DropdownMenu together so the menu opens anchored to the sender
//     // row.
//     androidx.compose.foundation.layout.Box(Modifier) {
//         // Tapping the row only sets fromMenuState; picking an item below writes the address and
//         // closes the menu.
//         AccountRow(null, "من", fromState.value, RowEnd.Updown) { fromMenuState.value = true }
//         DropdownMenu(expanded = fromMenuState.value, onDismissRequest = { fromMenuState.value = false }, containerColor = MaterialTheme.colorScheme.surface) {
//             boxes.forEach { b ->
//                 DropdownMenuItem(text = { Text(b.address) }, onClick = {
//                     fromState.value = b.address
//                     fromMenuState.value = false
//                 })
//             }
//         }
//     }
//     RowLine(false)
//     PlainField(toState.value, { toState.value = it }, "إلى")
//     hints.forEach { (email, name) ->
//         Text("$name  $email", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
//             modifier = Modifier.fillMaxWidth().clickable {
//                 // Insert the picked address into the To list (replace half-typed word).
//                 val parts = mailComposeSplit(toState.value).filter { it != lastWord }
//                 // The trailing ", " lets the user keep typing the next address.
//                 toState.value = (parts + email).joinToString(", ") + ", "
//             }.padding(horizontal = 20.dp, vertical = 8.dp))
//     }
//     RowLine(false)
//     PlainField(ccState.value, { ccState.value = it }, "نسخة")
//     RowLine(false)
//     // Input is cut to 200 characters, so a longer paste is truncated rather than rejected.
//     PlainField(subjectState.value, { subjectState.value = it.take(200) }, "الموضوع")
// }
//
