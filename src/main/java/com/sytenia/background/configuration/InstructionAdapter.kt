/*
 * Supplies an AdapterView with instruction rows, each an icon and a text taken from the
 * InstructionEntry list that InstructionData gives for one permission.
 */
package com.sytenia.background.configuration

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.sytenia.background.Permissions
import com.sytenia.background.R

class InstructionAdapter(
    val context: Activity,
    val permission: Permissions
) : BaseAdapter() {
    /**
     * Built once when the adapter is created; count, items and views all read this array.
     */
    private val instructionList: Array<InstructionEntry> =
        InstructionData(context).getInstructionList(permission)

    override fun getCount(): Int {
        return instructionList.size
    }

    override fun getItem(i: Int): Any {
        return instructionList[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, _view: View?, viewGroup: ViewGroup?): View {
        // Reuses a recycled row when one is given, else inflates one without attaching it; both
        // fields are set on each call, so a reused row shows no stale content.
        val view = _view ?: context.layoutInflater.inflate(R.layout.instruction_item, viewGroup, false)
        val image = view.findViewById<ImageView>(R.id.instructionItemIcon)
        val message = view.findViewById<TextView>(R.id.instructionItemDescription)
        image.setImageResource(instructionList[i].getInstructionImage())
        message.text = instructionList[i].getInstructionText()
        return view
    }

    /**
     * Rows are display-only.
     */
    override fun isEnabled(position: Int): Boolean {
        return false
    }
}
