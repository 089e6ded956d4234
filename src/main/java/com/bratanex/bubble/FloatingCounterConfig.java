/*
 * Holds the floating counter's settings in package-private fields that FloatingCounterService
 * reads directly while it builds its overlay. The Builder fills those fields one setter at a time.
 * Any field left unset keeps its Java default: null drawables, views and listeners, zero sizes and
 * colours, and false flags. The values array is laid out as [main, secondary, tertiary], and the
 * service's setValues clones it before showing it.
 */
package com.bratanex.bubble;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The floating counter's settings, read by FloatingCounterService; Builder builds them, one setter
 * a setting.
 */
public final class FloatingCounterConfig {
    Drawable bubbleIcon, closeIcon, timerIcon;
    /**
     * Sizes are in dp and become pixels by multiplying by display density and rounding, so 48 at
     * density 2.75 gives 132. If gravity resolves to RIGHT, horizontal drags are mirrored. A
     * tapTimeoutMs of 0 counts a press as a tap only when its up has the same event time as its
     * down.
     */
    int bubbleSizeDp, closeSizeDp, paddingDp, cornerRadiusDp, panelColor, accentColor, gravity, tapTimeoutMs;
    View customPanel;
    /**
     * The service applies hasSecondary by showing or hiding the toggle and opening the row, then
     * calls setSecondaryOpen(false), so the secondary row always starts closed.
     */
    boolean timerRunning, snapToSide, locked, hasSecondary;
    View.OnClickListener mainPlus, mainMinus, secondaryPlus, secondaryMinus, timer, open, toggleSecondary;
    int[] values;

    public static final class Builder {
        /**
         * Each Builder owns exactly one config. build returns that same instance, so setters
         * called after build still change it, and repeated build calls give the same object.
         */
        private final FloatingCounterConfig config = new FloatingCounterConfig();

        public Builder bubbleIcon(Drawable v) { config.bubbleIcon = v; return this; }
        public Builder bubbleSizeDp(int v) { config.bubbleSizeDp = v; return this; }
        public Builder closeIcon(Drawable v) { config.closeIcon = v; return this; }
        public Builder closeSizeDp(int v) { config.closeSizeDp = v; return this; }
        public Builder customPanel(View v) { config.customPanel = v; return this; }
        public Builder timerRunning(boolean v) { config.timerRunning = v; return this; }
        public Builder paddingDp(int v) { config.paddingDp = v; return this; }
        public Builder cornerRadiusDp(int v) { config.cornerRadiusDp = v; return this; }
        public Builder panelColor(int v) { config.panelColor = v; return this; }
        public Builder accentColor(int v) { config.accentColor = v; return this; }
        public Builder gravity(int v) { config.gravity = v; return this; }
        public Builder snapToSide(boolean v) { config.snapToSide = v; return this; }
        /** Whether the bubble stays where it is: no drag. */
        public Builder locked(boolean v) { config.locked = v; return this; }
        /** The longest press, in ms, that counts as a tap. */
        public Builder tapTimeoutMs(int v) { config.tapTimeoutMs = v; return this; }
        public Builder timerIcon(Drawable v) { config.timerIcon = v; return this; }
        public Builder onMainPlus(View.OnClickListener v) { config.mainPlus = v; return this; }
        public Builder onMainMinus(View.OnClickListener v) { config.mainMinus = v; return this; }
        public Builder onSecondaryPlus(View.OnClickListener v) { config.secondaryPlus = v; return this; }
        public Builder onSecondaryMinus(View.OnClickListener v) { config.secondaryMinus = v; return this; }
        public Builder onTimer(View.OnClickListener v) { config.timer = v; return this; }
        public Builder onOpen(View.OnClickListener v) { config.open = v; return this; }
        public Builder onToggleSecondary(View.OnClickListener v) { config.toggleSecondary = v; return this; }
        public Builder values(int[] v) { config.values = v; return this; }
        public Builder hasSecondary(boolean v) { config.hasSecondary = v; return this; }

        public FloatingCounterConfig build() { return config; }
    }
}
