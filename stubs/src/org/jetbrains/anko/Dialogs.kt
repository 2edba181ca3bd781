// Stand-in for Anko's toast and dialog helpers (not served), over the platform Toast and dialogs.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/** The dialog is returned unshown: the callers set it up and show it. */
@Suppress("DEPRECATION")
fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog =
    ProgressDialog(this).apply {
        // Anko shows this dialog at once; this stub leaves showing it to the caller.
        isIndeterminate = true
        setMessage(message)
    }

fun Context.alert(message: CharSequence, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this, message).apply(init)

class AlertBuilder(context: Context, message: CharSequence) {
    private val builder = AlertDialog.Builder(context).setMessage(message)

    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}
