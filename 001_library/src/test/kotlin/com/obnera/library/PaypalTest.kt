package com.obnera.library

import android.app.Activity
import android.view.View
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
    private val paypal = Paypal.Builder(Paypal.Options("BTN1", true, "https://shop.example"))
        .setCallingContext(caller)

    private fun openScreen(): Pair<Int, PurchaseActivity> {
        val started = shadowOf(caller).nextStartedActivityForResult
        return started.requestCode to
            Robolectric.buildActivity(PurchaseActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun purchaseCompletesAtTheCompleteUrl() {
        paypal.checkout { }
        val (requestCode, screen) = openScreen()
        shadowOf(screen.binding.webView).webViewClient
            .doUpdateVisitedHistory(screen.binding.webView, "https://shop.example/", false)

        val result = shadowOf(screen)
        assertTrue(screen.isFinishing)
        assertTrue(result.resultIntent.hasExtra(Paypal.PURCHASE_DATA))
        assertTrue(paypal.isPurchaseComplete(requestCode, result.resultCode))
        assertEquals("https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BTN1",
            shadowOf(screen.binding.webView).lastLoadedUrl)
    }

    @Test
    fun hiddenOptionsShowNoTipBarOrDialog() {
        paypal.checkout(showDoNotCloseInfo = false, showCloseDialog = false, showProgressBar = false) { }
        val (requestCode, screen) = openScreen()
        assertEquals(View.GONE, screen.binding.tvTip.visibility)
        assertEquals(View.GONE, screen.binding.progressBar.visibility)

        screen.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(screen.isFinishing)
        assertTrue(paypal.isPurchaseCancelled(requestCode, shadowOf(screen).resultCode))
    }
}
