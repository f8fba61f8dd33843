package kr.co.pelribex.compose.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import kr.co.pelribex.compose.R

/**
 * View binding of activity_main, written as Android's Gradle plugin would generate it.
 */
class ActivityMainBinding private constructor(val root: FrameLayout) {
    val container: FrameLayout = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
