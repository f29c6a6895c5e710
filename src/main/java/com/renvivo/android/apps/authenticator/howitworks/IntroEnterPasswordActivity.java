/*
 * Shows the welcome_page_details string in a TextView built in code, with its HTML tags rendered
 * by Html.fromHtml rather than shown as text.
 */
package com.renvivo.android.apps.authenticator.howitworks;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator2.R;

/**
 * Says how the app works.
 */
public class IntroEnterPasswordActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(Html.fromHtml(getString(R.string.welcome_page_details)));
        setContentView(text);
    }
}
