/*
 * Drives InputFriendCodeActivity against the local ApiServer with a valid friend code, a bare
 * success answer, and the empty and own-code rejections.
 */
package com.taltezo.klian

import android.content.DialogInterface.BUTTON_POSITIVE
import com.taltezo.klian.ui.InputFriendCodeActivity
import manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Test

class FriendCodeTest : AppTest() {

	@Test
	fun bindsFriendCodeThenReloadsUser() {
		val friend = registered().getString("invite_code")
		// The second registration replaces the saved token, so the code is bound to this new
		// account.
		registered()
		val screen = start(InputFriendCodeActivity::class.java)
		screen.text(R.id.etInviteCode).text = friend
		screen.click(R.id.tvSubmit)
		waitFor { message() == "邀请码绑定成功" }
		press(BUTTON_POSITIVE)
		waitFor { screen.isFinishing }
		assertEquals(1, UserInfoManager.getUser(app).inviteState)
	}

	@Test
	fun answerWithoutMessageStillConfirms() {
		// With an empty body, the confirmation still reads the fixed text.
		start(InputFriendCodeActivity::class.java).onRequestSuccess("invite", "{}")
		assertEquals("邀请码绑定成功", message())
	}

	@Test
	fun emptyOrOwnCodeStays() {
		val own = registered().getString("invite_code")
		val screen = start(InputFriendCodeActivity::class.java)
		screen.click(R.id.tvSubmit)
		waitForToast("请输入好友邀请码")
		screen.text(R.id.etInviteCode).text = own
		screen.click(R.id.tvSubmit)
		// ApiServer rejects an account's own code; the screen shows that message and stays open.
		waitFor { message() == "不能填写自己的邀请码" }
		assertFalse(screen.isFinishing)
		screen.click(R.id.ivBack)
		assertTrue(screen.isFinishing)
	}
}
