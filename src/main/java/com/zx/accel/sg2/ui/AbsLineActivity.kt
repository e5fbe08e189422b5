/*
 * Requests lines through SuperActivity.request, parses a success into Line objects and passes them
 * to onLinesLoaded with the line saved in default preferences. saveSelectedLine writes that
 * preference and savedLine reads it back.
 */
package com.zx.accel.sg2.ui

import android.content.Context
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.zx.accel.sg2.bean.Line
import org.json.JSONObject

/**
 * Loads the server's lines and keeps the chosen one.
 */
abstract class AbsLineActivity : SuperActivity() {

	abstract fun onLinesLoaded(lineList: ArrayList<Line>, selectedLine: Line?)

	fun loadLines() {
		getLoadingDialog()?.showWithText("加载线路")
		request("lines")
	}

	fun saveSelectedLine(line: Line) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString("pref_selected_line", line.toJson().toString()).apply()
	}

	override fun onRequestSuccess(type: String, message: String) {
		super.onRequestSuccess(type, message)
		// Every successful answer is parsed as a lines body, whatever its type.
		val lines = JSONObject(message).getJSONArray("lines")
		onLinesLoaded(ArrayList((0 until lines.length()).map { Line(lines.getJSONObject(it)) }), savedLine(this))
	}

	override fun onRequestFailed(type: String, message: String, code: Int) {
		super.onRequestFailed(type, message, code)
		getLoadingDialog()?.dismiss()
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
	}

	/**
	 * Stored JSON that lacks any of the four line keys throws from the Line constructor.
	 */
	companion object {
		/** The saved line, or null when none is chosen yet. */
		fun savedLine(context: Context): Line? =
			PreferenceManager.getDefaultSharedPreferences(context).getString("pref_selected_line", null)
				?.let { Line(JSONObject(it)) }
	}
}
