/*
 * Checks how the main screen answers the back key, links from the page, and the page's alert and
 * confirm. Page loads are reported by calling the WebViewClient's onPageFinished directly. Back
 * presses go through the activity's OnBackPressedDispatcher, so the app's handler runs as it would
 * on a device.
 */
package kr.co.pelribex.compose

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.JsResult
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowToast

class NavigationTest : AppTest() {

    /**
     * All expected URLs are built on this host and port.
     */
    private val site = "https://order.shop.example:446"

    /** What the WebView engine reports when a page has loaded. */
    private fun pageFinished(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)

    /**
     * Idles so the toast or page load that the handler posted has run.
     */
    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun backOnMainPageAsksBeforeClosing() {
        launch()
        pageFinished("$site/app/aoMain?Brand=compose")
        back()
        assertEquals("한번 더 누르시면 종료됩니다..", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnOtherPagesNavigatesThePage() {
        launch()
        pageFinished("$site/giftting/list")
        back()
        assertEquals("javascript: goBack();", lastUrl())

        pageFinished("$site/app/view/aoOrder/list")
        back()
        assertEquals("$site//app/aoMain?Brand=compose", lastUrl())

        // Gives the WebView history, so the last case takes the goBack branch instead of closing.
        shadowOf(webView).setCanGoBack(true)
        pageFinished("$site/app/view/menu")
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun appLinksOpenTheirAppOrFallBack() {
        launch()
        // The device's apps, the host's part: a browser and one app link handler.
        shadowOf(app).checkActivities(true)
        for (scheme in listOf("https", "kakaolink")) {
            val component = ComponentName("com.example.$scheme", "Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        shadowOf(activity).clearNextStartedActivities()
        val client = shadowOf(webView).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(webView, "kakaolink://send?x=1"))
        assertEquals(Uri.parse("kakaolink://send?x=1"), shadowOf(activity).nextStartedActivity.data)

        assertFalse(client.shouldOverrideUrlLoading(webView, "hanaansim://pay"))
        assertEquals("<html><body></body></html>", shadowOf(webView).lastLoadData.data)

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        assertEquals("https://play.google.com/store/apps/details?id=com.example.scanner",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun pageAlertAndConfirmBecomeDialogs() {
        launch()
        val chrome = shadowOf(webView).webChromeClient
        fun answer(button: Int) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("compose", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            dialog.getButton(button).performClick()
            idle()
        }

        var confirmed = false
        assertTrue(chrome.onJsAlert(webView, site, "Saved", JsResult { confirmed = it.result }))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirmed)
        val confirm = JsResult { }
        assertTrue(chrome.onJsConfirm(webView, site, "Delete?", confirm))
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(Shadow.extract<ShadowJsResult>(confirm).wasCancelled())
    }
}
