/*
 * Runs a PayPal payment inside a WebView and returns the buyer data gathered along the way to the
 * calling activity. onCreate reads display options and two required URLs from the launching
 * intent, loads the button URL and installs a WebViewClient that inspects every history update.
 * Reaching the purchase-complete URL records the payer id and finishes with RESULT_OK. The
 * checkout-done and review pages make it read the page HTML to fill the shared history value. A
 * back press finishes with RESULT_CANCELED, after a dialog if enabled, and onDestroy wipes cookies
 * and WebView data.
 */
package com.obnera.library.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obnera.library.Paypal
import com.obnera.library.databinding.ActivityPurchaseBinding

internal class PurchaseActivity : AppCompatActivity() {
    val TAG: String = PurchaseActivity::class.java.simpleName

    private lateinit var binding: ActivityPurchaseBinding
    private lateinit var purchaseCompleteUrl: String
    private var paypalButtonUrl: String? = null

    /**
     * Buyer details collected across page loads; its fields are only filled while still null, and
     * it is sent back in the result intent.
     */
    private var history = Paypal.History()

    private var closeOnCheckout: Boolean = false
    private var showDoNotCloseDialogInfo: Boolean = true
    private var showCloseDialog: Boolean = true
    private var showProgressBar: Boolean = true
    private var isSandbox: Boolean = true

