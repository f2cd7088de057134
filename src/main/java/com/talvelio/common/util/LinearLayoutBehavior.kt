package com.talvelio.common.util

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

import com.talvelio.common.R

/**
 * Animates Layout parameters of a view under a coordinatorlayout according to some rules on an
 * dependent appBarLayout.
 */
class LinearLayoutBehavior(val context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {

    private var toolbarHeight = 0f // Height of AppBar on collapsed
    private var expandExtraHeight = 0f // extra height of layout during expanding that must be multiplied

    private var ratio: Float = 0f // current expansion ratio from 0 to 1
    private lateinit var layoutParam: CoordinatorLayout.LayoutParams //the layout param that must set again



    /**
     * Only an AppBarLayout dependency triggers the callbacks below.
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean = dependency is AppBarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {

        InitVars(child, dependency)

        // This is the share of the extra height already used up, with 0 and 1 as the ends of the
        // scroll.
        ratio = (dependency.height - dependency.bottom) / expandExtraHeight //changes from 0 to 1



        layoutParam = child.layoutParams as CoordinatorLayout.LayoutParams
        // Each property is a straight line between two dp values scaled by ZApplication.psy, e.g.
        // at ratio 0.5 the height is 37 dp.
        layoutParam.height = ((34 + 6 * ratio) * ZApplication.psy).toInt() // from 34 to 40 dp

        layoutParam.topMargin = (dependency.bottom - child.height - (15 + 21 * ratio) * ZApplication.psy).toInt() // starts from 15 to 36 dp
        // At ratio 1 the right margin puts the child in the middle of the app bar's width.
        layoutParam.rightMargin = (((dependency.width - child.width) * ratio) / 2).toInt()// starts from 0 to (width - child's width) /2

        child.layoutParams = layoutParam
        return true
    }

    /**
     * Initialize all vars that uses resources of layouts
     * @param child the child Layout that must be changed
     * @param dependency the appbar layout that child's positioning rules is based on
     */
    private fun InitVars(child: View, dependency: View) {
        // Zero means not loaded yet, so each value is computed once on the first callback and kept
        // for later ones.
        if (toolbarHeight == 0f)
            toolbarHeight = context.resources.getDimension(R.dimen.toolbar_height)
        if (expandExtraHeight == 0f)
            // The app bar's height at that first callback is taken as its expanded height; if the
            // result is zero, the ratio above divides by zero.
            expandExtraHeight = dependency.height - toolbarHeight * ZApplication.psy

    }
}
