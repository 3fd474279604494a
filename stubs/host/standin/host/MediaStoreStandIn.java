/*
 * Stand-in for Android's media store provider (authority "media"), which Robolectric does not
 * have. It answers the Files and Images queries of the app's screens from the files under the
 * external storage folder and the public DCIM folder, listed anew into an in-memory table on
 * every query, and answers an insert with the entry of the file it names. The internal volume
 * holds no files. Registered by the app's start.
 */
package standin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;

public class MediaStoreStandIn extends ContentProvider {

    public static void register() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER,"
                + " date_modified INTEGER, media_type INTEGER)");
        if (MediaStore.VOLUME_EXTERNAL.equals(uri.getPathSegments().get(0))) {
            addFiles(db, Environment.getExternalStorageDirectory());
            // The host keeps the public folders (the camera's DCIM) apart from it, unlike a device.
            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!dcim.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
                addFiles(db, dcim);
            }
        }
        String table = uri.getPathSegments().contains("images")
                ? "(SELECT * FROM files WHERE media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")"
                : "files";
        try (Cursor rows = db.query(table, projection, selection, args, null, null, order)) {
            MatrixCursor answer = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
                }
                answer.addRow(row);
            }
            return answer;
        } finally {
            db.close();
        }
    }

    private static void addFiles(SQLiteDatabase db, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(db, file);
                continue;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_size", file.length());
            row.put("date_modified", file.lastModified() / 1000);
            row.put("media_type", type != null && type.startsWith("image/")
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            db.insert("files", null, row);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The entry of the file that values name, under the id the listing gives it; null when no such file is there. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        try (Cursor rows = query(uri, new String[] {"_id"}, "_data = ?", new String[] {path}, null)) {
            return rows.moveToFirst() ? ContentUris.withAppendedId(uri, rows.getLong(0)) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
