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

/**
 * Base of every screen: the loading dialog, the status bar and the API requests.
 */
abstract class SuperActivity : Activity() {

	abstract val channelId: String
	abstract val productId: String
	private var loadingDialog: LoadingDialog? = null
	private var requests = 0

	fun getLoadingDialog(): LoadingDialog? {
		if (loadingDialog == null) loadingDialog = LoadingDialog(this)
		return loadingDialog
	}

	fun getStatusBarController(): StatusBarController? = StatusBarController(this)

	fun isRequesting() = requests > 0

	/**
	 * Posts the form fields to the API server and answers on the main thread: the whole body to
	 * onRequestSuccess when its code is 0, else its message and code to onRequestFailed.
	 */
	fun request(type: String, vararg params: ApiParam) {
		requests++
		PriorityExecutor.INSTANCE.execute {
			val body = try {
				post(type, *params)
			} catch (e: Exception) {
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

	/** The request itself, on the calling thread. */
	fun post(type: String, vararg params: ApiParam): JSONObject {
		val token = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_per_user_token", "")!!
		val form = (listOf(ApiParam("channel_id", channelId), ApiParam("product_id", productId),
			ApiParam("token", token)) + params).joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
		val connection = URL(getString(R.string.api_address) + type).openConnection() as HttpURLConnection
		connection.doOutput = true
		connection.outputStream.use { it.write(form.toByteArray()) }
		return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
	}

	open fun onRequestSuccess(type: String, message: String) {}

	open fun onRequestFailed(type: String, message: String, code: Int) {}
}

class StatusBarController(private val activity: Activity) {
	@Suppress("DEPRECATION")
	fun setLightStatusBar(light: Boolean) {
		val decor = activity.window.decorView
		val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		decor.systemUiVisibility = if (light) decor.systemUiVisibility or flag else decor.systemUiVisibility and flag.inv()
	}
}
