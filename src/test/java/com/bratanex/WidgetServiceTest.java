/*
 * Drives WidgetService under Robolectric by sending it start intents, then checks what it shows
 * and what it sends. Views are looked up by tag in the first overlay window held by the shadow
 * window manager. Toasts, "widget_message" broadcasts and the "widget" shared preferences record
 * its side effects. The Host rule runs the API that plus, minus and timer requests reach. One
 * ServiceController is built on each test's first start and reused, so every later intent goes to
 * the same running service.
 */
package com.bratanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetor.Host;
import com.gardetor.MainActivity;
import com.gardetor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so this starts null in every test and is set
     * by the first start.
     */
    private ServiceController<WidgetService> service;

    @Rule
    public final Host host = new Host();

    /** The intent with which the app starts the service. */
    private Intent init(int value1, int value2, int projectId, String token) {
        // A later putExtra with the same key replaces the value set here; the tests rely on this
        // to give timerLastUpdated a current time so the timer starts out running.
        return new Intent(app, WidgetService.class).setAction("initWithValue").putExtra("value1", value1)
                .putExtra("value2", value2).putExtra("value3", 0).putExtra("projectId", projectId)
                .putExtra("authToken", token).putExtra("timeElapsed", 3000L).putExtra("timerLastUpdated", 0L);
    }

    private void start(Intent intent) {
        // create runs only once; each call, including the first, then delivers its intent through
        // onStartCommand with flags 0 and startId 1.
        if (service == null) service = Robolectric.buildService(WidgetService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private void command(String action) {
        start(new Intent(app, WidgetService.class).setAction(action));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View find(String tag) {
        // Assumes the counter window is the first view added. During a drag the service also adds
        // a close target as a second window.
        return windows().get(0).findViewWithTag(tag);
    }

    private String text(String tag) {
        return ((TextView) find(tag)).getText().toString();
    }

    /** A finger's tap on the bubble: down, then up 50 ms later. */
    private void tapBubble() {
        // Both events share down time 0 and the same coordinates, and no move comes between them,
        // so no drag starts. The up comes 50 ms later and counts as a tap only if 50 is within the
        // configured tap time.
        find("bubble").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        find("bubble").dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Taps a panel button and lets the request that it sends, if any, finish. */
    private void tap(String tag) throws InterruptedException {
        find(tag).performClick();
        // If the click sends no request, progress is already GONE, and await returns after its
        // first idle.
        Host.await(() -> find("progress").getVisibility() == View.GONE);
    }

    private List<Intent> messages(String action) {
        // Counts every matching broadcast since the test began, so the size checks below are
        // running totals, not per-step counts.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "widget_message".equals(i.getAction())
                && action.equals(i.getStringExtra("action"))).collect(Collectors.toList());
    }

    private JSONArray savedTimes() throws Exception {
        String saved = app.getSharedPreferences("widget", Context.MODE_PRIVATE)
                .getString("projects_with_timer_last_updated_to_reset", "");
        // The tests read each element of projects as an object with project_id and time.
        return new JSONObject(saved).getJSONArray("projects");
    }

    private boolean timerShownRunning() {
        // Passes only when the timer background is a ColorDrawable of exactly this colour.
        // setTimerRunning paints a running timer with a colour and a stopped one with
        // Color.TRANSPARENT.
        return find("timer").getBackground() instanceof ColorDrawable
                && ((ColorDrawable) find("timer").getBackground()).getColor() == 0xFF215A64;
    }

    @Test
    public void initShowsABubbleWhoseTapOpensThePanelAndARunningTimerResetsAfter20Minutes() {
        start(init(10, 4, 7, "demo-token").putExtra("timerLastUpdated", System.currentTimeMillis()));
        assertEquals(View.GONE, find("panel").getVisibility());
        tapBubble();
        assertEquals(View.VISIBLE, find("panel").getVisibility());
        assertEquals("10", text("main_value"));
        assertEquals("4", text("secondary_value"));
        assertTrue(timerShownRunning());

        // A second init replaces the window instead of adding one. A value2 of -8484, the
        // service's NONE, leaves no secondary counter, so the toggle is hidden.
        start(init(12, -8484, 7, "demo-token"));
        assertEquals(1, windows().size());
        assertEquals("12", text("main_value"));
        assertEquals(View.GONE, find("toggle").getVisibility());

        start(init(12, 4, 7, "demo-token").putExtra("timerLastUpdated", System.currentTimeMillis()));
        // Advances the main looper clock by 20 minutes so that delayed tasks due in that time run.
        // Across the whole test, only one toggle_timer message may result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertEquals(1, messages("toggle_timer").size());
        assertFalse(timerShownRunning());
    }

    @Test
    public void plusAndMinusGoToTheApiAndShowItsAnswer() throws Exception {
        start(init(10, 4, 7, "demo-token"));
        tapBubble();
        find("main_plus").performClick();
        // Checked before awaiting: the request is still under way right after the click.
        assertEquals(View.VISIBLE, find("progress").getVisibility());
        Host.await(() -> find("progress").getVisibility() == View.GONE);
        assertEquals("11", text("main_value"));
        assertEquals("Start the blue stripe", ShadowToast.getTextOfLatestToast());
        Intent refresh = messages("refresh_counters").get(0);
        assertEquals(7, refresh.getIntExtra("projectId", -1));
        assertEquals(7, savedTimes().getJSONObject(0).getInt("project_id"));

        tap("secondary_plus");
        assertEquals("5", text("secondary_value"));
        assertEquals("Twist again", ShadowToast.getTextOfLatestToast());
        tap("main_minus");
        assertEquals("10", text("main_value"));
        // Shows value3, which init always sets to 0.
        assertEquals("0", text("tertiary_value"));
    }

    /** Finishing a part or the project, a refused call, and + blocked at -4242 while − still counts. */
    @Test
    public void finishingAndFailingAnswersComeAsToasts() throws Exception {
        start(init(19, -8484, 9, "demo-token"));
        tap("main_plus");
        assertEquals("Part finished", ShadowToast.getTextOfLatestToast());
        // After the finishing answer, the main value shows -4242 rather than 20.
        assertEquals("-4242", text("main_value"));

        start(init(30, -8484, 7, "wrong-token"));
        tap("main_plus");
        // With a refused token the toast carries the error text, and the shown value stays at 30.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("End of input"));
        assertEquals("30", text("main_value"));

        start(init(-4242, -8484, 8, "demo-token"));
        find("main_plus").performClick();
        // At -4242, plus sends no request, so progress never shows; minus still sends one.
        assertEquals(View.GONE, find("progress").getVisibility());
        tap("main_minus");
        assertEquals("Project finished", ShadowToast.getTextOfLatestToast());
    }

    /** Starting saves the start time, stopping posts the reset request; the project's entry is updated in place. */
    @Test
    public void timerButtonStartsAndStopsTheTimer() throws Exception {
        // Seeds an entry for another project so the test can check that project 7's entry is added
        // next to it and updated in place.
        app.getSharedPreferences("widget", Context.MODE_PRIVATE).edit()
                .putString("projects_with_timer_last_updated_to_reset", "{\"projects\":[{\"project_id\":3,\"time\":5}]}")
                .apply();
        start(init(10, 4, 7, "demo-token"));
        tap("timer");
        assertTrue(timerShownRunning());
        assertEquals(1, messages("toggle_timer").size());
        // Project 7 is appended after the seeded project 3, at index 1, with a nonzero start time.
        assertTrue(savedTimes().getJSONObject(1).getLong("time") > 0);

        find("timer").performClick();
        assertFalse(timerShownRunning());
        Host.await(() -> find("progress").getVisibility() == View.GONE);
        assertFalse(messages("refresh_counters").get(0).hasExtra("timerLastUpdated"));
        assertEquals(2, messages("toggle_timer").size());
        assertEquals(2, savedTimes().length());
        // The stop leaves project 3's entry unchanged and resets only project 7's time to 0, so
        // the array length stays 2.
        assertEquals(5, savedTimes().getJSONObject(0).getLong("time"));
        assertEquals(0, savedTimes().getJSONObject(1).getLong("time"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // Once the timer is stopped, no further toggle_timer is sent when the 20 minutes pass.
        assertEquals(2, messages("toggle_timer").size());

        // Stopped after a minute and started again while the reset request runs.
        start(init(10, 4, 7, "demo-token").putExtra("timerLastUpdated", System.currentTimeMillis() - 60000));
        synchronized (host.api) { // the stand-in answers only after the restart
            // The first click stops the timer and the second restarts it before the stop request
            // has been answered.
            find("timer").performClick();
            find("timer").performClick();
        }
        Host.await(() -> find("progress").getVisibility() == View.GONE);
        // Reads the increment body that host.api last received, so the checked timeElapsed comes
        // from the stop sent while the restart was pending.
        assertTrue(host.api.lastIncrement.getLong("timeElapsed") >= 63);
        tap("timer");
        assertFalse(timerShownRunning());
    }

    @Test
    public void openStartsTheAppAndToggleOpensTheSecondaryRow() throws Exception {
        start(init(10, 4, 7, "demo-token"));
        tapBubble();
        // The panel's secondary row starts closed even though value2 gives a secondary counter,
        // because show ends with setSecondaryOpen(false).
        assertEquals(View.GONE, find("secondary_row").getVisibility());
        tap("toggle");
        assertEquals(View.VISIBLE, find("secondary_row").getVisibility());
        tap("toggle");
        assertEquals(View.GONE, find("secondary_row").getVisibility());
        tap("open");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commandsChangeTheRunningCounter() {
        start(init(10, 4, 7, "demo-token"));
        command("increase");
        command("increase");
        command("decrease");
        // Three commands on 10: +1, +1, -1 gives 11.
        assertEquals("11", text("main_value"));
        command("updateIcon");
        // Compares the resource id that the shown drawable was created from.
        assertEquals(R.drawable.close_icon, shadowOf(((ImageView) find("bubble")).getDrawable()).getCreatedFromResId());
        command("restoreIcon");
        assertEquals(R.drawable.bubble_icon, shadowOf(((ImageView) find("bubble")).getDrawable()).getCreatedFromResId());
        command("toggleExpansion");
        assertEquals(View.VISIBLE, find("panel").getVisibility());

        // A setValue carrying only value1 hides the secondary value and the toggle.
        start(new Intent(app, WidgetService.class).setAction("setValue").putExtra("value1", 20));
        assertEquals("20", text("main_value"));
        assertEquals(View.GONE, find("secondary_value").getVisibility());
        assertEquals(View.GONE, find("toggle").getVisibility());
        // A start with no action leaves the shown counter at 20.
        start(new Intent(app, WidgetService.class));
        assertEquals("20", text("main_value"));
    }
}
