/*
 * Shows the list of stored one-time-password accounts and their current codes, and handles adding,
 * renaming, removing and binding accounts. Accounts arrive from a scanned or incoming URI
 * (handleIntent, handleUri, handleOtpUri) or from bind extras (handleBindIntent); each is
 * confirmed with a web-service bind call and then stored through saveAccount. refreshUserList
 * rebuilds pinEntries, which backs AccountAdapter, and a CountdownTimer started in onStart drives
 * the TOTP countdown indicators and refreshes the codes at the end of each step. Push registration
 * runs after the version check: registerDevice picks the Firebase or JPush channel, or generates a
 * local device id, and stores the ids in the shared preferences file and the static Device and
 * Settings holders. Incoming notification extras are queued in
 * Settings.UserInfo.NotificationMessageList, and a one-second timer shows them one at a time as
 * popups.
 */
package com.renvivo.android.apps.authenticator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.renvivo.android.apps.authenticator.Common.Constant;
import com.renvivo.android.apps.authenticator.Common.KeepLiveService;
import com.renvivo.android.apps.authenticator.Common.MyProgressDialog;
import com.renvivo.android.apps.authenticator.Common.NotificationMessage;
import com.renvivo.android.apps.authenticator.Common.Settings;
import com.renvivo.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.renvivo.android.apps.authenticator.connectivity.WebServiceFunction;
import com.renvivo.android.apps.authenticator.dataimport.ImportController;
import com.renvivo.android.apps.authenticator.howitworks.IntroEnterPasswordActivity;
import com.renvivo.android.apps.authenticator.testability.DependencyInjector;
import com.renvivo.android.apps.authenticator.testability.TestableActivity;
import com.renvivo.android.apps.authenticator2.R;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Main activity for Authenticator. Shows a list of accounts and their codes along with buttons for
 * adding new accounts.
 */
public class AuthenticatorActivity extends TestableActivity {
  /**
   * Context-menu item ids shared by onCreateContextMenu and onContextItemSelected; the
   * copy-to-clipboard item uses the literal 3, so no constant here may take that value.
   */
  public static final int ATTENTION_ID = 6;
  public static final int CHECK_KEY_VALUE_ID = 0;
  public static final int NOTIFICATION_SETTING_ID = 5;
  public static final int REBIND_ID = 4;
  public static final int REMOVE_ID = 2;
  public static final int RENAME_ID = 1;

  /**
   * Name of the private preferences file that holds the theme, the push ids and type, the saved
   * app version, the terms acceptance flag and the popup setting.
   */
  private static final String PREFS_NAME = "CQPrefsFile";

  /**
   * Filled by checkVersion from the package info and sent to the version-check web call.
   */
  public static int appVersionCode;
  /**
   * Spinner for the bind call in handleBindIntent; it is created only while null and reset to null
   * after each dismissal, so the next bind builds a fresh one.
   */
  public static ProgressDialog progressDialog;

  // Intent-related constants
  public static final String SCAN_BARCODE_ACTION =
      AuthenticatorActivity.class.getName() + ".ScanBarcode";
  /**
   * Pending bind data shared by handleBindIntent, handleOtpUri and bindPendingAccount; the
   * completion callbacks read these static fields rather than locals, so a second bind started
   * before the first one returns replaces the values the first one will save.
   */
  public static String bindAccountName = "";
  public static String bindSetupCode = "";

  /**
   * Copied from preferences in onCreate by getRegisteredNotiCount.
   */
  public static int registeredNotiCount = 0;

  public Handler progressHandler;
  public TextView languageText;
  public ToggleButton newsToggle;
  public ToggleButton orderConfirmToggle;
  public ToggleButton msgPopupToggle;
  public CallWebServiceAsyncTask pendingTask;
  public View noAccountsView;
  public View accountsPresentView;
  public TextView enterPinPrompt;
  public ListView userList;
  public AccountAdapter accountAdapter;
  public TotpCounter totpCounter;
  public TotpClock totpClock;
  public CountdownTimer countdown;
  /**
   * Fraction of the current TOTP time step still left, from 0 to 1; updateCountdownIndicators
   * pushes it to visible rows and getView applies it to newly bound rows.
   */
  public double phase;
  public AccountDb accountDb;
  public OtpSource otpSource;
  public SharedPreferences prefs;
  public Intent pendingUninstallIntent;
  public boolean importInProgress;
  public boolean saveKeyPending; // indicates whether a save key Intent is awaiting the user
  public CallWebServiceAsyncTask serviceTask;
  public Context activityContext;
  public String acceptedTerms;
  public Handler registrationHandler;
  public Handler jpushHandler;
  public Handler messagePopupHandler;
  /**
   * Daemon timer that posts to messagePopupHandler once a second; onPause cancels it and onResume
   * builds a new one, because a cancelled java.util.Timer cannot schedule again.
   */
  public Timer notificationTimer;
  public TimerTask notificationTimerTask;
  public String regId;
  /**
   * Array that backs AccountAdapter; its indexes match list positions, the ids in context-menu
   * info and the positions passed to computeAndDisplayPin. It is kept across configuration changes
   * through onRetainNonConfigurationInstance.
   */
  public AccountPin[] pinEntries = new AccountPin[0];
  public int pinCount = 0;
  /**
   * Parallel lists filled by initLanguageOptions: index 0 is EN/English and index 1 is ZH with its
   * localized name, so a code and its display name are looked up through the same index.
   */
  public ArrayList<String> languageCodes = new ArrayList<>();
  public ArrayList<String> languageNames = new ArrayList<>();

  /**
   * Turns a URI path into an account name: "/alice" gives "alice", " / bob " is rejected because
   * it does not start with a slash, and "/" or "/   " give null once the leading slash is dropped
   * and the rest is trimmed.
   */
  public static String pathToUserId(String path) {
    if ((path == null) || !path.startsWith("/")) {
      // Invalid path
      return null;
    }
    String userId = path.substring(1).trim();
    return (userId.length() == 0) ? null : userId;
  }

  /**
   * The context must be an Activity because of the cast below. apply updates the in-memory
   * preferences at once and writes to disk later, so the recreated activity's onCreate already
   * reads the new "Theme" value.
   */
  public static void changeTheme(Context context, int newTheme) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("Theme", newTheme);
    editor.apply(); // asynchronously save preference

