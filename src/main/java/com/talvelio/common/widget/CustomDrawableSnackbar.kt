package com.talvelio.common.widget

import android.content.Context
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A Snackbar whose content is a layout of its own (drawable_snack: a TextView beside a drawable)
 * instead of the text-and-button row.
 */
class CustomDrawableSnackbar private constructor(private val snackbar: Snackbar, private val content: View)
{
    val view: View
        get() = snackbar.view

    fun setText(text: CharSequence): CustomDrawableSnackbar
    {
        // This does nothing when the layout holds no TextView.
        FirstText(content)?.text = text
        return this
    }

    /**
     * Depth-first, it returns the first TextView in child order, the view itself included.
     */
    private fun FirstText(v: View): TextView?
    {
        if (v is TextView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) FirstText(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The action runs on a tap on the bar, then the bar is dismissed. */
    fun setAction(listener: (View) -> Unit): CustomDrawableSnackbar
    {
        // The tap goes to the inflated content, so it covers the whole custom layout.
        content.setOnClickListener {
            listener(it)
            snackbar.dismiss()
        }
        return this
    }

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()

    companion object
    {
        fun make(context: Context, parent: View, duration: Int, layoutRes: Int): CustomDrawableSnackbar
        {
            // The text is empty because the stock text view is hidden below.
            val snackbar = Snackbar.make(parent, "", duration)
            val layout = snackbar.view as ViewGroup
            // the stock text-and-button row stays, hidden, for the bar's own animations
            for (i in 0 until layout.childCount) layout.getChildAt(i).visibility = View.GONE
            // Inflating against the bar's layout without attaching it gives the content that
            // parent's layout params.
            val content = LayoutInflater.from(context).inflate(layoutRes, layout, false)
            layout.addView(content)
            return CustomDrawableSnackbar(snackbar, content)
        }
    }
}
