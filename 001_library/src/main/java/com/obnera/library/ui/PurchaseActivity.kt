/*
 * Runs a web checkout inside a WebView and returns the buyer's details to the caller. onCreate
 * reads display flags and two required URLs from the launch Intent, sets up the WebView, loads the
 * button URL and hands navigation to PurchaseWebViewClient. When that client reports the
 * checkout-done page, checkoutComplete scrapes buyer fields from its HTML into the history field
 * and reports them through Paypal.checkoutComplete. When it reports purchaseCompleteUrl,
 * purchaseComplete returns history with RESULT_OK, while back navigation returns RESULT_CANCELED.
 * onDestroy clears cookies and WebView data and sets Paypal.checkOutCallback to null.
 */
package com.obnera.library.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.obnera.library.Paypal
import com.obnera.library.databinding.ActivityPurchaseBinding

internal class PurchaseActivity : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    lateinit var binding: ActivityPurchaseBinding
    /**
     * PurchaseWebViewClient compares each visited URL to this for exact string equality, so it is
     * normalised by fixTrailingPurchaseUrl when set.
     */
    var purchaseCompleteUrl: String? = null
    private var paypalButtonUrl: String? = null
    /**
     * Stays null until checkoutComplete parses a page, so purchaseComplete can return a null
     * extra.
     */
    private var history: Paypal.History? = null
    private var closeOnCheckout = false
    private var showDoNotCloseDialogInfo = true
    private var showCloseDialog = true
    private var showProgressBar = true

    companion object {
        const val ARG_PAYPAL_BUTTON_URL = "arg_paypal_button_url"
        const val ARG_PURCHASE_COMPLETE_URL = "arg_purchase_complete_url"
        const val ARG_CLOSE_ON_CHECKOUT = "arg_close_on_checkout"
        const val ARG_SHOW_DONOT_CLOSE_INFO = "arg_show_donot_close_info"
        const val ARG_SHOW_CLOSE_DIALOG = "arg_show_close_dialog"
        const val ARG_SHOW_PROGRESS_BAR = "arg_show_progress_bar"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPurchaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each flag keeps its default when the extra is absent or the Intent is null.
        closeOnCheckout = intent?.getBooleanExtra(ARG_CLOSE_ON_CHECKOUT, false) ?: false
        showDoNotCloseDialogInfo = intent?.getBooleanExtra(ARG_SHOW_DONOT_CLOSE_INFO, true) ?: true
        showCloseDialog = intent?.getBooleanExtra(ARG_SHOW_CLOSE_DIALOG, true) ?: true
        showProgressBar = intent?.getBooleanExtra(ARG_SHOW_PROGRESS_BAR, true) ?: true

        // A missing URL returns from onCreate after the toast, so no page loads and the activity
        // stays open.
        paypalButtonUrl = intent?.getStringExtra(ARG_PAYPAL_BUTTON_URL) ?: run {
            showArgumentErrorToast()
            return
        }

        purchaseCompleteUrl = (intent?.getStringExtra(ARG_PURCHASE_COMPLETE_URL) ?: run {
            showArgumentErrorToast()
            return
        }).let {
            fixTrailingPurchaseUrl(it)
        }

        if (!showDoNotCloseDialogInfo) {
            binding.tvTip.isVisible = false
        }

        binding.webView.settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            builtInZoomControls = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        val webViewClient = PurchaseWebViewClient(this)

        if (showProgressBar) {
            binding.webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, progress: Int) {
                    // This shows the bar again when a new load starts after an earlier one hid it
                    // at 100.
                    if (progress < 100 && binding.progressBar.visibility == ProgressBar.GONE) {
                        binding.progressBar.visibility = ProgressBar.VISIBLE
                    }
                    binding.progressBar.progress = progress
                    if (progress == 100) {
                        binding.progressBar.visibility = ProgressBar.GONE
                    }
                    super.onProgressChanged(view, progress)
                }
            }
        } else {
            binding.progressBar.isVisible = false
        }

        binding.webView.webViewClient = webViewClient
        // The non-null assertion holds because the null case returned from onCreate above.
        binding.webView.loadUrl(paypalButtonUrl!!)
    }

    fun purchaseComplete() {
        val data = Intent()
        data.putExtra(Paypal.PURCHASE_DATA, history)
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * Any exception from parsing or reporting ends in Paypal.checkoutComplete(null), and history
     * keeps its previous value if parsing threw.
     */
    fun checkoutComplete(content: String) {
        try {
            history = captureAccountData(content)
            Paypal.checkoutComplete(history)
            // finish here calls no setResult, so the caller gets Android's default
            // RESULT_CANCELED.
            if (closeOnCheckout) finish()
        } catch (e: Exception) {
            Paypal.checkoutComplete(null)
        }
    }

    private fun showArgumentErrorToast() {
        Toast.makeText(
            this,
            "Error: Required arguments are empty",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // CookieManager is shared across the app, so this clears cookies for every WebView in
            // the process.
            CookieManager.getInstance().removeAllCookies(null)
        } else {
            @Suppress("DEPRECATION")
            CookieManager.getInstance().removeAllCookie()
        }

        binding.webView.clearCache(true)
        binding.webView.clearFormData()
        binding.webView.clearHistory()
        binding.webView.clearMatches()
        binding.webView.clearSslPreferences()
        Paypal.checkOutCallback = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // OK only dismisses the dialog, and only Close cancels, because the dialog cannot be
        // dismissed any other way.
        if (showCloseDialog) {
            AlertDialog.Builder(this)
                .setTitle("Cancel payment")
                .setMessage("If you select CLOSE, payment will be cancelled!\n\nAlso the screen will automatically close once payment is made and processed by the app.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNeutralButton("Close") { _, _ ->
                    cancelPayment()
                }
                .show()
        } else {
            cancelPayment()
        }
    }

    private fun cancelPayment() {
        setResult(RESULT_CANCELED, Intent())
        // Calling the superclass skips this class's dialog override and finishes the activity with
        // the result set above.
        super.onBackPressed()
    }

    // Appends a trailing slash when the url has fewer than four "/"-separated parts
    private fun fixTrailingPurchaseUrl(url: String): String {
        return if (url.split("/").size >= 4) {
            url
        } else {
            "$url/"
        }
    }

    /**
     * The content is the JSON-encoded string from evaluateJavascript, so inner quotes appear as
     * backslash-quote. Each field takes the lazy group 2 up to the next backslash or comma and
     * then strips escaped quotes. For example, `"first_name\":\"Ann\",` gives `\"Ann\"`, which
     * becomes Ann. A pattern with no match leaves that field null.
     */
    private fun captureAccountData(content: String): Paypal.History {
        val email = Regex("(\"buyerEmail\\\\\">)(.*?)\\\\").find(content)?.groups?.get(2)?.value
        val firstName = Regex("(\"first_name\\\\\":)(.*?)(,)").find(content)?.groups?.get(2)?.value
            ?.replace("\\\"", "")
        val lastName = Regex("(\"last_name\\\\\":)(.*?)(,)").find(content)?.groups?.get(2)?.value
            ?.replace("\\\"", "")
        val buyerId = Regex("(\\\\\"buyer_id\\\\\":)(.*?)(,)").find(content)?.groups?.get(2)?.value
            ?.replace("\\\"", "")
        val buyerCountry =
            Regex("(\\\\\"buyer_ipcountry\\\\\":)(.*?)(,)").find(content)?.groups?.get(2)?.value
                ?.replace("\\\"", "")

        return Paypal.History(email, firstName, lastName, buyerId, buyerCountry)
    }
}
