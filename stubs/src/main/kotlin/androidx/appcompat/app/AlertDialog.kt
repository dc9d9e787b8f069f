// Stand-in for androidx.appcompat's AlertDialog, which is not served here: its Builder hands on to the framework's.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

object AlertDialog {
    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?) = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence?) = apply { builder.setMessage(message) }

        fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { builder.setPositiveButton(text, listener) }

        fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNeutralButton(text, listener) }

        /**
         * Returns the framework android.app.AlertDialog, unlike appcompat, whose show() returns
         * its own AlertDialog.
         */
        fun show(): android.app.AlertDialog = builder.show()
    }
}
