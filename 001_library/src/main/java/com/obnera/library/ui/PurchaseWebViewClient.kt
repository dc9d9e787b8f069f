/*
 * Watches navigation for PurchaseActivity. doUpdateVisitedHistory flags an https visit to a
 * paypal.com checkout-done path. The next onPageFinished then reads the page body's HTML and
 * passes it to activity.checkoutComplete. A visit whose URL exactly equals purchaseCompleteUrl
 * calls purchaseComplete instead.
 */
package com.obnera.library.ui

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PurchaseWebViewClient(private val activity: PurchaseActivity) : WebViewClient() {

    var checkoutComplete = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        activity.binding.webView.evaluateJavascript("(function(){return window.document.body.outerHTML})();",
            object : ValueCallback<String> {
                override fun onReceiveValue(html: String) {
                    if (checkoutComplete) {
                        activity.checkoutComplete(html)
                    }
                    // The flag resets after every script result, so each flagged visit delivers
                    // its HTML only once.
                    checkoutComplete = false
                }
            })
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {

        if (url == activity.purchaseCompleteUrl) {
            activity.purchaseComplete()
        } else if (url != null && isPaypalCheckoutDone(url)) {
            checkoutComplete = true
        }

        super.doUpdateVisitedHistory(view, url, isReload)
    }

    private fun isPaypalCheckoutDone(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        val isPaypalHost = host.equals("paypal.com", ignoreCase = true) ||
            host.endsWith(".paypal.com", ignoreCase = true)
        return uri.scheme.equals("https", ignoreCase = true) && isPaypalHost &&
            uri.path?.contains("/checkout/done") == true
    }
}
