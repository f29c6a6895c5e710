/*
 * Plain stand-in for the old version of this app, which can't be had here: its data-export
 * content provider, holding the accounts its caller gives, in the columns AccountDb keeps.
 * Built with the tests, not into the app.
 */
package example.oldapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class OldAppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.renvivo.android.apps.authenticator.dataexport";

    private final List<Object[]> accounts = new ArrayList<>();

    public void addAccount(String email, String secret, int counter, int type) {
        accounts.add(new Object[] {email, secret, counter, type});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"accounts".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"email", "secret", "counter", "type"});
        for (Object[] account : accounts) {
            cursor.addRow(account);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
