package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

/** Stand-in for io.codetail CircularReveal's ViewAnimationUtils: hands on to android.view.ViewAnimationUtils. */
public final class ViewAnimationUtils {
    private ViewAnimationUtils() {}

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        // The platform call needs API 21; the library also animates on older versions.
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
