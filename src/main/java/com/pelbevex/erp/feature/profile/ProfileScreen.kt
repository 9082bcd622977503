/*
 * The account page: who is signed in, the days left to complete the company profile, shortcuts to
 * the main screens, appearance, account verification (phone + code), company mail, integrations,
 * plans and sharing, help and legal pages, and sign out of this device or of all devices.
 * Sub-pages are kept in a local page state; other screens are reached through the callbacks.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.data.AppAppearance
import com.pelbevex.erp.data.model.AccountVerification
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.ui.Screen
import kotlinx.coroutines.launch

/**
 * The sub-pages the account screen can show in place of its main list; Main is the list itself.
 */
private enum class ProfilePage { Main, Verification, Integrations, Plans, Share, Help, Privacy, Doc }

/**
 * The when lists every AppAppearance entry with no else branch, so adding an entry will not
 * compile until it gets a label here.
 */
internal fun appearanceTitle(a: AppAppearance): String = when (a) {
    AppAppearance.SYSTEM -> "حسب النظام"
    AppAppearance.LIGHT -> "فاتح"
    AppAppearance.DARK -> "داكن"
    AppAppearance.COLORFUL -> "ملوّن"
}

/** Takes a verification call's result into the page state. */
internal fun accountVerificationPageApply(
    onChanged: (AccountVerification) -> Unit,
    state: MutableState<AccountVerification?>,
    message: MutableState<String?>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    result: Result<AccountVerification>,
) {
    // On success the page takes the new state, and a blank server message becomes null, which
    // hides the message row. The code field is cleared once the account is verified, and the
    // caller is told so its badge can follow.
    result.onSuccess { v ->
        state.value = v
        message.value = v.message.ifBlank { null }
        if (v.verified) code.value = ""
        onChanged(v)
    }.onFailure { message.value = it.message ?: "تعذر الاتصال بالخادم." }
    // Cleared after both outcomes so the buttons re-enable.
    busy.value = false
}

/**
 * Loads the verification state once, then shows one of three views: the owner's verified section,
 * a plain verified row, or the phone-and-code form.
 */
