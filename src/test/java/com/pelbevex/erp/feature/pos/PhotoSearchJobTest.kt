/*
 * Runs one shared scenario on two screens. searchByPhoto composes the given screen in a fresh
 * Robolectric activity, clicks the photo search button, answers the picker intent with a blank PNG
 * file and waits for the no-match result. ML Kit is initialised and a product is saved before the
 * screen opens. Each activity built is kept in a list and torn down after the test.
 */
package com.pelbevex.erp.feature.pos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.products.ProductsScreen
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The photo button of the point of sale and of the products page picks a gallery image and runs it through the
 * on-device product search. The labeling model is a stand-in that finds nothing and the barcode reader finds no code in a
 * blank picture, so the search ends in its "no matching item" branch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhotoSearchJobTest {
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    /**
     * Tears each activity down in pause, stop, destroy order.
     */
    @After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }

    /**
     * Order 0 makes ApplySnapshotWrites the outer rule around Compose.
     */
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val tenant = "tenant-photo"
    private val user = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), emptyList(), tenant, false, true)

    private fun searchByPhoto(screen: @Composable () -> Unit) {
        MlKitContext.initializeIfNeeded(context) // what the manifest's MlKitInitProvider does when the app starts on a device
        // Saves one product, so the screen has an item the photo could have matched.
        runBlocking { graph.nativeSyncRepository.saveProduct(tenant, Product("R-1", "أرز", "Rice", "كيس", "", "", 20.0, 40.0, 35.0, 10.0, "6281000000042", false)) }
        // A blank 16 × 16 bitmap, written as PNG to the cache directory, gives the picker result a
        // real file.
        val photo = File(context.cacheDir, "shelf.png").apply {
            outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
        activity.setContent { screen() }
        // The search field's hint appearing shows that the screen has composed before the photo
        // button is clicked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ابحث بالاسم", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("البحث بالصورة").performClick()
        // Robolectric records the picker launch instead of opening a gallery; the result is
        // delivered by hand below.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Returns RESULT_OK with the file URI for the same intent the screen started, as a gallery
        // app would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits up to 15 seconds for the no-match message, then checks the longer explanation
        // beside it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("لم يُعثر على صنف مطابق للصورة.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("لم أستطع التعرف على المنتج", substring = true).assertExists()
    }

    @Test
    fun job34_pointOfSaleSearchesAGalleryPhoto() = searchByPhoto { PointOfSaleScreen(graph, user, {}, {}, {}, {}, {}) }

    @Test
    fun job34_productsPageSearchesAGalleryPhoto() = searchByPhoto { ProductsScreen(graph, user, {}) }
}
