package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for AndroidX's ContextCompat, which no registry reachable here serves: the one call the
 * app makes, handed on to the platform.
 */
public final class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        // Unlike AndroidX, this has no fallback below API 21, which lacks Context.getDrawable.
        return context.getDrawable(id);
    }
}
