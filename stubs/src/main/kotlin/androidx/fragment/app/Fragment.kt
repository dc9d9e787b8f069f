// Stand-in for androidx.fragment's Fragment, which is not served here: the framework Fragment plus requireContext().
package androidx.fragment.app

import android.content.Context

/**
 * Extends the framework Fragment, unlike androidx's, so it is added through
 * Activity.fragmentManager.
 */
@Suppress("DEPRECATION")
open class Fragment : android.app.Fragment() {
    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context.")
}
