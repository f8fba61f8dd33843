/*
 * Launches from the launcher intent and checks the start. The splash WebView shows the asset page,
 * and the main WebView gets the order site with brand, OS and version name. The four permissions
 * are requested together at start. The splash is hidden within four seconds of main-looper time.
 */
package kr.co.pelribex.compose

import android.Manifest
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun launcherStartShowsSplashThenOrderSite() {
        launch()
        val versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals("file:///android_asset/main.html", shadowOf(fragment.binding.splashView).lastLoadedUrl)
        assertEquals("https://order.shop.example:446/?Brand=compose&Os=AOS&Ver=$versionName", lastUrl())
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        assertEquals(View.VISIBLE, fragment.binding.splashView.visibility)
        // Advances the looper clock by 4 s so the delayed hiding of the splash runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.GONE, fragment.binding.splashView.visibility)
    }
}
