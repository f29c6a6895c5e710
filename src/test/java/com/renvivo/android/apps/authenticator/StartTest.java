package com.renvivo.android.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.renvivo.android.apps.authenticator.Common.KeepLiveService;
import com.renvivo.android.apps.authenticator2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
    @Test
    public void launcherOpensMainScreenWithNoAccounts() {
        AuthenticatorActivity activity = launch(launcher()).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_no_accounts).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_list).getVisibility());
        assertEquals(KeepLiveService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
