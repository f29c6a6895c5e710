package com.renvivo.android.apps.authenticator.testability;

import android.app.Activity;

/**
 * The Activity that the app's main screen extends.
 */
public class TestableActivity extends Activity {
}
