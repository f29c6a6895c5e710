/*
 * Reads an account name, a base32 key and a time- or counter-based choice from the enter_key
 * layout. When the add button is clicked it checks them, hands them to
 * AuthenticatorActivity.saveAccount and closes the screen.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.renvivo.android.apps.authenticator2.R;

/**
 * Adds an account from a typed name and key.
 */
public class EnterKeyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_key);
        final EditText nameEdit = (EditText) findViewById(R.id.account_name);
        final EditText keyEdit = (EditText) findViewById(R.id.key_value);
        final RadioGroup typeChoice = (RadioGroup) findViewById(R.id.type_choice);
        findViewById(R.id.add_account_button_enter_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEdit.getText().toString();
                String key = keyEdit.getText().toString();
                // A blank or all-space name sets an error on the name field and stops here, before
                // the key is checked.
                if (Utilities.isNullOrEmptyOrWhitespace(name)) {
                    nameEdit.setError(getString(R.string.enter_account_name));
                    return;
                }
                boolean validKey;
                try {
                    // The key must decode to at least one byte. An empty key, or a single
                    // character such as "M" with only five bits, decodes to no bytes and is
                    // refused like a bad character.
                    validKey = Base32String.decode(key).length > 0;
                } catch (Base32String.DecodingException e) {
                    validKey = false;
                }
                if (!validKey) {
                    keyEdit.setError(getString(R.string.enter_key_error));
                    return;
                }
                // Any choice but the counter_based button, including no choice, gives a time-based
                // account.
                AccountDb.OtpType type = typeChoice.getCheckedRadioButtonId() == R.id.counter_based
                        ? AccountDb.OtpType.HOTP : AccountDb.OtpType.TOTP;
                // The key is saved as typed, not as its decoded bytes.
                AuthenticatorActivity.saveAccount(EnterKeyActivity.this, name, key, null, type,
                        AccountDb.DEFAULT_HOTP_COUNTER);
                finish();
            }
        });
    }
}
