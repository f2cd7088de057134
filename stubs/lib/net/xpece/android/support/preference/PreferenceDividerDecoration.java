package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for xpece's PreferenceDividerDecoration: draws the theme's android:listDivider between preferences,
 * inset by a padding, and before a category only when asked.
 */
public class PreferenceDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private int mPadding;
    private boolean mDrawBetweenCategories = true;

    public PreferenceDividerDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    public PreferenceDividerDecoration paddingDp(Context context, float paddingDp) {
        mPadding = (int) (paddingDp * context.getResources().getDisplayMetrics().density + 0.5f);
        return this;
    }

    public PreferenceDividerDecoration drawBetweenCategories(boolean drawBetweenCategories) {
        mDrawBetweenCategories = drawBetweenCategories;
        return this;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null || !(parent.getAdapter() instanceof PreferenceGroupAdapter)) return;
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) parent.getAdapter();
        int height = Math.max(1, mDivider.getIntrinsicHeight());
        int left = parent.getPaddingLeft() + mPadding, right = parent.getWidth() - parent.getPaddingRight() - mPadding;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            if (pos == RecyclerView.NO_POSITION || pos + 1 >= adapter.getItemCount()) continue;
            if (adapter.getItem(pos) instanceof PreferenceCategory) continue;
            if (adapter.getItem(pos + 1) instanceof PreferenceCategory && !mDrawBetweenCategories) continue;
            int top = child.getBottom() + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + height);
            mDivider.draw(c);
        }
    }
}
