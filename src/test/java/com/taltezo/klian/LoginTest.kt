package com.taltezo.klian

import android.content.Intent
import com.taltezo.klian.ui.ForgetActivity
import com.taltezo.klian.ui.HomeActivity
import com.taltezo.klian.ui.InviteLoginActivity
import com.taltezo.klian.ui.LoginActivity
import manager.UserInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ApiServer

class LoginTest : AppTest() {

	private fun login(): LoginActivity = start(LoginActivity::class.java)

	private fun LoginActivity.field(id: Int, text: String) = findViewById<android.widget.TextView>(id).setText(text)

	private fun LoginActivity.click(id: Int) = findViewById<android.view.View>(id).performClick()

	@Test
	fun launcherOpensLoginModeAndLogsInAgainstTheServer() {
		val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
		assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
		val user = registered()
		prefs.edit().clear().commit()
		val screen = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
		assertEquals("立即登录", screen.findViewById<android.widget.TextView>(R.id.tvSubmit).text)
		assertFalse(screen.findViewById<android.view.View>(R.id.inviteCodeLayout).isShown)
		screen.field(R.id.etAccount, user.getString("username"))
		screen.field(R.id.etPassword, "wrong")
		screen.click(R.id.tvSubmit)
		waitForToast("账号或密码错误")
		assertFalse(screen.isFinishing)
		screen.field(R.id.etPassword, "pw")
		screen.click(R.id.tvSubmit)
		waitFor { screen.isFinishing }
		assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
		assertEquals(user.getString("username"), UserInfoManager.getUser(app).username)
		assertTrue(prefs.getString("pref_per_user_token", "")!!.isNotEmpty())
	}

	@Test
	fun registerModeSendsCodeAndRegisters() {
		val taken = registered().getString("username")
		val screen = login()
		screen.click(R.id.tvToRegister)
		assertEquals("立即注册", screen.findViewById<android.widget.TextView>(R.id.tvSubmit).text)
		assertTrue(screen.findViewById<android.view.View>(R.id.inviteCodeLayout).isShown)
		assertFalse(screen.findViewById<android.view.View>(R.id.tvAccountLogin).isShown)
		screen.click(R.id.tvCode)
		waitForToast("请输入账号")
		val account = account()
		screen.field(R.id.etAccount, account)
		screen.field(R.id.etPassword, "pw")
		screen.click(R.id.tvSubmit)
		waitForToast("请输入验证码")
		screen.click(R.id.tvCode)
		waitFor { screen.findViewById<android.widget.TextView>(R.id.tvCode).text.endsWith("s") }
		screen.field(R.id.etCode, "0")
		screen.click(R.id.tvSubmit)
		waitForToast("验证码错误")
		screen.field(R.id.etCode, ApiServer.codes[account]!!)
		screen.field(R.id.etAccount, taken)
		screen.click(R.id.tvSubmit)
		waitForToast("账号已被注册")
		screen.field(R.id.etAccount, account)
		screen.click(R.id.tvSubmit)
		waitFor { screen.isFinishing }
		assertEquals(account, UserInfoManager.getUser(app).username)
		screen.click(R.id.tvToLogin)
		assertEquals("立即登录", screen.findViewById<android.widget.TextView>(R.id.tvSubmit).text)
	}

	@Test
	fun accountLoginMakesTemporaryUserOrForgetsUnknownToken() {
		val screen = login()
		screen.click(R.id.tvAccountLogin)
		waitFor { screen.isFinishing }
		assertEquals("", UserInfoManager.getUser(app).password)
		prefs.edit().putString("pref_per_user_token", "unknown").commit()
		val again = login()
		again.click(R.id.tvAccountLogin)
		waitForToast("登录已失效")
		assertEquals("", prefs.getString("pref_per_user_token", null))
		assertFalse(again.isFinishing)
	}

	@Test
	fun checkInputNamesEmptyFieldAndTapsInFlightSendNothing() {
		val screen = login()
		screen.click(R.id.tvSubmit)
		waitForToast("请输入账号")
		screen.field(R.id.etAccount, account())
		screen.click(R.id.tvSubmit)
		waitForToast("请输入密码")
		screen.field(R.id.etPassword, "pw")
		screen.click(R.id.tvSubmit)
		screen.click(R.id.tvSubmit)
		waitForToast("账号或密码错误")
		assertEquals(3, ShadowToast.shownToastCount())
	}

	@Test
	fun eyeForgetAndTerms() {
		val screen = login()
		val toggle = screen.findViewById<android.widget.TextView>(R.id.tvPasswordToggle)
		screen.click(R.id.tvPasswordToggle)
		assertEquals(0x90, screen.findViewById<android.widget.TextView>(R.id.etPassword).inputType)
		assertEquals(R.drawable.login_pwd_hide, shadowOf(toggle.compoundDrawables[2]).createdFromResId)
		screen.click(R.id.tvPasswordToggle)
		assertEquals(0x81, screen.findViewById<android.widget.TextView>(R.id.etPassword).inputType)
		assertEquals(R.drawable.login_pwd_show, shadowOf(toggle.compoundDrawables[2]).createdFromResId)
		screen.click(R.id.tvForget)
		assertEquals(ForgetActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
		screen.click(R.id.tvService)
		val page = shadowOf(screen).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, page.action)
		assertEquals("http://127.0.0.1:8765/service", page.dataString)
	}

	@Test
	fun inviteLoginLogsInAndFinishes() {
		val user = registered()
		prefs.edit().clear().commit()
		val screen = start(InviteLoginActivity::class.java)
		screen.findViewById<android.widget.TextView>(R.id.etAccount).text = user.getString("username")
		screen.findViewById<android.widget.TextView>(R.id.etPassword).text = "pw"
		screen.findViewById<android.view.View>(R.id.tvPasswordToggle).performClick()
		assertEquals(0x90, screen.findViewById<android.widget.TextView>(R.id.etPassword).inputType)
		screen.findViewById<android.view.View>(R.id.tvLogin).performClick()
		waitFor { screen.isFinishing }
		assertEquals(user.getString("username"), UserInfoManager.getUser(app).username)
		val back = start(InviteLoginActivity::class.java)
		back.findViewById<android.view.View>(R.id.ivBack).performClick()
		assertTrue(back.isFinishing)
	}
}
