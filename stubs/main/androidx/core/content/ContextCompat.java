package u0;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for AndroidX's ContextCompat, which no registry reachable here serves: the one call the
 * app makes, handed on to the platform.
 */
public final class c_2 {
    public static Drawable g(Context context, int id) {
        return context.getDrawable(id);
    }
}
