/*
 * Shows a row counter on the home screen, with up to three sub-counters and comment text, all read
 * from the "home_widget" SharedPreferences file, and lets the user step it up or down or resync it
 * from a server. Taps arrive as broadcasts in onReceive. A step updates the stored counter,
 * sub-counters and pending_delta, redraws the widgets, then posts the step on a background thread
 * kept alive by goAsync. A sync sets a syncing flag and fetches the whole project. Every path
 * writes its results back to the same preferences and ends in updateAllWidgets, which rebuilds
 * each RemoteViews from them.
 */
package com.gardetor.widget;

import com.gardetor.R;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Keeps no instance state: every handler and helper works through the shared preferences file
 * named by PREFS, so a fresh receiver instance per broadcast sees the same data.
 */
public class RowCounterWidget extends AppWidgetProvider {

    private static final String PREFS            = "home_widget";
    /**
     * The three custom actions are targeted at this class explicitly, and onReceive tells them
     * apart by action string alone.
     */
    private static final String INCREMENT_ACTION = "com.gardetor.WIDGET_INCREMENT";
    private static final String DECREMENT_ACTION = "com.gardetor.WIDGET_DECREMENT";
    private static final String SYNC_ACTION      = "com.gardetor.WIDGET_SYNC";
    /**
     * Sent as the APISUPPORT header on both the increment POST and the project GET.
     */
    private static final int API_SUPPORT_VERSION = 2;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Only redraws from stored preferences; the system's periodic update never touches the
        // network.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds one of three layouts: a not-premium message only, an error view with the sync button,
     * or the full counter with sub-counters and comments. Each branch ends in updateAppWidget, so
     * every call replaces the whole previous RemoteViews.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int value         = prefs.getInt("counter_value", 0);
        String name       = prefs.getString("project_name", "Row Counter");
        boolean isPremium = prefs.getBoolean("is_premium", false);
        boolean serverErr = prefs.getBoolean("server_error", false);
        String notPremMsg = prefs.getString("not_premium_msg", "");
        String syncErrMsg = prefs.getString("sync_error_msg", "");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.row_counter_widget);

        views.setViewVisibility(R.id.premium_content,         isPremium ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.not_premium_content,     isPremium ? View.GONE    : View.VISIBLE);
        views.setViewVisibility(R.id.sync_button,   isPremium ? View.VISIBLE : View.GONE);

        // Returns before any PendingIntent is attached, so in this state the widget only shows a
        // message; an empty not_premium_msg keeps the layout's own text.
        if (!isPremium) {
            if (!notPremMsg.isEmpty()) views.setTextViewText(R.id.not_premium_text, notPremMsg);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        boolean isSyncing = prefs.getBoolean("syncing", false);

        Intent syncIntent = new Intent(context, RowCounterWidget.class);
        syncIntent.setAction(SYNC_ACTION);
        // Each PendingIntent gets its own request code (0 plus, 1 minus, 2 open app, 3 sync), and
        // FLAG_UPDATE_CURRENT refreshes an existing one in place on every redraw.
        PendingIntent syncPi = PendingIntent.getBroadcast(context, 3, syncIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.sync_button, syncPi);

        // Dims the button to 0.3 while a sync is in flight; the syncing flag is cleared on every
        // outcome of the sync, which restores 0.9.
        views.setFloat(R.id.sync_button, "setAlpha", isSyncing ? 0.3f : 0.9f);

        // On a server error only the error text and the sync button remain, so the user can retry;
        // the step buttons sit inside the hidden counter panel.
        views.setViewVisibility(R.id.sync_error_text,   serverErr ? View.VISIBLE : View.GONE);
        if (serverErr && !syncErrMsg.isEmpty()) views.setTextViewText(R.id.sync_error_text, syncErrMsg);
        views.setViewVisibility(R.id.project_name,  serverErr ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.counter_panel,         serverErr ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.sub_counters,    serverErr ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.comment_text,     serverErr ? View.GONE : View.VISIBLE);

        // The early return skips the step and open-app intents, since their views are hidden in
        // this state.
        if (serverErr) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        views.setTextViewText(R.id.project_name, name);
        views.setTextViewText(R.id.counter_value, String.valueOf(value));

        Intent plusIntent = new Intent(context, RowCounterWidget.class);
        plusIntent.setAction(INCREMENT_ACTION);
        PendingIntent plusPi = PendingIntent.getBroadcast(context, 0, plusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.increment_button, plusPi);

        Intent minusIntent = new Intent(context, RowCounterWidget.class);
        minusIntent.setAction(DECREMENT_ACTION);
        PendingIntent minusPi = PendingIntent.getBroadcast(context, 1, minusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.decrement_button, minusPi);

        // Set after the serverErr check, so it overrides the VISIBLE that comment_text was given
        // above.
        String commentText = buildCommentText(prefs);
        views.setViewVisibility(R.id.comment_text, commentText.isEmpty() ? View.GONE : View.VISIBLE);
        if (!commentText.isEmpty()) views.setTextViewText(R.id.comment_text, commentText);

        // getLaunchIntentForPackage can return null when the package has no launcher activity; the
        // project name then simply has no click action.
        Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (openIntent != null) {
            PendingIntent openPi = PendingIntent.getActivity(context, 2, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.project_name, openPi);
        }

        // The layout has exactly three fixed rows. With sc_count 2, rows 0 and 1 are filled and
        // row 2 is set GONE; the loop bound of 3 also caps any larger count.
        int subCounterCount = prefs.getInt("sc_count", 0);
        views.setViewVisibility(R.id.sub_counters, subCounterCount > 0 ? View.VISIBLE : View.GONE);
        int[] rowIds   = {R.id.sub_counter_row_0, R.id.sub_counter_row_1, R.id.sub_counter_row_2};
        int[] bubbleIds   =   {R.id.sub_counter_dot_0, R.id.sub_counter_dot_1, R.id.sub_counter_dot_2};
        int[] valueIds    = {R.id.sub_counter_value_0, R.id.sub_counter_value_1, R.id.sub_counter_value_2};
        int[] nameIds     = {R.id.sub_counter_name_0, R.id.sub_counter_name_1, R.id.sub_counter_name_2};

        for (int i = 0; i < 3; i++) {
            if (i < subCounterCount) {
                int sVal       = prefs.getInt("sc_" + i + "_val",   0);
                String sName   = prefs.getString("sc_" + i + "_name", "");
                String sCol    = prefs.getString("sc_" + i + "_color", "");
                int colorInt;
                try {
                    // Color.parseColor throws on an unrecognised string, so both an empty and a
                    // malformed stored color end up as the default yellow.
                    colorInt = !sCol.isEmpty() ? Color.parseColor(sCol) : Color.parseColor("#F6BA32");
                } catch (Exception e) {
                    colorInt = Color.parseColor("#F6BA32");
                }
                views.setViewVisibility(rowIds[i], View.VISIBLE);
                views.setTextViewText(valueIds[i], String.valueOf(sVal));
                views.setTextViewText(nameIds[i],  sName);
                // A new 36dp circle bitmap is drawn and sent with the RemoteViews on every redraw.
                views.setImageViewBitmap(bubbleIds[i], createCircleBitmap(context, 36, colorInt));
            } else {
                views.setViewVisibility(rowIds[i], View.GONE);
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget broadcasts such as APPWIDGET_UPDATE to
        // onUpdate; the custom actions fall through to the checks below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;

        if (INCREMENT_ACTION.equals(action) || DECREMENT_ACTION.equals(action)) {
            final int delta = INCREMENT_ACTION.equals(action) ? 1 : -1;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int newValue    = prefs.getInt("counter_value", 0) + delta;
            // pending_delta counts local steps not yet confirmed by the server. Three quick taps
            // from 0 leave it at 3, and each successful POST subtracts its own step.
            int newPending  = prefs.getInt("pending_delta", 0) + delta;
            String token    = prefs.getString("auth_token", "");
            int projectId   = prefs.getInt("project_id_on_server", -1);
            String localId  = prefs.getString("project_local_id", "");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("counter_value", newValue);
            editor.putInt("pending_delta", newPending);
            // Sub-counter values are read from prefs, not the editor, so they are the old values;
            // the new main value is passed in for the range checks.
            applyDeltaToCounters(prefs, editor, delta, newValue);
            // apply updates the in-memory preferences at once, so the redraw on the next line
            // already sees the new values even before the disk write finishes.
            editor.apply();
            updateAllWidgets(context);

            // Without a token or a positive server project id the step stays local, and
            // pending_delta keeps growing until a POST succeeds.
            if (!token.isEmpty() && projectId > 0) {
                // goAsync keeps the broadcast alive after onReceive returns; finish sits in a
                // finally so it runs even if postIncrement throws.
                final PendingResult result = goAsync();
                // The thread holds the application context rather than the receiver's context,
                // which is only meant for this receive call.
                final Context appCtx = context.getApplicationContext();
                new Thread(() -> {
                    try { postIncrement(appCtx, delta, token, projectId, localId); }
                    finally { result.finish(); }
                }).start();
            }

        } else if (SYNC_ACTION.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token   = prefs.getString("auth_token", "");
            int projectId  = prefs.getInt("project_id_on_server", -1);
            // Returns without setting syncing, so without a login or server id a tap on sync has
            // no visible effect.
            if (token.isEmpty() || projectId <= 0) return;

            // Setting syncing and redrawing before the request dims the sync button at once;
            // fetchProject and storeSyncedProject clear the flag on every success and error path.
            prefs.edit().putBoolean("syncing", true).apply();
            updateAllWidgets(context);

            final PendingResult result = goAsync();
            final Context appCtx = context.getApplicationContext();
            new Thread(() -> {
                try { fetchProject(appCtx, token, projectId); }
                finally { result.finish(); }
            }).start();
        }
    }

    /**
     * Moves each stored sub-counter one step along with the main counter, wrapping between _begin
     * and _max and adjusting the _nr reset count. It only writes into the caller's editor, which
     * the caller applies.
     */
    private static void applyDeltaToCounters(SharedPreferences prefs,
                                             SharedPreferences.Editor editor,
                                             int delta, int counterValue) {
        int subCounterCount = prefs.getInt("sc_count", 0);
        for (int i = 0; i < subCounterCount; i++) {
            int sVal   = prefs.getInt("sc_" + i + "_val",   0);
            int sBegin = prefs.getInt("sc_" + i + "_begin",  0);
            int sMax   = prefs.getInt("sc_" + i + "_max",   -1);
            int sAs = prefs.getInt("sc_" + i + "_as", -1);
            int sAe = prefs.getInt("sc_" + i + "_ae", -1);
            int sNr = prefs.getInt("sc_" + i + "_nr",   0);
            int sMnr= prefs.getInt("sc_" + i + "_mnr",  0);

            // The range is tested with the new main value. With _as 5 and _ae 8, an increment from
            // 4 to 5 and a decrement from 9 to 8 are skipped, while 5 to 6 or 8 to 7 move the
            // sub-counter.
            if (!isInActiveRange(counterValue, sAs, sAe)) continue;
            // The step that enters or leaves the active range does not move the sub-counter
            if (delta == 1 && sAs != -1 && sAs == counterValue) continue;
            if (delta == -1 && sAs != -1 && sAs == counterValue + 1) continue;
            if (delta == 1 && sAe != -1 && sAe == counterValue - 1) continue;
            if (delta == -1 && sAe != -1 && sAe == counterValue) continue;

            int newVal = sVal;
            int newNr  = sNr;
            // With begin 1 and max 4, an increment at 4 wraps to 1 and raises _nr by one, and a
            // decrement at 1 wraps to 4 and lowers it. With _max -1 there is no wrap, so the value
            // moves by plus or minus one without bound.
            if (delta > 0 && sMax != -1 && sVal >= sMax) {
                newNr = sNr + 1;
                newVal = sBegin;
            } else if (delta < 0 && sMax != -1 && sVal == sBegin) {
                newNr = sNr - 1;
                newVal = sMax;
            } else {
                newVal = sVal + delta;
            }

            editor.putInt("sc_" + i + "_val", newVal);
            // _nr is written only when a wrap changed it.
            if (newNr != sNr) editor.putInt("sc_" + i + "_nr", newNr);
        }
    }

    /**
     * Redraws every placed instance of this widget; it is called both from the receiver and from
     * the network threads after they write preferences.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, RowCounterWidget.class));
        for (int id : ids) updateWidget(context, mgr, id);
    }

    /**
     * A start of -1 means always active, whatever the end is. A set start with an end of -1 is
     * open-ended: with start 5, any value from 5 upward is active. Both bounds are inclusive.
     */
    private static boolean isInActiveRange(int counterValue, int activateStart, int activateEnd) {
        if (activateStart == -1) return true;
        if (activateStart <= counterValue && activateEnd == -1) return true;
        return activateStart <= counterValue && counterValue <= activateEnd;
    }

    private static void postIncrement(Context context, int delta, String token, int projectId, String localId) {
        try {
            // The base URL comes from the api.url system property when it is set, otherwise from
            // the built-in default, and the project id is appended to the path.
            java.net.URL url = new java.net.URL(System.getProperty("api.url", "https://api.stitch-tally.example") + "/user_projects/" + projectId + "/increment_counter.json");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // The stored token goes in the Authorization header, and IsWidget marks the request as
            // coming from the widget.
            conn.setRequestProperty("Authorization", "bearer " + token);
            conn.setRequestProperty("IsWidget", "true");
            conn.setRequestProperty("APISUPPORT", String.valueOf(API_SUPPORT_VERSION));
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The body carries the single step, +1 or -1, and the current time in epoch
            // milliseconds.
            String body = "{\"value\":" + delta + ",\"updatedAt\":" + System.currentTimeMillis() + "}";
            java.io.OutputStream os = conn.getOutputStream();
            java.io.BufferedWriter w = new java.io.BufferedWriter(new java.io.OutputStreamWriter(os, "UTF-8"));
            w.write(body);
            w.flush();
            w.close();
            os.close();
            // Only HTTP 200 is read; any other status falls through to the server_error write
            // below.
            if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                // A missing or negative current_num counts as a failure, just like a non-200
                // response.
                int serverValue = new org.json.JSONObject(sb.toString()).optInt("current_num", -1);
                if (serverValue >= 0) {
                    // The server has counted this step, so it leaves pending_delta; steps it has
                    // not confirmed yet stay on top of the server value.
                    int pending = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("pending_delta", 0) - delta;
                    // Example: tapping three times from 9 gives counter 12 and pending 3; the
                    // first reply of 10 gives pending 2 and counter 10 + 2 = 12, so the display
                    // does not jump back.
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putInt("counter_value", serverValue + pending)
                            .putInt("pending_delta", pending)
                            .putBoolean("server_error", false)
                            .apply();
                    updateAllWidgets(context);
                    // setPackage limits delivery to receivers in this app's package; the extras
                    // carry the step, the server's value and the project's local id.
                    Intent broadcast = new Intent("com.gardetor.WIDGET_COUNTER_CHANGED");
                    broadcast.putExtra("delta", delta);
                    broadcast.putExtra("serverValue", serverValue);
                    broadcast.putExtra("projectLocalId", localId);
                    broadcast.setPackage(context.getPackageName());
                    context.sendBroadcast(broadcast);
                    return;
                }
            }
            // On failure pending_delta is left as is, so the step stays counted locally. The error
            // flag switches the widget to its error view until a sync succeeds.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("server_error", true).apply();
            updateAllWidgets(context);
        } catch (Exception e) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("server_error", true).apply();
            updateAllWidgets(context);
        }
    }

    /**
     * Fetches the whole project with longer 15 s timeouts and passes the parsed JSON to
     * storeSyncedProject, which clears the syncing flag on success.
     */
    private static void fetchProject(Context context, String token, int projectId) {
        try {
            java.net.URL url = new java.net.URL(System.getProperty("api.url", "https://api.stitch-tally.example") + "/user_projects/" + projectId + ".json");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "bearer " + token);
            conn.setRequestProperty("APISUPPORT", String.valueOf(API_SUPPORT_VERSION));
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A non-200 status sets the error flag and also clears syncing, so the sync button
            // stops looking busy.
            if (conn.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean("server_error", true).putBoolean("syncing", false).apply();
                updateAllWidgets(context);
                return;
            }
            StringBuilder sb = new StringBuilder();
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            org.json.JSONObject json = new org.json.JSONObject(sb.toString());
            storeSyncedProject(context, json);
        } catch (Exception e) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("server_error", true).putBoolean("syncing", false).apply();
            updateAllWidgets(context);
        }
    }

    /**
     * Makes two passes over the counters. The first takes the non-deleted counters of the current
     * part: the global one gives the main value, and auto-increment ones fill up to three
     * sub-counter slots. The map records each kept counter's slot: -1 global, 0 to 2 a slot, -2
     * shown in none. Counters with no entry are skipped in the second pass.
     */
    private static void storeSyncedProject(Context context, org.json.JSONObject json) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int numPart = json.optInt("current_partie", 0);
            org.json.JSONArray countersArr = json.optJSONArray("counters");
            if (countersArr == null) countersArr = new org.json.JSONArray();
            int mainCounterValue = -1;
            int subCounterIdx = 0;
            java.util.Map<Integer, Integer> counterToSlotIdx = new java.util.HashMap<>();
            for (int i = 0; i < countersArr.length(); i++) {
                org.json.JSONObject c = countersArr.getJSONObject(i);
                if (c.optInt("deleted", 0) == 1) continue;
                if (c.optInt("num_part", 0) != numPart) continue;
                boolean isGlobalCounter = c.optInt("is_global_counter", 0) == 1;
                if (isGlobalCounter) {
                    // If several counters are flagged global, the last one in the array wins.
                    mainCounterValue = c.optInt("current_num", 0);
                    counterToSlotIdx.put(i, -1);
                    continue;
                }
                boolean isAutoInc = c.optInt("auto_inc", 0) == 1;
                // A fourth or later auto-increment counter, like any non-auto one, gets slot -2:
                // its comments are still kept, but it has no row.
                if (isAutoInc && subCounterIdx < 3) {
                    counterToSlotIdx.put(i, subCounterIdx);
                    editor.putInt("sc_" + subCounterIdx + "_val", c.optInt("current_num",0));
                    editor.putString("sc_" + subCounterIdx + "_name", c.optString("name",""));
                    editor.putString("sc_" + subCounterIdx + "_color", c.optString("color",""));
                    editor.putInt("sc_" + subCounterIdx + "_begin", c.optInt("begin_num",0));
                    editor.putInt("sc_" + subCounterIdx + "_max", c.optInt("max_num",-1));
                    editor.putInt("sc_" + subCounterIdx + "_as", c.optInt("activate_start", -1));
                    editor.putInt("sc_" + subCounterIdx + "_ae", c.optInt("activate_end", -1));
                    editor.putInt("sc_" + subCounterIdx + "_nr", c.optInt("nb_resets", 0));
                    editor.putInt("sc_" + subCounterIdx + "_mnr", c.optInt("max_nb_resets", 0));
                    subCounterIdx++;
                } else {
                    counterToSlotIdx.put(i, -2);
                }
            }
            // Flattens the kept counters' comments into cc_<n>_* keys. Each key set stores the
            // trigger rules, the counter's value and active range at sync time, and its slot, so
            // buildCommentText can use a live sub-counter value.
            int count = 0;
            for (int i = 0; i < countersArr.length(); i++) {
                if (!counterToSlotIdx.containsKey(i)) continue;
                org.json.JSONObject c = countersArr.getJSONObject(i);
                boolean isGlobalCounter = c.optInt("is_global_counter", 0) == 1;
                int slotIdx = counterToSlotIdx.get(i);
                org.json.JSONArray cmts = c.optJSONArray("comments");
                if (cmts == null) continue;
                for (int j = 0; j < cmts.length(); j++) {
                    org.json.JSONObject cm = cmts.getJSONObject(j);
                    if (cm.optInt("deleted", 0) == 1) continue;
                    String txt = cm.optString("txt", "").trim();
                    if (txt.isEmpty()) continue;
                    editor.putString("cc_" + count + "_txt", txt);
                    editor.putInt("cc_" + count + "_sa", cm.optInt("show_at", -1));
                    editor.putInt("cc_" + count + "_sae", cm.optInt("show_at_end", -1));
                    editor.putInt("cc_" + count + "_sex", cm.optInt("show_every_x", 0));
                    editor.putInt("cc_" + count + "_cig", isGlobalCounter ? 1 : 0);
                    editor.putInt("cc_" + count + "_cc", c.optInt("current_num", 0));
                    editor.putInt("cc_" + count + "_as", c.optInt("activate_start", -1));
                    editor.putInt("cc_" + count + "_ae", c.optInt("activate_end",-1));
                    editor.putInt("cc_" + count + "_csi", slotIdx);
                    count++;
                }
            }
            // cc_ and sc_ keys above the new counts from an earlier sync stay stored, but every
            // reader loops only up to these counts.
            editor.putInt("cc_count", count);
            editor.putInt("sc_count", subCounterIdx);
            // Without a global counter mainCounterValue stays -1 and the local counter_value is
            // kept; pending_delta is not changed here.
            if (mainCounterValue >= 0) editor.putInt("counter_value", mainCounterValue);
            editor.putBoolean("server_error", false);
            editor.putBoolean("syncing", false);
            editor.apply();
            updateAllWidgets(context);
        } catch (Exception e) {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            p.edit().putBoolean("syncing", false).apply();
            updateAllWidgets(context);
        }
    }

    /**
     * Joins the texts of all comments whose trigger matches the current values, in stored order,
     * separated by a middle dot.
     */
    private static String buildCommentText(SharedPreferences prefs) {
        int mainValue   = prefs.getInt("counter_value", 0);
        int count = prefs.getInt("cc_count",0);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < count; i++) {
            boolean isGlobalCounter = prefs.getInt("cc_" + i + "_cig", 0) == 1;
            int effectiveValue;
            // Comments on the global counter use the live main value and skip the active-range
            // check.
            if (isGlobalCounter) {
                effectiveValue = mainValue;
            } else {
                // A slot of 0 to 2 reads the live sub-counter value; -2, or a missing key, falls
                // back to the value stored at the last sync.
                int slotIdx = prefs.getInt("cc_" + i + "_csi", -2);
                if (slotIdx >= 0) {
                    effectiveValue = prefs.getInt("sc_"+slotIdx+"_val", 0);
                } else {
                    effectiveValue = prefs.getInt("cc_" + i + "_cc", 0);
                }
                int activateStart = prefs.getInt("cc_" + i + "_as", -1);
                int activateEnd = prefs.getInt("cc_" + i + "_ae", -1);
                // Sub-counter comments are hidden whenever the main counter is outside their
                // counter's active range.
                if (!isInActiveRange(mainValue, activateStart, activateEnd)) continue;
            }
            if (effectiveValue < 0) continue;

            int showAt = prefs.getInt("cc_" + i + "_sa", -1);
            int showAtEnd = prefs.getInt("cc_"+i+"_sae", -1);
            int showEveryX = prefs.getInt("cc_"+i+"_sex", 0);

            // Three triggers are checked in order: an exact value, an inclusive range from showAt
            // to showAtEnd, or every X. With showEveryX 4, values 0, 4, 8 and so on match, 0
            // included since 0 % 4 is 0.
            boolean display = false;
            if (showAt >= 0 && showAt == effectiveValue) {
                display = true;
            } else if (showAt >= 0 && showAtEnd >= 0 && effectiveValue >= showAt && effectiveValue <= showAtEnd) {
                display = true;
            } else if (showEveryX > 0 && effectiveValue % showEveryX == 0) {
                display = true;
            }

            if (!display) continue;
            String txt = prefs.getString("cc_" + i + "_txt","");
            if (!txt.trim().isEmpty()) {
                // The separator goes only between entries, never before the first.
                if (sb.length() > 0) sb.append("  ·  ");
                sb.append(txt.trim());
            }
        }
        return sb.toString();
    }

    /**
     * Converts dp to pixels: 36dp at density 2.0 gives 72 px and a radius of 36, so the filled
     * circle touches all four edges. Math.max keeps the size at least one pixel for createBitmap.
     */
    private static Bitmap createCircleBitmap(Context context, int sizeDp, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        int sizePx = Math.max(1, Math.round(sizeDp * density));
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        float radius = sizePx / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return bitmap;
    }
}
