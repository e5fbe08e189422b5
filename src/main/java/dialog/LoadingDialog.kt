package dialog

import android.app.ProgressDialog
import android.content.Context

/** The dialog that covers a request in flight. */
class LoadingDialog(context: Context) : ProgressDialog(context) {

	fun showWithText(text: String) {
		setMessage(text)
		show()
	}
}
