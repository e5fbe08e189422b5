/*
 * The builder wraps AlertDialog.Builder, returns itself from each setter for chaining, and wraps
 * the created dialog in build.
 */
package dialog

import android.app.AlertDialog
import android.content.Context

/** A message with up to two buttons, each running its action. */
class MessageDialog(private val dialog: AlertDialog) {

	fun show() = dialog.show()

	fun dismiss() = dialog.dismiss()

	class MessageDialogBuilder(context: Context) {
		private val builder = AlertDialog.Builder(context)

		fun setMessage(message: String) = apply { builder.setMessage(message) }

		fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

		// The action comes before the text here, the reverse of AlertDialog.Builder; the dialog
		// closes after the action, as AlertDialog buttons do.
		fun setPositiveButton(action: () -> Unit, text: String) = apply { builder.setPositiveButton(text) { _, _ -> action() } }

		fun setNegativeButton(action: () -> Unit, text: String) = apply { builder.setNegativeButton(text) { _, _ -> action() } }

		fun build() = MessageDialog(builder.create())
	}
}
