/*
 * Subclasses supply the fields and views through the abstract getters. login, register and
 * accountLogin show the loading dialog and send their request. Every successful answer except
 * send_code lands in one handler, which saves the token and the user body and then calls
 * onLoginSuccess. A send_code success instead locks the code view in a 60-second countdown.
 */
package com.zx.accel.sg2.ui

import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import api.ApiParam
import manager.UserInfoManager
import org.json.JSONObject

/**
 * Login, register and account login against the API server; the screens give the input.
 */
abstract class AbsLoginActivity : SuperActivity() {

	abstract fun getAccount(): String
	abstract fun getPassword(): String
	abstract fun getVerifyCode(): String
	abstract fun getCodeView(): TextView
	abstract fun isRegisterMode(): Boolean
	abstract fun onLoginSuccess()

	/** A toast names the first empty field. */
	fun checkInput(): Boolean {
		// Checks run in order, so with account and password both empty only the account is named;
		// the code counts only in register mode.
		val missing = when {
			getAccount().isEmpty() -> "账号"
			getPassword().isEmpty() -> "密码"
			isRegisterMode() && getVerifyCode().isEmpty() -> "验证码"
			else -> return true
		}
		Toast.makeText(this, "请输入$missing", Toast.LENGTH_SHORT).show()
		return false
	}

	fun hideKeyboard(v: View) {
		val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(v.windowToken, 0)
	}

	fun login(text: String) {
		getLoadingDialog()?.showWithText(text)
		// No input check happens here; checkInput is separate.
		request("login", ApiParam("account", getAccount()), ApiParam("password", getPassword()))
	}

	fun register(text: String, inviteCode: String) {
		getLoadingDialog()?.showWithText(text)
		request("register", ApiParam("account", getAccount()), ApiParam("password", getPassword()),
			ApiParam("code", getVerifyCode()), ApiParam("invite_code", inviteCode))
	}

	/** Logs in with the saved token; with none the server makes a temporary user. */
	fun accountLogin(text: String) {
		getLoadingDialog()?.showWithText(text)
		request("account_login")
	}

	fun sendVerifyCode() {
		if (getAccount().isEmpty()) {
			Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show()
			return
		}
		request("send_code", ApiParam("account", getAccount()))
	}

	override fun onRequestSuccess(type: String, message: String) {
		super.onRequestSuccess(type, message)
		if (type == "send_code") {
			val view = getCodeView()
			// The label is kept so that onFinish can restore it.
			val label = view.text
			view.isEnabled = false
			object : CountDownTimer(60_000, 1_000) {
				override fun onTick(left: Long) {
					// Rounds up: 59,990 ms left shows 60s, and 500 ms shows 1s.
					view.text = "${(left + 999) / 1000}s"
				}

				override fun onFinish() {
					view.text = label
					view.isEnabled = true
				}
			}.start()
			return
		}
		// Saved for post, which sends it with every later request.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString("pref_per_user_token", JSONObject(message).getString("token")).apply()
		UserInfoManager.save(this, message)
		getLoadingDialog()?.dismiss()
		onLoginSuccess()
	}

	override fun onRequestFailed(type: String, message: String, code: Int) {
		super.onRequestFailed(type, message, code)
		getLoadingDialog()?.dismiss()
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
	}
}
