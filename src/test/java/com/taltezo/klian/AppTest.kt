package com.taltezo.klian

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import api.ApiParam
import com.taltezo.klian.ui.LoginActivity
import manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import server.ApiServer
import tunnel.Tunnel
import java.net.BindException

/** Runs the app against the stub server at the address that strings.xml names. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

	val app = RuntimeEnvironment.getApplication()!!
	val prefs = PreferenceManager.getDefaultSharedPreferences(app)!!

	@Before
	fun clear() {
		prefs.edit().clear().commit()
		Tunnel.disconnect()
		try {
			ApiServer.start(8765)
		} catch (e: BindException) { // serving already, or started alone (README)
		}
	}

	fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	fun waitFor(condition: () -> Boolean) {
		repeat(1000) {
			shadowOf(getMainLooper()).idle()
			if (condition()) return
			Thread.sleep(10)
		}
		fail("timed out")
	}

	fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

	fun Activity.text(id: Int): TextView = findViewById(id)

	fun Activity.click(id: Int) = findViewById<View>(id).performClick()

	fun Activity.started(): String = shadowOf(this).nextStartedActivity.run { component?.className ?: dataString }

	fun Activity.opened(type: Class<*>) = assertEquals(type.name, started())

	fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

	fun press(button: Int) {
		(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
		shadowOf(getMainLooper()).idle()
	}

	fun account() = "u" + System.nanoTime()

	/** Registers a new account (password "pw") and saves its token and user, as a login does. */
	fun registered(invite: String = "") = start(LoginActivity::class.java).run {
		val account = account()
		post("send_code", ApiParam("account", account))
		post("register", ApiParam("account", account), ApiParam("password", "pw"),
			ApiParam("code", ApiServer.codes[account]!!), ApiParam("invite_code", invite)).also {
			prefs.edit().putString("pref_per_user_token", it.getString("token")).commit()
			UserInfoManager.save(app, it.toString())
		}
	}
}
