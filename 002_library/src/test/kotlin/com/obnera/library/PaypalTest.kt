/*
 * Robolectric tests of the same checkout flow, where a PayerID query, a review page and a
 * checkout-done page each feed the History that the screen returns. visit reports navigations, and
 * page finishes and page-read answers are switched on separately. completedHistory reaches the
 * complete URL and reads the History back out of the result intent. Views are reached by id, not
 * through the binding.
 */
package com.obnera.library

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.obnera.library.ui.PurchaseActivity
import org.junit.Assert.assertEquals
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
    /**
     * Live rather than sandbox, with a complete URL that carries a path, so the tests can show
     * that a query after it still completes.
     */
    private val paypal = Paypal.Builder(Paypal.Options("BTN2", false, "https://shop.example/paid"))
        .setCallingContext(caller)
    private lateinit var controller: ActivityController<PurchaseActivity>

    private fun openScreen(): Pair<Int, PurchaseActivity> {
        val started = shadowOf(caller).nextStartedActivityForResult
        controller = Robolectric.buildActivity(PurchaseActivity::class.java, started.intent).setup()
        return started.requestCode to controller.get()
    }

    // Visits url; pageText, as evaluateJavascript hands back the page body, answers the page's reading
    private fun PurchaseActivity.visit(url: String, pageText: String? = null, finished: Boolean = false) {
        val webView = findViewById<WebView>(R.id.webView)!!
        val client = shadowOf(webView).webViewClient
        client.doUpdateVisitedHistory(webView, url, false)
        if (finished) client.onPageFinished(webView, url)
        // Answers whichever evaluateJavascript call the screen made last. So when finished is
        // false, the screen must have read the page on the history update alone, as the first
        // review visit needs.
        if (pageText != null) shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageText)
    }

    /**
     * Fails unless reaching url finishes the screen, then casts the serialized PURCHASE_DATA extra
     * back to History.
     */
    private fun completedHistory(screen: PurchaseActivity, url: String): Paypal.History {
        screen.visit(url)
        assertTrue(screen.isFinishing)
        return shadowOf(screen).resultIntent.getSerializableExtra(Paypal.PURCHASE_DATA) as Paypal.History
    }

    @Test
    fun purchaseCompletesWithPayerId() {
        paypal.checkout { }
        val (requestCode, screen) = openScreen()

        // The PayerID query on the complete URL becomes payerId, and the query does not stop the
        // URL from matching.
        assertEquals("PAYER7", completedHistory(screen, "https://shop.example/paid?PayerID=PAYER7").payerId)
        assertTrue(paypal.isPurchaseComplete(requestCode, shadowOf(screen).resultCode))
    }

    @Test
    fun reviewPageFillsTheHistoryOnce() {
        paypal.checkout { }
        val screen = openScreen().second
        // The page says FR but the expected History says DE, so the country comes from country.x
        // in the URL.
        screen.visit("https://www.paypal.com/webapps/hermes?token=T1&useraction=commit&country.x=DE&locale.x=de_DE",
            """"{\"firstName\":\"Jo\",\"lastName\":\"Doe\",\"email\":\"jo@example.com\",\"country\":\"FR\"}"""")
        // A second review read with another first name leaves Jo in place, so the History is
        // filled only once. buyerId stays null because these pages give none.
        screen.visit("https://www.paypal.com/webapps/hermes/review", """"{\"firstName\":\"Max\"}"""", true)

        assertEquals(Paypal.History("jo@example.com", "Jo", "Doe", null, "DE"),
            completedHistory(screen, "https://shop.example/paid"))
    }

    @Test
    fun checkoutDoneHandsBuyerDataToTheCallback() {
        var history: Paypal.History? = null
        paypal.checkout(closeOnCheckout = true) { history = it }
        val screen = openScreen().second
        // Unlike the other suite's page, there is no script wrapper around the object here, and
        // the fields still parse.
        screen.visit("https://www.paypal.com/checkout/done", """"\u003Cspan id=\"buyerEmail\">jo@example.com\u003C/span>
            {\"first_name\":\"Jo\",\"last_name\":\"Doe\",\"buyer_id\":\"B42\",\"buyer_ipcountry\":\"DE\",}"""", true)

        assertEquals(Paypal.History("jo@example.com", "Jo", "Doe", "B42", "DE"), history)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backCancelsAndLeavingClearsTheCallback() {
        paypal.checkout { }
        val (requestCode, screen) = openScreen()
        screen.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Cancel payment", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(paypal.isPurchaseCancelled(requestCode, shadowOf(screen).resultCode))

        // Destroyed after the cancel result is set, so teardown is checked apart from the back
        // dialog.
        controller.destroy()
        assertTrue(shadowOf(screen.findViewById<WebView>(R.id.webView)).wasClearHistoryCalled())
        assertNull(Paypal.checkOutCallback)
    }

    @Test
    fun missingArgumentsShowAToast() {
        Robolectric.buildActivity(PurchaseActivity::class.java, Intent()).setup()
        assertEquals("Error: Required arguments are empty", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hiddenOptionsShowNoTipBarOrDialog() {
        paypal.checkout(showDoNotCloseInfo = false, showCloseDialog = false, showProgressBar = false) { }
        val (requestCode, screen) = openScreen()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvTip)!!.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar)!!.visibility)

        screen.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(screen.isFinishing)
        assertTrue(paypal.isPurchaseCancelled(requestCode, shadowOf(screen).resultCode))
    }
}
