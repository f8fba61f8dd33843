/*
 * Drives the page's JavaScript bridge objects and device callbacks in a launched app, then checks
 * the window, dialogs, toasts, started activities and main WebView URL. The @Before turns both
 * location providers on because the app checks that both are on before it observes location.
 * Location fixes, sensor events and contact picks are fed in through Robolectric shadows. idle and
 * idleUntil run the main looper so that queued or cross-thread work has finished before each
 * assertion.
 */
package kr.co.pelribex.compose

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.widget.TextView
import kr.co.pelribex.compose.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

class BridgeTest : AppTest() {

    /**
     * The manager is fetched again on each use, so every shadowOf call reaches the same device
     * state.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The device's location settings: both providers on. */
    @Before
    fun enableProviders() {
        // This runs before launch, so the app's first location check already sees both providers
        // on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * Idles after the call so that any work the call queued on the main looper has run before the
     * asserts.
     */
    private fun setMessage(arg: String) {
        bridge().setMessage(arg)
        idle()
    }

    private fun assertFixReachesPage() {
        // 37.5 and 127.25 are exact doubles, so their strings are "37.5" and "127.25", which the
        // page receives joined by a comma with the suffix NEW_GPS_CR.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5
            longitude = 127.25
        })
        // The !! relies on the start URL already being loaded; the loop waits up to 5 s for the
        // fix to pass through the LiveData.
        idleUntil { lastUrl()!!.startsWith("javascript:setLocation") }
        assertEquals("javascript:setLocation('37.5,127.25,NEW_GPS_CR')", lastUrl())
    }

    @Test
    fun brightnessIsKeptOverResumeUntilLightOff() {
        launch()
        setMessage("lighton")
        // Brightness 1f must survive a pause and resume; "lightoff" must give a negative value,
        // meaning no override.
        controller.pause().resume()
        assertEquals(1f, activity.window.attributes.screenBrightness)
        setMessage("lightoff")
        assertTrue(activity.window.attributes.screenBrightness < 0)
    }

    @Test
    fun locationFixReachesPage() {
        // The permission is granted before launch, so "location" can start observing without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        setMessage("location")
        assertFixReachesPage()
    }

    @Test
    fun gpsOffAndNoPermissionGiveDialogs() {
        launch()
        setMessage("location")
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(settings).message.startsWith("위치 정보 권한이 거부되었습니다."))
        // Clears earlier starts so that nextStartedActivity is the one the neutral button
        // launched.
        shadowOf(activity).clearNextStartedActivities()
        settings.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        setMessage("location")
        val gps = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertTrue(gps!!.text.startsWith("환경설정 > 위치 및 보안 > GPS"))
    }

    @Test
    fun grantedStartPermissionsRunLocationJob() {
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Grants every permission the start request asked for and answers with GRANTED codes; the
        // location job must then deliver a fix unprompted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertFixReachesPage()
    }

    @Test
    fun refusedStartPermissionShowsToast() {
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Every permission is denied, which must end in the toast asking the user to retry after
        // changing settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("위치정보 권한이 필요합니다.\n설정 후 재시도 하시기 바랍니다.", ShadowToast.getTextOfLatestToast())
    }

    /** The device's contacts provider, the host's part: one phone entry, id 7. */
    class Contacts : ContentProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                val row = mapOf(Phone.DISPLAY_NAME to "Kim", Phone.NUMBER to "010-1234")
                // Only the exact selection "_id=7" yields a row; its values follow the
                // projection's order, and a column not in the map gives null.
                if (selection == "${Phone._ID}=7") addRow(projection!!.map { row[it] })
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun pickedContactReachesPageCallback() {
        // Registered under the contacts authority, so the app's queries by picked URI reach this
        // class.
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        launch()
        val giftting = shadowOf(webView).getJavascriptInterface("gifttingJsHandler") as MainFragment.Wincube
        giftting.giftShopProfileSelectForSend("cb")
        idle()
        // Without READ_CONTACTS, the first call only requests it; after the grant, the second call
        // starts ACTION_PICK.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        giftting.giftShopProfileSelectForSend("cb")
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The result URI ends in id 7, which matches the provider's selection, and callback "cb"
        // receives the number first and then the name.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")))
        assertEquals("javascript: cb(\"010-1234\", \"Kim\");", lastUrl())
    }

    @Test
    fun strongShakeCallsPageOnceIn500ms() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        launch()
        fun shake(g: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f)).build())
        shake(2.5f)
        assertTrue(lastUrl()!!.startsWith("https://"))
        shake(3f)
        assertEquals("javascript:shake_motion()", lastUrl())
        // Loaded as a marker, so any further page call would replace it.
        webView.loadUrl("about:blank")
        shake(3f)
        assertEquals("about:blank", lastUrl())
    }
}
