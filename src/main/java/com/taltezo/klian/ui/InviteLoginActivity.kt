/*
 * Shows an account and password form and leaves the actual login to AbsLoginActivity, which reads
 * the inputs back through the overridden getters. The eye toggle swaps the password field's input
 * type and its icon, using two drawables prepared once in onCreate. There is no code field, so
 * getVerifyCode returns an empty string, and the login button doubles as the code view. A
 * successful login just closes the screen.
 */
package com.taltezo.klian.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taltezo.klian.R
import com.zx.accel.sg2.ui.AbsLoginActivity
import databinding.InviteLoginBinding

class InviteLoginActivity : AbsLoginActivity() {

	private lateinit var binding: InviteLoginBinding
	private var passwordVisible: Boolean = false
	private lateinit var eyeOffDrawable: Drawable
	private lateinit var eyeOnDrawable: Drawable

	override val channelId: String
		get() = "29"

	override val productId: String
		get() = "400"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = InviteLoginBinding.inflate(layoutInflater)
		setContentView(binding.root)
		// The !! throws if either resource cannot be loaded. setBounds is required because
		// setCompoundDrawables draws with the drawable's current bounds, and without it the icon
		// would have zero size.
		eyeOffDrawable = ContextCompat.getDrawable(this, R.drawable.login_pwd_hide)!!
		eyeOnDrawable = ContextCompat.getDrawable(this, R.drawable.login_pwd_show)!!
		eyeOffDrawable.setBounds(0, 0, eyeOffDrawable.minimumWidth, eyeOffDrawable.minimumHeight)
		eyeOnDrawable.setBounds(0, 0, eyeOnDrawable.minimumWidth, eyeOnDrawable.minimumHeight)
		bindListeners()
	}

	private fun bindListeners() {
		binding.ivBack.setOnClickListener(this::onBackClick)
		binding.tvLogin.setOnClickListener(this::onLoginClick)
		binding.tvPasswordToggle.setOnClickListener(this::onTogglePasswordClick)
	}

	/**
	 * 切换密码显示
	 */
	private fun onTogglePasswordClick(view: View) {
		// The flag is flipped only after the branch, so it tests the state before the click.
		if (passwordVisible) {
			binding.tvPasswordToggle.setCompoundDrawables(null, null, eyeOnDrawable, null)
			// The text class combined with the password variation masks the characters again.
			binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
		} else {
			binding.tvPasswordToggle.setCompoundDrawables(null, null, eyeOffDrawable, null)
			binding.etPassword.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
		}
		passwordVisible = !passwordVisible
	}

	/**
	 * 登录按钮事件
	 */
	private fun onLoginClick(view: View) {
		// While a request is pending, further taps are ignored, so one click cannot send two
		// logins.
		if (isRequesting()) {
			return
		}
		// login starts only when the inherited checkInput accepts the fields.
		if (checkInput()) {
			hideKeyboard(binding.tvLogin)
			login("登录中")
		}

	}

	private fun onBackClick(view: View) {
		finish()
	}

	override fun getPassword(): String {
		return binding.etPassword.text.toString()
	}

	override fun getAccount(): String {
		return binding.etAccount.text.toString()
	}

	override fun getCodeView(): TextView {
		return binding.tvLogin
	}

	/**
	 * This is true only if the login button's label equals the register text; no method here
	 * changes that label.
	 */
	override fun isRegisterMode(): Boolean {
		return binding.tvLogin.text == "立即注册"
	}

	override fun onLoginSuccess() {
		finish()
	}

	override fun getVerifyCode(): String {
		return ""
	}
}
