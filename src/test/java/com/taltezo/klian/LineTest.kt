/*
 * Checks LineActivity's selection and memory, and HomeActivity's reconnect and speed test, against
 * the two lines that the local ApiServer serves on its own port.
 */
package com.taltezo.klian

import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.taltezo.klian.ui.*
import com.zx.accel.sg2.bean.Line
import com.zx.accel.sg2.ui.AbsLineActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import util.AppUtils
import java.net.ServerSocket

class LineTest : AppTest() {

	/**
	 * Indices of the RecyclerView rows that are currently checked.
	 */
	private fun checked(screen: LineActivity) = screen.findViewById<RecyclerView>(R.id.rvLines)
		.run { (0 until childCount).filter { (getChildAt(it) as CheckedTextView).isChecked } }

	@Test
	fun linesLoadMarkSelectAndRemember() {
		registered()
		start(HomeActivity::class.java).apply { click(R.id.lineButton) }.also { it.opened(LineActivity::class.java) }
		// Robolectric records the start without launching the activity, so the line screen is
		// built here.
		val lines = Robolectric.buildActivity(LineActivity::class.java).setup()
		// Nothing is saved yet, so the adapter checks the first line.
		waitFor { checked(lines.get()) == listOf(0) }
		lines.get().findViewById<RecyclerView>(R.id.rvLines).getChildAt(1).performClick()
		waitFor { checked(lines.get()) == listOf(1) }
		// After the pause the second line is saved, and a new screen marks it from preferences.
		lines.pause()
		assertEquals("线路二", AbsLineActivity.savedLine(app)!!.name)
		val again = start(LineActivity::class.java)
		waitFor { checked(again) == listOf(1) }
	}

	private fun saveLine(port: Int) =
		prefs.edit().putString("pref_selected_line", Line(2, "线路二", "127.0.0.1", port).toJson().toString()).commit()

	@Test
	fun reconnectThenSpeedTest() {
		registered()
		val screen = start(HomeActivity::class.java)
		screen.click(R.id.speedTestButton)
		assertEquals("请连接线路之后再开始测试", message())
		// A port from a just-closed ServerSocket has no listener, so the connect fails.
		saveLine(ServerSocket(0).use { it.localPort })
		screen.click(R.id.reconnectButton)
		waitForToast("连接线路二失败")
		// ApiServer listens on 8765, so the connect succeeds.
		saveLine(8765)
		screen.click(R.id.reconnectButton)
		waitForToast("已连接线路二")
		assertTrue(AppUtils.INSTANCE.isConnected())
		screen.click(R.id.speedTestButton)
		screen.opened(CheckLineActivity::class.java)
	}
}
