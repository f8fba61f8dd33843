/*
 * Hosts MainFragment, keeps the push token in AppPref in step with Firebase, and stores the
 * click_action extra from push intents. The token check runs asynchronously on every creation. A
 * changed token is saved and marked as not yet registered through tokenReg = false. Both onCreate
 * and onNewIntent pass their intent to intentApp, so a tapped notification updates
 * AppPref.actionUrl whether or not the activity already exists.
 */
package kr.co.pelribex.compose.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.firebase.messaging.FirebaseMessaging
import kr.co.pelribex.compose.R
import kr.co.pelribex.compose.databinding.ActivityMainBinding
import kr.co.pelribex.compose.ui.main.MainFragment
import kr.co.pelribex.compose.utils.AppPref

class MainActivity : AppCompatActivity() {
    private var activeFragment: Fragment? = null
    private var binding: ActivityMainBinding? = null
    private var mainFragment: MainFragment? = null
    private val TAG = "MainActivity"
    private val SPLASH_TIME_OUT: Long = 3000 // 3 sec

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        /**
         * 푸쉬 토큰 발급 및 저장
         */
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful.not()) {
                return@addOnCompleteListener
            }

            val token = task.result

            // Only a token that differs from the stored one resets tokenReg, so an unchanged token
            // keeps its registered state.
            if (token != AppPref.pushToken) {
                /**
                 * fcm 토큰정보 저장 후 미등록 상태로 설정
                 */
                with(AppPref) {
                    pushToken = token
                    tokenReg = false
                }
            }
        }
        intentApp(intent)

        mainFragment = MainFragment.newInstance()

        // After recreation the fragment manager restores the fragment itself, so nothing is
        // replaced and activeFragment stays null.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, mainFragment!!)
                .commitNow()
            activeFragment = mainFragment
        }

        Handler(Looper.getMainLooper()).postDelayed({

        },SPLASH_TIME_OUT)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run{
            intentApp(intent)
        }
        // Keeps getIntent returning the newest intent rather than the one that first launched the
        // activity.
        setIntent(intent)
    }
    private fun intentApp(intent: Intent){
        val clickAction = intent.extras?.getString("click_action")?: ""
        // A missing or empty click_action leaves any earlier actionUrl in place.
        if (clickAction != ""){
            AppPref.apply {
                actionUrl = clickAction
            }
        }
    }
}
