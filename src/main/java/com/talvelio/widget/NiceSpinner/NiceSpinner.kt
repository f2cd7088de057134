/*
 * Keeps a list of strings and a selected index on a TextView, shows the selected string as its
 * text and lists every string in a modal ListPopupWindow anchored to the view itself.
 * attachDataSource swaps the list and adapter, then reapplies the kept index. A popup click goes
 * through setSelectedIndex, then dismisses the popup, then calls the listener.
 */
package com.talvelio.widget.NiceSpinner

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import android.widget.TextView

/** A text showing the selected item; a tap opens the list of items below it and a pick selects one. */
class NiceSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
{
    private var items: List<String> = emptyList()
    /**
     * Kept across attachDataSource calls, so a new list reuses the last valid index.
     */
    private var selectedIndex = 0
    private var listener: AdapterView.OnItemSelectedListener? = null
    private val popup = ListPopupWindow(context)

    init
    {
        gravity = Gravity.CENTER_VERTICAL
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0)
        popup.anchorView = this
        popup.isModal = true
        // The text changes before the listener runs, so the listener already sees the picked
        // string.
        popup.setOnItemClickListener { parent, view, position, id ->
            setSelectedIndex(position)
            popup.dismiss()
            listener?.onItemSelected(parent, view, position, id)
        }
        // With an empty list a tap opens nothing.
        setOnClickListener { if (items.isNotEmpty()) popup.show() }
    }

    fun attachDataSource(list: List<String>, textSize: Float, typeface: Typeface?)
    {
        items = list
        popup.setAdapter(object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list)
        {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
            {
                val v = super.getView(position, convertView, parent) as TextView
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                v.typeface = typeface
                return v
            }
        })
        // With index 3 kept and a two-item list, 3 is out of range and the text keeps its old
        // value.
        setSelectedIndex(selectedIndex)
    }

    /** Shows item i as selected; the listener hears only the user's picks. */
    fun setSelectedIndex(i: Int)
    {
        // Out-of-range indices, and every index on an empty list, leave both the text and the
        // index unchanged.
        if (i in items.indices)
        {
            selectedIndex = i
            text = items[i]
        }
    }

    fun setOnItemSelectedListener(l: AdapterView.OnItemSelectedListener)
    {
        listener = l
    }
}
