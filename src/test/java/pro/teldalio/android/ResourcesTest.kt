/*
 * Checks, in Robolectric under a plain Application, that the app's compiled resource table answers
 * the ids from R. It checks entry names, the app name string, that the theme can be applied, and
 * that two drawables decode as bitmaps.
 */
package pro.teldalio.android

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Swapping in a plain Application keeps TeldalioApplication's startup out of the test, so only
 * resource lookup is exercised.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val res = ApplicationProvider.getApplicationContext<Application>().resources

    @Test
    fun tableResolvesTheIdsThatRJavaGives() {
        assertNotNull(res.getDrawable(R.drawable.ic_notification, null))
        assertEquals("ic_notification", res.getResourceEntryName(R.drawable.ic_notification))
        assertEquals("Theme_Teldalio", res.getResourceEntryName(R.style.Theme_Teldalio))
        res.newTheme().applyStyle(R.style.Theme_Teldalio, true)
        assertEquals("Teldalio", res.getString(R.string.app_name))
        // ChromeBlur and ChatWallpaper decode these as bitmaps.
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.chrome_blur_mask_ramp))
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.wallpaper_vector_dark_3))
    }
}