    /**
     * Hands the accumulated history to the caller under Paypal.PURCHASE_DATA and closes the
     * screen.
     */
    private fun purchaseComplete() {
        val intent = Intent()
        intent.putExtra(Paypal.PURCHASE_DATA, history)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun showArgumentErrorToast() {
        Toast.makeText(this, "Error: Required arguments are empty", Toast.LENGTH_LONG).show()
    }

    /**
     * Calls the superclass handler directly so the confirmation dialog in the overridden
     * onBackPressed is skipped and the activity finishes.
     */
    private fun cancelPayment() {
        setResult(Activity.RESULT_CANCELED, Intent())
        super.onBackPressed()
    }

    private fun fixTrailingPurchaseUrl(url: String) : String {
        var outUrl = url
        if (outUrl.split("/").size < 4) outUrl += '/'
        return outUrl
    }

    /**
     * Returns the URL exactly as given.
     */
    private fun addUrlSuffix(url: String): String {
        return url
    }

    /**
     * Removing the "<complete url>?PayerID=" prefix leaves the text after it as the payer id; URLs
     * without that query finish without a payer id.
     */
    private fun captureAndCompletePurchase(finalUrl: String) {
        if (finalUrl.contains("?PayerID=")) {
            val payerId = finalUrl.replace("$purchaseCompleteUrl?PayerID=", "")
            history = history.copy(payerId = payerId)
        }
        purchaseComplete()
    }

    /**
     * The content comes from evaluateJavascript, which returns the HTML as a JSON string, so the
     * quotes inside it appear as \" and the patterns match that escaped form. Values already set
     * are kept, so the first page that supplies a field wins.
     */
    private fun updateAccountData(content: String) {
        val firstName = Regex("""\\"firstName\\":\\"(.*?)\\"""").find(content)?.groups?.get(1)?.value
        val lastName = Regex("""\\"lastName\\":\\"(.*?)\\"""").find(content)?.groups?.get(1)?.value
        val email = Regex("""\\"email\\":\\"(.*?)\\"""").find(content)?.groups?.get(1)?.value
        val country = Regex("""\\"country\\":\\"(.*?)\\"""").find(content)?.groups?.get(1)?.value

        if (history.firstName == null) history = history.copy(firstName = firstName)
        if (history.lastName == null) history = history.copy(lastName = lastName)
        if (history.email == null) history = history.copy(email = email)
        if (history.country == null) history = history.copy(country = country)
    }

    @Deprecated("This does not work now")
    private fun checkoutComplete(content: String) {
        try {
            history = captureAccountData(content)
            Paypal.checkoutComplete(history)
            if (closeOnCheckout) finish()
        } catch (ex: Exception) {
            Paypal.checkoutComplete(null)
        }
    }

    @Deprecated("Internal deprecation")
    private fun captureAccountData(content: String): Paypal.History {
        // Each pattern takes capture group 2, the text up to the closing quote or comma, and
        // strips escaped quotes from the name, id and country values.
        val email = Regex("""("buyerEmail\\">)(.*?)\\""").find(content)?.groups?.get(2)?.value
        val firstName = Regex("""("first_name\\":)(.*?)(,)""").find(content)?.groups?.get(2)?.value?.replace("\\\"", "")
        val lastName = Regex("""("last_name\\":)(.*?)(,)""").find(content)?.groups?.get(2)?.value?.replace("\\\"", "")
        val buyerId = Regex("""(\\"buyer_id\\":)(.*?)(,)""").find(content)?.groups?.get(2)?.value?.replace("\\\"", "")
        val country = Regex("""(\\"buyer_ipcountry\\":)(.*?)(,)""").find(content)?.groups?.get(2)?.value?.replace("\\\"", "")

        return Paypal.History(email, firstName, lastName, buyerId, country)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPurchaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        closeOnCheckout = intent?.getBooleanExtra(ARG_CLOSE_ON_CHECKOUT, false) ?: false
        showDoNotCloseDialogInfo = intent?.getBooleanExtra(ARG_SHOW_DONOT_CLOSE_INFO, true)
            ?: true
        showCloseDialog = intent?.getBooleanExtra(ARG_SHOW_CLOSE_DIALOG, true) ?: true
        showProgressBar = intent?.getBooleanExtra(ARG_SHOW_PROGRESS_BAR, true) ?: true
        isSandbox = intent?.getBooleanExtra(ARG_SHOW_PROGRESS_BAR, true) ?: true

        // Returning the toast's Unit ends onCreate early, leaving the activity open with no page
        // loaded.
        val paypalButtonUrl = intent?.getStringExtra(ARG_PAYPAL_BUTTON_URL)
            ?: return showArgumentErrorToast()

        this.paypalButtonUrl = paypalButtonUrl

        val purchaseCompleteUrl = intent?.getStringExtra(ARG_PURCHASE_COMPLETE_URL)
            ?: return showArgumentErrorToast()

        // The completion URL is normalized once here; doUpdateVisitedHistory and
        // captureAndCompletePurchase both compare against this normalized form.
        this.purchaseCompleteUrl = addUrlSuffix(fixTrailingPurchaseUrl(purchaseCompleteUrl))

        if (!showDoNotCloseDialogInfo) {
            binding.tvTip.visibility = View.GONE
        }

        binding.webView.settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            builtInZoomControls = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        val webViewClient = object : WebViewClient() {
            // Set when the checkout-done URL is seen, so that the next finished page's HTML goes
            // to checkoutComplete; it is cleared again inside the JavaScript callback.
            private var checkoutComplete = false
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.webView.evaluateJavascript(
                    "(function(){" + "return window.document.body.outerHTML})();"
                ) { s: String ->
                    updateAccountData(s)
                    if (checkoutComplete) checkoutComplete(s)
                    checkoutComplete = false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.e(TAG, "Started: $url")
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                Log.e(TAG, "Url: $url")

                // Prefix match, so the completion URL followed by any query string, such as
                // ?PayerID=, ends the purchase.
                if (url?.startsWith(this@PurchaseActivity.purchaseCompleteUrl) == true) {
                    captureAndCompletePurchase(url)
                } else if (url?.contains("paypal.com") == true && url.contains("/checkout/done")) {
                    checkoutComplete = true
                } else if (url?.contains(REVIEW_PAGE_URL_PART) == true &&
                        url.contains(COMMIT_ACTION_URL_PART)) {

                    if (url.contains("&country.x=")) {
                        // The lazy group stops at the next "&", so the country is only taken when
                        // another parameter follows it.
                        val country = Regex("""&country.x=(.*?)&""").find(url)?.groups?.get(1)?.value
                        if (history.country == null) history = history.copy(country = country)
                    }

                    // The review page already carries account details, so its HTML is scraped
                    // before checkout finishes.
                    binding.webView.evaluateJavascript("(function(){" +
                            "return window.document.body.outerHTML})();") { s: String ->
                        updateAccountData(s)
                    }
                }
                super.doUpdateVisitedHistory(view, url, isReload)
            }
        }

        if (showProgressBar) {
            val webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // Shows the bar again when a new load starts after an earlier one hid it, and
                    // hides it once progress reaches 100.
                    if (newProgress < 100 && binding.progressBar.visibility == View.GONE) {
                        binding.progressBar.visibility = View.VISIBLE
                    }
                    binding.progressBar.progress = newProgress
                    if (newProgress == 100) {
                        binding.progressBar.visibility = View.GONE
                    }
                    super.onProgressChanged(view, newProgress)
                }
            }
            binding.webView.webChromeClient = webChromeClient
        } else {
            binding.progressBar.visibility = View.GONE
        }
        binding.webView.webViewClient = webViewClient
        // Never null at this point, because a null extra returned from onCreate above.
        binding.webView.loadUrl(this.paypalButtonUrl!!)
    }

    override fun onDestroy() {
        // The Lollipop branch uses the asynchronous removeAllCookies; older releases use the
        // synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().removeAllCookies(null)
        else CookieManager.getInstance().removeAllCookie()

        // Drops cached pages, form data, history, find matches and SSL decisions, so none of this
        // session's data stays in the WebView.
        binding.webView.clearCache(true)
        binding.webView.clearFormData()
        binding.webView.clearHistory()
        binding.webView.clearMatches()
        binding.webView.clearSslPreferences()

        // Clears the callback held on Paypal before the activity goes away.
        Paypal.checkOutCallback = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The dialog cannot be dismissed by touching outside it; OK only closes the dialog, while
        // Close cancels the payment.
        if (showCloseDialog) AlertDialog.Builder(this)
                .setTitle("Cancel payment")
                .setMessage("If you select CLOSE, payment will be cancelled!\n\nAlso the screen " +
                        "will automatically close once payment is made and processed by the app.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNeutralButton("Close") { _: DialogInterface?, _: Int -> cancelPayment() }
                .show()
        else cancelPayment()
    }

    /**
     * Keys for the launching intent's extras, plus URL fragments that identify the review page
     * when the buyer commits the payment.
     */
    companion object {
        const val ARG_PAYPAL_BUTTON_URL = "arg_paypal_button_url"
        const val ARG_PURCHASE_COMPLETE_URL = "arg_purchase_complete_url"
        const val ARG_CLOSE_ON_CHECKOUT = "arg_close_on_checkout"
        const val ARG_SHOW_DONOT_CLOSE_INFO = "arg_show_donot_close_info"
        const val ARG_SHOW_CLOSE_DIALOG = "arg_show_close_dialog"
        const val ARG_SHOW_PROGRESS_BAR = "arg_show_progress_bar"
        const val ARG_SANDBOX = "arg_show_progress_bar"

        private const val REVIEW_PAGE_URL_PART = "webapps/hermes?token="
        private const val COMMIT_ACTION_URL_PART = "&useraction=commit"
    }
}
