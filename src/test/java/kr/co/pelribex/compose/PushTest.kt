/*
 * Covers the push path. FcmMessagingService stores new tokens and turns data messages into
 * notifications. MainActivity loads a notification's click_action on resume. A user JSON from the
 * page is registered with the push server until the server answers E000. Each access of service
 * builds a fresh service through Robolectric, and the server is a MockWebServer on the port where
 * the app's requests are expected.
 */
package kr.co.pelribex.compose

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import kr.co.pelribex.compose.fcm.FcmMessagingService
import kr.co.pelribex.compose.utils.AppPref
import kr.co.pelribex.compose.view.MainActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    private val service get() = Robolectric.buildService(FcmMessagingService::class.java).create().get()
    private val notifications
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Builds the message from string pairs; keys starting with gcm.n. form the notification part
     * of the payload.
     */
    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })

    @Test
    fun newTokenIsStoredAndAFailedFetchChangesNothing() {
        service.onNewToken("tok-1")
        assertEquals("tok-1", AppPref.pushToken)
        AppPref.tokenReg = true
        launch()
        // The token fetch may fail or time out here, and runCatching ignores that; neither the
        // stored token nor tokenReg may change.
        runCatching { Tasks.await(FirebaseMessaging.getInstance().token, 5, TimeUnit.SECONDS) }
        idle()
        assertEquals("tok-1", AppPref.pushToken)
        assertTrue(AppPref.tokenReg)
    }

    @Test
    fun dataMessageBecomesNotificationThatOpensClickAction() {
        // A data message yields exactly one notification on the app's channel, with the custom big
        // view and a content intent that opens MainActivity with the click_action extra.
        service.onMessageReceived(message("title" to "Order", "message" to "Ready", "click_action" to "https://a/1"))
        val notification = notifications.single()
        assertEquals(app.getString(R.string.firebase_notification_channel_id), notification.channelId)
        assertEquals("Order", notification.extras.getString("android.title"))
        assertEquals(R.layout.view_custom_notification, notification.bigContentView.layoutId)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("https://a/1", opened.getStringExtra("click_action"))

        // gcm.n.e "1" marks a notification payload, whose title and body replace the data title
        // and message.
        service.onMessageReceived(message("title" to "Order", "gcm.n.e" to "1", "gcm.n.title" to "Sale", "gcm.n.body" to "Today"))
        val overridden = notifications.last()
        assertEquals("Sale", overridden.extras.getString("android.title"))
        assertEquals("Today", overridden.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun messageWithoutDataPostsNothing() {
        // Notification keys alone, with no data fields, post nothing.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Sale"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun clickActionIsLoadedOnResumeThenCleared() {
        fun open(url: String) = Intent(app, MainActivity::class.java).putExtra("click_action", url)
        // The URL is loaded at launch and the stored actionUrl is reset to "".
        launch(open("https://order.shop.example:446/app/a"))
        assertEquals("https://order.shop.example:446/app/a", lastUrl())
        assertEquals("", AppPref.actionUrl)

        controller.pause().newIntent(open("https://order.shop.example:446/app/b"))
        // An intent with an empty click_action leaves the stored "/app/b" in place; resume then
        // loads it and clears it.
        controller.newIntent(open(""))
        assertEquals("https://order.shop.example:446/app/b", AppPref.actionUrl)
        controller.resume()
        assertEquals("https://order.shop.example:446/app/b", lastUrl())
        assertEquals("", AppPref.actionUrl)
    }

    @Test
    fun pageUserIsRegisteredWithTheServerUntilE000() {
        val server = MockWebServer()
        // Fixed port 8089; the finally shuts it down even when an assertion fails.
        server.start(8089)
        try {
            AppPref.pushToken = "tok-1"
            launch()
            server.enqueue(MockResponse().setBody("""{"result_code":"E001","message":"missing id"}"""))
            bridge().setMessage("""{"id":"u1","name":"Kim"}""")
            // The answer comes back on another thread, so the loop waits up to 5 s for the
            // LiveData to be set.
            idleUntil { fragment.viewModel.fcmTokenSaveLiveData.value != null }
            val sent = JSONObject(server.takeRequest().body.readUtf8())
            // The body combines the stored token, the AppPref defaults and the page's id and name.
            assertEquals(listOf("tok-1", "compose", "", "u1", "Kim", "AOS"),
                listOf("token", "program", "comid", "id", "uname", "gu").map { sent.getString(it) })
            // E001 leaves tokenReg false, so the next setMessage registers again.
            assertFalse(AppPref.tokenReg)

            server.enqueue(MockResponse().setBody("""{"result_code":"E000","message":"ok"}"""))
            bridge().setMessage("""{"id":"u1","name":"Kim"}""")
            idleUntil { AppPref.tokenReg }
            assertTrue(AppPref.tokenReg)

            bridge().setMessage("""{"id":"u1","name":"Kim"}""")
            idle()
            // Consumes the E000 request; the 500 ms wait then proves the third call sent nothing
            // once tokenReg was true.
            server.takeRequest()
            assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        } finally {
            server.shutdown()
        }
    }
}
