package com.bratanex.bubble;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A floating counter: a bubble drawn over other apps that a tap opens into a small counter panel.
 * The subclass gives the settings in getConfig(); each start shows them in one overlay window. The
 * bubble can be dragged, and dropped on the close target that shows during a drag to stop the
 * service.
 * Views carry tags: bubble, panel, main_value, secondary_row, secondary_value, tertiary_value,
 * main_plus, main_minus, secondary_plus, secondary_minus, timer, open, toggle, progress, close.
 */
public abstract class FloatingCounterService extends Service {
    /** A value that stands for no such counter. */
    private static final int NONE = -8484;

    private FloatingCounterConfig settings;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private LinearLayout window;
    private ImageView bubble, closeTarget;
    private View panel, secondaryRow, toggle, progress;
    private TextView mainValue, secondaryValue, tertiaryValue;
    private ImageButton timer;
    private int[] values;

    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    protected abstract FloatingCounterConfig getConfig();

    public Context getContext() {
        return this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched before removeWindows, which removes views through it.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Each start drops the previous overlay and rebuilds it from a fresh getConfig, so
        // repeated starts leave exactly one window.
        removeWindows();
        settings = getConfig();
        show();
        // If the system kills the service it may start it again and call onStartCommand, which
        // rebuilds the overlay.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeWindows();
        super.onDestroy();
    }

    /**
     * button and value read settings.accentColor, so settings must be assigned before this runs.
     */
    private void show() {
        FloatingCounterConfig s = settings;
        bubble = tagged(new ImageView(this), "bubble");
        bubble.setImageDrawable(s.bubbleIcon);
        bubble.setOnClickListener(v -> togglePanel());
        bubble.setOnTouchListener(this::onBubbleTouch);

        LinearLayout own = tagged(new LinearLayout(this), "panel");
        own.setOrientation(LinearLayout.VERTICAL);
        int pad = px(s.paddingDp);
        own.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(s.panelColor);
        background.setCornerRadius(px(s.cornerRadiusDp));
        own.setBackground(background);
        mainValue = value("main_value");
        own.addView(row(button("−", "main_minus", s.mainMinus), mainValue, button("+", "main_plus", s.mainPlus)));
        secondaryValue = value("secondary_value");
        tertiaryValue = value("tertiary_value");
        own.addView(secondaryRow = tagged(row(button("−", "secondary_minus", s.secondaryMinus), secondaryValue,
                tertiaryValue, button("+", "secondary_plus", s.secondaryPlus)), "secondary_row"));
        timer = tagged(new ImageButton(this), "timer");
        timer.setImageDrawable(s.timerIcon);
        timer.setOnClickListener(s.timer);
        toggle = button("More", "toggle", s.toggleSecondary);
        progress = tagged(new ProgressBar(this), "progress");
        own.addView(row(timer, button("Open", "open", s.open), toggle, progress));
        // A panel handed in by the subclass is shown instead of this one.
        panel = s.customPanel != null ? s.customPanel : own;
        // The panel starts closed; a tap on the bubble opens it.
        panel.setVisibility(View.GONE);

        window = new LinearLayout(this);
        window.setOrientation(LinearLayout.VERTICAL);
        window.setGravity(s.gravity);
        window.addView(bubble, new LinearLayout.LayoutParams(px(s.bubbleSizeDp), px(s.bubbleSizeDp)));
        window.addView(panel);
        // TOP makes params.y count down from the top edge. With right gravity params.x counts in
        // from the right edge, which onBubbleTouch mirrors.
        params = overlayParams(s.gravity | Gravity.TOP);
        windowManager.addView(window, params);

        // These need the views built above. setHasSecondary(true) opens the row and the next call
        // closes it again, so the row always starts closed.
        setValues(s.values);
        setTimerRunning(s.timerRunning);
        setHasSecondary(s.hasSecondary);
        setSecondaryOpen(false);
        setBusy(false);
    }

    /** Shows [main, secondary, tertiary]; NONE hides that counter. */
    public void setValues(int[] v) {
        // Copied so later writes to the caller's array do not change what is shown; null or fewer
        // than three entries throws.
        values = v.clone();
        // The main value is always shown, even when it equals NONE.
        mainValue.setText(String.valueOf(values[0]));
        for (int i = 1; i < 3; i++) {
            TextView view = i == 1 ? secondaryValue : tertiaryValue;
            // A hidden counter still gets its text.
            view.setVisibility(values[i] == NONE ? View.GONE : View.VISIBLE);
            view.setText(String.valueOf(values[i]));
        }
    }

    /** Raises the main value shown by n. */
    public void raiseMainValue(int n) {
        // There is no bound, and int overflow wraps.
        values[0] += n;
        setValues(values);
    }

    /** Lowers the main value shown by n. */
    public void lowerMainValue(int n) {
        raiseMainValue(-n);
    }

    /** Shows whether the timer runs: the timer button takes the accent colour while it does. */
    public void setTimerRunning(boolean running) {
        // Any other state leaves the button with a transparent background.
        timer.setBackgroundColor(running ? settings.accentColor : Color.TRANSPARENT);
    }

