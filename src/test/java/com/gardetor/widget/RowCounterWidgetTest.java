/*
 * Tests RowCounterWidget by writing its state into the "home_widget" preferences, placing it
 * through the shadow AppWidgetManager, and reading the rendered views by id. Taps go through the
 * rendered view's click so that the widget's own broadcast handling runs. Server calls reach the
 * API that the Host rule runs. Each check then reads either the re-rendered view or the
 * preferences the widget wrote back.
 */
package com.gardetor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetor.Host;
import com.gardetor.MainActivity;
import com.gardetor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RowCounterWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the widget reads and writes, so edits here change what the next
     * render shows.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("home_widget", Context.MODE_PRIVATE);
    private int widgetId;

    @Rule
    public final Host host = new Host();

    /**
     * An empty token keeps every step local. demo-token reaches the API, and wrong-token is
     * refused by it.
     */
    private void premium(String token) {
        prefs.edit().putBoolean("is_premium", true).putString("project_name", "Scarf")
                .putInt("project_id_on_server", 7).putString("auth_token", token).apply();
    }

    /** Places the widget on the home screen, which calls onUpdate. */
    private void place() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RowCounterWidget.class, R.layout.row_counter_widget);
    }

    private View view(int id) {
        // Fetched again on every call, so each read reflects the latest update of the widget.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view of the rendered widget; its PendingIntent reaches onReceive. */
    private void tap(int id) {
        view(id).performClick();
        // The broadcast is delivered on the main looper, so idling runs onReceive before the test
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeUserSeesOnlyTheNotPremiumPanel() {
        prefs.edit().putString("not_premium_msg", "Unlock the widget in the app").apply();
        place();
        assertEquals(View.VISIBLE, view(R.id.not_premium_content).getVisibility());
        assertEquals(View.GONE, view(R.id.premium_content).getVisibility());
        assertEquals("Unlock the widget in the app", text(R.id.not_premium_text));
    }

    @Test
    public void premiumUserSeesCounterCommentAndSubCounters() {
        premium("");
        // sc_1_color is not a colour, yet the test expects the dot still to get a drawable.
        prefs.edit().putInt("counter_value", 6).putInt("sc_count", 2)
                .putInt("sc_0_val", 3).putString("sc_0_name", "Pattern").putString("sc_0_color", "#E91E63")
                .putInt("sc_1_val", 1).putString("sc_1_name", "Stripe").putString("sc_1_color", "not a colour")
                .putInt("cc_count", 1).putInt("cc_0_cig", 1).putString("cc_0_txt", "Measure").putInt("cc_0_sex", 3)
                .apply();
        place();
        assertEquals("Scarf", text(R.id.project_name));
        assertEquals("6", text(R.id.counter_value));
        assertEquals("Measure", text(R.id.comment_text));
        assertEquals(View.GONE, view(R.id.sync_error_text).getVisibility());
        assertEquals("Pattern", text(R.id.sub_counter_name_0));
        assertEquals("1", text(R.id.sub_counter_value_1));
        assertNotNull(((ImageView) view(R.id.sub_counter_dot_1)).getDrawable());
        // With sc_count 2, the third row stays hidden.
        assertEquals(View.GONE, view(R.id.sub_counter_row_2).getVisibility());
    }

    @Test
    public void serverErrorShowsErrorTextAndSyncButtonOnly() {
        premium("demo-token");
        prefs.edit().putBoolean("server_error", true).putString("sync_error_msg", "Server down").apply();
        place();
        assertEquals("Server down", text(R.id.sync_error_text));
        assertEquals(View.VISIBLE, view(R.id.sync_button).getVisibility());
        // With server_error set, the counter panel and project name are hidden, leaving the error
        // text and sync button.
        assertEquals(View.GONE, view(R.id.counter_panel).getVisibility());
        assertEquals(View.GONE, view(R.id.project_name).getVisibility());
    }

    /** Without a token the steps stay local: pending_delta adds up and sub-counters move and wrap. */
    @Test
    public void plusAndMinusStepAtOnceAndMoveActiveSubCounters() {
        premium("");
        prefs.edit().putInt("counter_value", 4).putInt("sc_count", 3)
                .putInt("sc_0_val", 3).putInt("sc_0_begin", 1).putInt("sc_0_max", 4)
                .putInt("sc_1_val", 0).putInt("sc_1_as", 6)
                .putInt("sc_2_val", 2).putInt("sc_2_as", 1).putInt("sc_2_ae", 5).apply();
        place();
        tap(R.id.increment_button);
        // 4 steps to 5. sc_0 goes 3 to 4, its max. sc_2, inside its range, goes 2 to 3. sc_1's
        // range starts at 6, so it stays 0.
        assertEquals("5", text(R.id.counter_value));
        assertEquals("4", text(R.id.sub_counter_value_0));
        assertEquals("3", text(R.id.sub_counter_value_2));
        tap(R.id.increment_button); // sc_0 wraps to begin; sc_1 enters its range at 6 and stays
        assertEquals(1, prefs.getInt("sc_0_val", -1));
        assertEquals(1, prefs.getInt("sc_0_nr", -1));
        assertEquals(0, prefs.getInt("sc_1_val", -1));
        tap(R.id.decrement_button); // sc_0 wraps back to max; sc_2 re-enters at its end and stays
        assertEquals(5, prefs.getInt("counter_value", -1));
        // pending_delta is the net of the three local steps, +1 +1 -1 = 1, and the counter ends at
        // 5.
        assertEquals(1, prefs.getInt("pending_delta", -1));
        assertEquals(4, prefs.getInt("sc_0_val", -1));
        assertEquals(0, prefs.getInt("sc_0_nr", -1));
        assertEquals(0, prefs.getInt("sc_1_val", -1));
        assertEquals(3, prefs.getInt("sc_2_val", -1));
    }

    @Test
    public void stepWithTokenIsCountedByTheServer() throws Exception {
        premium("demo-token");
        place();
        tap(R.id.increment_button);
        // Waits until the confirming broadcast carries serverValue 11; by then pending_delta is
        // back to 0.
        Host.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.gardetor.WIDGET_COUNTER_CHANGED".equals(i.getAction())
                        && i.getIntExtra("serverValue", -1) == 11));
        assertEquals(0, prefs.getInt("pending_delta", -1));
        assertEquals("11", text(R.id.counter_value));

        // An answer that comes while another step is still unconfirmed keeps that step.
        prefs.edit().putInt("counter_value", 12).putInt("pending_delta", 1).apply();
        tap(R.id.increment_button);
        Host.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra("serverValue", -1) == 12));
        // The tap makes the local value 13 and pending_delta 2. The server answers 12, and the
        // still-unconfirmed step is kept, so 12 + 1 shows 13.
        assertEquals(1, prefs.getInt("pending_delta", -1));
        assertEquals("13", text(R.id.counter_value));
    }

    @Test
    public void refusedStepShowsTheErrorState() throws Exception {
        premium("wrong-token");
        place();
        tap(R.id.increment_button);
        Host.await(() -> view(R.id.counter_panel).getVisibility() == View.GONE);
        // A refused step stays counted in pending_delta, and the widget switches to its error
        // state.
        assertEquals(1, prefs.getInt("pending_delta", -1));
        assertEquals(View.VISIBLE, view(R.id.sync_error_text).getVisibility());
    }

    /** The main counter, the first three auto-increment counters and every counter's comments. */
    @Test
    public void syncStoresAndShowsTheProject() throws Exception {
        premium("demo-token");
        prefs.edit().putBoolean("server_error", true).apply();
        place();
        tap(R.id.sync_button);
        // The button dims to 0.3 while the sync runs and returns to 0.9 once it ends.
        assertEquals(0.3f, view(R.id.sync_button).getAlpha(), 0.01);
        Host.await(() -> text(R.id.sub_counter_name_2).equals("Border")); // the last view that the update sets
        assertEquals("10", text(R.id.counter_value));
        // Only the first three auto-increment counters are stored.
        assertEquals(3, prefs.getInt("sc_count", -1));
        assertEquals("Pattern", text(R.id.sub_counter_name_0));
        // The shown comments are joined with two spaces, a middle dot and two spaces.
        assertEquals("Measure  ·  Cable twist  ·  Third repeat  ·  Fourth auto", text(R.id.comment_text));
        assertEquals(0.9f, view(R.id.sync_button).getAlpha(), 0.01);
    }

    @Test
    public void syncNeedsCredentialsAndMarksAFailure() throws Exception {
        premium("");
        place();
        tap(R.id.sync_button);
        // Without a token no request starts, so the syncing key is never written.
        assertFalse(prefs.contains("syncing"));
        prefs.edit().putString("auth_token", "demo-token").putInt("project_id_on_server", 42).apply();
        tap(R.id.sync_button);
        // The request for project 42 ends in the error state, and syncing is cleared to false.
        Host.await(() -> view(R.id.sync_error_text).getVisibility() == View.VISIBLE);
        assertFalse(prefs.getBoolean("syncing", true));
    }

    /** show_at..show_at_end, every x, no negative values, and the counter's active range. */
    @Test
    public void commentsFollowTheirRules() {
        premium("");
        prefs.edit().putInt("counter_value", 4).putInt("sc_count", 1).putInt("sc_0_val", -3).putInt("cc_count", 4)
                .putInt("cc_0_cig", 1).putString("cc_0_txt", "Range").putInt("cc_0_sa", 2).putInt("cc_0_sae", 6)
                .putInt("cc_1_csi", 0).putString("cc_1_txt", "Negative").putInt("cc_1_sex", 3)
                .putInt("cc_2_csi", -2).putInt("cc_2_cc", 9).putString("cc_2_txt", "Inactive").putInt("cc_2_sex", 3)
                .putInt("cc_2_as", 5)
                .putInt("cc_3_csi", -2).putInt("cc_3_cc", 9).putString("cc_3_txt", "Every third").putInt("cc_3_sex", 3)
                .putInt("cc_3_as", 2).putInt("cc_3_ae", 6).apply();
        place();
        // With the counter at 4 and sc_0 at -3, only the first and last of the four comments pass
        // their rules. The two that pass are joined in order.
        assertEquals("Range  ·  Every third", text(R.id.comment_text));
    }

    @Test
    public void tapOnProjectNameOpensTheApp() {
        premium("");
        place();
        tap(R.id.project_name);
        // The project name's click starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
