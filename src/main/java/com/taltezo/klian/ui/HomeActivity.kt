/*
 * Keeps a cached User, reloaded from saved preferences on create and resume, and sends user_info
 * and claim_time through SuperActivity.request, whose form carries this screen's channelId and
 * productId. The answers come back to onRequestSuccess and onRequestFailed, which save the user
 * body, update the menu through HomeMenuController and dismiss the loading dialog. reconnect runs
 * Tunnel.connect on the shared PriorityExecutor and reports the result in a toast on the UI
 * thread.
 */
package com.taltezo.klian.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import app.home.menu.HomeMenuController
import app.thread.PriorityExecutor
import com.zx.accel.sg2.ui.AbsLineActivity
import com.zx.accel.sg2.ui.SuperActivity
import databinding.HomeBinding
import dialog.MessageDialog
import manager.User
import manager.UserInfoManager
import service.ServiceController
import tunnel.Tunnel
import java.io.IOException

/** The home screen: the line choice, and the side menu that HomeMenuController runs. */
class HomeActivity : SuperActivity() {

	lateinit var user: User
	var drawerLayout: DrawerLayout? = null
	private lateinit var binding: HomeBinding
	private lateinit var menuController: HomeMenuController

	override val channelId: String
		get() = "29"

	override val productId: String
		get() = "400"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = HomeBinding.inflate(layoutInflater)
		setContentView(binding.root)
		drawerLayout = binding.root
		// Loaded before the menu controller and the first refresh, so the last saved body, or an
		// empty one with default fields, shows until user_info answers.
		user = UserInfoManager.getUser(this)
		menuController = HomeMenuController(this, binding)
		menuController.showAppVersion()
		binding.lineButton.setOnClickListener { startActivity(Intent(this, LineActivity::class.java)) }
		refreshData()
	}

	override fun onResume() {
		super.onResume()
		user = UserInfoManager.getUser(this)
		menuController.refreshUserInfo()
	}

	fun claimTime() = request("claim_time")

	fun refreshData() = request("user_info")

	/** Connects the tunnel to the saved line. */
	fun reconnect() {
		val line = AbsLineActivity.savedLine(this)
		if (line == null) {
			Toast.makeText(this, "请先选择线路", Toast.LENGTH_SHORT).show()
			return
		}
		// The connect blocks, so it runs off the main thread; a thrown IOException gives the
		// failure text.
		PriorityExecutor.INSTANCE.execute {
			val text = try {
				Tunnel.connect(line.host, line.port)
				"已连接${line.name}"
			} catch (e: IOException) {
				"连接${line.name}失败"
			}
			runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
		}
	}

	/** Offers the new version; its button opens the download address (info). */
	fun showUpdateDialog(info: String, message: String, force: Int, extra: String) {
		// A force other than 0 makes the dialog non-cancelable, so back and outside taps leave it
		// open.
		MessageDialog.MessageDialogBuilder(this)
			.setMessage(message)
			.setCancelable(force == 0)
			.setPositiveButton({ startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info))) }, "立即升级")
			.build().show()
	}

	override fun onRequestSuccess(type: String, message: String) {
		super.onRequestSuccess(type, message)
		// A successful claim saves nothing itself; it requests user_info, whose answer takes the
		// path below.
		if (type == "claim_time") {
			refreshData()
			return
		}
		UserInfoManager.save(this, message)
		user = UserInfoManager.getUser(this)
		menuController.refreshUserInfo()
		getLoadingDialog()?.dismiss()
		// The success toast appears only when ServiceController.refreshing was set before this
		// answer. Resetting it on each answer keeps later refreshes quiet.
		if (ServiceController.refreshing) {
			Toast.makeText(this, "刷新成功", Toast.LENGTH_SHORT).show()
		}
		ServiceController.refreshing = false
	}

	override fun onRequestFailed(type: String, message: String, code: Int) {
		super.onRequestFailed(type, message, code)
		getLoadingDialog()?.dismiss()
		ServiceController.refreshing = false
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
	}
}
