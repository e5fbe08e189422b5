package com.taltezo.klian

import android.app.Activity
import android.os.Looper
import androidx.preference.PreferenceManager
import api.ApiParam
import com.taltezo.klian.ui.LoginActivity
import manager.UserInfoManager
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ApiServer
import tunnel.Tunnel
import java.net.BindException

/** Runs the app against the stub server on the address that strings.xml names. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

	val app: android.app.Application get() = RuntimeEnvironment.getApplication()
	val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

	@Before
	fun clear() {
		prefs.edit().clear().commit()
		Tunnel.disconnect()
	}

	fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	fun waitFor(condition: () -> Boolean) {
		repeat(1000) {
			shadowOf(Looper.getMainLooper()).idle()
			if (condition()) return
			Thread.sleep(10)
		}
		fail("timed out")
	}

	fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

	/** A new account name. */
	fun account() = "u" + System.nanoTime()

	/** Registers a new account on the server and saves its token and user, as a login does. */
	fun registered(invite: String = ""): JSONObject {
		val account = account()
		val screen = start(LoginActivity::class.java)
		screen.post("send_code", ApiParam("account", account))
		val body = screen.post("register", ApiParam("account", account), ApiParam("password", "pw"),
			ApiParam("code", ApiServer.codes[account]!!), ApiParam("invite_code", invite))
		prefs.edit().putString("pref_per_user_token", body.getString("token")).commit()
		UserInfoManager.save(app, body.toString())
		return body
	}

	companion object {
		@BeforeClass
		@JvmStatic
		fun server() {
			try {
				ApiServer.start(8765)
			} catch (e: BindException) { // already serving
			}
		}
	}
}
