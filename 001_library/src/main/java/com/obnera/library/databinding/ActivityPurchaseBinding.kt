// Written by hand: view binding for layout activity_purchase, which Android's Gradle plugin would generate.
package com.obnera.library.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.obnera.library.R

/**
 * Holds the inflated root and three child views of activity_purchase; the private constructor
 * means instances come only from inflate.
 */
class ActivityPurchaseBinding private constructor(
    val root: View,
    val tvTip: TextView,
    val webView: WebView,
    val progressBar: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPurchaseBinding {
            // A null parent with attachToRoot false returns the unattached root view, which the
            // caller must attach itself.
            val root = inflater.inflate(R.layout.activity_purchase, null, false)
            // Each lookup is forced non-null, so a layout lacking tvTip, webView or progressBar
            // throws NullPointerException here.
            return ActivityPurchaseBinding(
                root,
                root.findViewById(R.id.tvTip)!!,
                root.findViewById(R.id.webView)!!,
                root.findViewById(R.id.progressBar)!!
            )
        }
    }
}
