/*
 * Checks HomeActivity against the local ApiServer: the menu's user fields, the version check, the
 * time claim, the password and invite code actions, the page links and the account switch.
 * Accounts made by registered() begin with claim_state 1, remaining_days 0 and vip_status 0.
 */
package com.taltezo.klian

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import androidx.core.view.GravityCompat.START
import com.taltezo.klian.ui.*
import manager.UserInfoManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import server.ApiServer

class HomeTest : AppTest() {

	private lateinit var user: JSONObject

	/**
	 * A null invite skips registration and keeps whatever user was saved; the wait lets the
	 * onCreate user_info request finish first.
	 */
	private fun home(invite: String? = ""): HomeActivity {
		if (invite != null) user = registered(invite)
		return start(HomeActivity::class.java).also { waitFor { !it.isRequesting() } }
	}

	private fun HomeActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

	@Test
	fun showsUserVersionAndRefreshesQuietlyOnCreate() {
		val screen = home()
		assertEquals(user.getString("username"), screen.text(R.id.usernameText).text)
		assertEquals("到期时间: 已到期", screen.text(R.id.expireText).text)
		assertEquals("1.0", screen.text(R.id.versionText).text)
		assertTrue(screen.shown(R.id.claimTimeButton) && !screen.shown(R.id.vipGroup) && !screen.shown(R.id.bindButton))
		// No toast appears because refreshing is false, so the onCreate refresh stays quiet.
		assertNull(getTextOfLatestToast())
	}

	@Test
	fun temporaryVipUserBoundUserAndInviteFriend() {
		// No token is saved, so the onCreate refresh fails and the screen keeps this body.
		UserInfoManager.save(app, """{"password":"","vip_status":1,"remaining_days":3,"expire_date":"2027-01-01"}""")
		val screen = home(null)
		assertEquals("临时用户", screen.text(R.id.usernameText).text)
		assertEquals("到期时间: 2027-01-01", screen.text(R.id.expireText).text)
		assertTrue(screen.shown(R.id.vipGroup) && screen.shown(R.id.buyListButton) && screen.shown(R.id.bindButton))
		assertFalse(screen.shown(R.id.modifyPasswordButton) || screen.shown(R.id.accountActions) || screen.shown(R.id.claimTimeButton))
		screen.click(R.id.inviteFriendButton)
		press(BUTTON_POSITIVE)
		screen.opened(InviteLoginActivity::class.java)
		// The inner registered() runs first, so the new account made by home binds that account's
		// code and gets invite_state 1.
		val bound = home(registered().getString("invite_code"))
		assertEquals(user.getString("username") + "（已绑定邀请码）", bound.text(R.id.usernameText).text)
		bound.click(R.id.inviteFriendButton)
		assertEquals("您的账号已添加过好友邀请码了", message())
		val registered = home()
		registered.click(R.id.inviteFriendButton)
		registered.opened(InputFriendCodeActivity::class.java)
	}

	@Test
	fun versionCheckOffersNewerVersion() {
		val screen = home()
		screen.click(R.id.versionText)
		assertEquals("当前已是最新版本", getTextOfLatestToast())
		ApiServer.latestVersion = 2
		// The dialog is pressed right after the click, so the check has finished by then and
		// latestVersion can go back to 1.
		screen.click(R.id.versionText)
		ApiServer.latestVersion = 1
		press(BUTTON_POSITIVE)
		// The url that ApiServer builds from its port and download.
		assertEquals("http://127.0.0.1:8765/download", screen.started())
	}

	@Test
	fun claimTimeOnceAndRefreshFromMenu() {
		val screen = home()
		screen.click(R.id.claimTimeButton)
		// A claim adds one day to the later of the expiry and today and sets claim_state 0, which
		// hides the button; a second claim is refused.
		waitFor { !screen.shown(R.id.claimTimeButton) }
		assertTrue(screen.text(R.id.expireText).text.matches(Regex("到期时间: \\d{4}-\\d\\d-\\d\\d")))
		screen.claimTime()
		waitForToast("暂无可领取的时长")
		screen.click(R.id.refreshButton)
		waitForToast("刷新成功")
	}

	@Test
	fun passwordEyeAndInviteCodeCopy() {
		val screen = home()
		val eye = { shadowOf(screen.findViewById<View>(R.id.passwordToggleButton).background).createdFromResId }
		screen.click(R.id.passwordToggleButton)
		assertEquals("pw" to R.drawable.menu_pwd_shown, screen.text(R.id.passwordText).text to eye())
		screen.click(R.id.passwordToggleButton)
		// The hidden form shows eight stars whatever the length; the password here has two
		// characters.
		assertEquals("********" to R.drawable.menu_pwd_hidden, screen.text(R.id.passwordText).text to eye())
		screen.click(R.id.inviteCodeText)
		val clip = screen.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
		assertEquals(user.getString("invite_code"), clip)
		assertEquals("邀请码已复制", getTextOfLatestToast())
	}

	@Test
	fun menuOpensPagesClosingDrawer() {
		val screen = home()
		val drawer = screen.drawerLayout!!
		drawer.openDrawer(START, false)
		screen.click(R.id.shareButton)
		// computeScroll steps the drawer's close animation until the drawer is shut.
		waitFor { drawer.computeScroll(); !drawer.isDrawerOpen(START) }
		screen.opened(ShareActivity::class.java)
		// Clicks fire even on views the menu hides for this user, such as bindButton.
		mapOf(R.id.bindButton to BindActivity::class.java, R.id.modeButton to ModeActivity::class.java,
			R.id.buyListButton to BuyListActivity::class.java, R.id.modifyPasswordButton to ModifyPasswordActivity::class.java)
			.forEach { (id, page) -> screen.click(id); screen.opened(page) }
		screen.click(R.id.rechargeButton)
		assertEquals("http://127.0.0.1:8765/recharge", screen.started())
	}

	@Test
	fun switchAccountAsksFirst() {
		val screen = home()
		screen.click(R.id.switchAccountButton)
		press(BUTTON_NEGATIVE)
		assertFalse(screen.isFinishing)
		screen.click(R.id.switchAccountButton)
		press(BUTTON_POSITIVE)
		// The positive button removes the token, opens the login screen and finishes home.
		assertNull(prefs.getString("pref_per_user_token", null))
		screen.opened(LoginActivity::class.java)
		assertTrue(screen.isFinishing)
	}
}
