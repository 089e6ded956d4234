/*
 * Runs a floating counter bubble for one project and turns its plus, minus and timer taps into
 * POST requests whose replies update the shown counters. Start intents load the state through
 * readStateFromIntent. submitIncrement marks the bubble busy and runs an IncrementTask off the UI
 * thread; the task applies the reply through applyCounters on the UI thread, and its onPostExecute
 * clears busy. timerLastUpdated holds the running timer's start time in milliseconds, or 0 when
 * stopped. toggleTimer, timerResetTask and the task's reply keep that field, the per-project time
 * saved in the "widget" preferences and the "widget_message" broadcasts in step.
 */
package com.bratanex;

import com.bratanex.bubble.FloatingCounterConfig;
import com.bratanex.bubble.FloatingCounterService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.UiThreadUtil;
import com.gardetor.MainActivity;
import com.gardetor.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetService extends FloatingCounterService {
  /**
   * Main, secondary and tertiary values as last loaded from an intent; getConfig builds the bubble
   * from them, and applyCounters updates only counterValue afterwards.
   */
  private Integer counterValue = 0;
  private Integer secondaryValue = 0;
  private Integer tertiaryValue = 0;
  private Integer projectId = 0;
  private String authToken = "";
  /**
   * Elapsed milliseconds from the intent; IncrementTask adds the time since the start time to it
   * before reporting.
   */
  private long timeElapsed = 0;
  /**
   * Every running check in this class tests this field with > 0 or == 0, so 0 means stopped.
   */
  private long timerLastUpdated = 0;
  private long internalTimer = 0;

  /**
   * Holds the pending timerResetTask; scheduling removes any earlier post first, so at most one
   * reset is queued through scheduleTimerReset.
   */
  private Handler handler = new Handler();
  /**
   * Local mirror of whether the secondary display is shown, read by applyCounters and the toggle
   * callback.
   */
  boolean secondaryOpen = false;

  /**
   * Stops the timer the way toggleTimer does, but queues no request, so the running time is not
   * reported to the server; listeners learn of the stop from the toggle_timer broadcast.
   */
  final Runnable timerResetTask = new Runnable() {
    @Override
    public void run() {
      setTimerRunning(false);
      timerLastUpdated = 0;
      saveProjectTimeToPrefs(0);

      Intent intent = new Intent("widget_message");
      intent.putExtra("action", "toggle_timer");
      sendBroadcast(intent);
    }
  };

  /**
   * Upserts this project's entry in a JSON object of the form
   * {"projects":[{"project_id":..,"time":..}]}. For example, with stored
   * {"projects":[{"project_id":7,"time":0}]}, projectId 9 and time 1000, a second entry for 9 is
   * appended.
   */
  private void saveProjectTimeToPrefs(long updatedTime) {
    Context context = getContext();
    SharedPreferences prefs = context.getSharedPreferences("widget", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    String jsonString = prefs.getString("projects_with_timer_last_updated_to_reset", "");

    try {
      // An empty or missing value becomes "{}", so the first save parses and then takes the
      // new-array branch.
      if (jsonString.isEmpty()) {
        jsonString = "{}";
      }
      JSONObject jsonObject = new JSONObject(jsonString);
      JSONArray projects = jsonObject.optJSONArray("projects");

      // optJSONArray returns the array held inside jsonObject, so changes made here show up in
      // jsonObject.toString() without another put.
      if (projects != null && projects.length() > 0) {
        boolean projectFound = false;

        for (int i = 0; i < projects.length(); i++) {
          JSONObject project = projects.getJSONObject(i);
          int projectId = project.getInt("project_id");

          // Only the first matching entry is updated; the break leaves any later duplicates
          // unchanged.
          if (projectId == this.projectId) {
            project.put("time", updatedTime);
            projectFound = true;
            break;
          }
        }

        if (!projectFound) {
          JSONObject newProject = new JSONObject();
          newProject.put("project_id", this.projectId);
          newProject.put("time", updatedTime);
          projects.put(newProject);
        }
      } else {
        // A missing or empty array is replaced by a fresh one holding just this project.
        projects = new JSONArray();
        JSONObject newProject = new JSONObject();
        newProject.put("project_id", this.projectId);
        newProject.put("time", updatedTime);
        projects.put(newProject);

        jsonObject.put("projects", projects);
      }

      editor.putString("projects_with_timer_last_updated_to_reset", jsonObject.toString());
      editor.apply();

    } catch (Exception e) {
      // On a parse or JSON error nothing is written, so the stored value stays as it was.
      Log.d("error", e.getMessage());
    }
  }

  // stops the running timer automatically after 20 minutes
  private void scheduleTimerReset() {
    // Each call restarts the full countdown from now rather than adding a second post.
    handler.removeCallbacks(timerResetTask);
    handler.postDelayed(timerResetTask, 1200000);
  }

  /**
   * Parameters are the increment, the secondary flag and the reset flag, the last two passed as 0
   * or 1 by submitIncrement.
   */
  private class IncrementTask extends AsyncTask {
    // Read when submitIncrement makes the task, before toggleTimer clears it.
    private final long timerLastUpdatedValue = timerLastUpdated;

    protected String doInBackground(Object... params) {
      int incrementValue = (int) params[0];
      int isSecondaryValue = (int) params[1];
      int isTimerReset = (int) params[2];

      String responseString = "";
      int finalCounterValue;
      int finalSecondaryCounterValue;
      int finalTertiaryCounterValue;

      // projectId is read when the request runs, not when the task was made.
      Integer projectIdValue = projectId;

      try {
        // The base address comes from the api.url system property when it is set.
        URL url = new URL(System.getProperty("api.url", "https://api.widget-host.example") + "/user_projects/" + projectIdValue + "/increment_counter.json");
        HttpURLConnection conn =
            (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "bearer " + authToken);
        conn.setRequestProperty("IsWidget", "true");
        conn.setRequestProperty("APISUPPORT", "3");
        conn.setDoOutput(true);

        // Example: timeElapsed 60000 and a start time 30000 ms ago give 90000 ms, which is sent as
        // 90 seconds.
        long totalTimeElapsed = timeElapsed;
        long timerSecondsElapsed;
        if (timerLastUpdatedValue > 0) {
          totalTimeElapsed += System.currentTimeMillis() - timerLastUpdatedValue;
        }
        timerSecondsElapsed = totalTimeElapsed / 1000;
        if (timerSecondsElapsed > 7200) {
          // elapsed times over two hours are sent as 0
          timerSecondsElapsed = 0;
        }

        // The body is concatenated by hand; every value is a number, so no quoting is needed.
        String jsonString = "{\"value\":" + incrementValue + ",\"isSecondary\":" + isSecondaryValue + ",\"timeElapsed\":" + timerSecondsElapsed + ",\"updatedAt\":" + System.currentTimeMillis() + "}";

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(jsonString);
        writer.flush();
        writer.close();
        os.close();

        // Any status other than 200 leaves the string empty, so the JSONObject parse below throws
        // and the inner catch toasts its message.
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
          BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
          String line;
          while ((line = br.readLine()) != null) {
            responseString += line;
          }
          br.close();
        } else {
          responseString = "";
        }

        System.out.println(responseString);

        try {
          JSONObject json = new JSONObject(responseString);
          // part_finished is checked first, and a missing key reads as 0. Both finished branches
          // set all three values to -4242, which makes increase ignore taps until new values
          // arrive.
          int finishedPart = json.optInt("part_finished");
          if (finishedPart == 1) {
            finalCounterValue = -4242;
            finalSecondaryCounterValue = -4242;
            finalTertiaryCounterValue = -4242;

            UiThreadUtil.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(getContext(), "Part finished", Toast.LENGTH_LONG).show();
              }
            });
          } else if (json.optInt("finished") != 1) {
            finalCounterValue = json.optInt("current_num");
            // Missing secondary or tertiary numbers default to -8484, which applyCounters treats
            // as having no secondary counter.
            finalSecondaryCounterValue = json.optInt("current_num2", -8484);
            finalTertiaryCounterValue = json.optInt("current_num3", -8484);
          } else {
            finalCounterValue = -4242;
            finalSecondaryCounterValue = -4242;
            finalTertiaryCounterValue = -4242;

            UiThreadUtil.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(getContext(), "Project finished", Toast.LENGTH_LONG).show();
              }
            });
          }

          int[] counterValues = {finalCounterValue, finalSecondaryCounterValue, finalTertiaryCounterValue};
          // The counters and the server's comment are applied on the UI thread, posted from this
          // background thread.
          UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              WidgetService.this.applyCounters(counterValues);

              if (!json.optString("comments").isEmpty()) {
                String comment = json.optString("comments");
                Toast.makeText(getContext(), comment, Toast.LENGTH_LONG).show();
              }
            }
          });

          long currentTime = System.currentTimeMillis();
          // A stopped timer is saved as 0, as toggleTimer and the reset task save it. The timer that
          // a reset request stops counts as stopped even before toggleTimer clears it.
          boolean timerStopped = timerLastUpdated == 0 || (isTimerReset == 1 && timerLastUpdated == timerLastUpdatedValue);
          // Example: the task was made with start time 5000. If toggleTimer has since set the
          // field to 0, 0 is saved. If the timer was started again at 9000, then 9000 is neither 0
          // nor 5000, so the current time is saved.
          saveProjectTimeToPrefs(timerStopped ? 0 : currentTime);

          Intent intent = new Intent("widget_message");
          intent.putExtra("action", "refresh_counters");
          intent.putExtra("projectId", projectId);
          // On a timer reset the start time is left out of the broadcast and cleared afterwards,
          // so listeners do not keep a stopped timer running. A timer started again meanwhile keeps
          // its new start time.
          if (isTimerReset != 1) {
            intent.putExtra("timerLastUpdated", timerLastUpdated);
          }
          sendBroadcast(intent);

          // The same test as timerStopped, so a timer restarted after the request was queued is
          // not cleared.
          if (isTimerReset == 1 && timerLastUpdated == timerLastUpdatedValue) {
            timerLastUpdated = 0;
          }
        } catch (Exception e) {
          // A missing exception message falls back to text that includes the raw reply.
          String errorMessage = e.getMessage() != null ? e.getMessage() : "server error " + responseString;
          UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
          });
        }
      } catch (Exception e) {
        // Connection and stream failures land here, after the request was built or while it was
        // sent.
        Log.d("error", String.valueOf(e.getMessage()));

        String errorMessage = e.getMessage() != null ? e.getMessage() : "No connection or server error " + projectId;
        UiThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
          }
        });
      }
      // The result is ignored; onPostExecute only clears the busy state.
      return "";
    }

    /**
     * Pairs with setBusy(true) in submitIncrement, and runs after every request whether it succeeded
     * or failed.
     */
    protected void onPostExecute(Object result) {
      WidgetService.this.setBusy(false);
      super.onPostExecute(result);
    }
  }

  /**
   * Stores the main value and pushes all values to the bubble. It then sets the running state from
   * timerLastUpdated, settles the secondary display and pushes the values again. secondaryValue is
   * not updated here, so the toggle callback still checks the value from the last intent.
   */
  private void applyCounters(int[] values) {
    counterValue = values[0];
    super.setValues(values);
    // The state passed to setTimerRunning follows whether a timer start time is recorded.
    setTimerRunning(timerLastUpdated > 0);
    try {
      // A missing secondary counter turns the secondary display off and resets secondaryOpen.
      // Otherwise it is turned on only once, when not already open.
      if (values[1] == -8484) {
        if (secondaryOpen) {
          super.setSecondaryOpen(false);
        }
        setHasSecondary(false);
        secondaryOpen = false;
      } else {
        if (!secondaryOpen) {
          setHasSecondary(true);
          secondaryOpen = true;
        }
      }

      super.setValues(values);
    } catch (Exception e) {
      Log.d("error", e.getMessage());
    }
  }

  /**
   * Calls setBusy(true) before starting the task. The task's onPostExecute clears it.
   */
  public void submitIncrement(Integer incrementValue, boolean isSecondaryValue, boolean isTimerReset) {
    setBusy(true);
    // Booleans become 0 or 1 because the task reads its parameters as ints.
    new IncrementTask().execute(incrementValue, isSecondaryValue ? 1 : 0, isTimerReset ? 1 : 0);
  }

  public void submitCount(Integer incrementValue, boolean isSecondaryValue) {
    submitIncrement(incrementValue, isSecondaryValue, false);
  }

  public void decrease(boolean isSecondaryValue) {
    submitCount(-1, isSecondaryValue);
  }

  public void increase(boolean isSecondaryValue) {
    // Only increase is blocked after a finish; decrease still sends its request.
    if (counterValue == -4242) {
      return;
    }

    submitCount(1, isSecondaryValue);
  }

  public void openMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  public void toggleTimer() {
    Intent intent = new Intent("widget_message");

    // The reset request must be queued before timerLastUpdated is cleared below, because the task
    // reads it, when it is made, to compute the elapsed time it sends.
    if (timerLastUpdated > 0) {
      submitIncrement(0, false, true);
    }

    // This is tested before the field flips below, so a stopped timer (0) is shown as running now.
    setTimerRunning(timerLastUpdated == 0);
    // Only a starting timer gets the 20-minute reset; stopping cancels a pending one.
    if (timerLastUpdated == 0) {
      scheduleTimerReset();
    } else {
      handler.removeCallbacks(timerResetTask);
    }
    // Example: stopping a timer started at 5000 saves 0; starting one saves the current time,
    // which the field also takes below.
    saveProjectTimeToPrefs(timerLastUpdated > 0 ? 0 : System.currentTimeMillis());

    if (timerLastUpdated > 0) {
      timerLastUpdated = 0;
    } else {
      timerLastUpdated = System.currentTimeMillis();
    }
    intent.putExtra("action", "toggle_timer");
    sendBroadcast(intent);
  }

  @Override
  protected FloatingCounterConfig getConfig() {
    // Every value here is read from the fields when the bubble is built, so the timer and
    // secondary states match the last loaded intent; the button callbacks route to increase,
    // decrease, toggleTimer and openMainActivity.
    Context context = getApplicationContext();

    return new FloatingCounterConfig.Builder()
        .bubbleIcon(ContextCompat.getDrawable(context, R.drawable.bubble_icon))
        .closeIcon(ContextCompat.getDrawable(context, R.drawable.close_icon))
        .bubbleSizeDp(44)
        .customPanel(null)
        .closeSizeDp(70)
        .timerRunning(timerLastUpdated != 0)
        .paddingDp(4)
        .cornerRadiusDp(0)
        .panelColor(Color.WHITE)
        .accentColor(-14591388)
        .gravity(Gravity.END)
        .snapToSide(true)
        .locked(false)
        .tapTimeoutMs(100)
        .timerIcon(ContextCompat.getDrawable(context, R.drawable.timer_icon))
        .onMainPlus(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            increase(false);
          }
        })
        .onMainMinus(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            decrease(false);
          }
        })
        .onSecondaryPlus(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            increase(true);
          }
        })
        .onSecondaryMinus(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            decrease(true);
          }
        })
        .onTimer(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            toggleTimer();
          }
        })
        .onOpen(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            openMainActivity();
          }
        })
        .onToggleSecondary(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Closing is always allowed; opening is refused while secondaryValue is -8484.
            if (secondaryOpen) {
              setSecondaryOpen(false);
              secondaryOpen = false;
            } else {
              if (secondaryValue != -8484) {
                setSecondaryOpen(true);
                secondaryOpen = true;
              }
            }
          }
        })
        .values(new int[]{counterValue, secondaryValue, tertiaryValue})
        .hasSecondary(secondaryValue != -8484)
        .build();
  }

  /**
   * Missing extras fall back to defaults, and getStringExtra returns null when authToken is
   * absent. A running start time restarts the full 20-minute countdown from now, not from the
   * start time.
   */
  private void readStateFromIntent(Intent intent) {
    counterValue = intent.getIntExtra("value1", -4242);
    secondaryValue = intent.getIntExtra("value2", -8484);
    tertiaryValue = intent.getIntExtra("value3", -8484);
    projectId = intent.getIntExtra("projectId", -42);
    authToken = intent.getStringExtra("authToken");
    timeElapsed = intent.getLongExtra("timeElapsed", 0);
    timerLastUpdated = intent.getLongExtra("timerLastUpdated", 0);
    internalTimer = intent.getLongExtra("internalTimer", 0);

    Log.d("updateInternalValues", String.valueOf(timerLastUpdated));
    if (timerLastUpdated > 0) {
      scheduleTimerReset();
    } else {
      handler.removeCallbacks(timerResetTask);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Android restarts a START_STICKY service with a null intent, and there is no state to read
    // then.
    if (intent == null) {
      // nothing to update without an intent
      return START_NOT_STICKY;
    }

    // initWithValue loads the state before the superclass handles the start, and returns the
    // superclass's result instead of START_STICKY.
    if (intent.getAction() != null && intent.getAction().equals("initWithValue")) {
      readStateFromIntent(intent);
      return super.onStartCommand(intent, flags, startId);
    }

    // A missing or unknown action does nothing here and still returns START_STICKY.
    switch (intent.getAction() != null ? intent.getAction() : "") {
      case "updateIcon":
        super.setBubbleIcon(ContextCompat.getDrawable(getContext(), R.drawable.close_icon));
        break;
      case "restoreIcon":
        super.restoreBubbleIcon();
        break;
      case "increase":
        // These change only the bubble's main value locally; no request is sent.
        super.raiseMainValue(1);
        break;
      case "decrease":
        super.lowerMainValue(1);
        break;
      case "setValue":
        // Loads the full state, then reapplies the counters and the secondary display.
        readStateFromIntent(intent);
        applyCounters(new int[]{counterValue, secondaryValue, tertiaryValue});
        break;
      case "toggleExpansion":
        togglePanel();
        break;
    }

    return START_STICKY;
  }
}
