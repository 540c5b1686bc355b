package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.a.o.d;

import c.a.a.a.b_2;

/**
 * The first array holds the android:theme and app theme attributes, indexed 0 and 1 below. The
 * second holds only the theme overlay attribute, read with the caller's default style.
 */
public class a_2 {
    private static final int[] a = {android.R.attr.theme, b_2.theme};
    private static final int[] b = {b_2.materialThemeOverlay};

    // Returns the android:theme resource if set, otherwise the app:theme resource.
    private static int a(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, a);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    /**
     * Returns 0 when neither the view attributes nor defStyleAttr/defStyleRes supply an overlay.
     */
    private static int b(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, b, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    // Wraps the context in the theme overlay unless there is none or it is already applied.
    public static Context c(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int materialThemeOverlayAttr = b(context, attributeSet, defStyleAttr, defStyleRes);
        boolean alreadyWrapped = (context instanceof d) && ((d) context).c() == materialThemeOverlayAttr;
        if (materialThemeOverlayAttr == 0 || alreadyWrapped) {
            return context;
        }
        d wrapper = new d(context, materialThemeOverlayAttr);
        int themeAttr = a(context, attributeSet);
        if (themeAttr != 0) {
            // Apply the view's own theme with force=true after the overlay, so its values win
            // where both define an attribute.
            wrapper.getTheme().applyStyle(themeAttr, true);
        }
        return wrapper;
    }
}