    Activity activity = (Activity) context;
    activity.recreate(); // apply new theme
  }

  /**
   * Explicit intent for this activity carrying SCAN_BARCODE_ACTION; handleIntent answers it by
   * opening the scanner.
   */
  public static Intent getLaunchIntentActionScanBarcode(Context context) {
    return new Intent(SCAN_BARCODE_ACTION)
        .setComponent(new ComponentName(context, AuthenticatorActivity.class));
  }

  /**
   * Saves the provided account.
   *
   * @param user account name
   * @param secret secret key
   * @param originalUser original account name or {@code null} for a new account
   * @param type type of the one-time passcode algorithm
   * @param counter HOTP counter value
   * @return {@code true} if the account was saved, {@code false} otherwise.
   */
  public static boolean saveAccount(Context context, String user, String secret, String originalUser,
      AccountDb.OtpType type, Integer counter) {
    // A null secret is rejected with a toast before the database is touched; an empty string is
    // not caught here.
    if (secret == null) {
      Log.e("AuthenticatorActivity", "Trying to save an empty secret key");
      Toast.makeText(context, R.string.error_empty_secret, Toast.LENGTH_LONG).show();
      return false;
    }
    AccountDb accountDb = DependencyInjector.getAccountDb();
    // A new account gets a numbered suffix when its name is already taken; a renamed account
    // must not take an existing name.
    if (originalUser == null) {
      // Finds a free name by appending a two-digit suffix: if "Alice" exists the loop tries
      // "Alice_01", then "Alice_02", and so on until nameExists returns false.
      int postfix = 0;
      String newName;
      do {
        newName = postfix > 0
            ? user + '_' + String.format("%02d", postfix)
            : user;
        postfix++;
      } while (accountDb.nameExists(newName));
      user = newName;
      // For a new account the original name is set to the chosen name, so the update call receives
      // the same value twice.
      originalUser = user;
    } else if (accountDb.nameExists(user)) {
      Log.e("AuthenticatorActivity", "Account name already exists.");
      Toast.makeText(context, R.string.error_exists, Toast.LENGTH_LONG).show();
      return false;
    }
    accountDb.update(user, secret, originalUser, type, counter);
    DependencyInjector.getOptionalFeatures().onAuthenticatorActivityAccountSaved(context, user);

    // Only the in-memory Device fields change here; loadPreferences reads the stored "SetupCode"
    // and "Name" keys, which this method does not write.
    Device.SetupCode = secret;
    Device.Name = user;

    Toast.makeText(context, R.string.secret_saved, Toast.LENGTH_LONG).show();
    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
    return true;
  }

  /**
   * commit writes synchronously, so the value is on disk before registerDevice continues.
   */
  public final void savePushNotificationType(String newType) {
    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(Constant.PROPERTY_PUSH_TYPE, newType);
    editor.commit();
  }

  public final void saveRegistrationId(String newRegId) {
    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(Constant.PROPERTY_REG_ID, newRegId);
    // Stores the current Device.IsDeviceIDSaved flag with the id, so callers set that flag before
    // calling, as sendRegistrationIdToServer does.
    editor.putBoolean(Constant.PROPERTY_SAVED_REG_ID, Device.IsDeviceIDSaved);
    Device.DeviceID = newRegId;
    editor.commit();
  }

  public final void saveAppVersion(int versionCode) {
    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putInt(Constant.PROPERTY_APP_VERSION, versionCode);
    editor.commit();
  }

  public final void startCountdown() {
    // Cancels any running countdown first, so onStart never leaves two timers updating the same
    // indicators.
    cancelCountdown();
    countdown = new CountdownTimer(totpCounter, totpClock, 100);
    countdown.setListener(new CountdownTimer.Listener() {
      @Override
      public void onTick(long millisRemaining) {
        // Ticks that arrive after the activity starts finishing are dropped so they do not touch
        // views being torn down.
        if (isFinishing()) {
          return;
        }
        onCountdownTick(millisRemaining);
      }

      @Override
      public void onFinished() {
        if (isFinishing()) {
          return;
        }
        onCountdownFinished();
      }
    });
    countdown.start();
  }

  /**
   * Only the rows currently laid out are children of the ListView; rows scrolled into view later
   * get the phase from getView.
   */
  public final void updateCountdownIndicators() {
    int childCount = userList.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = userList.getChildAt(i);
      CountdownIndicator indicator = (CountdownIndicator) child.findViewById(R.id.countdown_icon);
      if (indicator != null) {
        indicator.setPhase(phase);
      }
    }
  }

  public final void handleBindIntent(Intent intent) {
    // Runs only when both bind extras are present; the extras are removed below, so the calls from
    // onResume and onNewIntent do not repeat the same bind.
    if (intent.hasExtra("PHK_Key_Acc") && intent.hasExtra("PHK_Key_SetupCode")) {
      ArrayList<String> usernames = new ArrayList<String>();
      accountDb.getNames(usernames);
      // More than nine stored accounts, that is ten or more, blocks any further binding.
      if (usernames.size() > 9) {
        Utilities.showDialog(this, getString(R.string.bind_device_limit_msg));
        return;
      }
      // A device with neither a Firebase nor a JPush id registers first so the bind call has an id
      // to send.
      if (Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.DeviceID)
          && Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.JPushDeviceID)) {
        registerDevice(); // new regid
      }
      bindAccountName = intent.getStringExtra("PHK_Key_Acc");
      bindSetupCode = intent.getStringExtra("PHK_Key_SetupCode");
      // Setup codes longer than 20 characters are rebuilt from three slices, [0,4), [5, length-6)
      // and [17, length); shorter codes pass through. The same rule is applied in handleOtpUri,
      // populateLanguageOptions and the notification-settings lookup so the stored code and the
      // server's code compare equal.
      bindSetupCode = bindSetupCode.length() > 20 ? (bindSetupCode.substring(0, 4)
          + bindSetupCode.substring(5, bindSetupCode.length() - 6)
          + bindSetupCode.substring(17, bindSetupCode.length())) : bindSetupCode;
      intent.removeExtra("PHK_Key_Acc");
      intent.removeExtra("PHK_Key_SetupCode");
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(String.format(getString(R.string.bind_device_msg), bindAccountName));
      builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // An account named "TESTING" in any letter case skips the web call and goes through
          // bindPendingAccount instead.
          if (bindAccountName.toUpperCase().equals("TESTING")) {
            bindPendingAccount();
            return;
          }
          if (progressDialog == null) {
            progressDialog = new MyProgressDialog(AuthenticatorActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.Loading));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
          }
          progressDialog.show();
          BackgroundWork<String> bindUserDevice = new BackgroundWork<String>() {
            @Override
            public String doInBackground() {
              // Runs off the main thread; the device id sent is the Firebase one when the
              // notification type is the default channel, otherwise the JPush one.
              return WebServiceFunction.BindUserDevice(AuthenticatorActivity.this,
                  bindAccountName, Settings.UserInfo.Notification.Type.equals(Constant.str_Channel)
                      ? Settings.UserInfo.Notification.DeviceID
                      : Settings.UserInfo.Notification.JPushDeviceID,
                  bindSetupCode);
            }
          };
          Completion<String> bindCompletion = new Completion<String>() {
            @Override
            public void onSuccess(Context context, String result) {
              handleBindResult(context, result);
            }

            @Override
            public void onError(Context context, Exception e) {
              // The spinner is dismissed and cleared on both outcomes so the next bind creates a
              // new one.
              progressDialog.dismiss();
              progressDialog = null;
              e.printStackTrace();
              Utilities.showDialog((Activity) context, "Return error.102");
            }

            void handleBindResult(Context context, String tmpVal) {
              progressDialog.dismiss();
              progressDialog = null;
              if (tmpVal != null && tmpVal.equals("1")) {
                String user = bindAccountName;
                // Masks the name before storing it: "12345678" becomes "1" + "XXXXX" + "78" =
                // "1XXXXX78"; names of three or fewer characters are stored as they are.
                if (user.length() > 3) {
                  // Keep the first and the last two characters, mask the rest
                  user = bindAccountName.substring(0, 1);
                  for (int i = 0; i < bindAccountName.length() - 3; i++) {
                    user += "X";
                  }
                  user += bindAccountName.substring(bindAccountName.length() - 3 + 1,
                      bindAccountName.length());
                }
                saveAccount(context, user, bindSetupCode, null, AccountDb.OtpType.TOTP,
                    AccountDb.DEFAULT_HOTP_COUNTER);
                Utilities.showDialog((Activity) context, getString(R.string.binded_success));
                // Finishing and restarting with the same intent rebuilds the activity so the new
                // account shows; the bind extras were removed earlier, so the restart does not
                // bind again.
                finish();
                startActivity(getIntent());
              } else if (tmpVal != null && tmpVal.equals("0")) {
                Utilities.showDialog((Activity) context, getString(R.string.binded_already));
              } else if (tmpVal != null && tmpVal.equals("-3")) {
                Utilities.showDialog((Activity) context, getString(R.string.bind_device_limit_msg));
              } else {
                Utilities.showDialog((Activity) context, getString(R.string.binded_fail));
              }
            }
          };
          Tasks.executeInBackground(AuthenticatorActivity.this, bindUserDevice, bindCompletion);
        }
      });
      // The confirmation dialog is shown after 500 ms rather than at once.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      }, 500);
    }
  }

  public final Dialog createAlertDialog(int titleId, int textId, int iconId) {
    return new AlertDialog.Builder(this)
        .setTitle(titleId)
        .setMessage(textId)
        .setIcon(iconId)
        .setPositiveButton(R.string.ok, null)
        .create();
  }

  /**
   * Only when asked to show the registration message does it reload the Firebase id from
   * preferences into the notification settings.
   */
  public void SetUserNotificationCallBack(boolean isShowRegistrationMsg) {
    if (isShowRegistrationMsg) {
      Settings.UserInfo.Notification.DeviceID = getRegistrationId(this);
    }
  }

  /**
   * Copies the stored push ids and device fields into the static Device holder; missing keys read
   * as empty strings. Unless the terms were accepted ("T"), the terms dialog (id 14) is shown.
   */
  public final void loadPreferences() {
    prefs = DependencyInjector.getSavedSharedPreferences(this, PREFS_NAME);
    Device.DeviceID = prefs.getString(Constant.PROPERTY_REG_ID, "");
    Device.JPushDeviceID = prefs.getString(Constant.PROPERTY_JPUSH_REG_ID, "");
    Device.Id = prefs.getString("Id", "");
    Device.SetupCode = prefs.getString("SetupCode", "");
    Device.Name = prefs.getString("Name", "");
    Device.Status = prefs.getString("Status", "");
    acceptedTerms = prefs.getString("AcceptedTC", "");
    if (!acceptedTerms.equals("T")) {
      showDialog(14);
    }
  }

  public final int getRegisteredNotiCount() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(Constant.PROPERTY_COUNT_NOTI_REG, 0);
  }

  public final Boolean isRegNotiDisabled() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Constant.PROPERTY_DONOT_REG_NOTI, false);
  }

  public final boolean isPromotionSubscribed() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Constant.PROPERTY_ISSAVED_FCM_PROMOTION, false);
  }

  public final boolean isSystemSubscribed() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Constant.PROPERTY_ISSAVED_FCM_SYSTEM, false);
  }

  /**
   * The empty check returns the same empty string, so callers always get a non-null value.
   */
  public final String getJPushRegId(Context context) {
    String jpushRegId = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(Constant.PROPERTY_JPUSH_REG_ID, "");
    if (TextUtils.isEmpty(jpushRegId)) {
      return "";
    }
    return jpushRegId;
  }

  public final String getPushNotificationType() {
    String pushNotificationType =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(Constant.PROPERTY_PUSH_TYPE, "");
    if (TextUtils.isEmpty(pushNotificationType)) {
      return "";
    }
    return pushNotificationType;
  }

  /**
   * When notifications are off for the app, shows a non-cancelable prompt whose only button opens
   * the notification settings.
   */
  public final void checkNotificationsEnabled() {
    if (!Utilities.areNotificationsEnabled(this)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      builder.setMessage(getString(R.string.NotificationSettingsMsg))
          .setPositiveButton(R.string.Setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              Utilities.gotoNotificationSettings(AuthenticatorActivity.this);
            }
          });
      builder.create().show();
    }
  }

  /**
   * Also refreshes Device.IsDeviceIDSaved from preferences as a side effect, so registerDevice
   * sees whether the server already has this id.
   */
  public final String getRegistrationId(Context context) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String registrationId = prefs.getString(Constant.PROPERTY_REG_ID, "");
    Device.IsDeviceIDSaved = prefs.getBoolean(Constant.PROPERTY_SAVED_REG_ID, false);
    if (TextUtils.isEmpty(registrationId)) {
      return "";
    }
    return registrationId;
  }

  /**
   * A saved version of 0 (nothing stored) or any other mismatch counts as an upgrade: every
   * account is re-registered with the server, and only if that loop finishes is the new version
   * stored and registerDevice run a second later. If it stops early, the version stays unsaved and
   * neither happens.
   */
  public final void checkAppVersionUpgrade() {
    int savedVerCode = getSavedAppVersion();
    int currentVersionCode = Utilities.getAppVersion(this);
    if (savedVerCode == currentVersionCode) {
      registerDevice();
    } else if (registerAccountNotifications()) {
      saveAppVersion(currentVersionCode);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          registerDevice();
        }
      }, 1000);
    }
  }

  /**
   * Runs from onCreate. The version-check call starts after one second, and its reply handler
   * first shows any "wrong version" message and then runs checkAppVersionUpgrade, so push
   * registration always follows the version check.
   */
  public final void checkVersion() {
    try {
      appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          handleVersionCheckResult((CallWebServiceAsyncTask) msg.obj);
          checkAppVersionUpgrade();
        }
      };
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          serviceTask = new CallWebServiceAsyncTask("checkVersion", (Activity) activityContext, handler,
              false, String.valueOf(appVersionCode));
          serviceTask.execute(0);
        }
      }, 1000);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  public final int getSavedAppVersion() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(Constant.PROPERTY_APP_VERSION, 0);
  }

  public void computeAndDisplayPin(String user, int position, boolean computeHotp)
      throws OtpSourceException {
    // Reuses the entry already at this position so an HOTP code shown earlier survives a refresh;
    // a new entry starts with the empty-pin placeholder and an enabled next button.
    AccountPin entry = pinEntries[position];
    if (entry == null) {
      entry = new AccountPin();
      AccountPin.setPin(entry, getString(R.string.empty_pin));
      AccountPin.setNextEnabled(entry, true);
    }
    AccountPin.setHotp(entry, accountDb.getType(user) == AccountDb.OtpType.HOTP);
    AccountPin.setAccountName(entry, user);

    // If it's HOTP, only display PIN for the selected account
    if (!AccountPin.isHotp(entry) || computeHotp) {
      AccountPin.setPin(entry, otpSource.getNextCode(user));
      AccountPin.setNextEnabled(entry, true);
    }
    pinEntries[position] = entry;
  }

  /**
   * Ignores replies from other methods; a reply of "N" shows the wrong-version message. Any
   * exception, such as a missing result, is only logged.
   */
  public final void handleVersionCheckResult(CallWebServiceAsyncTask task) {
    try {
      String retVersion = (String) task.resultObject.retObj;
      String retApp = task.resultObject.MethodName;
      if (retApp == null) {
        return;
      }
      if (!retApp.equals("checkVersion")) {
        return;
      }
      if (retVersion.equals("N")) {
        Utilities.showDialog(this, getString(R.string.WrongVersionMsg));
      }
    } catch (Exception ee) {
      ee.printStackTrace();
    }
  }

  public final void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    // The scan action opens the scanner; any other intent with data is treated as an account URI
    // that needs confirmation.
    if (SCAN_BARCODE_ACTION.equals(action)) {
      // Handle the launch action by scanning QR code.
      launchScanner();
    } else if (intent.getData() != null) {
      // Handle the intent as a scan result.
      handleUri(intent.getData(), true);
    }
  }

  /**
   * A popup message is queued only when "content" is present; the level defaults to 0. The extras
   * are removed afterwards so onResume, which reads the same intent again, does not queue it
   * twice.
   */
  public final void handleNotificationExtras(Intent intent) {
    if (intent.getExtras() != null) {
      String title = intent.getExtras().getString("title");
      String remark = intent.getExtras().getString("remark");
      String accode = intent.getExtras().getString("accode");
      String message = intent.getExtras().getString("content");
      Integer msgLevel = intent.getExtras().getInt("msgLevel", 0);

      if (message != null) {
        NotificationMessage notiMsg = new NotificationMessage(title, message, msgLevel, remark, accode);
        Settings.UserInfo.NotificationMessageList.add(notiMsg);
      }

      intent.removeExtra("title");
      intent.removeExtra("content");
      intent.removeExtra("msgLevel");
      intent.removeExtra("remark");
      intent.removeExtra("accode");
    }
  }

  public final void bindPendingAccount() {
    // Accepts only one fixed setup code; any other code is reported as a failed bind.
    if (!bindSetupCode.equals("GA4DONDDHFSWKY3EGRRA")) {
      Utilities.showDialog(this, getString(R.string.binded_fail));
      return;
    }
    String mobileNo = bindAccountName;
    // Same masking as the bind completion: "12345678" is stored as "1XXXXX78".
    if (mobileNo.length() > 3) {
      // Keep the first and the last two characters, mask the rest
      mobileNo = bindAccountName.substring(0, 1);
      for (int i = 0; i < bindAccountName.length() - 3; i++) {
        mobileNo += "X";
      }
      mobileNo += bindAccountName.substring(bindAccountName.length() - 3 + 1, bindAccountName.length());
    }
    saveAccount(this, mobileNo, bindSetupCode, null, AccountDb.OtpType.TOTP,
        AccountDb.DEFAULT_HOTP_COUNTER);
    Utilities.showDialog(this, getString(R.string.binded_success));
    finish();
    startActivity(getIntent());
  }

  public final void startDataImport() {
    // The flag blocks a second import while one is running; onResume calls this on every resume,
    // and the listener clears the flag in onFinished.
    if (importInProgress) {
      // We've already started the import process, and it's still in progress
      return;
    }
    importInProgress = true;
    DependencyInjector.getDataImportController().start(this, new ImportController.Listener() {
      @Override
      public void onDataImported() {
        if (isFinishing()) {
          return;
        }
        // A forced refresh rebuilds every row so imported accounts appear even if the count did
        // not change.
        refreshUserList(true);
        DependencyInjector.getOptionalFeatures().onDataImportedFromOldApp(AuthenticatorActivity.this);
      }

      @Override
      public void onFinished() {
        if (isFinishing()) {
          return;
        }
        importInProgress = false;
      }

      @Override
      public void onOldAppUninstallSuggested(Intent uninstallIntent) {
        if (isFinishing()) {
          return;
        }
        // Kept for the uninstall dialog (id 12) and saved in onSaveInstanceState so it survives
        // recreation.
        pendingUninstallIntent = uninstallIntent;
        showDialog(12);
      }
    });
  }

  /**
   * Starts one SetUserNotificationByKey call per stored account, sending its secret; the handler
   * ignores the replies. It returns false at the first exception and true otherwise, including
   * when there are no accounts.
   */
  public final boolean registerAccountNotifications() {
    ArrayList<String> usernames = new ArrayList<String>();
    accountDb.getNames(usernames);
    int userCount = usernames.size();
    for (int i = 0; i < userCount; i++) {
      String user = usernames.get(i);
      try {
        String tmpSecret = accountDb.getSecret(user);
        Handler regHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
          }
        };
        // Each call replaces serviceTask, so after the loop it refers only to the last account's
        // task.
        serviceTask = new CallWebServiceAsyncTask("SetUserNotificationByKey", this, regHandler, true, tmpSecret);
        serviceTask.execute(0);
      } catch (Exception ignored) {
        return false;
      }
    }
    return true;
  }

  /**
   * Appends to the lists, so it runs once per instance, from onCreate.
   */
  public final void initLanguageOptions() {
    languageCodes.add("EN");
    languageCodes.add("ZH");
    languageNames.add("English");
    languageNames.add(getString(R.string.ZH));
  }

  public void getUserNotification() {
    Handler notiHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        getUserNotificationCallBack((CallWebServiceAsyncTask) msg.obj);
      }
    };
    // Get account notification setting from server
    serviceTask = new CallWebServiceAsyncTask("GetUserNotification", this, notiHandler, true);
    serviceTask.execute(0);
  }

  /**
   * The reply holds account records separated by "~#~", each with fields separated by "~:~": field
   * 0 is a flag and fields 1 to 5 are the bound account code, language, function setting, channel
   * type and manual setup code.
   */
  public void getUserNotificationCallBack(CallWebServiceAsyncTask task) {
    String tmpVal = (String) task.resultObject.retObj;
    String tmpMethodName = task.resultObject.MethodName;
    if (tmpMethodName == null) {
      return;
    }
    if (!tmpMethodName.equals("GetUserNotification")) {
      return;
    }
    if (tmpVal == null) {
      return;
    }
    // The list is cleared only after the reply is checked, so an unrelated or null reply keeps the
    // previous settings.
    Settings.UserInfo.Notification.AccList.clear();

    // The -1 limit keeps trailing empty parts, so a reply ending in "~#~" yields a final empty
    // record.
    String[] strAcc = tmpVal.split("~#~", -1);
    for (String acc : strAcc) {
      String[] tmpAcc = acc.split("~:~", -1);
      // Parsing stops at the first record flagged "F" or having no field separator, such as that
      // final empty record; earlier records are kept.
      if (tmpAcc[0].equals("F") || tmpAcc.length <= 1) {
        break;
      }
      Settings.AccInfo tmpAccInfo = new Settings.AccInfo();
      tmpAccInfo.BindedAccode = tmpAcc[1];
      tmpAccInfo.Language = tmpAcc[2];
      tmpAccInfo.FunctionSetting = tmpAcc[3];
      tmpAccInfo.ChannelType = tmpAcc[4];
      tmpAccInfo.ManualSetupCode = tmpAcc[5];
      Settings.UserInfo.Notification.AccList.add(tmpAccInfo);
    }
  }

  /**
   * Picks a push channel and records it in Settings.UserInfo.Notification.Type and preferences,
   * then fetches the per-account notification settings. Firebase is used when Play Services is
   * available, the stored type is not JPush and a Firebase id exists; otherwise the JPush branch
   * runs, and if neither id ends up set a local id is generated.
   */
  public final void registerDevice() {
    String currentNotificationMethod = getPushNotificationType();
    regId = getRegistrationId(this);
    Settings.UserInfo.Notification.DeviceID = regId;
    Log.d("reg FCM_Id:", "regid:" + regId);
    if (Utilities.checkPlayServices(this) && !currentNotificationMethod.equals(Constant.str_JPushChannel)
        && !TextUtils.isEmpty(regId)) {
      Settings.UserInfo.Notification.Type = Constant.str_Channel;

      // In this branch the type is already known not to be JPush, so topic subscription always
      // runs here.
      if (!currentNotificationMethod.equals(Constant.str_JPushChannel)) {
        subscribeFcmTopics();
      }

      // The registration handler sends the id to the server only while the saved flag read by
      // getRegistrationId is false.
      if (!regId.equals("") && !Device.IsDeviceIDSaved) {
        registrationHandler.sendEmptyMessage(0);
      }
    } else {
      Settings.UserInfo.Notification.Type = Constant.str_JPushChannel;
      regId = getJPushRegId(this);
      Settings.UserInfo.Notification.JPushDeviceID = regId;
      if (TextUtils.isEmpty(regId)) {
        // With no JPush id and registration turned off in preferences, the type is cleared and
        // stored, and the method returns without fetching settings.
        if (isRegNotiDisabled()) {
          Settings.UserInfo.Notification.Type = "";
          savePushNotificationType("");
          return;
        }
      } else if (!"".equals(regId)) {
        Settings.UserInfo.Notification.JPushDeviceID = "";
        if (Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
          Settings.UserInfo.Notification.Language = "ZH";
        } else if (Locale.getDefault().getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
          Settings.UserInfo.Notification.Language = "ZH";
        } else {
          Settings.UserInfo.Notification.Language = "EN";
        }

        Handler msgHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
          }
        };
        new CallWebServiceAsyncTask("SetUserNotification", (Activity) activityContext,
            msgHandler, true, "ALL", "0").execute(0);
      }
    }

    if (Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.DeviceID)
        && Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.JPushDeviceID)) {
      // Neither push id is set, so a local id is built from a random UUID and sent to the server
      // as if it were a Firebase id under the default channel.
      byte[] data;
      String tmpId = UUID.randomUUID().toString();

      if (!Utilities.isNullOrEmptyOrWhitespace(tmpId)) {
        data = tmpId.getBytes(StandardCharsets.UTF_8);
      } else {
        data = android.provider.Settings.Secure.getString(getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID).getBytes(StandardCharsets.UTF_8);
      }

      // The 36-byte UUID text encodes to 48 Base64 characters; Base64.DEFAULT also ends the output
      // with a newline, which becomes part of the stored id after the "PSHK" prefix.
      String newDeviceId = "PSHK" + Base64.encodeToString(data, Base64.DEFAULT);
      Log.d("deviceId", newDeviceId);
      saveRegistrationId(newDeviceId);
      Settings.UserInfo.Notification.DeviceID = getRegistrationId(this);
      Settings.UserInfo.Notification.Type = Constant.str_Channel;
      sendRegistrationIdToServer(false);
    }

    savePushNotificationType(Settings.UserInfo.Notification.Type);

    getUserNotification();
  }

  /**
   * Adds one 50 dp tall, centered row per language name; picking a row shows the name, sets the
   * language on the matching account and closes the dialog.
   */
  public final void populateLanguageOptions(final Dialog dialog, final TextView languageTxt,
      final String manualCode) {
    ViewGroup selectionPanel = dialog.findViewById(R.id.SelectionPanel);

    // Create each TextView per language
    float heightPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f,
        getResources().getDisplayMetrics());
    for (final String languageName : languageNames) {
      TextView tmpText = new TextView(activityContext, null);
      tmpText.setText(languageName);
      tmpText.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, Math.round(heightPixels)));
      tmpText.setGravity(Gravity.CENTER);
      tmpText.setSingleLine();
      tmpText.setTextSize(14f);

      LinearLayout LL = new LinearLayout(activityContext, null);
      LL.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          languageTxt.setText(languageName);
          // The display name is mapped back to its code through the shared index of the two
          // parallel lists.
          String lang = languageCodes.get(languageNames.indexOf(languageName));
          for (Settings.AccInfo accInfo : Settings.UserInfo.Notification.AccList) {
            String tmpCode = accInfo.ManualSetupCode;
            // Normalizes each server setup code with the same slicing rule as the bind path so it
            // can be compared with manualCode, the account's stored secret.
            if (tmpCode.length() > 20) {
              tmpCode = tmpCode.substring(0, 4) + tmpCode.substring(5, tmpCode.length() - 6)
                  + tmpCode.substring(17, tmpCode.length());
            }
            if (tmpCode.equals(manualCode)) {
              Log.d("manualCode", "matched");
              // Only the in-memory account settings change here; the notification dialog's dismiss
              // listener sends them to the server.
              accInfo.Language = lang;
              break;
            }
            Log.d("manualCode", "not matched");
          }

          try {
            if (dialog != null && dialog.isShowing()) {
              dialog.dismiss();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      LL.addView(tmpText);
      selectionPanel.addView(LL);
    }
  }

  /**
   * Each topic is subscribed only while its saved flag is false, and the flag is set only on a
   * successful subscription, so a failed one is retried on the next registerDevice.
   */
  public final void subscribeFcmTopics() {
    if (!isSystemSubscribed()) {
      FirebaseMessaging.getInstance().subscribeToTopic(Constant.SYSTEM)
          .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
              if (task.isSuccessful()) {
                saveFcmSystem(true);
              }
            }
          });
    }
    if (!isPromotionSubscribed()) {
      FirebaseMessaging.getInstance().subscribeToTopic(Constant.PROMOTION)
          .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
              if (task.isSuccessful()) {
                saveFcmPromotion(true);
              }
            }
          });
    }
  }

  /**
   * Optional features get the URI first and may consume it. URIs needing confirmation are gated by
   * saveKeyPending: while one is pending, later ones are ignored until a dismissed error dialog or
   * the bind reply clears the flag.
   */
  public final void handleUri(Uri uri, boolean requireConfirm) {
    if (DependencyInjector.getOptionalFeatures().interpretScanResult(this, uri)) {
      return;
    }
    if (requireConfirm) {
      if (saveKeyPending) {
        // Do not plow ahead creating a new account without letting the user confirm first.
        Log.w("AuthenticatorActivity", "Ignoring save key Intent: previous Intent not yet confirmed by user");
        return;
      }
      saveKeyPending = true;
    }
    // A null URI, such as a scan with no result, shows the unreadable-code dialog.
    if (uri == null) {
      // Invalid URL or no data returned from the intent.
      showDialog(3);
      return;
    }
    // Only the app's own scheme with a non-empty authority goes on to handleOtpUri; anything else
    // is treated as unreadable.
    if ("phillipauth".equals(uri.getScheme()) && uri.getAuthority() != null) {
      handleOtpUri(uri, requireConfirm);
    } else {
      showDialog(3);
    }
  }

  /**
   * Static accessors used by other classes to read or set this activity's pending web task.
   */
  public static CallWebServiceAsyncTask getPendingTask(AuthenticatorActivity activity) {
    return activity.pendingTask;
  }

  public static CallWebServiceAsyncTask setPendingTask(AuthenticatorActivity activity,
      CallWebServiceAsyncTask task) {
    activity.pendingTask = task;
    return task;
  }

  /**
   * Static entry point other classes use to show the invalid-authentication popup.
   */
  public static void showInvalidAuthDialogFor(AuthenticatorActivity activity, String accode) {
    activity.showInvalidAuthDialog(accode);
  }

  /**
   * The popup's text is taken from a copy of the configuration set to the account's language,
   * English for "EN" and Traditional Chinese otherwise, so the activity's own locale stays
   * unchanged. Accounts are matched by bound account code, ignoring case, and the default is "ZH".
   */
  public final void showInvalidAuthDialog(String accode) {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.invalid_auth);
    String language = "ZH";
    for (Settings.AccInfo accInfo : Settings.UserInfo.Notification.AccList) {
      if (accInfo.BindedAccode.equalsIgnoreCase(accode)) {
        language = languageCodes.get(languageCodes.indexOf(accInfo.Language));
        break;
      }
    }
    Configuration config = new Configuration(getResources().getConfiguration());
    if (language.equalsIgnoreCase("EN")) {
      config.setLocale(Locale.ENGLISH);
    } else {
      config.setLocale(Locale.TRADITIONAL_CHINESE);
    }
    String messageText = createConfigurationContext(config).getText(R.string.invalid_auth_popup_msg).toString();
    String okText = createConfigurationContext(config).getText(R.string.ok).toString();
    ((TextView) dialog.findViewById(R.id.txtLoginMsg)).setText(messageText);
    Button btnApprove = (Button) dialog.findViewById(R.id.btnApprove);
    btnApprove.setText(okText);
    btnApprove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Opens a picker dialog whose rows are built by populateLanguageOptions.
   */
  public final void showLanguageDialog(View v, TextView languageTxt, String manualCode) {
    Dialog dialog = new Dialog(this);
    dialog.setTitle(R.string.fcm_Language);
    dialog.setContentView(R.layout.custom_selection_dialog);
    populateLanguageOptions(dialog, languageTxt, manualCode);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
      }
    });
    dialog.show();
  }

  /**
   * Handles an OTP URI.
   */
  public final void handleOtpUri(Uri uri, final boolean save) {
    // Enforces the same ten-account limit and device registration as handleBindIntent before
    // checking the URI parts.
    String scheme = uri.getScheme().toLowerCase();
    String path = uri.getPath();
    String authority = uri.getAuthority();

    ArrayList<String> usernames = new ArrayList<String>();
    accountDb.getNames(usernames);
    if (usernames.size() > 9) {
      Utilities.showDialog(this, getString(R.string.bind_device_limit_msg));
      return;
    }
    if (Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.DeviceID)
        && Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.JPushDeviceID)) {
      registerDevice(); // new regid
    }

    if (!"phillipauth".equals(scheme)) {
      Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid or missing scheme in uri");
      showDialog(3);
      return;
    }

    AccountDb.OtpType type;
    Integer counter;

    // The authority selects the OTP type: "totp" uses the default counter, "hotp" reads an
    // optional numeric "counter" query value, and anything else is rejected.
    if ("totp".equals(authority)) {
      type = AccountDb.OtpType.TOTP;
      counter = AccountDb.DEFAULT_HOTP_COUNTER;
    } else if ("hotp".equals(authority)) {
      type = AccountDb.OtpType.HOTP;
      String counterParameter = uri.getQueryParameter("counter");
      if (counterParameter != null) {
        try {
          // A counter that is not a valid int, such as "abc", shows the unreadable-code dialog and
          // stops.
          counter = Integer.parseInt(counterParameter);
        } catch (NumberFormatException e) {
          Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid counter in uri");
          showDialog(3);
          return;
        }
      } else {
        counter = AccountDb.DEFAULT_HOTP_COUNTER;
      }
    } else {
      Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid or missing authority in uri");
      showDialog(3);
      return;
    }
    final String user = pathToUserId(path);
    if (user == null) {
      Log.e(getString(R.string.app_name), "AuthenticatorActivity: Missing user id in uri");
      showDialog(3);
      return;
    }

    String secretParameter = uri.getQueryParameter("secret");
    // The "secret" query value is normalized with the same slicing rule as bind codes; values of
    // 20 characters or fewer are kept as they are.
    final String secret = secretParameter != null && secretParameter.length() > 20
        ? (secretParameter.substring(0, 4)
            + secretParameter.substring(5, secretParameter.length() - 6)
            + secretParameter.substring(17, secretParameter.length()))
        : secretParameter;

    if (secret == null || secret.length() == 0) {
      Log.e(getString(R.string.app_name), "AuthenticatorActivity: Secret key not found in URI");
      showDialog(7);
      return;
    }
    // A secret for which no signer can be built is rejected before any server call.
    if (AccountDb.createSigner(secret) == null) {
      Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid secret key");
      showDialog(7);
      return;
    }
    // A "TESTING" user, in any case, skips the server and is checked offline by
    // bindPendingAccount.
    if (user.toUpperCase().equals("TESTING")) {
      bindAccountName = user;
      bindSetupCode = secret;
      bindPendingAccount();
      return;
    }

    final AuthenticatorActivity activity = this;
    Handler bindHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // The pending flag is cleared as soon as any reply arrives, so the next incoming URI is
        // accepted.
        clearSaveKeyPending();
        String tmpVal = (String) ((CallWebServiceAsyncTask) msg.obj).resultObject.retObj;
        String tmpMethodName = ((CallWebServiceAsyncTask) msg.obj).resultObject.MethodName;
        if (tmpMethodName == null) {
          Utilities.showDialog(activity, "Return error.103");
          return;
        }
        if (!tmpMethodName.equals("BindUserDevice")) {
          return;
        }
        // On "1" the masked name is saved, for example "12345678" becomes "1XXXXX78"; both
        // branches save, and a URI that needed confirmation also gets the success dialog.
        if (tmpVal.equals("1")) {
          String mobileNo = user;
          if (mobileNo.length() > 3) {
            // Keep the first and the last two characters, mask the rest
            mobileNo = user.substring(0, 1);
            for (int i = 0; i < user.length() - 3; i++) {
              mobileNo += "X";
            }
            mobileNo += user.substring(user.length() - 3 + 1, user.length());
          }
          if (save) {
            Utilities.showDialog(activity, getString(R.string.binded_success));
            saveAccountAndRefresh(mobileNo, secret, null, type, counter);
          } else {
            saveAccountAndRefresh(mobileNo, secret, null, type, counter);
          }
        } else if (tmpVal.equals("0")) {
          // Device is already bound with the account setup QR code
          Log.e(getString(R.string.app_name), "AuthenticatorActivity:existed secret key in web service");
          Utilities.showDialog(activity, getString(R.string.binded_already));
        } else if (tmpVal.equals("-3")) {
          Log.e(getString(R.string.app_name), "AuthenticatorActivity: Bind device reached limit");
          Utilities.showDialog(activity, getString(R.string.bind_device_limit_msg));
        } else {
          Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid secret key in web service");
          Utilities.showDialog(activity, getString(R.string.binded_fail));
        }
      }
    };

    // The device id sent is the Firebase one when the notification type is the default channel,
    // otherwise the JPush one.
    serviceTask = new CallWebServiceAsyncTask("BindUserDevice", this, bindHandler, true, user,
        Settings.UserInfo.Notification.Type.equals(Constant.str_Channel)
            ? Settings.UserInfo.Notification.DeviceID
            : Settings.UserInfo.Notification.JPushDeviceID,
        secret);
    serviceTask.execute(0);
  }

  /**
   * At the end of a time step the list is refreshed, which recomputes TOTP codes, and the
   * indicators reset to a full step.
   */
  public final void onCountdownFinished() {
    refreshUserList();
    setCountdownPhase(1.0);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.i(getString(R.string.app_name), "AuthenticatorActivity: onActivityResult");
    // Request code 31337 matches launchScanner; the scanned text comes from the "SCAN_RESULT"
    // extra, and a missing intent or text becomes a null URI that handleUri reports as unreadable.
    if (requestCode == 31337 && resultCode == Activity.RESULT_OK) {
      // Received the result of the QR code scan
      Uri result = null;
      if (intent != null) {
        String contents = intent.getStringExtra("SCAN_RESULT");
        result = (contents != null) ? Uri.parse(contents) : null;
      }
      handleUri(result, false);
    }
  }

  @Override
  @SuppressLint("StringFormatInvalid")
  public boolean onContextItemSelected(MenuItem item) {
    // The adapter's item id is the row position, so it indexes pinEntries directly.
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final String user = getAccountNameAt(info.id);
    final String tmpSecret = accountDb.getSecret(user);
    switch (item.getItemId()) {
      case REBIND_ID:
        new AlertDialog.Builder(this)
            .setTitle(String.format(getString(R.string.rename_message), user))
            .setNegativeButton(R.string.cancel, null)
            .show();
        return true;
      case CHECK_KEY_VALUE_ID:
        Intent checkCodeIntent = new Intent(Intent.ACTION_VIEW);
        checkCodeIntent.setClass(this, CheckCodeActivity.class);
        checkCodeIntent.putExtra("user", user);
        startActivity(checkCodeIntent);
        return true;
      case RENAME_ID:
        // The rename dialog prefills the current name; createRenameListener does the checks and
        // the save.
        View frame = getLayoutInflater().inflate(R.layout.rename,
            (ViewGroup) findViewById(R.id.rename_root));
        EditText nameEdit = (EditText) frame.findViewById(R.id.rename_edittext);
        nameEdit.setText(user);
        new AlertDialog.Builder(this)
            .setTitle(String.format(getString(R.string.rename_message), user))
            .setView(frame)
            .setPositiveButton(R.string.submit, createRenameListener(this, user, nameEdit))
            .setNegativeButton(R.string.cancel, null)
            .show();
        return true;
      case REMOVE_ID:
        View contents = getLayoutInflater().inflate(R.layout.remove_account_prompt, null, false);
        WebView removeAccountPromptView = (WebView) contents.findViewById(R.id.web_view);
        removeAccountPromptView.setBackgroundColor(Color.TRANSPARENT);
        // Turns the prompt's pixel text size into the WebView's dp-based font size: at a density
        // of 2, 10 dp is 20 px, giving 2.0 px per dp, so a 32 px prompt gives a font size of 16.
        removeAccountPromptView.getSettings().setDefaultFontSize((int) (enterPinPrompt.getTextSize()
            / (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics()) / 10.00)));
        // Theme 1 is the dark theme, so the prompt text is white there and black otherwise.
        String textColor =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("Theme", 1) == 1 ? "white" : "black";
        Utilities.setWebViewHtml(removeAccountPromptView,
            "<html><body style=\"background-color: transparent;\" text=\""
                + textColor
                + "\">"
                + getString(accountDb.isGoogleAccount(user)
                    ? R.string.remove_google_account_dialog_message
                    : R.string.remove_account_dialog_message)
                + "</body></html>");
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.remove_account_dialog_title, user))
            .setView(contents)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.remove_account_dialog_button_remove,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Deletion is followed by a forced refresh so the array and adapter are
                    // rebuilt without the removed row.
                    accountDb.delete(user);
                    refreshUserList(true);
                  }
                })
            .setNegativeButton(R.string.cancel, null)
            .show();
        return true;
      case 3:
        // copy pin code to clipboard
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is whatever the row shows, which may be the empty-pin placeholder for an
        // HOTP account not yet generated.
        clipboard.setText(AccountPin.getPin(pinEntries[(int) info.id]));
        // start the trading app with the code, if installed
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.hk.poems.poemsMobileFX");
        if (intent != null) {
          intent.putExtra("2FA_Token", AccountPin.getPin(pinEntries[(int) info.id]));
          startActivity(intent);
        }
        return true;
      case NOTIFICATION_SETTING_ID:
        Dialog dialog = new Dialog(activityContext);
        dialog.setTitle(getString(R.string.notificationSetting));
        dialog.setContentView(R.layout.notification_center);
        ((TextView) dialog.findViewById(R.id.txtAccount)).setText(user);
        Settings.AccInfo matchedAcc = new Settings.AccInfo();

        // Finds the server settings record whose normalized setup code equals this account's
        // stored secret; without a match, a fresh AccInfo is used.
        for (Settings.AccInfo accInfo : Settings.UserInfo.Notification.AccList) {
          String tempCode = accInfo.ManualSetupCode;
          if (tempCode.length() > 20) {
            tempCode = tempCode.substring(0, 4) + tempCode.substring(5, tempCode.length() - 6)
                + tempCode.substring(17, tempCode.length());
          }
          if (tempCode.equals(tmpSecret)) {
            Log.d("manualCode", "matched");
            matchedAcc = accInfo;
            break;
          }
          Log.d("manualCode", "not matched");
        }

        // topic language selection
        languageText = (TextView) dialog.findViewById(R.id.txtLanguage);
        languageText.setText(languageNames.get(languageCodes.indexOf(matchedAcc.Language)));
        dialog.findViewById(R.id.fcmLanguagePanel).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showLanguageDialog(view, languageText, tmpSecret);
          }
        });

        newsToggle = (ToggleButton) dialog.findViewById(R.id.toggleNews);
        // The function setting is a string of letter flags: "N" turns on news and "C" order
        // confirmations.
        if (matchedAcc.FunctionSetting.contains("N")) {
          newsToggle.setChecked(true);
        } else {
          newsToggle.setChecked(false);
        }

        orderConfirmToggle = (ToggleButton) dialog.findViewById(R.id.toggleOrdersConfirmation);
        if (matchedAcc.FunctionSetting.contains("C")) {
          orderConfirmToggle.setChecked(true);
        } else {
          orderConfirmToggle.setChecked(false);
        }

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int msgPopupSetting = settings.getInt("MsgPopup", 0);
        msgPopupToggle = (ToggleButton) dialog.findViewById(R.id.toggleMsgPopup);
        if (msgPopupSetting == 1) {
          msgPopupToggle.setChecked(true);
        } else {
          msgPopupToggle.setChecked(false);
        }

        final Settings.AccInfo coAcc = matchedAcc;
        orderConfirmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
              // Each toggle removes its letter and puts it back at the front when checked, so the
              // letter appears at most once: "N" with confirmations turned on becomes "CN", and
              // turning news off then gives "C".
              coAcc.FunctionSetting = "C" + coAcc.FunctionSetting.replace("C", "");
            } else {
              coAcc.FunctionSetting = coAcc.FunctionSetting.replace("C", "");
            }
          }
        });

        newsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
              coAcc.FunctionSetting = "N" + coAcc.FunctionSetting.replace("N", "");
            } else {
              coAcc.FunctionSetting = coAcc.FunctionSetting.replace("N", "");
            }
          }
        });

        msgPopupToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The popup setting is local only: 1 lets showPendingNotificationMessage display
            // queued messages, 0 keeps them queued.
            settings.edit().putInt("MsgPopup", isChecked ? 1 : 0).apply();
          }
        });

        // Send the updated settings to the server when the dialog closes
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            Handler msgHandler = new Handler() {
              @Override
              public void handleMessage(Message msg) {
              }
            };
            // Every dismissal sends the account's current flags, code and language to the server,
            // whether or not anything changed.
            new CallWebServiceAsyncTask("SetUserNotification", (Activity) activityContext, msgHandler, true,
                coAcc.FunctionSetting, "1", coAcc.BindedAccode, coAcc.Language).execute(0);
          }
        });

        dialog.show();
        return true;
      case ATTENTION_ID:
        Intent intentPoems = new Intent(this, AnnouncementActivity.class);
        intentPoems.putExtra("2FA_Token", AccountPin.getPin(pinEntries[(int) info.id]));
        startActivity(intentPoems);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and setContentView to take effect; 1 is dark
    // and any other stored value is light.
    if (getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("Theme", 1) == 1) {
      setTheme(R.style.AuthenticatorTheme);
    } else {
      setTheme(R.style.AuthenticatorThemeLight);
    }
    super.onCreate(savedInstanceState);
    startService(new Intent(this, KeepLiveService.class));
    accountDb = DependencyInjector.getAccountDb();
    otpSource = DependencyInjector.getOtpProvider();
    setTitle(R.string.app_name);
    totpCounter = otpSource.getTotpCounter();
    totpClock = otpSource.getTotpClock();
    setContentView(R.layout.main);
    findViewById(R.id.btnCircleAdd).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAddAccountDialog();
      }
    });
    loadPreferences();
    // A default-locale language code containing "zh" selects ZH for notifications; any other
    // selects EN.
    if (Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE)) {
      Settings.UserInfo.Notification.Language = "ZH";
    } else if (Locale.getDefault().getLanguage().equals(Locale.TRADITIONAL_CHINESE)) {
      Settings.UserInfo.Notification.Language = "ZH";
    } else if (Locale.getDefault().getLanguage().equals(Locale.CHINESE)) {
      Settings.UserInfo.Notification.Language = "ZH";
    } else if (Locale.getDefault().getLanguage().contains("zh")) {
      Settings.UserInfo.Notification.Language = "ZH";
    } else {
      Settings.UserInfo.Notification.Language = "EN";
    }
    initLanguageOptions();

    // Entries retained through a configuration change are restored, and HOTP rows get their next
    // button re-enabled so they accept a new request at once.
    Object savedState = getLastNonConfigurationInstance();
    if (savedState != null) {
      pinEntries = (AccountPin[]) savedState;
      for (AccountPin pin : pinEntries) {
        if (AccountPin.isHotp(pin)) {
          AccountPin.setNextEnabled(pin, true);
        }
      }
    }
    if (savedInstanceState != null) {
      // We have state to restore
      pendingUninstallIntent = savedInstanceState.getParcelable("oldAppUninstallIntent");
      SavedStateChecks.checkSerializable(savedInstanceState.getSerializable("saveKeyDialogParams"));
    }
    userList = (ListView) findViewById(R.id.user_list);
    noAccountsView = findViewById(R.id.content_no_accounts);
    accountsPresentView = findViewById(R.id.content_accounts_present);

    // The empty-state and account views are set from the array length before the first refresh;
    // onCountdownFinished and other callers refresh the list later.
    noAccountsView.setVisibility(pinEntries.length > 0 ? View.GONE : View.VISIBLE);
    accountsPresentView.setVisibility(pinEntries.length > 0 ? View.VISIBLE : View.GONE);

    ((TextView) findViewById(R.id.details)).setText(Html.fromHtml(getString(R.string.welcome_page_details)));
    findViewById(R.id.how_it_works_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openIntroActivity();
      }
    });
    findViewById(R.id.how_it_works_button).setVisibility(View.GONE);
    findViewById(R.id.add_account_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAddAccountDialog();
      }
    });
    enterPinPrompt = (TextView) findViewById(R.id.enter_pin_prompt);

    accountAdapter = new AccountAdapter(this, R.layout.user_row, pinEntries);
    userList.setVisibility(View.GONE);
    userList.setAdapter(accountAdapter);
    activityContext = this;
    userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        NextOtpClickListener listener = (NextOtpClickListener) clickedView.getTag();
        View nextOtpButton = clickedView.findViewById(R.id.next_otp);
        // Tapping an HOTP row acts like its next button, but only while that button is enabled;
        // TOTP rows carry no tag, so they only fire the accessibility event.
        if ((listener != null) && (nextOtpButton.isEnabled())) {
          // The account uses counter-based OTP and the button to generate a new PIN is enabled.
          // Generate and show the next PIN instead.
          listener.onClick(clickedView);
        }
        userList.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
      }
    });

    // One-time work is skipped when the activity is rebuilt from saved state, so the import and
    // intent handling do not run twice after a rotation.
    if (savedInstanceState == null) {
      // This is the first run of this activity (rather than a run following a rotation or other
      // lifecycle event)
      DependencyInjector.getOptionalFeatures().onAuthenticatorActivityCreated(this);

      // Get any data export Intents from the old version of this app
      startDataImport();

      handleIntent(getIntent());

      handleNotificationExtras(getIntent());
    }

    // Starts the chain of version check, upgrade check and device registration.
    checkVersion();

    registrationHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (!Device.IsDeviceIDSaved) {
          sendRegistrationIdToServer(false);
        }
      }
    };
    jpushHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // A message with what == 1 asks the JPush send to also reload the Firebase id afterwards.
        if (msg.what == 1) {
          sendJPushRegistrationIdToServer(true);
        } else {
          sendJPushRegistrationIdToServer(false);
        }
      }
    };

    messagePopupHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        showPendingNotificationMessage();
      }
    };

    progressHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // The dismiss runs on the UI thread, and progressDialog is cleared so the bind path
        // creates a new one next time.
        if (progressDialog.isShowing()) {
          AuthenticatorActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              progressDialog.dismiss();
              progressDialog.hide();
              progressDialog = null;
            }
          });
        }
      }
    };

    // The timer thread only posts to messagePopupHandler, which was created on the main thread, so
    // popups are built on the UI thread.
    notificationTimer = new Timer("timerNotificationMsg", true);
    notificationTimerTask = new TimerTask() {
      @Override
      public void run() {
        messagePopupHandler.sendEmptyMessage(0);
      }
    };

    notificationTimer.schedule(notificationTimerTask, 0, 1 * 1000); // every 1 sec

    registeredNotiCount = getRegisteredNotiCount();

    Handler tmpHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Handler tmpHandler2 = new Handler();
        tmpHandler2.postDelayed(new Runnable() {
          @Override
          public void run() {
            Handler tmpHandler3 = new Handler();
            tmpHandler3.postDelayed(new Runnable() {
              @Override
              public void run() {
              }
            }, 3000);
          }
        }, 2500);
      }
    };

    tmpHandler.sendEmptyMessage(0);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    String user = getAccountNameAt(info.id);
    AccountDb.OtpType type = accountDb.getType(user);
    menu.setHeaderTitle(user);
    // The copy item uses id 3, which onContextItemSelected handles as a literal case.
    menu.add(Menu.NONE, 3, Menu.NONE, R.string.copy_to_clipboard);

    // Offer the 'check code' functionality only for HOTP accounts.
    if (type == AccountDb.OtpType.HOTP) {
      menu.add(Menu.NONE, CHECK_KEY_VALUE_ID, Menu.NONE, R.string.check_code_menu_item);
    }
    menu.add(Menu.NONE, RENAME_ID, Menu.NONE, R.string.rename);
    menu.add(Menu.NONE, REMOVE_ID, Menu.NONE, R.string.context_menu_remove_account);
    menu.add(Menu.NONE, NOTIFICATION_SETTING_ID, Menu.NONE, R.string.notificationSetting);
    menu.add(Menu.NONE, ATTENTION_ID, Menu.NONE, R.string.announcement);
  }

  /**
   * Dialog ids: 0 scanner download, 3 unreadable QR code, 7 invalid secret key, 8 add account,
   * 12 uninstall old app, 13 save key, 14 terms and conditions.
   */
  @Override
  public Dialog onCreateDialog(final int id) {
    activityContext = this;
    Dialog dialog = null;

    // Id 0 offers ways to get a barcode scanner when the scanner activity cannot be started.
    if (id == 0) {
      final Dialog downloadDialog = new Dialog(activityContext);
      downloadDialog.setTitle(getString(R.string.app_name));
      downloadDialog.setContentView(R.layout.download_dialog);
      TextView textView = (TextView) downloadDialog.findViewById(R.id.download_text);
      textView.setText(getString(R.string.install_dialog_message));
      Button btnGooglePlay = (Button) downloadDialog.findViewById(R.id.btnGooglePlay);
      Button btnQQAppStore = (Button) downloadDialog.findViewById(R.id.btnQQAppStore);
      btnQQAppStore.setVisibility(View.GONE);
      Button btnHomepage = (Button) downloadDialog.findViewById(R.id.btnHomepage);
      Button btnDetail = (Button) downloadDialog.findViewById(R.id.btnDetail);
      btnDetail.setVisibility(View.GONE);
      btnGooglePlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intentInMarket = new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=com.srowen.bs.android"));
          startActivity(intentInMarket);
          downloadDialog.dismiss();
        }
      });
      btnHomepage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://downloads.example/mobile_apps/barcodeScanner.apk"));
          startActivity(downloadIntent);
          downloadDialog.dismiss();
        }
      });
      dialog = downloadDialog;
      dialog.show();
    } else if (id == 3) {
      dialog = createAlertDialog(
          R.string.error_title,
          R.string.error_qr,
          android.R.drawable.ic_dialog_alert);
      // Dismissing either error dialog clears saveKeyPending, so the next incoming URI is not
      // ignored.
      setClearSaveKeyOnDismiss(dialog);
    } else if (id == 7) {
      dialog = createAlertDialog(
          R.string.error_title,
          R.string.error_uri,
          android.R.drawable.ic_dialog_alert);
      setClearSaveKeyOnDismiss(dialog);
    } else if (id == 8) {
      // Ids 8 and 14 show their dialogs directly and return null, so Activity keeps no managed
      // copy and each showDialog call builds a new dialog.
      final Dialog addAccountDialog = new Dialog(activityContext);
      addAccountDialog.setTitle(getString(R.string.app_name));
      addAccountDialog.setContentView(R.layout.add_account_dialog);

      addAccountDialog.findViewById(R.id.scan_barcode).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(getLaunchIntentActionScanBarcode(activityContext));
          addAccountDialog.dismiss();
        }
      });
      addAccountDialog.findViewById(R.id.manually_add_account).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent enterKeyIntent = new Intent(Intent.ACTION_VIEW);
          enterKeyIntent.setClass(activityContext, EnterKeyActivity.class);
          startActivity(enterKeyIntent);
          addAccountDialog.dismiss();
        }
      });
      addAccountDialog.show();
    } else if (id == 12) {
      dialog = createUninstallOldAppConfirmationDialog();
    } else if (id == 13) {
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.save_key_message)
          .setMessage(SaveKeyParams.getName(null))
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setPositiveButton(R.string.ok, createSaveKeyOnOkListener())
          .setNegativeButton(R.string.cancel, null)
          .create();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          removeDialog(id);
          clearSaveKeyPending();
        }
      });
    } else if (id == 14) {
      // The terms dialog cannot be cancelled: accepting stores "T", so loadPreferences stops
      // showing it, and rejecting stores "F" and closes the activity.
      View contents = getLayoutInflater().inflate(R.layout.term_and_cond_prompt, null, false);
      WebView termsView = (WebView) contents.findViewById(R.id.web_view);
      termsView.setBackgroundColor(Color.TRANSPARENT);
      Utilities.setWebViewHtml(termsView,
          "<html><body style=\"background-color: transparent;\" text=\"white\">"
              + getString(R.string.terms_and_cond_content) + "</body></html>");
      new AlertDialog.Builder(this)
          .setCancelable(false)
          .setTitle(getString(R.string.terms_preference_title))
          .setView(contents)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
              editor.putString("AcceptedTC", "T");
              editor.commit();
            }
          })
          .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
              editor.putString("AcceptedTC", "F");
              editor.commit();
              finish();
            }
          })
          .show();
    } else {
      // Unknown ids go to optional features first, then to the framework.
      dialog = DependencyInjector.getOptionalFeatures().onAuthenticatorActivityCreateDialog(this, id);
      if (dialog == null) {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  /**
   * The positive button starts the uninstall intent kept from the data import listener or restored
   * in onCreate.
   */
  private Dialog createUninstallOldAppConfirmationDialog() {
    return new AlertDialog.Builder(this)
        .setTitle(R.string.dataimport_import_succeeded_uninstall_dialog_title)
        .setMessage(DependencyInjector.getOptionalFeatures().appendDataImportLearnMoreLink(this,
            getString(R.string.dataimport_import_succeeded_uninstall_dialog_prompt)))
        .setCancelable(true)
        .setPositiveButton(R.string.button_uninstall_old_app, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Trigger the uninstallation of the old app using the previously fabricated intent
            startActivity(pendingUninstallIntent);
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
  }

  private DialogInterface.OnClickListener createSaveKeyOnOkListener() {
    return new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        saveAccountAndRefresh(
            SaveKeyParams.getName(null),
            SaveKeyParams.getSecret(null),
            null,
            SaveKeyParams.getType(null),
            SaveKeyParams.getCounter(null));
      }
    };
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    // Theme 1 is dark, so the menu item offers the other mode.
    int currentTheme = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("Theme", 1);
    MenuItem lightModeItem = menu.findItem(R.id.lightMode);
    if (currentTheme == 1) {
      // Current theme is dark mode, set item title to "light mode"
      lightModeItem.setTitle(R.string.light_mode);
    } else {
      // Current theme is light mode, set item title to "dark mode"
      lightModeItem.setTitle(R.string.dark_mode);
    }
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.settings:
        openSettings();
        return true;
      case R.id.add_account:
        showAddAccountDialog();
        return true;
      case R.id.lightMode:
        // Toggles between theme 1 and 2 and recreates the activity to apply it.
        if (getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("Theme", 1) == 1) {
          changeTheme(this, 2);
        } else {
          changeTheme(this, 1);
        }
        return true;
      default:
        return super.onMenuItemSelected(featureId, item);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    Log.i(getString(R.string.app_name), "AuthenticatorActivity: onNewIntent");
    handleIntent(intent);
    handleBindIntent(intent);
    handleNotificationExtras(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The popup timer is stopped while paused; onResume replaces it with a new Timer.
    notificationTimer.cancel();
    notificationTimerTask.cancel();
    notificationTimer.purge();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.i(getString(R.string.app_name), "AuthenticatorActivity: onResume");
    checkNotificationsEnabled();
    // onResume repeats the bind, import and notification handling on the launch intent; each of
    // these removes its extras or checks its flag, so repeated resumes do not repeat the work.
    Intent i = getIntent();
    handleBindIntent(i);
    startDataImport();
    handleNotificationExtras(i);
    // Cancels the timer created in onCreate or a previous resume before scheduling a fresh one, so
    // only one timer polls the queue.
    notificationTimer.cancel();
    notificationTimer = new Timer("timerNotificationMsg", true);
    notificationTimerTask = new TimerTask() {
      @Override
      public void run() {
        messagePopupHandler.sendEmptyMessage(0);
      }
    };
    notificationTimer.schedule(notificationTimerTask, 0, 1 * 1000); // every 1 sec
  }

  @Override
  public void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Saved so the uninstall dialog can still start the old app's uninstall after recreation.
    out.putParcelable("oldAppUninstallIntent", pendingUninstallIntent);
    out.putSerializable("saveKeyDialogParams", null);
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.i(getString(R.string.app_name), "AuthenticatorActivity: onStart");
    // The countdown runs only while the activity is started; onStop cancels it.
    startCountdown();
  }

  @Override
  public void onStop() {
    cancelCountdown();
    super.onStop();
  }

  /**
   * The list is refreshed with rebuilt entries only when saveAccount reports success.
   */
  public final void saveAccountAndRefresh(String user, String secret, String originalName,
      AccountDb.OtpType type, Integer counter) {
    if (saveAccount(this, user, secret, originalName, type, counter)) {
      refreshUserList(true);
    }
  }

  /**
   * Launches the barcode scanner.
   */
  public final void launchScanner() {
    Intent intent = new Intent(this, CaptureActivityPortrait.class);
    try {
      // If the scanner activity cannot be resolved, dialog 0 offers a download instead.
      startActivityForResult(intent, 31337);
    } catch (ActivityNotFoundException e) {
      showDialog(0);
    }
  }

  /**
   * A plain refresh keeps the existing entries when the account count is unchanged.
   */
  public void refreshUserList() {
    refreshUserList(false);
  }

  public final void setCountdownPhase(double phase) {
    this.phase = phase;
    updateCountdownIndicators();
  }

  /**
   * On any reply the JPush id now in the notification settings is stored in preferences and
   * Device.
   */
  public void sendJPushRegistrationIdToServer(final boolean isShowRegistrationMsg) {
    Handler notiHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        saveJPushRegId(Settings.UserInfo.Notification.JPushDeviceID);
        SetUserNotificationCallBack(isShowRegistrationMsg);
      }
    };
    serviceTask = new CallWebServiceAsyncTask("SetUserNotification", this, notiHandler, true, "ALL", "0");
    serviceTask.execute(0);
  }

  public void sendRegistrationIdToServer(final boolean isShowRegistrationMsg) {
    Handler notiHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // The saved flag is set before saveRegistrationId so the stored flag is true too, and
        // registrationHandler will not send the id again.
        Device.IsDeviceIDSaved = Boolean.TRUE;
        saveRegistrationId(Device.DeviceID);
        SetUserNotificationCallBack(isShowRegistrationMsg);
      }
    };
    serviceTask = new CallWebServiceAsyncTask("SetUserNotification", this, notiHandler, true, "ALL", "0");
    serviceTask.execute(0);
  }

  public final void onCountdownTick(long millisRemaining) {
    // Time left as a fraction of one step: with a 30-second step (30000 ms) and 7500 ms left, the
    // phase is 0.25.
    double stepsRemaining =
        (double) millisRemaining / Utilities.secondsToMillis(totpCounter.getTimeStep());
    setCountdownPhase(stepsRemaining);
  }

  /**
   * Called once a second by the popup timer. While popups are enabled, it shows the oldest queued
   * message and removes it from the queue, so each tick shows at most one. Level 0 is a plain
   * alert, level 1 an approve/deny prompt and level 2 an alert with a details link.
   */
  public final void showPendingNotificationMessage() {
    int msgPopupSetting = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("MsgPopup", 0);
    if (!isFinishing() && msgPopupSetting != 0) {
      ArrayList<NotificationMessage> messages = Settings.UserInfo.NotificationMessageList;
      if (messages != null && messages.size() > 0) {
        Integer level = Settings.UserInfo.NotificationMessageList.get(0).MsgLevel;
        if (level == 0) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          String title = Settings.UserInfo.NotificationMessageList.get(0).Title;
          if (title != null && !title.equals("")) {
            builder.setTitle(title);
          } else {
            builder.setTitle(R.string.app_name_short);
          }

          builder.setMessage(Settings.UserInfo.NotificationMessageList.get(0).Message);
          builder.setCancelable(false);
          builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              MyFirebaseMessagingService.clearNotifications(AuthenticatorActivity.this);
              dialog.dismiss();
            }
          });
          builder.show();
          Settings.UserInfo.NotificationMessageList.remove(0);
        } else if (level == 1) {
          Dialog dialog = new Dialog(this);
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.setContentView(R.layout.approve);
          TextView tv = (TextView) dialog.findViewById(R.id.txtLoginMsg);
          String message = Settings.UserInfo.NotificationMessageList.get(0).Message;
          tv.setText(message);

          String title = Settings.UserInfo.NotificationMessageList.get(0).Title;
          if (title != null && !title.equals("")) {
            dialog.setTitle(title);
          } else {
            dialog.setTitle(R.string.app_name_short);
          }

          String remark = Settings.UserInfo.NotificationMessageList.get(0).Remark;
          String accode = Settings.UserInfo.NotificationMessageList.get(0).Accode;

          // The approve and deny labels use the language of the account whose bound code matches
          // the message's, ignoring case, with ZH as default; EN selects English and anything else
          // Traditional Chinese.
          String language = "ZH";
          for (Settings.AccInfo accInfo : Settings.UserInfo.Notification.AccList) {
            if (accInfo.BindedAccode.equalsIgnoreCase(accode)) {
              language = languageCodes.get(languageCodes.indexOf(accInfo.Language));
              break;
            }
          }

          Configuration config = new Configuration(getResources().getConfiguration());
          if (language.equalsIgnoreCase("EN")) {
            config.setLocale(Locale.ENGLISH);
          } else {
            config.setLocale(Locale.TRADITIONAL_CHINESE);
          }

          String approveText = createConfigurationContext(config).getText(R.string.approve).toString();
          String rejectText = createConfigurationContext(config).getText(R.string.reject).toString();

          Button btnApprove = (Button) dialog.findViewById(R.id.btnApprove);
          btnApprove.setText(approveText);
          btnApprove.setOnClickListener(new ApproveClickListener(this, accode, message, remark, dialog));

          Button btnDeny = (Button) dialog.findViewById(R.id.btnDeny);
          btnDeny.setText(rejectText);
          btnDeny.setOnClickListener(new DenyClickListener(this, accode, remark, dialog));

          dialog.show();
          Settings.UserInfo.NotificationMessageList.remove(0);
        } else if (level == 2) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);

          String title = Settings.UserInfo.NotificationMessageList.get(0).Title;
          final String remark = Settings.UserInfo.NotificationMessageList.get(0).Remark;

          if (title != null && !title.equals("")) {
            builder.setTitle(title);
          } else {
            builder.setTitle(R.string.app_name_short);
          }

          builder.setMessage(Settings.UserInfo.NotificationMessageList.get(0).Message);
          builder.setCancelable(true);
          builder.setPositiveButton(R.string.details, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              // The message's remark is opened as a URI when the user asks for details.
              intent.setData(Uri.parse(remark));
              startActivity(intent);
              MyFirebaseMessagingService.clearNotifications(AuthenticatorActivity.this);
              dialog.dismiss();
            }
          });
          builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              MyFirebaseMessagingService.clearNotifications(AuthenticatorActivity.this);
              dialog.dismiss();
            }
          });
          builder.show();
          Settings.UserInfo.NotificationMessageList.remove(0);
        }
      }
    }
  }

  /**
   * Opens the settings page.
   */
  public final void openSettings() {
    Intent settingsIntent = new Intent();
    settingsIntent.setClass(this, SettingsActivity.class);
    startActivity(settingsIntent);
  }

  /**
   * Stops the countdown timer and its UI.
   */
  public final void cancelCountdown() {
    // Safe to call when no countdown is running; clearing the field lets startCountdown create a
    // new one.
    if (countdown != null) {
      countdown.cancel();
      countdown = null;
    }
  }

  public final void saveFcmPromotion(boolean newValue) {
    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putBoolean(Constant.PROPERTY_ISSAVED_FCM_PROMOTION, newValue);
    editor.commit();
  }

  public final void saveFcmSystem(boolean newValue) {
    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putBoolean(Constant.PROPERTY_ISSAVED_FCM_SYSTEM, newValue);
    editor.commit();
  }

  /**
   * Also updates Device.JPushDeviceID in memory before the synchronous commit.
   */
  public final void saveJPushRegId(String newRegId) {
    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(Constant.PROPERTY_JPUSH_REG_ID, newRegId);
    Device.JPushDeviceID = newRegId;
    editor.commit();
  }

  /**
   * Refreshes the list of users.
   *
   * @param forceNewEntries whether to rebuild the list entries even if the count is unchanged
   */
  public void refreshUserList(boolean forceNewEntries) {
    ArrayList<String> usernames = new ArrayList<String>();
    accountDb.getNames(usernames);
    int userCount = usernames.size();
    if (userCount > 0) {
      // A new array is built only when forced or when the account count changed; otherwise entries
      // are updated in place, which keeps HOTP codes already shown.
      boolean newPinEntries = forceNewEntries || pinEntries.length != userCount;
      if (newPinEntries) {
        pinEntries = new AccountPin[userCount];
      }
      for (int i = 0; i < userCount; i++) {
        String user = usernames.get(i);
        try {
          // Rows whose code cannot be computed keep their current text.
          computeAndDisplayPin(user, i, false);
        } catch (OtpSourceException ignored) {
          // The user will see the error when they click on the pin row.
        }
      }

      // ArrayAdapter wraps the given array, so a new array needs a new adapter, while in-place
      // changes only need notifyDataSetChanged.
      if (newPinEntries) {
        accountAdapter = new AccountAdapter(this, R.layout.user_row, pinEntries);
        userList.setAdapter(accountAdapter);
      }
      accountAdapter.notifyDataSetChanged();

      // The context menu is registered the first time the list becomes visible.
      if (userList.getVisibility() != View.VISIBLE) {
        userList.setVisibility(View.VISIBLE);
        registerForContextMenu(userList);
      }
    } else {
      // With no accounts, the array is emptied and the list hidden so the no-accounts view shows.
      pinEntries = new AccountPin[0];
      userList.setVisibility(View.GONE);
    }

    noAccountsView.setVisibility(pinEntries.length > 0 ? View.GONE : View.VISIBLE);
    accountsPresentView.setVisibility(pinEntries.length > 0 ? View.VISIBLE : View.GONE);
  }

  public final void showAddAccountDialog() {
    showDialog(8);
  }

  // open intro page
  public final void openIntroActivity() {
    startActivity(new Intent(this, IntroEnterPasswordActivity.class));
  }

  /**
   * Returns a listener that handles the user selecting a new name for the account.
   */
  public final DialogInterface.OnClickListener createRenameListener(
      final Context context, final String oldName, final EditText nameEdit) {
    return new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // An unchanged name does nothing; a name already taken shows a toast; otherwise the
        // account is saved under the new name with the old secret, type and counter, passing the
        // old name as the original.
        String newName = nameEdit.getText().toString();
        if (!newName.equals(oldName)) {
          if (accountDb.nameExists(newName)) {
            Toast.makeText(context, R.string.error_exists, Toast.LENGTH_LONG).show();
          } else {
            saveAccountAndRefresh(
                newName,
                accountDb.getSecret(oldName),
                oldName,
                accountDb.getType(oldName),
                accountDb.getCounter(oldName));
          }
        }
      }
    };
  }

  public final String getAccountNameAt(long position) {
    // The position is the ListView row index, which matches the index in pinEntries.
    return AccountPin.getAccountName(pinEntries[(int) position]);
  }

  public final void setClearSaveKeyOnDismiss(Dialog dialog) {
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        clearSaveKeyPending();
      }
    });
  }

  public final void clearSaveKeyPending() {
    saveKeyPending = false;
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Hands the current entries to the next instance after a configuration change; onCreate reads
    // them back with getLastNonConfigurationInstance.
    return pinEntries;
  }

  /**
   * {@code AccountPin} is a class containing an account name and a PIN. It is the element type of
   * the account list used for displaying accounts and PINs in the main list view.
   */
  public static class AccountPin {
    /**
     * One row of the list: the code shown (or the empty-pin placeholder), the account name,
     * whether the next button is enabled and whether the account is HOTP. It is read and written
     * through the static accessors, each setter returning the value it stored.
     */
    public String pin;
    public String accountName;
    public boolean nextEnabled;
    public boolean hotp = false;

    public AccountPin() {
    }

    public static boolean isHotp(AccountPin p) {
      return p.hotp;
    }

    public static boolean setHotp(AccountPin p, boolean h) {
      p.hotp = h;
      return h;
    }

    public static boolean isNextEnabled(AccountPin p) {
      return p.nextEnabled;
    }

    public static boolean setNextEnabled(AccountPin p, boolean nextEnabled) {
      p.nextEnabled = nextEnabled;
      return nextEnabled;
    }

    public static String getPin(AccountPin p) {
      return p.pin;
    }

    public static String setPin(AccountPin p, String pin) {
      p.pin = pin;
      return pin;
    }

    public static String getAccountName(AccountPin p) {
      return p.accountName;
    }

    public static String setAccountName(AccountPin p, String accountName) {
      p.accountName = accountName;
      return accountName;
    }
  }

  public class AccountAdapter extends ArrayAdapter<AccountPin> {

    public AccountAdapter(Context context, int textViewResourceId, AccountPin[] items) {
      super(context, textViewResourceId, items);
    }

    /**
     * Reuses convertView when given; the listeners and tag are reset on each bind, so a recycled
     * row never keeps a listener from its previous account.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = getLayoutInflater();
      AccountPin entry = getItem(position);

      View row;
      if (convertView == null) {
        row = inflater.inflate(R.layout.user_row, null);
      } else {
        row = convertView;
      }

      TextView otpTextView = (TextView) row.findViewById(R.id.pin_value);
      TextView userTextView = (TextView) row.findViewById(R.id.current_user);

      row.findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openContextMenu(v);
        }
      });

      View nextOtpButton = row.findViewById(R.id.next_otp);
      CountdownIndicator countdown = (CountdownIndicator) row.findViewById(R.id.countdown_icon);

      // HOTP rows show the next button, enabled per entry, and carry its listener as the row tag
      // for the item-click handler; TOTP rows hide the button, clear the tag and show the
      // countdown at the current phase.
      if (AccountPin.isHotp(entry)) {
        // HOTP accounts: don't show the countdown timer; show the next button.
        nextOtpButton.setVisibility(View.VISIBLE);
        nextOtpButton.setEnabled(AccountPin.isNextEnabled(entry));

        ((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        NextOtpClickListener listener = new NextOtpClickListener(entry);
        nextOtpButton.setOnClickListener(listener);
        row.setTag(listener);

        countdown.setVisibility(View.GONE);
      } else {
        // Time-based (TOTP) accounts: don't show the next button
        ((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        nextOtpButton.setVisibility(View.GONE);
        nextOtpButton.setOnClickListener(null);
        row.setTag(null);
        countdown.setVisibility(View.VISIBLE);
        countdown.setPhase(phase);
      }
      // The empty-pin placeholder is drawn at 87 percent horizontal scale; real codes use full
      // width.
      if (getString(R.string.empty_pin).equals(AccountPin.getPin(entry))) {
        otpTextView.setTextScaleX(0.87f);
      } else {
        otpTextView.setTextScaleX(1f);
      }
      otpTextView.setText(AccountPin.getPin(entry));
      userTextView.setText(AccountPin.getAccountName(entry));
      return row;
    }
  }

  public abstract static class SaveKeyParams implements Serializable {
    public static String getName(SaveKeyParams params) {
      throw null;
    }

    public static String getSecret(SaveKeyParams params) {
      throw null;
    }

    public static AccountDb.OtpType getType(SaveKeyParams params) {
      throw null;
    }

    public static Integer getCounter(SaveKeyParams params) {
      throw null;
    }
  }

  /**
   * In-memory copies of the stored device values, filled by loadPreferences and updated by the
   * save methods and saveAccount.
   */
  public static class Device {
    public static String DeviceID = "";
    public static String Id = "";
    public static Boolean IsDeviceIDSaved = Boolean.FALSE;
    public static String JPushDeviceID = "";
    public static String Name = "";
    public static String Status = "";
    public static String SetupCode = "";
  }

  /**
   * Click listener for the button that generates the next OTP value of a specific HOTP account.
   */
  public class NextOtpClickListener implements View.OnClickListener {
    public final Handler handler = new Handler();
    public final AccountPin entry;

    /**
     * Creates a new listener bound to the specified HOTP account.
     */
    public NextOtpClickListener(AccountPin entry) {
      this.entry = entry;
    }

    /**
     * Looks up the entry by identity in the current array; returns -1 when a rebuilt array no
     * longer holds this entry object.
     */
    public final int findEntryIndex() {
      int count = pinEntries.length;
      for (int i = 0; i < count; i++) {
        if (pinEntries[i] == entry) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public void onClick(View target) {
      int index = findEntryIndex();
      if (index == -1) {
        // A click on an entry that is no longer in the list raises an exception rather than
        // updating the wrong row.
        throw new RuntimeException("Account not in list: " + entry);
      }

      try {
        // Computes a new HOTP code for this row; on failure optional features are told and the
        // button stays as it was.
        computeAndDisplayPin(AccountPin.getAccountName(entry), index, true);
      } catch (OtpSourceException e) {
        DependencyInjector.getOptionalFeatures().onAuthenticatorActivityGetNextOtpFailed(
            AuthenticatorActivity.this, AccountPin.getAccountName(entry), e);
        return;
      }

      // Read after the new code is computed, so the two-minute check below compares against the
      // code just shown.
      final String previousPin = AccountPin.getPin(entry);
      // Disable the button
      AccountPin.setNextEnabled(entry, false);
      accountAdapter.notifyDataSetChanged();

      // Enable the button in 5 seconds.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          AccountPin.setNextEnabled(entry, true);
          accountAdapter.notifyDataSetChanged();
        }
      }, 5000);

      // Hide the PIN in 2 minutes.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The code is hidden after two minutes only if it has not changed in the meantime; a
          // newer code stays visible.
          if (!previousPin.equals(AccountPin.getPin(entry))) {
            // The PIN has already been updated
            return;
          }
          AccountPin.setPin(entry, getString(R.string.empty_pin));
          accountAdapter.notifyDataSetChanged();
        }
      }, 120000);
    }
  }
}
