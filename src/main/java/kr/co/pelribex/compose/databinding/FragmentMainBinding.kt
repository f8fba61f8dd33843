/*
 * Inflates fragment_main without attaching it, adds it to the parent only on request, and looks up
 * the splash and main WebViews that the tests read.
 */
package kr.co.pelribex.compose.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import kr.co.pelribex.compose.R

/**
 * View binding of fragment_main, written as Android's Gradle plugin would generate it.
 */
class FragmentMainBinding private constructor(val root: FrameLayout) {
    /**
     * The !! makes a layout that lacks either id fail when the binding is built, not at first use.
     */
    val splashView: WebView = root.findViewById(R.id.splashView)!!
    val webView: WebView = root.findViewById(R.id.webView)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMainBinding {
            val root = inflater.inflate(R.layout.fragment_main, parent, false) as FrameLayout
            // A null parent with attachToParent true adds nothing and does not fail.
            if (attachToParent) parent?.addView(root)
            return FragmentMainBinding(root)
        }
    }
}