@Composable
internal fun AccountVerificationPage(graph: AppGraph, user: AuthUser?, onBack: () -> Unit, onChanged: (AccountVerification) -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<AccountVerification?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Prefills the phone field with the number the server already has. A load failure only
        // shows its message, and the state stays null, so the form is shown.
        graph.authRepository.accountVerification().onSuccess { state.value = it; phone.value = it.phone }
            .onFailure { message.value = it.message }
    }
    AccountPage("توثيق الحساب", onBack) {
        val v = state.value
        if (user?.isTenantOwner == true && v?.verified == true) {
            item { Column(content = ComposableSingletonsProfileScreenKt.verifiedAccountSection) }
        } else if (v?.verified == true) {
            // Shows the first ten characters of verifiedAt.
            item { AccountCard { AccountRow(Icons.Outlined.Verified, "الحساب موثّق", v.verifiedAt.take(10), RowEnd.None) } }
        } else {
            item {
                AccountCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), placeholder = ComposableSingletonsProfileScreenKt.phonePlaceholder)
                        // Enabled only for a non-blank phone while no call is running. busy is set
                        // before the launch, and the step receives every state so it can apply the
                        // result.
                        Button(enabled = !busy.value && phone.value.isNotBlank(), onClick = {
                            busy.value = true
                            scope.launch { saveVerificationPhoneStep(graph, phone, onChanged, state, message, code, busy) }
                        }, content = ComposableSingletonsProfileScreenKt.savePhoneLabel)
                        // The code field appears only after the server reports that a code is
                        // pending.
                        if (v?.codePending == true) {
                            OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsProfileScreenKt.codeLabel)
                            Button(enabled = !busy.value && code.value.isNotBlank(), onClick = {
                                busy.value = true
                                scope.launch { verifyAccountStep(graph, code, onChanged, state, message, busy) }
                            }) { Text("تأكيد") }
                        }
                    }
                }
            }
        }
        // One message row serves the initial load error and the results of both steps.
        message.value?.let { m -> item { Text(m, Modifier.padding(horizontal = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
    }
}

/**
 * Sub-pages replace the main list by returning early from the when below. Screens outside the
 * account area are reached through the callbacks, and the support-tickets screen goes through its
 * own callback.
 */
@Composable
fun ProfileScreen(
    graph: AppGraph,
    user: AuthUser?,
    appLockController: AppLockController,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onModules: () -> Unit,
    onInventory: () -> Unit,
    onNotifications: () -> Unit,
    onMeetings: () -> Unit,
    onAttention: () -> Unit,
    onSignedOut: () -> Unit,
    onSupportTickets: () -> Unit,
    daysLeft: Int?,
    onCompleteProfile: () -> Unit,
    onOpen: (Screen) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept across configuration changes and process recreation, so a rotation keeps the open
    // sub-page.
    var page by rememberSaveable { mutableStateOf(ProfilePage.Main) }
    // A WebDoc is saved as the list [title, slug] and rebuilt from those two entries; until a
    // document is opened it holds two empty strings.
    val doc = rememberSaveable(stateSaver = listSaver<WebDoc, String>({ listOf(it.title, it.slug) }, { WebDoc(it[0], it[1]) })) { mutableStateOf(WebDoc("", "")) }
    // Shows SYSTEM until the settings flow emits its first value.
    val appearance by graph.settings.appearanceFlow.collectAsState(initial = AppAppearance.SYSTEM)
    val appearanceMenu = remember { mutableStateOf(false) }
    val verified = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Notifies the app lock controller before handing sign-out to the caller.
    val signOut = { appLockController.onSignedOut(); onSignedOut() }
    // Keyed on the user id, so the badge is fetched again when a different user is shown. A failed
    // fetch leaves verified as it was.
    LaunchedEffect(user?.id) { graph.authRepository.accountVerification().onSuccess { verified.value = it.verified } }
    val back = { page = ProfilePage.Main }
    val openDoc = { d: WebDoc -> doc.value = d; page = ProfilePage.Doc }
    // Support tickets go through onSupportTickets; every other screen goes through onOpen.
    val openScreen = { s: Screen -> if (s == Screen.SupportTickets) onSupportTickets() else onOpen(s) }

    when (page) {
        // Verification results from the sub-page update the badge on the main page.
        ProfilePage.Verification -> return AccountVerificationPage(graph, user, back) { verified.value = it.verified }
        ProfilePage.Integrations -> return IntegrationsPage(back, openScreen)
        ProfilePage.Plans -> return PlansPage(back, openScreen)
        ProfilePage.Share -> return ShareFriendPage(user, back)
        ProfilePage.Help -> return HelpPage(back, openDoc, openScreen)
        ProfilePage.Privacy -> return PrivacyPage(back, openDoc)
        ProfilePage.Doc -> return LegalDocPage(graph, doc.value, back)
        ProfilePage.Main -> Unit
    }

    AccountPage("الحساب", onBack) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(user?.fullName.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Joins the email and the company name with " · ", skipping a null email and a
                    // null or blank company. A user with only an email sees just the email.
                    Text(listOfNotNull(user?.email, user?.companyName?.takeIf { it.isNotBlank() }).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                if (verified.value) ComposableSingletonsProfileScreenKt.verifiedBadge()
            }
        }
        // Shown only when daysLeft is given. A value above zero shows the days remaining, while
        // zero or less shows that the deadline has passed.
        if (daysLeft != null) item {
            AccountCard {
                AccountRow(Icons.Outlined.WarningAmber, "أكمل بيانات الشركة", if (daysLeft > 0) "متبقٍ $daysLeft يوم" else "انتهت المهلة", onClick = onCompleteProfile)
            }
        }
        item {
            AccountCard {
                AccountRow(Icons.Outlined.Home, "الرئيسية", onClick = onHome)
                RowLine()
                AccountRow(Icons.Outlined.Apps, "الأقسام", onClick = onModules)
                RowLine()
                AccountRow(Icons.Outlined.Inventory2, "المخزون", onClick = onInventory)
                RowLine()
                AccountRow(Icons.Outlined.Notifications, "الإشعارات", onClick = onNotifications)
                RowLine()
                AccountRow(Icons.Outlined.Event, "الاجتماعات", onClick = onMeetings)
                RowLine()
                AccountRow(Icons.Outlined.WarningAmber, "يحتاج انتباهك", onClick = onAttention)
            }
        }
        item {
            AccountCard {
                // The Box anchors the dropdown to the appearance row.
                androidx.compose.foundation.layout.Box {
                    AccountRow(Icons.Outlined.Palette, "المظهر", appearanceTitle(appearance), RowEnd.Updown) { appearanceMenu.value = true }
                    DropdownMenu(appearanceMenu.value, { appearanceMenu.value = false }) {
                        // Choosing an item closes the menu and saves it in the screen's scope. The
                        // row's label follows appearanceFlow, not the tapped item.
                        AppAppearance.entries.forEach { a ->
                            DropdownMenuItem(text = { Text(appearanceTitle(a)) }, onClick = {
                                appearanceMenu.value = false
                                scope.launch { setAppearance(graph, a) }
                            })
                        }
                    }
                }
                RowLine()
                AccountRow(Icons.Outlined.Verified, "توثيق الحساب", if (verified.value) "موثّق" else null) { page = ProfilePage.Verification }
                RowLine()
                AccountRow(Icons.Outlined.Lock, "قفل التطبيق") { onOpen(Screen.AppLockSettings) }
                RowLine()
                AccountRow(Icons.Outlined.Settings, "الإعدادات") { onOpen(Screen.Settings) }
            }
        }
        item {
            AccountCard {
                AccountRow(Icons.Outlined.Mail, "بريد الشركة") { onOpen(Screen.CompanyMail) }
                RowLine()
                AccountRow(Icons.Outlined.Extension, "التكاملات") { page = ProfilePage.Integrations }
                RowLine()
                AccountRow(Icons.Outlined.WorkspacePremium, "الخطط") { page = ProfilePage.Plans }
                RowLine()
                AccountRow(Icons.Outlined.CardGiftcard, "ادعُ صديقًا") { page = ProfilePage.Share }
            }
        }
        item {
            AccountCard {
                AccountRow(Icons.Outlined.Help, "الحصول على مساعدة") { page = ProfilePage.Help }
                RowLine()
                AccountRow(Icons.Outlined.PrivacyTip, "الخصوصية") { page = ProfilePage.Privacy }
                RowLine()
                AccountRow(Icons.Outlined.Info, "حول التطبيق") { onOpen(Screen.About) }
            }
        }
        item {
            AccountCard {
                // Signs out in the repository first, then runs the local sign-out callbacks.
                AccountRow(Icons.AutoMirrored.Outlined.Logout, "تسجيل الخروج", end = RowEnd.None) {
                    graph.authRepository.signOut()
                    signOut()
                }
                RowLine()
                AccountRow(Icons.Outlined.DevicesOther, "الخروج من كل الأجهزة", end = RowEnd.None) {
                    // busy keeps repeated taps from starting a second revoke; revokeAndSignOut
                    // receives busy and signOut.
                    if (!busy.value) {
                        busy.value = true
                        scope.launch { revokeAndSignOut(graph, signOut, busy) }
                    }
                }
            }
        }
    }
}
