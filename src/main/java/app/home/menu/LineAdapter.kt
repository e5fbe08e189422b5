/*
 * Shows the loaded lines as CheckedTextView rows and holds the current choice only in memory;
 * callers read it back with getSelectedLine.
 */
package app.home.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.taltezo.klian.R
import com.zx.accel.sg2.bean.Line

/** One row a line, the selected one checked (else the first); a tap selects. */
class LineAdapter(
    private val context: Context,
    private val lines: ArrayList<Line>,
    selected: Line?,
) : RecyclerView.Adapter<LineAdapter.Holder>() {

    /**
     * Matching uses Line's data-class equality over id, name, host and port. A saved line that
     * differs in any field falls back to the first line, and an empty list gives null.
     */
    private var selectedLine = lines.find { it == selected } ?: lines.firstOrNull()

    class Holder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

    fun getSelectedLine(): Line? = selectedLine

    override fun getItemCount() = lines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.line_item, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val line = lines[position]
        holder.view.text = line.name
        holder.view.isChecked = line == selectedLine
        holder.view.setOnClickListener {
            selectedLine = line
            // Rebinding every row is what clears the check on the previously selected row.
            notifyDataSetChanged()
        }
    }
}
