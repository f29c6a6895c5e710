package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator.testability.DependencyInjector;
import com.renvivo.android.apps.authenticator2.R;

/**
 * Shows the code of a counter-based account's secret at counter 0, to compare with the issuer's
 * check code. The account's counter is left as it is.
 */
public class CheckCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_code);
        String user = getIntent().getStringExtra("user");
        // When createSigner gives null, the empty_pin text is shown instead of a code.
        PasscodeGenerator.Signer signer =
                AccountDb.createSigner(DependencyInjector.getAccountDb().getSecret(user));
        ((TextView) findViewById(R.id.check_code)).setText(getString(R.string.check_code, user));
        ((TextView) findViewById(R.id.code_value)).setText(
                signer == null ? getString(R.string.empty_pin) : new PasscodeGenerator(signer).generateResponseCode(0));
    }
}
