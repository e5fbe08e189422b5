/*
 * One screen serves both login and registration. The mode handlers switch between them by changing
 * the visibility of sections and the submit button's label. That label is the single record of the
 * mode: onSubmitClick and isRegisterMode both compare it with the register text. AbsLoginActivity
 * performs login, register, accountLogin and sendVerifyCode, and pulls field values through the
 * getters. Success opens HomeActivity, and error code 10001 blanks the stored token.
 */
package com.taltezo.klian.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.taltezo.klian.R
import com.zx.accel.sg2.ui.AbsLoginActivity
import service.ServiceController
import databinding.LoginBinding

class LoginActivity : AbsLoginActivity() {

	private lateinit var binding: LoginBinding
	private var passwordVisible: Boolean = false
	private lateinit var eyeOffDrawable: Drawable
	private lateinit var eyeOnDrawable: Drawable

	override val channelId: String
		get() = "29"

	override val productId: String
		get() = "400"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		getStatusBarController()?.setLightStatusBar(true)
		binding = LoginBinding.inflate(layoutInflater)
		setContentView(binding.root)
		eyeOffDrawable = ContextCompat.getDrawable(this, R.drawable.login_pwd_hide)!!
		eyeOnDrawable = ContextCompat.getDrawable(this, R.drawable.login_pwd_show)!!
		eyeOffDrawable.setBounds(0, 0, eyeOffDrawable.minimumWidth, eyeOffDrawable.minimumHeight)
		eyeOnDrawable.setBounds(0, 0, eyeOnDrawable.minimumWidth, eyeOnDrawable.minimumHeight)
		bindListeners()
	}

	private fun bindListeners() {
		binding.tvSubmit.setOnClickListener(this::onSubmitClick)
		binding.tvService.setOnClickListener(this::onServiceClick)
		binding.tvToRegister.setOnClickListener(this::onRegisterModeClick)
		binding.tvToLogin.setOnClickListener(this::onLoginModeClick)
		binding.tvAccountLogin.setOnClickListener(this::onAccountLoginClick)
		binding.tvForget.setOnClickListener(this::onForgetPasswordClick)
		binding.tvPasswordToggle.setOnClickListener(this::onTogglePasswordClick)
		binding.tvCode.setOnClickListener(this::onSendCodeClick)
	}

	/**
	 * 登录模式
	 */
	private fun onLoginModeClick(view: View) {
		// This reverses each visibility change made by onRegisterModeClick. It also resets the
		// submit label, which is what actually switches onSubmitClick back to login.
		binding.tvTitle.text = "账号登录"
		binding.tvAccountLogin.visibility = View.VISIBLE
		binding.loginOptionsLayout.visibility = View.VISIBLE
		binding.inviteCodeLayout.visibility = View.GONE
		binding.registerTip.visibility = View.GONE
		binding.registerDivider.visibility = View.GONE
		binding.tvSubmit.text = "立即登录"
	}

	/**
	 * 账号登录点击事件
	 */
	private fun onAccountLoginClick(view: View) {
		// The same pending-request guard as submit. Unlike submit, accountLogin is called without
		// checkInput or hiding the keyboard.
		if (isRequesting()) {
			return
		}
		accountLogin("登录中")
	}

	/**
	 * 忘记密码
	 */
	private fun onForgetPasswordClick(view: View) {
		startActivity(Intent(this, ForgetActivity::class.java))
	}

	/**
	 * 切换密码显示
	 */
	private fun onTogglePasswordClick(view: View) {
		if (passwordVisible) {
			binding.tvPasswordToggle.setCompoundDrawables(null, null, eyeOnDrawable, null)
			// The flag is flipped after the branch, so each branch reflects the state before the
			// click.
			binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
		} else {
			binding.tvPasswordToggle.setCompoundDrawables(null, null, eyeOffDrawable, null)
			binding.etPassword.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
		}
		passwordVisible = !passwordVisible
	}

	/**
	 * 验证码按钮点击事件
	 */
	private fun onSendCodeClick(view: View) {
		if (isRequesting()) {
			return
		}
		// getCodeView hands the base class tvCode, the same view whose click lands here.
		sendVerifyCode()
	}

	/**
	 * 服务点击事件
	 */
	private fun onServiceClick(view: View) {
		ServiceController.open(this)
	}

	/**
	 * 注册模式
	 */
	private fun onRegisterModeClick(view: View) {
		binding.tvTitle.text = "注册账号"
		binding.loginOptionsLayout.visibility = View.GONE
		binding.tvAccountLogin.visibility = View.GONE
		binding.inviteCodeLayout.visibility = View.VISIBLE
		binding.registerTip.visibility = View.VISIBLE
		binding.registerDivider.visibility = View.VISIBLE
		// The exact label string matters, because isRegisterMode and onSubmitClick detect register
		// mode by comparing against it.
		binding.tvSubmit.text = "立即注册"
	}

	/**
	 * 提交
	 */
	private fun onSubmitClick(view: View) {
		if (isRequesting()) {
			return
		}
		if (checkInput()) {
			hideKeyboard(binding.tvSubmit)
			// Register mode passes the invite code text as-is, even when it is empty. The return
			// keeps login from running as well.
			if (binding.tvSubmit.text == "立即注册") {
				register("注册中", binding.etInviteCode.text.toString())
				return
			}
			login("登录中")
		}

	}

	/**
	 * 登录成功后需要跳转到首页
	 */
	override fun onLoginSuccess() {
		// HomeActivity is started before this screen finishes, so the app does not fall back to an
		// empty task.
		startActivity(Intent(this, HomeActivity::class.java))
		finish()
	}

	override fun onRequestFailed(type: String, message: String, code: Int) {
		super.onRequestFailed(type, message, code)
		// For this code, the stored token is overwritten with an empty string rather than removed.
		// apply() writes it in the background, and the base class's own failure handling has
		// already run.
		if (code == 10001) { //清空保存的用户token
			val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
			editor.putString("pref_per_user_token", "");
			editor.apply()
		}
	}

	override fun getVerifyCode(): String {
		return binding.etCode.text.toString()
	}

	override fun getPassword(): String {
		return binding.etPassword.text.toString()
	}

	override fun getCodeView(): TextView {
		return binding.tvCode
	}

	override fun getAccount(): String {
		return binding.etAccount.text.toString()
	}

	override fun isRegisterMode(): Boolean {
		// This returns true only after onRegisterModeClick has set the label; at startup the mode
		// depends on the layout's initial text.
		return binding.tvSubmit.text == "立即注册"
	}
}
