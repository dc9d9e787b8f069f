// Stand-in for androidx.appcompat's AppCompatActivity, which is not served here: a plain framework Activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * Adds nothing to Activity, unlike appcompat's, which extends FragmentActivity.
 */
open class AppCompatActivity : Activity()
