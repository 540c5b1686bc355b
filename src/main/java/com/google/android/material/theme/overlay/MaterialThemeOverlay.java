/*
 * Builds a themed Context for a view from its attributes. The overlay resource comes from
 * materialThemeOverlay, with the view's default style attribute and resource as fallbacks, and
 * becomes a ContextThemeWrapper. An android:theme or app:theme on the same view is then applied on
 * top with force. wrap is the entry point, and the two private readers each obtain and recycle
 * their own TypedArray.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    /**
     * Index 0 is android:theme and index 1 is app:theme, and obtainAndroidThemeOverlayId reads
     * them by those positions, so their order matters.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    // Returns the android:theme resource if set, otherwise the app:theme resource.
    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, ANDROID_THEME_OVERLAY_ATTRS);
        int androidThemeId = attributes.getResourceId(0, 0);
        int appThemeId = attributes.getResourceId(1, 0);
        attributes.recycle();
        return androidThemeId == 0 ? appThemeId : androidThemeId;
    }

    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int resourceId = attributes.getResourceId(0, 0);
        attributes.recycle();
        return resourceId;
    }

    // Wraps the context in the theme overlay unless there is none or it is already applied.
    public static Context wrap(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int materialThemeOverlayId = obtainMaterialThemeOverlayId(context, attributeSet, defStyleAttr, defStyleRes);
        // Comparing theme resource ids keeps a repeated call on an already wrapped context from
        // nesting a second wrapper with the same overlay.
        boolean alreadyWrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayId;
        if (materialThemeOverlayId == 0 || alreadyWrapped) {
            return context;
        }
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, materialThemeOverlayId);
        // Read from the original context rather than the wrapper, then applied with force true so
        // its values override those of the overlay.
        int androidThemeOverlayId = obtainAndroidThemeOverlayId(context, attributeSet);
        if (androidThemeOverlayId != 0) {
            wrapper.getTheme().applyStyle(androidThemeOverlayId, true);
        }
        return wrapper;
    }
}
