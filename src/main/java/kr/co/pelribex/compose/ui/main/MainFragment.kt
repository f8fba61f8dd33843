/*
 * Hosts a WebView that runs a web ordering app and bridges it to the device, with a local splash
 * page laid over it that fades out after a fixed time. Page scripts call two JavaScript interfaces
 * to change screen brightness, register a push token, request a location (sent back through
 * setLocation) and pick a contact (sent back through a callback the page names). handleUri sends
 * non-web links to other apps, an accelerometer listener calls shake_motion on the page, and the
 * back button uses the last finished URL to choose between page back, history back and a
 * press-twice-to-exit rule. The location flow shares locationResult and isCancel between a
 * LiveData observer and a background wait, and the contact flow stores the callback name before
 * the picker result arrives.
 */
package kr.co.pelribex.compose.ui.main

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URISyntaxException
import kr.co.pelribex.compose.R
import kr.co.pelribex.compose.databinding.FragmentMainBinding
import kr.co.pelribex.compose.utils.AppPref
import kr.co.pelribex.compose.view.MainViewModel
import org.json.JSONException
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements SensorEventListener so that onResume and onPause can register and unregister the
 * fragment itself for accelerometer events.
 */
class MainFragment : Fragment(), SensorEventListener {

    companion object {
        fun newInstance() = MainFragment()
    }

    private val TAG = "MainFragment"

    val viewModel by viewModel<MainViewModel>()
    lateinit var binding: FragmentMainBinding
    /**
     * Set in onPageFinished and read by the back callback. It starts as an empty string, so every
     * contains check is false until the first page finishes loading.
     */
    var currentUrl: String? = ""

    /**
     * Shared by checkPermission, requestPermission and requestContactPermission, and
     * onRequestPermissionsResult acts only on this code.
     */
    private val PERMISSION_REQUEST_CODE = 100
    /**
     * Checked in one batch at startup. Any entry missing from the batch result stops the location
     * flow in onRequestPermissionsResult.
     */
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * Holds the activity window's attributes from onCreateView. setDisplayBrightness changes
     * screenBrightness on this object and assigns it back to the window.
     */
    var params: WindowManager.LayoutParams? = null
    /**
     * Split into two halves. The splash stays fully visible for 2000 ms, fades over the next 2000
     * ms, and is set to GONE at 4000 ms.
     */
    private val SPLASH_TIME_OUT: Long = 4000

    var sensorManager: SensorManager? = null
    var sensor: Sensor? = null

    /**
     * Time of the last accepted shake, in milliseconds, used for the 500 ms gap in
     * onSensorChanged.
     */
    var mShakeTime: Long = 0

    private lateinit var applicationViewModel: ApplicationViewModel

    // 위치정보 변수
    var locationManager: LocationManager? = null
    /**
     * Built by locationUpdates as "lat,lng,NEW_GPS_CR" and consumed by rxAsyncLocationData, which
     * sends it to the page and then clears it to null.
     */
    var locationResult: String? = null
    /**
     * Stop flag for the wait loop in rxAsyncLocationData. prepRequestLocationUpdate sets it to
     * false, and it becomes true when a location arrives or after 3 seconds.
     */
    var isCancel = false

    /**
     * Name of the page's JavaScript function. It is stored when the contact picker opens and
     * called by resultLauncher with the picked number and name.
     */
    private var giftshopProfileCallback = ""

    /**
     * Reapplied on every onResume, so a brightness set to full by the page survives pause and
     * resume.
     */
    var isBrightness:Boolean = false // 밝기유지값

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMainBinding.inflate(layoutInflater, container, false)

        // Scoped to this fragment. Its locationLiveData is the only source of positions for
        // locationUpdates.
        applicationViewModel = ViewModelProvider(this).get(ApplicationViewModel::class.java)

