/*
 * request runs post on the shared PriorityExecutor and hands the parsed answer back on the main
 * thread to onRequestSuccess or onRequestFailed, which subclasses override and chain through
 * super. post sends channelId, productId and the saved token ahead of each call's own params.
 */
package com.zx.accel.sg2.ui

import android.app.Activity
import android.view.View
import androidx.preference.PreferenceManager
import api.ApiParam
import app.thread.PriorityExecutor
import com.taltezo.klian.R
import dialog.LoadingDialog
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Base of every screen: the loading dialog, the status bar and the API requests. */
abstract class SuperActivity : Activity() {

	abstract val channelId: String
	abstract val productId: String
	private val dialog by lazy { LoadingDialog(this) }
	/**
	 * Raised on the calling thread and lowered on the main thread just before the callback, so
	 * inside onRequestSuccess or onRequestFailed this request no longer counts for isRequesting.
	 */
	private var requests = 0

	fun getLoadingDialog(): LoadingDialog? = dialog

	fun getStatusBarController(): StatusBarController? = StatusBarController(this)

	fun isRequesting() = requests > 0

	/** Posts to the API server; answers on the main thread, code 0 to onRequestSuccess. */
	fun request(type: String, vararg params: ApiParam) {
		requests++
		PriorityExecutor.INSTANCE.execute {
			val body = try {
				post(type, *params)
			} catch (e: Exception) {
				// Any failure, including an HTTP error or a body that is not JSON, becomes code -1
				// with a fixed message and so reaches onRequestFailed.
				JSONObject().put("code", -1).put("message", "网络连接失败")
			}
			runOnUiThread {
				requests--
				val code = body.optInt("code", -1)
				if (code == 0) onRequestSuccess(type, body.toString())
				else onRequestFailed(type, body.optString("message"), code)
			}
		}
	}

	/** The request itself, on this thread. */
	fun post(type: String, vararg params: ApiParam): JSONObject {
		val token = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_per_user_token", "")!!
		// Only values are encoded, so a value "a b" goes out as a+b. With no saved token the form
		// still carries an empty token field.
		val form = (listOf(ApiParam("channel_id", channelId), ApiParam("product_id", productId),
			ApiParam("token", token)) + params).joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
		val connection = URL(getString(R.string.api_address) + type).openConnection() as HttpURLConnection
		// Setting doOutput makes HttpURLConnection send a POST.
		connection.doOutput = true
		connection.outputStream.use { it.write(form.toByteArray()) }
		return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
	}

	open fun onRequestSuccess(type: String, message: String) {}

	open fun onRequestFailed(type: String, message: String, code: Int) {}
}

@Suppress("DEPRECATION")
class StatusBarController(private val activity: Activity) {
	fun setLightStatusBar(light: Boolean) {
		// The assignment replaces all the system UI flags, so false clears the others as well.
		activity.window.decorView.systemUiVisibility = if (light) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
	}
}
