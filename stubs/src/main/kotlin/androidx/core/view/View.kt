// Stand-in for androidx.core's View.isVisible, which is not served here: VISIBLE when true, GONE when false.
package androidx.core.view

import android.view.View

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
