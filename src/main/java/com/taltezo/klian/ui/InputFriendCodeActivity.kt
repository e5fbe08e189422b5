/*
 * Lets a user submit a friend's invite code and, once the server accepts it, reloads the user's
 * profile before closing. Submit starts an "invite" request through the inherited request method,
 * and the base class reports back through onRequestSuccess or onRequestFailed, keyed by that same
 * type string. A successful invite shows a dialog whose confirm button starts a "user_info"
 * request. That request's success saves the response through UserInfoManager and finishes the
 * screen, and its failure also finishes it.
 */
package com.taltezo.klian.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.zx.accel.sg2.ui.SuperActivity
import databinding.InputFriendCodeBinding
import dialog.MessageDialog
import manager.UserInfoManager
import api.ApiParam
import org.json.JSONException
import org.json.JSONObject

class InputFriendCodeActivity : SuperActivity() {

	private lateinit var binding: InputFriendCodeBinding

	override val channelId: String
		get() = "29"

	override val productId: String
		get() = "400"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = InputFriendCodeBinding.inflate(layoutInflater)
		setContentView(binding.root)
		binding.ivBack.setOnClickListener(this::onBackClick)
		binding.tvSubmit.setOnClickListener(this::onSubmitClick)
	}

	private fun onSubmitClick(view: View) {
		val inviteCode = binding.etInviteCode.text.toString()
		// An empty field stops here with a toast, so neither the loading dialog nor a request is
		// started. Whitespace-only text is not empty and is sent.
		if (TextUtils.isEmpty(inviteCode)) {
			Toast.makeText(this, "请输入好友邀请码", Toast.LENGTH_SHORT).show()
			return
		}
		hideKeyboard(binding.tvSubmit)
		getLoadingDialog()?.showWithText("检测邀请码")
		request("invite", ApiParam("invite_code", inviteCode))
	}

	fun hideKeyboard(v: View) {
		val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(v.windowToken, 0)
	}

	private fun onBackClick(view: View) {
		finish()
	}

    override fun onRequestFailed(type: String, message: String, code: Int) {
    	super.onRequestFailed(type, message, code)
    	getLoadingDialog()?.dismiss()
    	if ("invite" == type) {
    		// lateinit lets the button lambda refer to the dialog it belongs to; the lambda runs
    		// only after build() has assigned it. A failed invite only shows the server message,
    		// so the user can edit the code and submit again.
    		lateinit var dialog : MessageDialog
    		dialog = MessageDialog.MessageDialogBuilder(this).setPositiveButton({ dismissDialog(dialog) }, "我知道了").setCancelable(true).setMessage(message).build()
            dialog.show()
    	}else if (type == "user_info") {
    		finish()
    	}
    }

	override fun onRequestSuccess(type: String, message: String) {
		super.onRequestSuccess(type, message)
		if ("invite" == type) {
			try {
				// The response's "message" field is shown when present; a missing or empty one
				// falls back to the built-in success text. If the body is not valid JSON, no
				// dialog appears and the refresh is never started.
				val msg = JSONObject(message).optString("message")
				lateinit var dialog : MessageDialog
				dialog = MessageDialog.MessageDialogBuilder(this)
					.setPositiveButton({ onDialogConfirmClick(dialog) }, "好的")
					.setCancelable(true)
					.setMessage(msg.ifEmpty { "邀请码绑定成功" })
					.build()
				dialog.show()
			} catch (e: JSONException) {
			}

		} else if ("user_info" == type) {
			getLoadingDialog()?.dismiss()
			// The raw response body is stored as the user info before the screen closes.
			UserInfoManager.save(this, message)
			finish()
		}
	}

	/**
	 * Confirming the success dialog is the only path here that starts the "user_info" request.
	 */
	private fun onDialogConfirmClick(dialog: MessageDialog?) {
		dialog?.dismiss()
		refreshUserInfo()
	}

	private fun refreshUserInfo() {
		getLoadingDialog()?.showWithText("刷新用户信息")
		request("user_info")
	}

	private fun dismissDialog(dialog: MessageDialog?) {
		dialog?.dismiss()
	}
}
