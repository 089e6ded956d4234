package com.gardetor;

import android.app.Activity;

/**
 * Stand-in for the app's main screen. In the app this activity holds the React Native screens,
 * which are not part of this project; here it only gives the launcher and WidgetService something
 * to open.
 */
public class MainActivity extends Activity {
}
