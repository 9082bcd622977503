/*
 * Runs the product editor's save lambda directly against a real AppGraph, with plain state holders
 * standing in for the screen's state. It then checks both the state the lambda updates and the
 * repository's cached snapshot.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The product editor's save, as ProductsScreen runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductSaveJobTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val tenant = "tenant-products"

    @Test
    fun savedProductIsListedAndTheEditorCloses() = runBlocking {
        val oil = Product("O-1", "زيت", "Oil", "علبة", "مواد غذائية", "", 12.0, 18.0, 16.0, 0.0, "6281000000042", false)
        // The list state starts from the tenant's cached snapshot, as the screen holds it.
        val snapshot = mutableStateOf(graph.nativeSyncRepository.cachedSnapshot(tenant))
        val message = mutableStateOf("")
        // creating starts true as for a new-product editor; after the save it must be false and
        // editing null.
        val creating = mutableStateOf(true)
        val editing = mutableStateOf<Product?>(null)
        val save = ProductsScreenSaveProductLambda(graph, tenant, oil, oil, snapshot, context, message, mutableStateOf(false), mutableIntStateOf(0), creating, editing)
        // invoke is an extension on CoroutineScope declared in the lambda class, so run puts the
        // class in scope and the runBlocking scope is the receiver.
        save.run { this@runBlocking.invoke() }
        assertEquals("زيت", snapshot.value.products.single { it.code == "O-1" }.arabicName)
        assertFalse(creating.value)
        assertNull(editing.value)
        // Editing the same code updates the one product.
        ProductsScreenSaveProductLambda(graph, tenant, oil.copy(retailPrice = 19.5), oil, snapshot, context, message, mutableStateOf(false), mutableIntStateOf(0), creating, editing)
            .run { this@runBlocking.invoke() }
        // The value is read from the cache rather than the state, and single fails if the edit
        // added a second O-1.
        assertEquals(19.5, graph.nativeSyncRepository.cachedSnapshot(tenant).products.single { it.code == "O-1" }.retailPrice, 1e-9)
    }
}
