package net.zalnorio.mobilocker.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tinting and setting drawables.
 */
public class DrawableUtil {

    /**
     * A copy of the drawable tinted with the colour, so other users of the drawable keep theirs.
     */
    public static Drawable changeDrawableColor(int drawableResId, int colorResId, Context context) {
        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableResId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorResId));
        return drawable;
    }

    /**
     * View.setBackground needs API 16.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
