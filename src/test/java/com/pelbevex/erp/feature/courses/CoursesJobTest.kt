/*
 * Runs one course journey through CoursesApi and the course actions against a StandIn backend
 * seeded with a free course and a paid one. It enrols in the free course and checks that the paid
 * one cannot be enrolled directly. It submits a WhatsApp purchase and cancels the pending order
 * that leaves. It then redeems a course code twice. detail and error are the shared state the
 * actions write, and reloadCourseDetail runs after each step so the assertions read the server's
 * current view.
 */
package com.pelbevex.erp.feature.courses

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Browse, enrol in a free course, order then cancel a paid one, redeem a code, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoursesJobTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun enrolOrderCancelAndRedeem() = runBlocking {
        val lesson = JSONObject().put("id", "l1").put("title", "مقدمة").put("durationSeconds", 75)
        // Both courses share one 75-second lesson; only the paid course has a price and currency.
        standIn.server.area("courses").put("free", JSONObject().put("title", "إكسل").put("price", 0).put("lessons", JSONArray().put(lesson)))
            .put("paid", JSONObject().put("title", "محاسبة").put("price", 100).put("currency", "SAR").put("lessons", JSONArray().put(lesson)))
        // The number is stored with a plus sign and spaces, and the redirect asserted below holds
        // only its digits.
        standIn.server.area("courseSettings").put("whatsAppNumber", "+966 500 000 003")
        standIn.server.area("courseCodes").put("GIFT-1", JSONObject().put("courseId", "paid"))
        // Signing up comes after seeding, so the areas are already in place.
        standIn.signUp("learner@acme.example")
        val api = CoursesApi(AppGraph(standIn.context))
        // An empty path fetches the catalogue, which also carries the paymentOptions used by the
        // purchase.
        val catalogue = api.get("")
        assertEquals(setOf("free", "paid"), objects(catalogue.getJSONArray("courses")).map { it.getString("id") }.toSet())

        val detail = mutableStateOf<CourseDetail?>(null)
        val error = mutableStateOf<String?>(null)
        EnrollCourse(api, "free").invoke()
        reloadCourseDetail(api, "free", detail, error)
        assertTrue(detail.value!!.card.enrolled && detail.value!!.lessons.single().playable)
        // Direct enrolment in a priced course fails.
        assertTrue(runCatching { EnrollCourse(api, "paid").invoke() }.isFailure)

        var redirect: String? = null
        val options = mutableStateOf<JSONObject?>(catalogue.getJSONObject("paymentOptions"))
        reloadCourseDetail(api, "paid", detail, error)
        // The transaction reference is given with surrounding spaces. The redirect callback
        // captures the URL the purchase asks to open.
        submitPurchase(mutableStateOf(false), api, detail.value!!.card, mutableStateOf("whatsapp"), mutableStateOf(" TX-9 "), mutableStateOf(""), { redirect = it }, options, error)
        assertTrue(redirect!!.startsWith("https://wa.me/966500000003?text="))
        reloadCourseDetail(api, "paid", detail, error)
        assertTrue(detail.value!!.pending != null)
        // The call returns null here, and after a reload the detail has no pending order.
        assertNull(CancelPendingOrder(api, detail.value!!).invoke())
        reloadCourseDetail(api, "paid", detail, error)
        assertNull(detail.value!!.pending)

        val code = mutableStateOf("GIFT-1")
        submitRedeem(mutableStateOf(false), api, code, {}, error)
        assertNull(error.value)
        reloadCourseDetail(api, "paid", detail, error)
        assertTrue(detail.value!!.card.enrolled)
        // The code field is set again before the second attempt, which gets the already-used
        // message.
        code.value = "GIFT-1"
        submitRedeem(mutableStateOf(false), api, code, {}, error)
        assertEquals("استُخدم هذا الرمز من قبل.", error.value)
        assertFalse(detail.value!!.lessons.isEmpty())
    }
}
