/*
 * Lists the available lines and saves the user's choice when the screen goes to the background.
 * onCreate prepares the RecyclerView and calls loadLines from AbsLineActivity, which hands the
 * list and the current selection to onLinesLoaded. That callback builds the adapter, and onPause
 * reads the selection back from it through getSelectedLine.
 */
package com.taltezo.klian.ui

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.home.menu.LineAdapter
import com.zx.accel.sg2.bean.Line
import com.zx.accel.sg2.ui.AbsLineActivity
import databinding.LineBinding

/**
 * 线路
 */
class LineActivity : AbsLineActivity() {

	private lateinit var binding : LineBinding
	private var lineAdapter: LineAdapter?=null

    override val channelId: String
        get() = "29"

    override val productId: String
        get() = "400"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		getStatusBarController()?.setLightStatusBar(false)
		binding = LineBinding.inflate(layoutInflater)
		setContentView(binding.root)
		// This tells the RecyclerView that item changes never change its own size, so it can skip
		// remeasuring itself.
		binding.rvLines.setHasFixedSize(true)
		binding.rvLines.layoutManager = LinearLayoutManager(this)
		binding.ivBack.setOnClickListener(this::onBackClick)
		loadLines()
	}

	private fun onBackClick(view: View) {
		finish()
	}

    override fun onLinesLoaded(lineList: ArrayList<Line>, selectedLine: Line?) {
        // Each load builds a fresh adapter that replaces any earlier one and starts from the given
        // selected line.
        lineAdapter = LineAdapter(this, lineList, selectedLine)
        binding.rvLines.adapter = lineAdapter
        getLoadingDialog()?.dismiss()
        lineAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        lineAdapter?.let {
            // This runs only after lines have loaded. getSelectedLine() must then be non-null, or
            // the !! throws during onPause.
            saveSelectedLine(it.getSelectedLine()!!)
        }
    }
}
