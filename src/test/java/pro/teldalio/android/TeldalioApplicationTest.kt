package pro.teldalio.android

import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TeldalioApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()

    private fun created(name: String) =
        (TeldalioApplication::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(app) as Lazy<*>)
            .isInitialized()

    @Test
    fun startCreatesCallsAndPush() {
        assertTrue(created("calls") && created("push"))
        // CallController's start registered its self-managed phone account.
        assertNotNull(app.getSystemService(TelecomManager::class.java).getPhoneAccount(app.calls.handle))
    }
}
