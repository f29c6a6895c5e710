package com.renvivo.android.apps.authenticator;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Interface to account storage backed by an SQLite database.
 *
 */
public class AccountDb {

    /**
     * Specifies how to compute a OTP code.
     *
     */
    public enum OtpType {
        /**
         * The type column stores this as an integer. update() writes ordinal(), which equals value
         * for both constants, so keep declaration order and value in step when adding constants.
         */
        TOTP(0),  // Time-based
        HOTP(1);  // Counter-based

        public final Integer value;

        private OtpType(Integer value) {
            this.value = value;
        }

        public static OtpType[] getAll() {
            return new OtpType[] {TOTP, HOTP};
        }

        /**
         * Returns null for an integer matching no constant, so getType can return null even for an
         * existing row.
         */
        public static OtpType getEnum(Integer value) {
            for (OtpType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public SQLiteDatabase database;

    /**
     * Exception used to indicate that the database could not be opened.
     */
    public static class OpenFailedException extends RuntimeException {
        public OpenFailedException(String message, Exception wrapped) {
            super(message, wrapped);
        }
    }

    public static final String GOOGLE_CORP_ACCOUNT_NAME = "Google Internal 2Factor";
    public static final Integer DEFAULT_HOTP_COUNTER = 0;

    static final String DATABASE_NAME = "databases";

    private static final String TABLE_NAME = "accounts";
    static final String EMAIL_COLUMN = "email";
    static final String SECRET_COLUMN = "secret";
    static final String COUNTER_COLUMN = "counter";
    static final String TYPE_COLUMN = "type";
    static final String PROVIDER_COLUMN = "provider";

    /**
     * Opens the account database, creating the accounts table and any missing columns.
     *
     * @param context The application's context.
     */
    public AccountDb(Context context) {
        this.database = openDatabase(context);

        // _id is the SQLite rowid alias. Rows inserted without a counter or provider get 0 in
        // those columns. Email has no unique constraint.
        database.execSQL(
                String.format("CREATE TABLE IF NOT EXISTS "
                + "%s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, "
                + " %s INTEGER DEFAULT %s, %s INTEGER, %s INTEGER DEFAULT %s)", TABLE_NAME,
                "_id", EMAIL_COLUMN, SECRET_COLUMN, COUNTER_COLUMN, DEFAULT_HOTP_COUNTER,
                TYPE_COLUMN, PROVIDER_COLUMN, 0));

        /*
         * This is how we evolve the database as the app moves to new versions.
         */
        Collection columns = getAccountColumns();
        // getColumnNames lowercases names with Locale.US, so the constant is lowercased the same
        // way before comparing. Tables made before the provider column existed get it here, and
        // their existing rows read as 0.
        if (!columns.contains(PROVIDER_COLUMN.toLowerCase(Locale.US))) {
          database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %s",
              TABLE_NAME, PROVIDER_COLUMN, 0));
        }
    }

    /**
     * Creates a {@link PasscodeGenerator.Signer} for the given secret key.
     * The secret key is first decoded from its base32 representation.
     *
     * @param secret the account's secret key, encoded in base32.
     * @return a signer.
     */
    public static PasscodeGenerator.Signer createSigner(String secret) {
        try {
            byte[] keyBytes = decodeSecret(secret);

            // The Mac is captured by the signer and reused. doFinal resets it after each call, so
            // each sign() is independent, but one signer should not be shared across threads at
            // once.
            final Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(keyBytes, ""));

            // Create a signer object out of the standard Java MAC implementation.
            return new PasscodeGenerator.Signer() {
                @Override
                public byte[] sign(byte[] data) {
                    return mac.doFinal(data);
                }
            };
        } catch (Base32String.DecodingException error) {
            // Decoding and key failures are only logged, and every such path returns null, so
            // callers must handle a null signer.
            Log.e("AccountDb", error.getMessage());
        } catch (NoSuchAlgorithmException error) {
            Log.e("AccountDb", error.getMessage());
        } catch (InvalidKeyException error) {
            Log.e("AccountDb", error.getMessage());
        }

        return null;
    }

