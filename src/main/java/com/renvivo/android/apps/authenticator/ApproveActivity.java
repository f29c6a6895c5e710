/*
 * Shows the approve layout with two buttons, and either one only closes the activity; neither
 * click sends anything or sets a result.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renvivo.android.apps.authenticator2.R;

/**
 * Activity responsible for client approval.
 *
 */
public class ApproveActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve );

        // Both lookups assume the layout holds btnApprove and btnDeny; if an id is missing,
        // setting its listener throws.
        Button approveButton = (Button)findViewById(R.id.btnApprove);
        Button denyButton = (Button) findViewById(R.id.btnDeny);

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }

        });

        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }

        });

    }



}
