/*
 * Starts a local TwoFactorServer, points WebServiceFunction.serviceUrl at it, launches
 * AuthenticatorActivity under Robolectric through the package's launcher intent, and runs the main
 * looper until idle. It then prints the title and each list row's account name and code, or a
 * no-accounts line with the details text when the list is hidden, and stops the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator.AuthenticatorActivity;
import com.renvivo.android.apps.authenticator.connectivity.WebServiceFunction;
import com.renvivo.android.apps.authenticator2.R;

import example.twofa.TwoFactorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric as a phone would, against the 2FA web-service
 * stand-in on 127.0.0.1, and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TwoFactorServer server = new TwoFactorServer();
        // Set before the activity is built, so its first web calls go to the local server.
        WebServiceFunction.serviceUrl = server.url();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AuthenticatorActivity activity =
                Robolectric.buildActivity(AuthenticatorActivity.class, launcher).setup().get();
        // Runs work posted to the main looper, such as timer ticks, before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " ==\n");
        ListView list = activity.findViewById(R.id.user_list);
        if (list.getVisibility() != View.VISIBLE) {
            screen.append("No accounts. ")
                    .append(((TextView) activity.findViewById(R.id.details)).getText()).append('\n');
        }
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            screen.append(((TextView) row.findViewById(R.id.current_user)).getText()).append("  ")
                    .append(((TextView) row.findViewById(R.id.pin_value)).getText()).append('\n');
        }
        System.out.print(screen);
        server.stop();
    }
}
