/*
 * Fills the version view with the package's versionName, formatted through the version string
 * resource.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator2.R;

/**
 * Shows the app's version and the terms and conditions.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the view keeps its layout text, the trace is printed
            // and the screen still opens.
            e.printStackTrace();
        }
    }
}