    /** Whether there is a secondary counter: shows or hides its row and its toggle. */
    public void setHasSecondary(boolean hasSecondary) {
        toggle.setVisibility(hasSecondary ? View.VISIBLE : View.GONE);
        // A counter that has a secondary opens its row at once.
        setSecondaryOpen(hasSecondary);
    }

    /** Opens or closes the secondary row. */
    public void setSecondaryOpen(boolean open) {
        secondaryRow.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    /** Shows that a request is under way. */
    public void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /** Replaces the bubble's icon. */
    public void setBubbleIcon(Drawable icon) {
        bubble.setImageDrawable(icon);
    }

    /** Brings back the configured bubble icon. */
    public void restoreBubbleIcon() {
        bubble.setImageDrawable(settings.bubbleIcon);
    }

    /** Opens or closes the panel. */
    public void togglePanel() {
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * A press no longer than the tap time is a tap; a move past the touch slop drags the window,
     * unless the bubble is locked. A drop on the close target stops the service, any other drop
     * settles at the nearer side when snapToSide is set.
     */
    private boolean onBubbleTouch(View v, MotionEvent event) {
        // START and END are resolved as left-to-right, so only a window anchored to the right
        // mirrors x.
        boolean fromRight = (Gravity.getAbsoluteGravity(settings.gravity, View.LAYOUT_DIRECTION_LTR)
                & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        // Worked out before the switch. On ACTION_DOWN they still use the previous press and are
        // not read.
        float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
        DisplayMetrics screen = getResources().getDisplayMetrics();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (settings.locked) return true;
                // The slop applies only until the drag starts; after that, every move follows the
                // finger.
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(this).getScaledTouchSlop()) return true;
                // The close target is added once per drag, at the first move past the slop.
                if (!dragging) showCloseTarget();
                dragging = true;
                // With right gravity, moving the finger right lowers x: for example, a start of 40
                // and dx 30 give x 10.
                params.x = startX + Math.round(fromRight ? -dx : dx);
                params.y = startY + Math.round(dy);
                windowManager.updateViewLayout(window, params);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A release that never passed the slop but lasted longer than tapTimeoutMs
                    // does nothing. A locked bubble never drags, so every release comes here.
                    if (event.getEventTime() - event.getDownTime() <= settings.tapTimeoutMs) v.performClick();
                    return true;
                }
                dragging = false;
                // Always set here, because showCloseTarget ran when the drag started.
                windowManager.removeView(closeTarget);
                closeTarget = null;
                int closeSize = px(settings.closeSizeDp);
                // The target's centre is mid-screen, 24 dp plus half its size above the bottom,
                // matching showCloseTarget; the drop radius is its full size. At density 1 on a
                // 1080x1920 screen with a 56 px target, the centre is (540, 1868), so a drop at
                // (540, 1820) is 48 px away and stops the service.
                if (Math.hypot(event.getRawX() - screen.widthPixels / 2f,
                        event.getRawY() - (screen.heightPixels - px(24) - closeSize / 2f)) < closeSize) {
                    // onDestroy then removes the overlay.
                    stopSelf();
                } else if (settings.snapToSide) {
                    boolean nearLeft = event.getRawX() < screen.widthPixels / 2f;
                    // A right-anchored window counts x from the right, so "near left" sends it to
                    // the far offset. For example, a 1080 px screen and a 200 px window give x =
                    // 880.
                    params.x = nearLeft != fromRight ? 0 : screen.widthPixels - window.getWidth();
                    windowManager.updateViewLayout(window, params);
                }
                return true;
        }
        // Other actions, including cancel, are not consumed.
        return false;
    }

    private void showCloseTarget() {
        closeTarget = tagged(new ImageView(this), "close");
        closeTarget.setImageDrawable(settings.closeIcon);
        WindowManager.LayoutParams lp = overlayParams(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The close target is square.
        lp.width = lp.height = px(settings.closeSizeDp);
        // The same 24 dp that onBubbleTouch uses to find the target's centre.
        lp.y = px(24);
        windowManager.addView(closeTarget, lp);
    }

    private void removeWindows() {
        // The checks cover the first start and a destroy before any start, when nothing has been
        // added.
        if (window != null) windowManager.removeView(window);
        if (closeTarget != null) windowManager.removeView(closeTarget);
        window = null;
        closeTarget = null;
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams overlayParams(int gravity) {
        // TYPE_APPLICATION_OVERLAY from API 26 on, TYPE_PHONE before that; both need the
        // draw-over-other-apps permission. NOT_FOCUSABLE leaves key input with the app underneath.
        // TRANSLUCENT lets the rounded corners show through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        return lp;
    }

    private LinearLayout row(View... views) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (View view : views) row.addView(view);
        return row;
    }

    private Button button(String label, String tag, View.OnClickListener listener) {
        Button button = tagged(new Button(this), tag);
        button.setText(label);
        button.setTextColor(settings.accentColor);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView value(String tag) {
        TextView view = tagged(new TextView(this), tag);
        view.setTextColor(settings.accentColor);
        view.setTextSize(20);
        view.setPadding(px(8), 0, px(8), 0);
        return view;
    }

    private static <T extends View> T tagged(T view, String tag) {
        view.setTag(tag);
        return view;
    }

    private int px(int dp) {
        // For example, 48 dp at density 2.75 gives 132 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
