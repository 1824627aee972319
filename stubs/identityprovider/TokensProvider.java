package identityprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the identity app's token provider (authority
 * com.zenrevo.it.digitalIdentity.tokens), which is another app. It keeps rows of name, audience,
 * value and expiration in memory; insert adds one, and query honours the projection and the
 * selection "audience=?".
 */
public class TokensProvider extends ContentProvider {
    private static final String[] COLUMNS = {"name", "audience", "value", "expiration"};

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        String audience = null;
        if (selection != null) {
            if (!selection.replace(" ", "").equals("audience=?")) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            audience = selectionArgs[0];
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            if (audience != null && !audience.equals(row.getAsString("audience"))) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.getAsString(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
