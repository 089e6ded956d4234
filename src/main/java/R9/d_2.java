package R9;

import android.graphics.drawable.Drawable;
import android.view.View;

/** The floating counter's settings, read by j_2; a_2 builds them, one setter a setting. */
public final class d_2 {
    Drawable bubbleIcon, closeIcon, timerIcon;
    int bubbleSizeDp, closeSizeDp, paddingDp, cornerRadiusDp, panelColor, accentColor, gravity, tapTimeoutMs;
    View customPanel;
    boolean timerRunning, snapToSide, locked, hasSecondary;
    View.OnClickListener mainPlus, mainMinus, secondaryPlus, secondaryMinus, timer, open, toggleSecondary;
    int[] values;

    public static final class a_2 {
        private final d_2 d = new d_2();

        public a_2 D(Drawable v) { d.bubbleIcon = v; return this; }
        public a_2 E(int v) { d.bubbleSizeDp = v; return this; }
        public a_2 T(Drawable v) { d.closeIcon = v; return this; }
        public a_2 U(int v) { d.closeSizeDp = v; return this; }
        public a_2 H(View v) { d.customPanel = v; return this; }
        public a_2 X(boolean v) { d.timerRunning = v; return this; }
        public a_2 R(int v) { d.paddingDp = v; return this; }
        public a_2 B(int v) { d.cornerRadiusDp = v; return this; }
        public a_2 G(int v) { d.panelColor = v; return this; }
        public a_2 Z(int v) { d.accentColor = v; return this; }
        public a_2 I(int v) { d.gravity = v; return this; }
        public a_2 S(boolean v) { d.snapToSide = v; return this; }
        /** Whether the bubble stays where it is: no drag. */
        public a_2 J(boolean v) { d.locked = v; return this; }
        /** The longest press, in ms, that counts as a tap. */
        public a_2 Y(int v) { d.tapTimeoutMs = v; return this; }
        public a_2 C(Drawable v) { d.timerIcon = v; return this; }
        public a_2 P(View.OnClickListener v) { d.mainPlus = v; return this; }
        public a_2 M(View.OnClickListener v) { d.mainMinus = v; return this; }
        public a_2 O(View.OnClickListener v) { d.secondaryPlus = v; return this; }
        public a_2 L(View.OnClickListener v) { d.secondaryMinus = v; return this; }
        public a_2 Q(View.OnClickListener v) { d.timer = v; return this; }
        public a_2 N(View.OnClickListener v) { d.open = v; return this; }
        public a_2 K(View.OnClickListener v) { d.toggleSecondary = v; return this; }
        public a_2 V(int[] v) { d.values = v; return this; }
        public a_2 W(boolean v) { d.hasSecondary = v; return this; }

        public d_2 F() { return d; }
    }
}