        // Obtained only here, yet onResume and onPause use sensorManager with !!, so they depend
        // on onCreateView having run first.
        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) // 가속도

        params = requireActivity().window.attributes

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission()
        }

        // Clients and JavaScript interfaces are installed before any page loads, so the first page
        // can already reach the bridges.
        initWebView()

        // A local asset page shown on top of the main WebView while the remote page loads
        // underneath.
        binding.splashView.loadUrl("file:///android_asset/main.html")
        val fadeOut = ObjectAnimator.ofFloat(binding.splashView, "alpha", 1f, 0f).apply {
            duration = SPLASH_TIME_OUT / 2
        }

        // loadUrl adds its parameters with "&", so this base URL must already contain "?".
        loadUrl("https://order.shop.example:446/?Brand=compose")

        // The first post starts the 2000 ms fade at the 2000 ms mark. The nested post then hides
        // the splash view 2000 ms later, at 4000 ms, when the fade has ended.
        Handler(Looper.getMainLooper()).postDelayed({
            fadeOut.start()
            Handler(Looper.getMainLooper()).postDelayed({
                binding.splashView.visibility = View.GONE
            }, SPLASH_TIME_OUT / 2)
        }, SPLASH_TIME_OUT / 2)  //  메인 화면 보여지는 시간


        return binding.root
    }


    override fun onResume() {
        super.onResume()

        // With isBrightness true, "lighton" sets full brightness. Otherwise "" falls into the last
        // branch of setDisplayBrightness, which resets brightness but leaves isBrightness
        // unchanged.
        if (isBrightness) setDisplayBrightness("lighton")
        else setDisplayBrightness("")

        // Paired with unregisterListener in onPause, so shake events reach the page only while the
        // fragment is resumed.
        sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL) //sensor delay 로 interval 을 줌

        // 파라미터가 있을경우 실행
        if (AppPref.actionUrl != "") {
            // A one-shot URL, loaded as given without the Os/Ver parameters. It is cleared right
            // after, so the next resume does not load it again.
            binding.webView.loadUrl(AppPref.actionUrl)

            AppPref.actionUrl = ""
        }

    }


    override fun onPause() {
        super.onPause()

        sensorManager!!.unregisterListener(this)
    }

    /**
     * Sets up the main WebView's link handling, native alert and confirm dialogs, cookies,
     * JavaScript and the two bridge objects exposed to page scripts.
     */
    fun initWebView() {
        binding.webView.apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // Writes cookies to storage after each page, so the web session persists if
                    // the process ends.
                    CookieManager.getInstance().flush()

                    // Records the finished page's URL, which the back callback matches against
                    // path fragments.
                    currentUrl = url!!
                }

                // Both overloads send the URL to handleUri. Returning true stops the WebView from
                // loading the URL itself.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return handleUri(view, url)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    return handleUri(view, request?.url.toString())
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // A native dialog replaces the browser alert. Returning true marks it as
                    // handled, and because the dialog cannot be cancelled, only OK resolves the
                    // page's waiting JsResult.
                    with(AlertDialog.Builder(ContextThemeWrapper(requireActivity(), R.style.Theme_AppCompat_Light_Dialog))) {
                        setTitle("compose")
                        setMessage(message)
                        setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                        setCancelable(false).create().show()
                    }
                    return true
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // OK confirms and Cancel cancels, so the page's confirm() returns true or
                    // false. The dialog cannot be dismissed any other way.
                    with(AlertDialog.Builder(ContextThemeWrapper(requireActivity(), R.style.Theme_AppCompat_Light_Dialog))) {
                        setTitle("compose")
                        setMessage(message)
                        setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                        setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                        setCancelable(false).create().show()
                    }
                    return true
                }
            }

            // Lets HTTPS pages load HTTP subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(binding.webView, true)
            }

            settings.apply {
                javaScriptEnabled = true
                // Keeps page text at 100% regardless of the system font size setting.
                textZoom = 100
            }

            // Page scripts reach these objects as window.android and window.gifttingJsHandler.
            // Only methods annotated with @JavascriptInterface are callable, and they run off the
            // main thread, so each one posts its work to the main looper.
            addJavascriptInterface(WebBridge(), "android")
            addJavascriptInterface(Wincube(), "gifttingJsHandler")
        }
    }

    /**
     * Appends the OS tag and the app's versionName. For example, a base of "...?Brand=compose"
     * becomes "...?Brand=compose&Os=AOS&Ver=<versionName>".
     */
    private fun loadUrl(url: String) {

        val schema = url + "&Os=AOS&Ver=" + requireActivity().packageManager.getPackageInfo(
            requireActivity().packageName,
            0
        ).versionName

        try {
            binding.webView.loadUrl(schema)
        } catch (e: Exception) {
            binding.webView.loadUrl(schema)
        }
    }


    /**
     * Returns true when it has taken over the link, so the WebView does not load it, and false
     * otherwise. http, https and javascript URLs, and null, always return false and load normally
     * in the WebView. Any other scheme is parsed as an intent URI and opened in an external app,
     * with fallbacks when no app can handle it.
     */
    fun handleUri(view: WebView?, url: String?): Boolean {

        if (url != null
            && !url.startsWith("http://")
            && !url.startsWith("https://")
            && !url.startsWith("javascript:")
        ) {
            var intent: Intent
            try {
                // An unparsable URI returns false, leaving the WebView to try the URL itself.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (ex: URISyntaxException) {
                return false
            }

            val uri = Uri.parse(intent.dataString)
            intent = Intent(Intent.ACTION_VIEW, uri)

            try {

                if (url.startsWith("ispmobile://")) {
                    // For this scheme, the hosting activity is finished before the external app is
                    // started.
                    requireActivity().finish()
                }

                // If view or its context is null, nothing starts, but true is still returned.
                view?.context?.startActivity(intent)

                return true
            } catch (ex: ActivityNotFoundException) {

                // If no app handles one of these listed schemes, the WebView shows an empty page
                // instead of an error page, and false is returned.
                if (url.startsWith("ispmobile://")
                    || intent.dataString!!.startsWith("hdcardappcardansimclick://")
                    || intent.dataString!!.startsWith("shinhan-sr-ansimclick://")
                    || intent.dataString!!.startsWith("mpocket.online.ansimclick://")
                    || intent.dataString!!.startsWith("lottesmartpay://")
                    || intent.dataString!!.startsWith("lotteappcard://")
                    || intent.dataString!!.startsWith("hanaansim://")
                ) {
                    view?.loadData("<html><body></body></html>", "text/html", "euc-kr")
                    return false
                } else if (intent.dataString!!.startsWith("droidxantivirusweb://")) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("market://search?q=net.nshc.droidxantivirus")
                    view?.context?.startActivity(i)

                    return true
                } else if (url.startsWith("intent://")) {

                    try {

                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        val packageName = intent.getPackage()

                        try {

                            startActivity(intent)
                        } catch (e: Exception) {
                            val marketLaunch = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            )
                            startActivity(marketLaunch)
                        }

                        return true
                    } catch (ex: URISyntaxException) {
                        return false
                    }

                }

                // Other unhandled schemes return false, and the WebView then attempts them itself.
                return false
            }
        }
        return false
    }

    lateinit var onBackPressedCallback: OnBackPressedCallback

    /**
     * Press-twice-to-exit state. The first press sets it, and mHandler clears it when message 1
     * arrives 2000 ms later, so a second press only exits within that window.
     */
    var finishFlag = false
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                finishFlag = false
            }
        }
    }

    /**
     * Registers a back callback that is enabled from the start, with this fragment as lifecycle
     * owner, so every back press while the fragment is started comes here instead of the
     * activity's default behavior.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                // Branches are checked in order on the last finished URL. Start, home and
                // phone-auth pages use press-twice-to-exit. For example, the first press shows a
                // toast and sets the flag, a second press within 2 s finishes the activity, and
                // after 2 s the handler resets the flag.
                if (currentUrl!!.contains("/app/aoMain") || currentUrl!!.contains("phoneAuth") || currentUrl!!.contains(
                        "aoStart"
                    )
                ) {

                    if (!finishFlag) {
                        Toast.makeText(
                            requireActivity(),
                            "한번 더 누르시면 종료됩니다..",
                            Toast.LENGTH_SHORT
                        ).show()

                        finishFlag = true

                        mHandler.sendEmptyMessageDelayed(1, 2 * 1000L)
                    } else {
                        requireActivity().finish()
                    }

                } else if (currentUrl!!.contains("giftting")) {

                    // On these pages, back is handled by the page's own goBack() script.
                    binding.webView.loadUrl("javascript: goBack();")

                } else if (currentUrl!!.contains("/app/view/aoOrder/list")) {

                    println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@")
                    // The order list page always returns to the home page, loaded directly without
                    // the Os/Ver parameters, instead of going back through history.
                    binding.webView.loadUrl("https://order.shop.example:446//app/aoMain?Brand=compose")
                    finishFlag = false

                } else {
                    // Any other page goes back in WebView history when it can. With no history
                    // left, it falls back to press-twice-to-exit.
                    if (binding.webView.canGoBack() && !currentUrl!!.contains("/app/aoMain")) {
                        binding.webView.goBack()

                        finishFlag = false
                    } else {

                        if (!finishFlag) {
                            Toast.makeText(
                                requireActivity(),
                                "한번 더 누르시면 종료됩니다.",
                                Toast.LENGTH_SHORT
                            ).show()

                            finishFlag = true

                            mHandler.sendEmptyMessageDelayed(1, 2 * 1000L)
                        } else {
                            requireActivity().finish()
                        }
                    }
                }
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onDetach() {
        super.onDetach()

        // Detaches the back callback from the activity's dispatcher when the fragment leaves it.
        onBackPressedCallback.remove()
    }


    /**
     * "lighton" sets full brightness and records it. "lightoff" resets brightness and clears the
     * flag. Any other value resets brightness without touching the flag, which is what onResume
     * relies on when it passes "". The changed attributes only take effect once they are assigned
     * back to the window.
     */
    fun setDisplayBrightness(light: String?) {
        if (light == "lighton") {
            isBrightness = true
            params?.screenBrightness = 1.0f
        } else if (light == "lightoff") {
            isBrightness = false
            params?.screenBrightness = -0.003921569f
        } else {
            params?.screenBrightness = -0.003921569f
        }
        requireActivity().runOnUiThread { requireActivity().window.attributes = params }
    }


    /**
     * Runs only while AppPref.tokenReg is false. It sends the stored push token and user fields
     * through the view model, then watches the result. Code "E000" sets tokenReg, so later calls
     * skip registration. Any exception is swallowed.
     */
    fun sendFcmToken() {
        try {
            if (!AppPref.tokenReg) {

                val fcmRequest = JsonObject()
                fcmRequest.addProperty("token", AppPref.pushToken)
                fcmRequest.addProperty("program", AppPref.program)
                fcmRequest.addProperty("comid", AppPref.comid)
                fcmRequest.addProperty("id", AppPref.userId)
                fcmRequest.addProperty("uname", AppPref.userName)
                fcmRequest.addProperty("gu", AppPref.gu)

                viewModel.fcmTokenSave(fcmRequest)
                viewModel.fcmTokenSaveLiveData.observe(this) {
                    if (it != null) {
                        if (it.result_code == "E000") {
                            AppPref.tokenReg = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }


    private fun locationUpdates() {
        // Each new position is turned into a string; for example, latitude 37.5 and longitude
        // 127.0 give "37.5,127.0,NEW_GPS_CR". Because isCancel is set to true before
        // rxAsyncLocationData runs, its wait loop ends at once and the result is sent straight
        // away.
        applicationViewModel.locationLiveData.observe(this) {
            locationResult = "${it.latitude},${it.longitude}"
            locationResult = "${locationResult},NEW_GPS_CR"
            isCancel = true
            rxAsyncLocationData()
        }
    }

    /**
     * Collects only the permissions not yet granted and requests them in one call through the
     * fragment, so the result reaches onRequestPermissionsResult. When all are granted, nothing is
     * requested.
     */
    fun checkPermission() {
        val permissionList = mutableListOf<String>()

        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionList.add(permission)
            }
        }

        if (permissionList.isNotEmpty()) {
            requestPermissions(
                permissionList.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Location is requested only when fine location is granted and both the GPS and network
     * providers are enabled. Each failed check shows a dialog pointing to the matching settings
     * screen, and the page gets no setLocation call in that case. Otherwise isCancel is reset and
     * observation starts.
     */
    fun prepRequestLocationUpdate() {
        // check permission
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            android.app.AlertDialog.Builder(requireActivity())
                .setTitle("알림")
                .setMessage("위치 정보 권한이 거부되었습니다.\n설정에서 해당 권한을 직접 허용하셔야 합니다.")
                .setNeutralButton("설정") { _, _ ->

                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:" + requireActivity().packageName)
                        startActivity(this)
                    }
                }
                .setPositiveButton("확인") { _, _ ->
                }
                .setCancelable(false).create().show()
        } else {
            // permission granted
            locationManager =
                requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager?

            if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder(requireActivity())
                    .setTitle("GPS 활성화")
                    .setMessage("환경설정 > 위치 및 보안 > GPS위성 사용을 활성화 후 재시도 해주십시오.")
                    .setPositiveButton(
                        "위치 및 보안 화면으로"
                    ) { dialog, which ->
                        val gpsOptionsIntent =
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(gpsOptionsIntent)
                    }
                    .setNegativeButton(
                        "취소"
                    ) { dialog, which -> }
                    .show()
            } else if (!locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder(requireActivity())
                    .setTitle("모바일 데이터 활성화")
                    .setMessage("환경설정 > 연결 > 데이터 사용 > 모바일 데이터 사용을 활성화 후 재시도 해주십시오.")
                    .setPositiveButton(
                        "데이터 연결 화면으로",
                        DialogInterface.OnClickListener { dialog, which ->
                            val wirelessIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                            startActivity(wirelessIntent)
                        })
                    .setNegativeButton(
                        "취소"
                    ) { dialog, which -> }
                    .show()
            } else {
                isCancel = false
                locationUpdates()
            }
        }
    }

    /**
     * When notification permission is missing, shows a dialog that can open the app's settings
     * screen. It does not request the permission and does nothing when it is granted.
     */
    fun requestNotification() {
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            android.app.AlertDialog.Builder(requireActivity())
                .setTitle("알림")
                .setMessage("알림 권한이 거부되었습니다.\n설정에서 해당 권한을 직접 허용하셔야 합니다.")
                .setNeutralButton("설정") { _, _ ->
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:" + requireActivity().packageName)
                        startActivity(this)
                    }
                }
                .setPositiveButton("확인") { _, _ ->
                }
                .setCancelable(false).create().show()
        }
    }


    /**
     * Requests through the activity rather than the fragment, using the same request code.
     */
    fun requestPermission(permission: String) {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(permission),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Only a batch in which every permission was granted starts the location flow. One denial
     * shows a toast and stops. For example, the startup batch of four with contacts denied shows
     * the toast and requests no location. An empty result, such as an interrupted request, does
     * nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty()) {
                for (index in permissions.indices) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(
                            requireActivity(),
                            "위치정보 권한이 필요합니다.\n설정 후 재시도 하시기 바랍니다.",
                            Toast.LENGTH_SHORT
                        ).show()

                        return
                    }
                }

                prepRequestLocationUpdate()
            }
        }
    }


    /**
     * Bridge exposed as window.android. setMessage picks an action from the text it receives: an
     * argument starting with "light" goes to setDisplayBrightness, a JSON object with id and name
     * stores the user and registers the token, and anything else, including malformed JSON, starts
     * a location request.
     */
    inner class WebBridge {
        @JavascriptInterface
        fun setMessage(arg: String) {

            val handler = Handler(Looper.getMainLooper())
            handler.post {
                // 메인 스레드에서 실행해야 해당 기능이 동작함

                if (arg.startsWith("light")) {
                    setDisplayBrightness(arg)
                } else if (checkPushData(arg)) {
                    sendFcmToken()
                } else {
                    prepRequestLocationUpdate()
                }
            }
        }

        /**
         * Stores name and id in AppPref as a side effect before returning true. For example,
         * {"id":"a","name":"b"} returns true, while non-JSON text or an object missing either key
         * returns false.
         */
        private fun checkPushData(arg: String): Boolean {
            return try {
                val jsonObject = JSONObject(arg)

                if (jsonObject.has("id") && jsonObject.has("name")) {

                    AppPref.userName = jsonObject.getString("name")
                    AppPref.userId = jsonObject.getString("id")

                    true
                } else {
                    false
                }
            } catch (err: JSONException) {
                false
            }
        }
    }


    /**
     * On an io thread, spins until isCancel is true or 3 seconds have passed since the call. Then,
     * on the main thread, it passes locationResult to the page's setLocation, or '' when it is
     * null, clears the result, and removes the location observers, so each request delivers one
     * position.
     */
    private fun rxAsyncLocationData() {

        val start = System.currentTimeMillis()

        Observable.fromCallable {

            try {

                while (!isCancel) {
                    val end = System.currentTimeMillis()
                    val secDiffTime = (end - start) / 1000.0
                    if (3.0 <= secDiffTime) {
                        isCancel = true
                    }
                }
            } catch (e: Exception) {
                Log.e("rxAsyncLocationData", e.toString())
            }

        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (locationResult == null) {
                    binding.webView.loadUrl("javascript:setLocation('')")
                } else {
                    binding.webView.loadUrl("javascript:setLocation('" + locationResult + "')")
                    locationResult = null
                }

                applicationViewModel.locationLiveData.removeObservers(this)
            }
    }

    // 쉐이크 이벤트 구현 부분
    override fun onSensorChanged(event: SensorEvent?) {
        // Each axis is divided by standard gravity, so a device at rest reading (0, 0, 9.81) gives
        // gForce of about 1.0. The 2.7 threshold therefore needs a combined acceleration of about
        // 26.5 m/s².
        if (event!!.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val ax = event.values[0]
            val ay = event.values[1]
            val az = event.values[2]

            val gX = ax / SensorManager.GRAVITY_EARTH
            val gY = ay / SensorManager.GRAVITY_EARTH
            val gZ = az / SensorManager.GRAVITY_EARTH

            // gForce will be close to 1 when there is no movement.
            val gForce = Math.sqrt((gX * gX + gY * gY + gZ * gZ).toDouble())
                .toFloat() // 현재축에서 받은 힘을 하나의 힘으로 계산해줌
            if (gForce > 2.7f) {
                val now = System.currentTimeMillis()
                // ignore shake events too close to each other (500ms)
                if (mShakeTime + 500 > now) {
                    return
                }
                mShakeTime = now
                binding.webView.loadUrl("javascript:shake_motion()") //  javascript call;
            }
        }
    }

    /**
     * Accuracy changes are ignored, since only the magnitude of each reading is used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }


    /**
     * Does nothing when contacts access is granted. When the system says a rationale should be
     * shown, a dialog points to app settings; otherwise the permission is requested through the
     * activity. The page must call the picker again after access is granted.
     */
    fun requestContactPermission() {
        if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            val permissionList = mutableListOf<String>()
            permissionList.add(Manifest.permission.READ_CONTACTS)

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.READ_CONTACTS
                )) {

                android.app.AlertDialog.Builder(requireActivity())
                    .setTitle("알림")
                    .setMessage("연락처(주소록) 정보 접근 권한이 거부되었습니다.\n\n설정에서 연락처(주소록) 정보 권한을 직접 허용하셔야 합니다.")
                    .setNeutralButton("설정") { _, _ ->
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:" + requireActivity().packageName)
                            startActivity(this)
                        }
                    }
                    .setPositiveButton("확인") { _, _ -> }
                    .setCancelable(false).create().show()
            } else {
                ActivityCompat.requestPermissions(requireActivity(), permissionList.toTypedArray(), PERMISSION_REQUEST_CODE)
            }
        }
    }

    /**
     * Bridge exposed as window.gifttingJsHandler. With contacts permission granted, it opens a
     * phone-number picker on the main thread; otherwise it only asks for the permission.
     */
    inner class Wincube {
        @JavascriptInterface
        fun giftShopProfileSelectForSend(callback: String) {

            val handler = Handler(Looper.getMainLooper())
            handler.post {

                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                    val intent = Intent(Intent.ACTION_PICK)
                    intent.data = ContactsContract.CommonDataKinds.Phone.CONTENT_URI

                    // 삼성폰 예외처리
                    try { // 정상적으로 삼성폰 연락처로 가져오기 위해서 삼성 패키지 Pick 지정
                        // getPackageInfo throws NameNotFoundException when this contacts package
                        // is absent, so setPackage runs only on devices that have it. Elsewhere,
                        // the system resolves ACTION_PICK to any matching app.
                        requireActivity().packageManager.getPackageInfo("com.samsung.android.contacts", 0)
                        intent.setPackage("com.samsung.android.contacts")
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e(" error : ", e.toString())
                    }

                    // startActivityForResult대신 resultLauncher.launch 사용
                    resultLauncher.launch(intent)

                    // Assigned in the same main-thread task that launches the picker, before any
                    // result can be delivered to resultLauncher.
                    giftshopProfileCallback = callback

                } else {
                    requestContactPermission()
                }
            }
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is being
     * constructed, before it is started. On RESULT_OK, it takes the last path segment of the
     * picked phone URI as the row id, queries name and number for that id, and passes them to the
     * stored callback. Any other result code does nothing.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data  // 결과를 수신하는 변수

            var cursor: Cursor? = null

            // ContentProvider 주요 컬럼
            val contactUri: Uri? = data?.data // 선택한 연락처의 Uri
            val lastPathSegment = Uri.parse(contactUri.toString()).lastPathSegment // id값 구하기 위해서

            val contentResolver = context?.contentResolver

            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )

            // 연락처 중에서 해당 id만 필터로 걸기
            val selection = ContactsContract.CommonDataKinds.Phone._ID + "=" + lastPathSegment

            // 실제 쿼리 실행하는 부분
            cursor = contentResolver?.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                null,
                null
            )

            if (cursor != null) {
                cursor.moveToFirst()  // 첫번째 레코드로 이동
                val nameColumn = cursor.getColumnIndex(projection[0])  // 이름(DISPLAY_NAME) 컬럼 인덱스 가져옴
                val numberColumn = cursor.getColumnIndex(projection[1])  // 번호(NUMBER)  컬럼 인덱스 가져옴
                val name = cursor.getString(nameColumn)  // 이름 컬럼값 가져옴
                val number = cursor.getString(numberColumn) // 번호 컬럼값 가져옴

                if(giftshopProfileCallback != null && name != null && number != null) {
                    // 연락처 값은 JS 문자열 리터럴로 이스케이프해서 전달
                    binding.webView.loadUrl("javascript: $giftshopProfileCallback(${JSONObject.quote(number)}, ${JSONObject.quote(name)});")
                }
            }

            // Closes the cursor whether or not a row was read. A query that returned null is
            // skipped.
            cursor?.close()
        }
    }
}
