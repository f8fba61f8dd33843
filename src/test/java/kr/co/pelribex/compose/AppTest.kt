package kr.co.pelribex.compose

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import kr.co.pelribex.compose.ui.main.MainFragment
import kr.co.pelribex.compose.view.MainActivity
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Launches the app as a launcher does, under Robolectric, and reads what its WebViews were given.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.container) as MainFragment
    val webView get() = fragment.binding.webView

    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun lastUrl(): String? = shadowOf(webView).lastLoadedUrl

    /** The page's `android` object. */
    fun bridge() = shadowOf(webView).getJavascriptInterface("android") as MainFragment.WebBridge

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that comes back from other threads. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /** Robolectric makes a new Application for each test; these hold on to the one before. */
    @After
    fun stopApp() {
        stopKoin()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }
}
