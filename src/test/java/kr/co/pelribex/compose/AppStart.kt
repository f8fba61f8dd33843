package kr.co.pelribex.compose

import android.os.Looper
import android.view.View
import java.time.Duration
import kr.co.pelribex.compose.fcm.FcmMessagingService
import kr.co.pelribex.compose.utils.AppPref
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, where Robolectric is its host: launches it as a launcher does and prints
 * what the screen shows. What the host and the page would do, on request: -Dtoken=… hands
 * FcmMessagingService a new push token, -Dmessage=… is the page's call of android.setMessage.
 * Not a test (the plain test run leaves it out): mvn -q test -Dtest=AppStart
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        launch()
        println("splash WebView: " + shadowOf(fragment.binding.splashView).lastLoadedUrl)
        println("main WebView: " + lastUrl())
        System.getProperty("token")?.let {
            Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken(it)
        }
        System.getProperty("message")?.let {
            bridge().setMessage(it)
            idleUntil { fragment.viewModel.fcmTokenSaveLiveData.value != null }
            println("server answer: " + fragment.viewModel.fcmTokenSaveLiveData.value)
            println("AppPref.tokenReg: " + AppPref.tokenReg)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        println("splash gone after 4 s: " + (fragment.binding.splashView.visibility == View.GONE))
    }
}
