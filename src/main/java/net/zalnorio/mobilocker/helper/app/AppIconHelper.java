/*
 * Loads an app's icon from PackageManager and, on Android O and later, flattens adaptive icons
 * into a single bitmap with rounded corners. getAppIcon picks the path by release. The O path
 * returns bitmap icons and other drawable types unchanged. For an AdaptiveIconDrawable it draws
 * the background and then the foreground into a bitmap and masks it. Failures are caught and give
 * a null result, so callers must handle null.
 */
package net.zalnorio.mobilocker.helper.app;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import net.zalnorio.mobilocker.LockerApplication;

public class AppIconHelper {
    public static Drawable getAppIcon(PackageManager packageManager, String packageName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getAppIconAndroidO(packageManager, packageName);
        } else {
            try {
                return packageManager.getApplicationIcon(packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when an adaptive icon lacks either layer or when any call throws.
     */
    private static Drawable getAppIconAndroidO(PackageManager packageManager, String packageName) {

        try {
            Drawable icon = packageManager.getApplicationIcon(packageName);
            if (icon instanceof BitmapDrawable) {
                return icon;
            } else if (icon instanceof AdaptiveIconDrawable) {

                Drawable backgroundDr = ((AdaptiveIconDrawable) icon).getBackground();
                Drawable foregroundDr = ((AdaptiveIconDrawable) icon).getForeground();

                if(backgroundDr==null || foregroundDr==null){
                    return null;
                }
                Drawable[] layers = new Drawable[2];
                layers[0] = backgroundDr;
                layers[1] = foregroundDr;

                LayerDrawable layerDrawable = new LayerDrawable(layers);

                // Uses the layers' intrinsic size; if that size is not positive, createBitmap
                // throws and the catch below returns null.
                int width = layerDrawable.getIntrinsicWidth();
                int height = layerDrawable.getIntrinsicHeight();

                Bitmap bmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Bitmap tmpMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // Rounded-rectangle mask applied to the composed icon layers
                Canvas maskCanvas = new Canvas(tmpMask);
                Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Under DST_IN only the mask's alpha matters, so the red colour has no effect on
                // the result.
                maskPaint.setColor(0xFFFF0000);
                maskCanvas.drawRoundRect(
                        new RectF(0, 0, width, height),
                        IconCornerRadius,
                        IconCornerRadius,
                        maskPaint);

                // DST_IN keeps each icon pixel scaled by the mask's alpha, so the corners outside
                // the rounded rectangle become transparent.
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                Canvas bmCanvas = new Canvas(bmap);
                layerDrawable.setBounds(0, 0, bmCanvas.getWidth(), bmCanvas.getHeight());
                layerDrawable.draw(bmCanvas);
                bmCanvas.drawBitmap(tmpMask, 0, 0, maskPaint);
                // The Resources come from the application instance, which must already exist when
                // this runs.
                return new BitmapDrawable(LockerApplication.getInstance().getResources(), bmap);
            }
            return icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for failures.
        return null;
    }

    /**
     * Corner radius in bitmap pixels, fixed whatever the icon's size, so smaller icons look
     * rounder; e.g. a 108-pixel icon gets 40-pixel corners.
     */
    final static float IconCornerRadius = 40f;
}
