package com.obnera.library

import android.app.Activity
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PaypalTest {
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val paypal = Paypal.Builder(Paypal.Options("BTN2", false, "https://shop.example/paid"))
        .setCallingContext(caller)

    private fun openScreen(): Pair<Int, PurchaseActivity> {
        val started = shadowOf(caller).nextStartedActivityForResult
        return started.requestCode to
            Robolectric.buildActivity(PurchaseActivity::class.java, started.intent).setup().get()
    }

    private fun PurchaseActivity.visit(url: String) {
        val webView = findViewById<WebView>(R.id.webView)!!
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, url, false)
    }

    @Test
    fun purchaseCompletesWithPayerId() {
        paypal.checkout { }
        val (requestCode, screen) = openScreen()
        screen.visit("https://shop.example/paid?PayerID=PAYER7")

        val result = shadowOf(screen)
        assertTrue(screen.isFinishing)
        val history = result.resultIntent.getSerializableExtra(Paypal.PURCHASE_DATA) as Paypal.History
        assertEquals("PAYER7", history.payerId)
        assertTrue(paypal.isPurchaseComplete(requestCode, result.resultCode))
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
