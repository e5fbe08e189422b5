/*
 * Covers LoginActivity's login and register modes, account login, password toggle and links, and
 * InviteLoginActivity, all against the local ApiServer. Input errors come from the screen, while
 * wrong passwords and stale tokens come from the server.
 */
package com.taltezo.klian

import android.widget.TextView
import com.taltezo.klian.ui.*
import manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ApiServer

class LoginTest : AppTest() {

	private fun login() = start(LoginActivity::class.java)

	/** The start: the launcher, then a login with no input (a temporary user, or code 10001). */
	@Test
	fun launcherOpensLoginModeAndAccountLogin() {
		val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
		val screen = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
		assertEquals("立即登录", screen.text(R.id.tvSubmit).text)
		assertFalse(screen.text(R.id.etInviteCode).isShown)
		// With no token saved, the server creates a guest account with an empty password, which
		// marks a temporary user.
		screen.click(R.id.tvAccountLogin)
		waitFor { screen.isFinishing }
		screen.opened(HomeActivity::class.java)
		assertEquals("", UserInfoManager.getUser(app).password)
		// A token the server never issued gives code 10001 and the expired-login toast; afterwards
		// the saved token is an empty string rather than removed.
		prefs.edit().putString("pref_per_user_token", "unknown").commit()
		login().click(R.id.tvAccountLogin)
		waitForToast("登录已失效")
		assertEquals("", prefs.getString("pref_per_user_token", null))
	}

	@Test
	fun loginNamesEmptyFieldsIgnoresTapsInFlightAndSaves() {
		val user = registered().getString("username")
		// Clearing drops the token that registered() saved, so this is a fresh login.
		prefs.edit().clear().commit()
		val screen = login()
		screen.click(R.id.tvSubmit)
		waitForToast("请输入账号")
		screen.text(R.id.etAccount).text = user
		screen.click(R.id.tvSubmit)
		waitForToast("请输入密码")
		screen.text(R.id.etPassword).text = "wrong"
		screen.click(R.id.tvSubmit)
		// The second tap comes while the first login is still in flight and shows nothing. That
		// makes three toasts in all: two for empty fields and one for the wrong password.
		screen.click(R.id.tvSubmit)
		waitForToast("账号或密码错误")
		assertEquals(3, ShadowToast.shownToastCount())
		screen.text(R.id.etPassword).text = "pw"
		screen.click(R.id.tvSubmit)
		waitFor { screen.isFinishing }
		screen.opened(HomeActivity::class.java)
		assertEquals(user, UserInfoManager.getUser(app).username)
		assertNotEquals("", prefs.getString("pref_per_user_token", ""))
	}

	@Test
	fun registerModeSendsCodeAndRegisters() {
		val screen = login()
		screen.click(R.id.tvToRegister)
		assertEquals("立即注册", screen.text(R.id.tvSubmit).text)
		// Register mode shows the invite field and hides account login.
		assertTrue(screen.text(R.id.etInviteCode).isShown && !screen.text(R.id.tvAccountLogin).isShown)
		screen.click(R.id.tvCode)
		waitForToast("请输入账号")
		val account = account()
		screen.text(R.id.etAccount).text = account
		screen.text(R.id.etPassword).text = "pw"
		screen.click(R.id.tvSubmit)
		// A code is required only in register mode.
		waitForToast("请输入验证码")
		screen.click(R.id.tvCode)
		// The countdown text ending in s shows that send_code succeeded.
		waitFor { screen.text(R.id.tvCode).text.endsWith("s") }
		// ApiServer keeps each sent code by account, so the test reads it there.
		screen.text(R.id.etCode).text = ApiServer.codes[account]
		screen.click(R.id.tvSubmit)
		waitFor { screen.isFinishing }
		assertEquals(account, UserInfoManager.getUser(app).username)
		screen.click(R.id.tvToLogin)
		assertEquals("立即登录", screen.text(R.id.tvSubmit).text)
	}

	@Test
	fun eyeForgetAndTerms() {
		val screen = login()
		val eye = { shadowOf(screen.text(R.id.tvPasswordToggle).compoundDrawables[2]).createdFromResId }
		screen.click(R.id.tvPasswordToggle)
		// The toggle switches the field's inputType and the icon together.
		assertEquals(0x90, screen.text(R.id.etPassword).inputType)
		assertEquals(R.drawable.login_pwd_hide, eye())
		screen.click(R.id.tvPasswordToggle)
		assertEquals(0x81, screen.text(R.id.etPassword).inputType)
		assertEquals(R.drawable.login_pwd_show, eye())
		screen.click(R.id.tvForget)
		screen.opened(ForgetActivity::class.java)
		screen.click(R.id.tvService)
		// The terms page is the API address followed by service.
		assertEquals("http://127.0.0.1:8765/service", screen.started())
	}

	@Test
	fun inviteLoginLogsInAndFinishes() {
		val user = registered().getString("username")
		prefs.edit().clear().commit()
		val screen = start(InviteLoginActivity::class.java)
		screen.text(R.id.etAccount).text = user
		screen.text(R.id.etPassword).text = "pw"
		screen.click(R.id.tvPasswordToggle)
		assertEquals(0x90, screen.text(R.id.etPassword).inputType)
		screen.click(R.id.tvLogin)
		waitFor { screen.isFinishing }
		assertEquals(user, UserInfoManager.getUser(app).username)
		val back = start(InviteLoginActivity::class.java)
		// Back finishes the screen.
		back.click(R.id.ivBack)
		assertTrue(back.isFinishing)
	}
}
