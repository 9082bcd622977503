/*
 * Exercises the platform centre's screens and helper calls against StandIn, which is created per
 * test and stopped in @After. Tests sign accounts up on StandIn and then build an AppGraph from
 * its context, so the graph acts for whichever account signed up last; asPlatformOwner relies on
 * that order. UI tests compose a screen or section into one Robolectric activity and wait on its
 * text. The other tests call repositories and helpers directly and read the server's state back
 * after each step.
 */
package com.pelbevex.erp.feature.platform

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AccountClosureApi
import com.pelbevex.erp.data.CompanySubscription
import com.pelbevex.erp.data.CompanySubscriptionInfo
import com.pelbevex.erp.data.PlatformSubscribers
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The platform centre's calls, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlatformJobsTest {
    /**
     * ApplySnapshotWrites at order 0 is the outer rule; the Compose rule runs inside it.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    private val boss = "boss@acme.example"

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { controller.destroy(); standIn.stop() }

    /** A customer company signs up, then the platform owner; the graph acts as the platform owner. */
    private fun asPlatformOwner(): AppGraph { standIn.signUp(boss); standIn.signUp("owner@mail.example"); return AppGraph(standIn.context) }
    /**
     * Refetches the subscriber list on each call and picks the customer company by its sign-up
     * e-mail; single fails if that company is missing or repeated.
     */
    private fun acme(graph: AppGraph) = runBlocking { PlatformSubscribers.list(graph.apiClient).single { it.email == boss } }
    private fun activity() = controller.get()

    @Test
    fun subscriptionPageShowsNoPaidPlanSoNoSectionIsGated() {
        standIn.signUp(boss)
        val graph = AppGraph(standIn.context)
        activity().setContent { PlatformCenterScreen(graph, graph.authRepository.cachedSessionUser(), PlatformTab.Subscription, {}, {}) }
        // The no-paid-plan text shows that the page has loaded the company's subscription and
        // found none.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("لا يوجد اشتراك مدفوع لهذه الشركة.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("صلاحياتك: مالك الشركة").assertExists()
        // With no plan held, current is null and Accounting is still allowed.
        assertNull(CompanySubscription.current.value)
        assertTrue(CompanySubscription.allowsSection("Accounting"))
        // A paid plan, set here by test code only, gates what it leaves out.
        CompanySubscription.apply(CompanySubscriptionInfo("Active", "pro", 5, setOf("Sales", "Catalog.2000"), emptySet(), setOf("AiChat"), null))
        // Sales is in the plan, and Dashboard passes without being listed.
        assertTrue(CompanySubscription.allowsSection("Sales") && CompanySubscription.allowsSection("Dashboard"))
        // Accounting and Marketing are left out, and 'aichat' is refused although the set holds
        // 'AiChat', so feature names are matched without regard to case.
        assertFalse(CompanySubscription.allowsSection("Accounting") || CompanySubscription.allowsSection("Marketing") || CompanySubscription.allowsFeature("aichat"))
        graph.authRepository.signOut()
        // Signing out clears the held plan, so its gating does not outlast the session.
        assertNull(CompanySubscription.current.value)
    }

    @Test
    fun ownerRequestsClosureByTypingTheEmailThenUndoesIt() = runBlocking {
        standIn.signUp(boss)
        val graph = AppGraph(standIn.context)
        // The call CustomerClosureCard makes once the typed e-mail matches; another confirmation is refused.
        assertTrue(runCatching { AccountClosureApi.delete(graph.apiClient, "", "someone@else.example") }.isFailure)
        // The e-mail is given in upper case and still accepted, so the match ignores case; the
        // reply is a scheduled delete.
        val state = AccountClosureApi.delete(graph.apiClient, "السعر", boss.uppercase())
        assertEquals("delete" to "Scheduled", state.kind to state.status)
        assertEquals("Active", undoAccountClosure(graph).status)
    }

    @Test
    fun ownerCancelsTheSubscriptionToThePeriodEndThenRenewsIt() {
        standIn.signUp(boss)
        val graph = AppGraph(standIn.context)
        // Reads the closure state from the server on each call, independent of what the screen
        // shows.
        fun closure() = runBlocking { AccountClosureApi.state(graph.apiClient) }
        activity().setContent { PlatformCenterScreen(graph, graph.authRepository.cachedSessionUser(), PlatformTab.Subscription, {}, {}) }
        // performScrollTo brings the button into view first, since the card can sit below the
        // visible area.
        compose.onNodeWithText("إلغاء الاشتراك لنهاية الفترة").performScrollTo().performClick()
        compose.onNodeWithText("تأكيد الإلغاء").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("ألغيت التجديد")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(closure().cancelScheduled)
        compose.onNodeWithText("أُلغي التجديد", substring = true).assertExists()
        // Leaving the page and coming back, the card reads the cancellation from the server.
        compose.onNodeWithText("الرسائل").performClick()
        compose.onNodeWithText("الاشتراك والصلاحيات").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("ألغيت التجديد")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("تجديد الاشتراك").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("إلغاء الاشتراك لنهاية الفترة")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ألغيت التجديد").assertDoesNotExist()
        // After renewal the server reports Active with an empty kind.
        assertEquals("Active" to "", closure().status to closure().kind)
    }

    @Test
    fun leavingATabWhileItLoadsShowsNoCancellation() {
        val graph = asPlatformOwner()
        // The stand-in answers nothing while its lock is held, so the subscribers tab is still loading when the owner leaves it.
        synchronized(standIn.server.lock) {
            activity().setContent { PlatformCenterScreen(graph, graph.authRepository.cachedSessionUser(), PlatformTab.Subscribers, {}, {}) }
            compose.waitForIdle()
            // The click and both waits run while the lock is held, so the tab is left before its
            // request is answered.
            compose.onNodeWithText("الرسائل").performClick()
            compose.waitForIdle()
        }
        // Once the stand-in answers, the call the tab left behind ends quietly: no cancellation or interrupted-call text on the screen.
        val error = androidx.compose.ui.test.hasText("composition", substring = true) or androidx.compose.ui.test.hasText("الخادم غير متصل", substring = true)
        // waitUntil throws when three seconds pass with no match, so a failed runCatching is the
        // passing case.
        val shown = runCatching { compose.waitUntil(3_000) { compose.onAllNodes(error).fetchSemanticsNodes().isNotEmpty() } }
        assertTrue(shown.isFailure)
    }

    @Test
    fun platformOwnerSuspendsReopensVerifiesAndPlansASubscriber() = runBlocking {
        val graph = asPlatformOwner()
        // Every acme call refetches, so each assertion sees the server's state after the preceding
        // action.
        assertTrue(acme(graph).active)
        toggleSubscriberActive(graph, acme(graph))
        assertFalse(acme(graph).active)
        reopenSubscriber(graph, acme(graph))
        assertTrue(acme(graph).active)

        // Syncing with a number marks the subscriber verified and stores that number.
        syncSubscriber(acme(graph), graph, mutableStateOf("0500000002"))
        assertTrue(acme(graph).verified && acme(graph).whatsapp == "0500000002")

        val s = acme(graph)
        // The plan read back below shows what the save keeps: the name stripped of spaces, 50000
        // users stored as 10000, and Catalog.2000 added beside the chosen Sales module.
        saveSubscriptionPlan(s.plan!!, mutableStateListOf("Sales"), graph, s, mutableStateOf("Active"), mutableStateOf(" pro "), mutableStateOf("50000"), mutableStateOf("2027-12-31"))
        val plan = acme(graph).plan!!
        assertEquals(listOf("pro", "10000", "Sales,Catalog.2000"), listOf(plan.plan, plan.allowedUsers.toString(), plan.allowedModules))

        val message = mutableStateOf("")
        // Starts as true, so the assertion proves that the send cleared it.
        val failed = mutableStateOf(true)
        sendWhatsappVerification(mutableStateOf(false), s, graph, mutableStateOf(s.whatsapp), message, failed, standIn.context)
        assertFalse(failed.value)
        // The code the server stored for the user is read from its auth records, so it can be
        // looked for in the message.
        val code = standIn.server.auth.findUser(boss)!!.getString("phoneCode")
        // Robolectric records the activity the send started rather than opening it.
        val intent = shadowOf(android.app.Application::class.java.cast(standIn.context)).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link targets the subscriber's number in international form, and its text parameter
        // carries the code.
        assertTrue(intent.data.toString().startsWith("https://wa.me/966500000002?") && intent.data!!.getQueryParameter("text")!!.contains(code))
    }

    @Test
    fun platformOwnerApprovesARestoreRequest() = runBlocking {
        standIn.signUp(boss)
        val company = AppGraph(standIn.context)
        val backup = company.backupRepository.createBackup()
        // The company, still the signed-in account, backs up and asks to restore, which leaves a
        // pending request.
        company.backupRepository.requestRestore(backup.backupId, "حذف بالخطأ")
        standIn.signUp("owner@mail.example")
        // This second graph acts for the platform owner, who signed up last.
        val graph = AppGraph(standIn.context)
        val request = graph.platformRepository.ownerRestoreRequests().single()
        assertEquals("Pending", request.status)
        graph.platformRepository.decideRestore(request.requestId, true, null)
        assertEquals("Approved", graph.platformRepository.ownerRestoreRequests().single().status)
    }

    @Test
    fun messagesAreListedMarkedReadAndReadAsTransactions() = runBlocking {
        standIn.signUp(boss)
        val graph = AppGraph(standIn.context)
        // The message goes to the signed-in user's tenant, with an amount written with a thousands
        // comma.
        standIn.server.notify(graph.authRepository.cachedSessionUser()!!.tenantId!!, "order", "طلب جديد", "طلب بقيمة 1,250.50 ر.س")
        val m = graph.platformRepository.messages().single()
        // toTxRow parses the 1,250.50 in the body into 1250.5.
        assertEquals(1250.5 to "جديد", m.toTxRow().value to m.toTxRow().status)
        graph.platformRepository.markMessageRead(m.id)
        assertTrue(graph.platformRepository.messages().single().read)
    }

    @Test
    fun platformOwnerGrantsTheStoreToASubscriber() {
        val graph = asPlatformOwner()
        val s = acme(graph)
        var done = ""
        // The section reports its outcome through the callback, which stores it in done.
        activity().setContent { Column { SubscriberStoreGrantSection(graph, s) { done = it } } }
        // A store no one has decided on yet stands granted; the owner withdraws it.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("ممنوح للحساب")).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one toggleable node, the grant switch; clicking it withdraws the
        // store.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { done.isNotBlank() }
        assertEquals("سُحب المتجر الإلكتروني من ${s.companyName}.", done)
        compose.onNodeWithText("غير ممنوح").assertExists()
    }
}
