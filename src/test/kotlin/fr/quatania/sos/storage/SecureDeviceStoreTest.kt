/*
 * Checks that values written through one SecureDeviceStore are read back by a new instance, while
 * the underlying "sos_device_store" preferences hold neither the plain key names nor the plain
 * values.
 */
package fr.quatania.sos.storage

import android.content.Context
import fr.quatania.sos.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SecureDeviceStoreTest {
    @Test
    fun valuesWrittenByOneStoreAreReadByTheNextAndNotStoredInPlainText() {
        val context = RuntimeEnvironment.getApplication()
        SecureDeviceStore(context).apply {
            mobileToken = "token-secret-42"
            activeEscortId = "escort-7"
            escortCheckDueAt = 1_234_567L
        }

        // A second instance on the same context can only see the values through what the first one
        // persisted.
        val reopened = SecureDeviceStore(context)
        assertEquals("token-secret-42", reopened.mobileToken)
        assertEquals("escort-7", reopened.activeEscortId)
        assertEquals(1_234_567L, reopened.escortCheckDueAt)

        val raw = context.getSharedPreferences("sos_device_store", Context.MODE_PRIVATE).all
        assertTrue(raw.isNotEmpty())
        // The file is not empty, yet no stored key contains the property names and no stored value
        // contains the written text.
        assertFalse(raw.keys.any { it.contains("mobile_token") || it.contains("active_escort_id") })
        assertFalse(raw.values.any { it.toString().contains("token-secret-42") || it.toString().contains("escort-7") })
    }
}
