/*
 * Builds a PayPal hosted-button checkout URL for a button id, pointing to the sandbox or live
 * site.
 */
package com.obnera.library.utils

object Utils {
    fun createPurchaseUrl(
            buttonId: String,
            isSandBox: Boolean
    ): String {
        // The two URLs differ only in host; the query string is the same.
        return if (isSandBox)
            "https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=$buttonId"
        else
            "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=$buttonId"
    }
}
