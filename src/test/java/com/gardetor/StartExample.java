/*
 * Runs the app end to end under Robolectric and prints what a user would see instead of asserting.
 * It seeds the home_widget preferences, places RowCounterWidget, starts WidgetService with a timer
 * started a minute ago, taps the bubble and then four panel buttons, waiting after each for
 * progress to hide. print reports the shown counters together with only the toasts and
 * widget_message broadcasts that appeared since the previous line.
 */
package com.gardetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bratanex.WidgetService;
import com.gardetor.widget.RowCounterWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the app in its host, Robolectric: the widget on a home screen and the floating counter,
 * against the API stand-in. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * High-water marks kept between print calls, so each line lists only toasts and broadcasts
     * that are new.
     */
    private int toasts, broadcasts;

    @Rule
    public final Host host = new Host();

    @Test
    public void run() throws Exception {
        System.out.println("API stand-in at " + host.api.url());
        // apply runs before the widget is placed, so onUpdate already sees the token, project and
        // message.
        app.getSharedPreferences("home_widget", Context.MODE_PRIVATE).edit().putString("auth_token", "demo-token")
                .putInt("project_id_on_server", 7).putString("project_name", "Striped scarf")
                .putString("not_premium_msg", "Premium unlocks the widget").apply();

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(RowCounterWidget.class, R.layout.row_counter_widget);
        View widget = shadowOf(widgets).getViewFor(id);
        // Prints the counter when the premium panel is visible, and the not-premium text
        // otherwise.
        System.out.println("widget placed: " + (widget.findViewById(R.id.premium_content).getVisibility() == View.VISIBLE
                ? "counter " + text(widget, R.id.counter_value) : "not premium: " + text(widget, R.id.not_premium_text)));

        Intent init = new Intent(app, WidgetService.class).setAction("initWithValue").putExtra("value1", 10)
                .putExtra("value2", 4).putExtra("value3", 0).putExtra("projectId", 7).putExtra("authToken", "demo-token")
                .putExtra("timeElapsed", 0L).putExtra("timerLastUpdated", System.currentTimeMillis() - 60000);
        Robolectric.buildService(WidgetService.class, init).create().startCommand(0, 1);
        // Index 0 is the counter window; no drag happens here, so no close target is added.
        View window = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        View bubble = window.findViewWithTag("bubble");
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // No move event comes and the up is 50 ms after the down, so the bubble treats it as a tap
        // when the tap time allows.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        print("bubble tapped, panel " + (window.findViewWithTag("panel").getVisibility() == View.VISIBLE ? "open" : "closed"), window);
        // Order matters: main_minus follows main_plus, so it undoes that step, and timer comes
        // last, acting on the running timer.
        for (String button : new String[] {"main_plus", "secondary_plus", "main_minus", "timer"}) {
            window.findViewWithTag(button).performClick();
            Host.await(() -> window.findViewWithTag("progress").getVisibility() == View.GONE);
            print(button + " tapped", window);
        }
    }

    private void print(String step, View window) {
        StringBuilder line = new StringBuilder(step + ": main " + text(window, "main_value"));
        for (String tag : new String[] {"secondary_value", "tertiary_value"}) {
            if (window.findViewWithTag(tag).getVisibility() == View.VISIBLE) line.append(", ").append(tag.replace("_value", " ")).append(text(window, tag));
        }
        // A higher count than last time means at least one new toast. Only the latest toast is
        // printed, even if several appeared.
        if (ShadowToast.shownToastCount() > toasts) line.append("; toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
        toasts = ShadowToast.shownToastCount();
        // The sublist runs from the last seen index to the current end, so only broadcasts sent
        // since the previous print are scanned.
        for (Intent sent : shadowOf(app).getBroadcastIntents().subList(broadcasts, shadowOf(app).getBroadcastIntents().size())) {
            if ("widget_message".equals(sent.getAction())) line.append("; widget_message ").append(sent.getExtras());
        }
        broadcasts = shadowOf(app).getBroadcastIntents().size();
        System.out.println(line);
    }

    private static String text(View root, Object idOrTag) {
        // An Integer means a resource id and anything else a view tag, so one helper serves both
        // the widget's RemoteViews and the tagged overlay.
        View view = idOrTag instanceof Integer ? root.findViewById((Integer) idOrTag) : root.findViewWithTag(idOrTag);
        return ((TextView) view).getText().toString();
    }
}
