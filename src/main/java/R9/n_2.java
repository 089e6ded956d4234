package R9;

import com.gardetor.R;

/** The floating counter's drawables: a the bubble, b the close target, e the timer button. */
public final class n_2 {
    public static final int a = R.drawable.bubble_icon;
    public static final int b = R.drawable.close_icon;
    public static final int e = R.drawable.timer_icon;
}