    /**
     * @return all column names as ASCII strings in lowercase
     */
    public static Collection getColumnNames(SQLiteDatabase db, String tableName) {
        String sql = String.format("PRAGMA table_info(%s)", tableName);
        Cursor cursor = db.rawQuery(sql, new String[] {});
        Collection<String> columns = new ArrayList<String>();

        if (cursor != null) {
            try {
                int ix = cursor.getColumnIndexOrThrow("name");
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(ix).toLowerCase(Locale.US));
                }
            } finally {
                closeCursor(cursor);
            }
        }

        return columns;
    }

    /** No-op if cursor is null. */
    public static void closeCursor(Cursor cursor) {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    /**
     * Builds one report line for each of the app data dir, the database's parent dir and the
     * database file. An IOException for one path is written into the text, not thrown, so the
     * report always covers all three.
     */
    public final String getDiagnostics(Context context) {
        String dirApp = context.getApplicationInfo().dataDir;
        String dirData = context.getDatabasePath(DATABASE_NAME).getParent();
        String dirDb = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();

        String[] dirs = {dirApp, dirData, dirDb};
        StringBuilder builder = new StringBuilder();
        int myUid = android.os.Process.myUid();

        // Collect stat info and the owner's name for each interesting directory.
        FileUtilities.StatStruct stat;
        for (String dir: dirs) {
            try {
                stat = FileUtilities.getStat(dir);
                String uidName = null;
                try {
                    // UID 0 is named root without asking PackageManager. Any lookup failure's text
                    // stands in as the owner name.
                    if (stat.uid == 0) {
                        uidName = "root";
                    } else {
                        PackageManager pm = context.getPackageManager();
                        if (pm != null) {
                            uidName = pm.getNameForUid(stat.uid);
                        }
                    }
                } catch (Exception e) {
                    uidName = e.toString();
                }

                builder.append(dir + " directory stat (my UID: " + myUid);
                if (uidName == null) {
                    builder.append("): ");
                } else {
                    builder.append(", dir owner UID name: " + uidName + "): ");
                }
                builder.append(stat.toString() + "\n");
            } catch (IOException ex) {
                builder.append(dir + " directory stat threw an exception: " + ex + "\n");
            }
        }
        return builder.toString();
    }

    /**
     * @return the name of the {@code GOOGLE_CORP_ACCOUNT_NAME} account, if one exists ({@code null}
     * otherwise)
     */
    public String findGoogleCorpAccount() {
        if (!nameExists(GOOGLE_CORP_ACCOUNT_NAME)) {
            return null;
        }
        return GOOGLE_CORP_ACCOUNT_NAME;
    }

  /**
   * Increments the counter associated with the given user.
   *
   *
   * @param account an account name to increment the counter for
   */
    public void incrementCounter(String account) {
        ContentValues values = new ContentValues();
        values.put(EMAIL_COLUMN, account);
        // Only the counter changes, because the email is rewritten with its own value. For
        // example, a counter of 5 becomes 6.
        values.put(COUNTER_COLUMN, getCounter(account) + 1);
        database.update(TABLE_NAME, values, emailWhereClause(account), null);
    }

    /**
     * Gets the counter associated with the given user.
     *
     * @param account the username to get the associated counter
     * @return the counter, or null if there is no such username
     */
    public Integer getCounter(String account) {
        Cursor cursor = queryAccount(account);
        try {
            if (isCursorEmpty(cursor)) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex(COUNTER_COLUMN));
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Gets all account names (emails) stored in this {@link AccountDb}.
     *
     * @param emails a {@link Collection<String>} receiving the account names
     * @return the number of account names added into {@code emails} param.
     */
    public int getNames(Collection<String> emails) {
        // Appends to emails without clearing it first. The return value counts only the names
        // added by this call.
        Cursor cursor = queryAll();
        try {
            if (isCursorEmpty(cursor)) {
                return 0;
            }

            int count = cursor.getCount();
            int columnIndex = cursor.getColumnIndex(EMAIL_COLUMN);
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                emails.add(cursor.getString(columnIndex));
            }
            return count;
        } finally {
            closeCursor(cursor);
        }
    }

    public static boolean isCursorEmpty(Cursor cursor) {
      return cursor == null || cursor.getCount() == 0;
    }

    /**
     * Gets the secret key associated with the given user.
     *
     * @param account the username corresponding to the key to retrieve
     * @return the secret key in base32 format
     */
    public String getSecret(String account) {
        Cursor cursor = queryAccount(account);
        try {
            if (isCursorEmpty(cursor)) {
                return null;
            }
            // If non-empty, return the first (only) result.
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(SECRET_COLUMN));
        } finally {
            closeCursor(cursor);
        }
    }
    /**
     * Gets the {@link OtpType} for the given user.
     *
     * @param account the username corresponding to the {@link OtpType} to retrieve
     * @return the {@link OtpType} value
     */
    public OtpType getType(String account) {
        Cursor cursor = queryAccount(account);
        try {
            if (isCursorEmpty(cursor)) {
                return null;
            }
            cursor.moveToFirst();
            return OtpType.getEnum(cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN)));
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns whether the given account is a Google account.
     *
     * @param account the username to check
     * @return true if the provider flag is set or the name looks like a Google account
     */
    public boolean isGoogleAccount(String account) {
        Cursor cursor = queryAccount(account);
        try {
            if (isCursorEmpty(cursor)) {
                return false;
            }
            cursor.moveToFirst();
            // True if the provider flag is 1, the name ends in either domain (case-insensitive),
            // or it equals GOOGLE_CORP_ACCOUNT_NAME. An account with no row returns false whatever
            // its name.
            return cursor.getInt(cursor.getColumnIndex(PROVIDER_COLUMN)) == 1
                || account.toLowerCase(Locale.US).endsWith("@gmail.com") || (account.toLowerCase(Locale.US).endsWith("@google.com")) || (account.equals(GOOGLE_CORP_ACCOUNT_NAME));
        } finally {
            closeCursor(cursor);
        }
    }

    public static String emailWhereClause(String email) {
      // sqlEscapeString wraps the value in single quotes and doubles any quote inside it. For
      // example, o'neil becomes email = 'o''neil'.
      return EMAIL_COLUMN + " = " + DatabaseUtils.sqlEscapeString(email);
    }

    /**
     * Opens the application's database, trying up to three times.
     *
     * @return an open database
     */
    public final SQLiteDatabase openDatabase(Context context) {
      // tryNumber runs 0, 1, 2, giving three attempts with no delay between them. The third
      // failure throws with the directory diagnostics attached.
      int tryNumber = 0;
      while (true) {
        try {
          return context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        } catch (SQLiteException e) {
          if (tryNumber >= 2) {
            throw new OpenFailedException(
                "Failed to open AccountDb database in three tries.\n"
                + getDiagnostics(context), e);
          }
        }
        // Try again.
        tryNumber++;
      }
    }

    /**
     * Query the {@link AccountDb} for a given account name.
     *
     * @param account account name of interest
     * @return {@link Cursor} on queried item
     */
    public final Cursor queryAccount(String account) {
      // The account name is bound as a parameter. Rows are matched by exact, case-sensitive
      // equality.
      return database.query(TABLE_NAME, null, EMAIL_COLUMN + "= ?", new String[] {account}, null,
          null, null);
    }

    /**
     * Returns whether an account with the given user name is in the database.
     */
    public boolean nameExists(String account) {
        Cursor cursor = queryAccount(account);
        try {
            return !isCursorEmpty(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Tells the {@link AccountDb} to close.
     */
    public void close() {
        database.close();
    }

    /**
     * Updates the user's secret key.  If there is no such user in the database,
     * we add a new entry.
     *
     * @param user the username to store
     * @param newUser the username of the existing entry to update; if no entry has this
     *   username, a new entry is added.
     */
    public void update(String user, String secret, String newUser, OtpType type, Integer counter) {
      // A null provider leaves the provider column untouched on update, and inserts take its
      // default of 0.
      update(user, secret, newUser, type, counter, null);
    }

    /**
     * Updates the user's secret key and login provider.  If there is no such user
     * in the database, we add a new entry.
     *
     * @param user the username to store
     * @param newUser the username of the existing entry to update; if no entry has this
     *   username, a new entry is added.
     */
    public void update(String user, String secret, String newUser, OtpType type, Integer counter,
        Boolean googleAccount) {
        ContentValues values = new ContentValues();
        values.put(EMAIL_COLUMN, user);
        values.put(SECRET_COLUMN, secret);
        values.put(TYPE_COLUMN, type.ordinal());
        values.put(COUNTER_COLUMN, counter);
        if (googleAccount != null) {
          values.put(PROVIDER_COLUMN, googleAccount ? 1 : 0);
        }

        // If no rows were affected (the user didn't exist), then this is a new account
        if (database.update(TABLE_NAME, values, emailWhereClause(newUser), null) == 0) {
          database.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Deletes an account from the {@link AccountDb} where the {@code user} given.
     *
     * @param user the {@code user} to delete
     */
    public void delete(String user) {
        database.delete(TABLE_NAME, emailWhereClause(user), null);
    }

    /**
     * Delete entire {@link AccountDb}.
     *
     * @return true if the database was deleted successfully
     */
    public boolean deleteAllData() {
        // Removes every row but keeps the table. The method always returns true.
        database.delete(TABLE_NAME, null, null); // delete all rows in the table
        return true;
    }

    public static byte[] decodeSecret(String secret) throws Base32String.DecodingException {
        return Base32String.decode(secret);
    }

    /**
     * There is no ORDER BY, so getNames returns names in whatever order SQLite yields.
     */
    public final Cursor queryAll() {
        return database.query(TABLE_NAME, null, null, null, null, null, null, null);
    }

    /**
     * Gets all account columns as strings.
     */
    public final Collection getAccountColumns() {
      return getColumnNames(database, TABLE_NAME);
    }

}
