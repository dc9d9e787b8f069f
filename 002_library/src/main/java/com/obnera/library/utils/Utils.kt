/*
 * Builds PayPal hosted-button checkout URLs from a button ID.
 */
package com.obnera.library.utils

object Utils {
    fun createPurchaseUrl(buttonId: String, isSandBox: Boolean): String {
        // Sandbox and live URLs differ only in host; query parameters match.
        return if (isSandBox) {
            "https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=$buttonId"
        } else {
            "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=$buttonId"
        }
    }
}
