/*
 * Robolectric tests that drive checkout end to end. Checkout on a Paypal builder, bound to an
 * activity or a fragment, starts PurchaseActivity for a result. openScreen takes that started
 * intent off the caller's shadow and builds the real screen from it. visit then plays navigations
 * into the WebView's client, and the tests check finishing, result codes through
 * isPurchaseComplete and isPurchaseCancelled, the callback and view visibility. Every test must
 * call checkout before openScreen, because openScreen reads what checkout started.
 */
package com.obnera.library

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import androidx.fragment.app.Fragment
import com.obnera.library.ui.PurchaseActivity
import com.obnera.library.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaypalTest {
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val options = Paypal.Options("BTN1", true, "https://shop.example")
    private val paypal = Paypal.Builder(options).setCallingContext(caller)
    /**
     * Set by openScreen so that leavingClearsTheWebViewAndCallback can take the screen through
     * onDestroy.
     */
    private lateinit var controller: ActivityController<PurchaseActivity>

    // As evaluateJavascript hands back the page body: a JSON string
    private val donePage = """"\u003Cspan id=\"buyerEmail\">jo@example.com\u003C/span>\u003Cscript>var d =
        {\"first_name\":\"Jo\",\"last_name\":\"Doe\",\"buyer_id\":\"B42\",\"buyer_ipcountry\":\"DE\",};""""

    /**
     * Fails when nothing was started for a result, since started is then null. A fragment's start
     * is recorded on its host activity, so fragmentStartsTheScreen passes the host as from.
     */
    private fun openScreen(from: Activity = caller): Pair<Int, PurchaseActivity> {
        val started = shadowOf(from).nextStartedActivityForResult
        // setup runs the screen through create, start and resume, so its onCreate reads the extras
        // that checkout put on the intent.
        controller = Robolectric.buildActivity(PurchaseActivity::class.java, started.intent).setup()
        return started.requestCode to controller.get()
    }

    /**
     * Without pageText only the history update fires, which is all the complete-URL check needs.
     * With pageText, onPageFinished must come first so that the screen has called
     * evaluateJavascript and a callback exists to answer.
     */
    private fun PurchaseActivity.visit(url: String, pageText: String? = null) {
        val client = shadowOf(binding.webView).webViewClient
        client.doUpdateVisitedHistory(binding.webView, url, false)
        if (pageText == null) return
        client.onPageFinished(binding.webView, url)
        shadowOf(binding.webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageText)
    }

    @Test
    fun purchaseCompletesAtTheCompleteUrl() {
        paypal.checkout { }
        val (requestCode, screen) = openScreen()
        // Matches the complete URL with its slash, so the screen finishes with PURCHASE_DATA and a
        // result code that isPurchaseComplete accepts for this request code.
        screen.visit("https://shop.example/")

        val result = shadowOf(screen)
        assertTrue(screen.isFinishing)
        assertTrue(result.resultIntent.hasExtra(Paypal.PURCHASE_DATA))
        assertTrue(paypal.isPurchaseComplete(requestCode, result.resultCode))
    }

    @Test
    fun fragmentStartsTheScreen() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fragment = Fragment()
        // commitNow attaches the fragment at once, so it has a host activity when checkout starts
        // the screen from it.
        host.fragmentManager.beginTransaction().add(fragment, "shop").commitNow()
        val fromFragment = Paypal.Builder(options).setCallingContext(fragment)
        fromFragment.checkout { }

        val (requestCode, screen) = openScreen(host)
        assertEquals(Utils.createPurchaseUrl("BTN1", true), shadowOf(screen.binding.webView).lastLoadedUrl)
        assertEquals("https://shop.example/", screen.purchaseCompleteUrl)
        // A bare RESULT_CANCELED for the same request code counts as cancelled, even though this
        // screen never finished.
        assertTrue(fromFragment.isPurchaseCancelled(requestCode, Activity.RESULT_CANCELED))
    }

    @Test
    fun screenLoadsTheButtonAndTracksProgress() {
        paypal.checkout { }
        val screen = openScreen().second
        assertEquals("https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BTN1",
            shadowOf(screen.binding.webView).lastLoadedUrl)
        assertEquals("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BTN1",
            Utils.createPurchaseUrl("BTN1", false))

        val chrome = shadowOf(screen.binding.webView).webChromeClient
        // Progress 100 hides the bar, and any lower value shows it again with that value.
        chrome.onProgressChanged(screen.binding.webView, 100)
        assertEquals(View.GONE, screen.binding.progressBar.visibility)
        chrome.onProgressChanged(screen.binding.webView, 40)
        assertEquals(View.VISIBLE, screen.binding.progressBar.visibility)
        assertEquals(40, screen.binding.progressBar.progress)
    }

    @Test
    fun missingArgumentsShowAToast() {
        for (intent in listOf(Intent(), Intent().putExtra(PurchaseActivity.ARG_PAYPAL_BUTTON_URL, "u"))) {
            // Reset so that each pass reads its own toast.
            ShadowToast.reset()
            Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup()
            assertEquals("Error: Required arguments are empty", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun checkoutDoneHandsBuyerDataToTheCallback() {
        var calls = 0
        var history: Paypal.History? = null
        paypal.checkout(closeOnCheckout = true) { calls++; history = it }
        val screen = openScreen().second
        screen.visit("https://paypal.com.shop.example/checkout/done", donePage)
        screen.visit("http://www.paypal.com/checkout/done", donePage)
        assertEquals(0, calls)

        screen.visit("https://www.paypal.com/webapps/checkout/done?t=1", donePage)
        // The email comes from the buyerEmail span and the rest from the script object, trailing
        // comma and all.
        assertEquals(Paypal.History("jo@example.com", "Jo", "Doe", "B42", "DE"), history)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backAsksBeforeCancelling() {
        paypal.checkout { }
        val (requestCode, screen) = openScreen()
        fun pressBackAndClick(button: Int) {
            screen.onBackPressed()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Cancel payment", shadowOf(dialog).title)
            dialog.getButton(button).performClick()
            // Runs the click handling posted to the main looper before the finishing checks.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The positive button keeps the payment going, and the neutral one cancels it.
        pressBackAndClick(AlertDialog.BUTTON_POSITIVE)
        assertFalse(screen.isFinishing)

        pressBackAndClick(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(screen.isFinishing)
        assertTrue(paypal.isPurchaseCancelled(requestCode, shadowOf(screen).resultCode))
    }

    @Test
    fun leavingClearsTheWebViewAndCallback() {
        paypal.checkout { }
        val screen = openScreen().second
        CookieManager.getInstance().setCookie("https://www.paypal.com", "session=1")
        controller.destroy()

        val webView = shadowOf(screen.binding.webView)
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearFormDataCalled() && webView.wasClearHistoryCalled())
        assertNull(CookieManager.getInstance().getCookie("https://www.paypal.com"))
        // The callback lives on Paypal, not on the screen, and destroy sets it back to null.
        assertNull(Paypal.checkOutCallback)
    }

    @Test
    fun hiddenOptionsShowNoTipBarOrDialog() {
        paypal.checkout(showDoNotCloseInfo = false, showCloseDialog = false, showProgressBar = false) { }
        val (requestCode, screen) = openScreen()
        assertEquals(View.GONE, screen.binding.tvTip.visibility)
        assertEquals(View.GONE, screen.binding.progressBar.visibility)

        // With the dialog off, back finishes at once with a result that isPurchaseCancelled
        // accepts.
        screen.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(screen.isFinishing)
        assertTrue(paypal.isPurchaseCancelled(requestCode, shadowOf(screen).resultCode))
    }
}
