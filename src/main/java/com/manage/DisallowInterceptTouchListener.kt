/*
 * A touch listener that stops the parent from intercepting the current touch gesture. It returns
 * false, so the view still handles the event itself.
 */
package com.manage

import android.view.MotionEvent
import android.view.View

object DisallowInterceptTouchListener : View.OnTouchListener
{
    override fun onTouch(view: View, event: MotionEvent?): Boolean {
        view.parent.requestDisallowInterceptTouchEvent(true)
        return false
    }
}
