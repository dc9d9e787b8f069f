/*
 * Opens PurchaseActivity for a PayPal button checkout from a Fragment or an Activity, and helps
 * the caller read the result codes that come back. Builder makes an instance holding Options and
 * attaches the calling context. checkout then builds the URL with Utils.createPurchaseUrl, stores
 * the callback in the companion and picks a new request code. isPurchaseComplete and
 * isPurchaseCancelled must be called on the same instance after checkout, because they compare
 * against the code it chose. The callback is shared by all instances, so checkoutComplete always
 * reaches whichever checkout ran last.
 */
package com.obnera.library

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.obnera.library.ui.PurchaseActivity
import com.obnera.library.utils.Utils
import java.io.Serializable
import kotlin.random.Random

class Paypal {
    internal lateinit var activity: Activity
    internal lateinit var fragment: Fragment

    /**
     * When true, both result checks return false whatever the codes are.
     */
    private var closeOnCheckout = false

    /**
     * checkout replaces this value, so 1157 only matters before the first checkout.
     */
    private var purchaseRequestCode = 1157

    lateinit var options: Options

    fun isPurchaseComplete(requestCode: Int, resultCode: Int) : Boolean =
            requestCode == purchaseRequestCode && resultCode == Activity.RESULT_OK && !closeOnCheckout

    fun isPurchaseCancelled(requestCode: Int, resultCode: Int) : Boolean {
        return (requestCode == purchaseRequestCode && resultCode == Activity.RESULT_CANCELED
                && !closeOnCheckout)
    }

    fun checkout(closeOnCheckout: Boolean = false,
                 showDoNotCloseInfo: Boolean = true,
                 showCloseDialog: Boolean = true,
                 showProgressBar: Boolean = true,
                 onCheckOutComplete: (History?) -> Unit) {
        this.closeOnCheckout = closeOnCheckout
        checkOutCallback = onCheckOutComplete
        // The code falls in 100 to 999, so a result from an earlier checkout usually no longer
        // matches.
        purchaseRequestCode = Random.nextInt(100, 1000)

        val url = Utils.createPurchaseUrl(options.paypalButtonId,options.isSandbox)
        // If both contexts are set, the fragment wins. If neither is set, nothing opens, but the
        // callback and request code are already replaced.
        if (this::fragment.isInitialized) {
            val intent = Intent(fragment.requireContext(), PurchaseActivity::class.java)
            intent.putExtra(PurchaseActivity.ARG_PAYPAL_BUTTON_URL, url)
            intent.putExtra(PurchaseActivity.ARG_CLOSE_ON_CHECKOUT,closeOnCheckout)
            intent.putExtra(PurchaseActivity.ARG_PURCHASE_COMPLETE_URL,options.purchaseCompleteUrl)
            intent.putExtra(PurchaseActivity.ARG_SHOW_DONOT_CLOSE_INFO,showDoNotCloseInfo)
            intent.putExtra(PurchaseActivity.ARG_SHOW_CLOSE_DIALOG,showCloseDialog)
            intent.putExtra(PurchaseActivity.ARG_SHOW_PROGRESS_BAR,showProgressBar)
            fragment.startActivityForResult(intent, purchaseRequestCode)
        } else if (this::activity.isInitialized) {
            val intent = Intent(activity, PurchaseActivity::class.java)
            intent.putExtra(PurchaseActivity.ARG_PAYPAL_BUTTON_URL, url)
            intent.putExtra(PurchaseActivity.ARG_CLOSE_ON_CHECKOUT,closeOnCheckout)
            intent.putExtra(PurchaseActivity.ARG_PURCHASE_COMPLETE_URL,options.purchaseCompleteUrl)
            intent.putExtra(PurchaseActivity.ARG_SHOW_DONOT_CLOSE_INFO,showDoNotCloseInfo)
            intent.putExtra(PurchaseActivity.ARG_SHOW_CLOSE_DIALOG,showCloseDialog)
            intent.putExtra(PurchaseActivity.ARG_SHOW_PROGRESS_BAR,showProgressBar)
            activity.startActivityForResult(intent, purchaseRequestCode)
        }
    }

    /**
     * Each Builder owns one Paypal, and both setters return that same instance, so calling both
     * sets both contexts.
     */
    data class Builder(private val options: Options) {
        private val paypal: Paypal = Paypal().apply {
            this.options = this@Builder.options
        }

        fun setCallingContext(value: Fragment) : Paypal {
            paypal.fragment = value
            return paypal
        }

        fun setCallingContext(value: Activity) : Paypal {
            paypal.activity = value
            return paypal
        }
    }

    data class Options(val paypalButtonId: String,
                       val isSandbox: Boolean,
                       val purchaseCompleteUrl: String)

    data class History(val email: String? = null, val firstName: String? = null,
                       val lastName: String? = null, val buyerId: String? = null,
                       val country: String? = null, val payerId: String? = null) : Serializable

    companion object {
        const val PURCHASE_DATA = "com.obnera.payal.purchase_data"

        /**
         * This is static, so a later checkout on any instance overwrites the earlier callback.
         */
        internal var checkOutCallback: ((History?) -> Unit)? = null

        /**
         * This does nothing until some checkout has stored a callback.
         */
        internal fun checkoutComplete(history: History?) {
            checkOutCallback?.invoke(history)
        }
    }
}
