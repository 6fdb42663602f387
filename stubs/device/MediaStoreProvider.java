/*
 * Stand-in for the device's media store, registered for the "media" authority by the start and the
 * tests. Robolectric's own fake refuses rows that set _data, as a device does for apps that target
 * Android 10 or later, while this app, an older target, sets it. It keeps the inserted rows with
 * their columns, answers queries of one row or all of them, opens a row's file, and gives a file a
 * row when the system scans it (as it does for a camera's output file).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private final List<ContentValues> mRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		mRows.add(row);
		row.put(BaseColumns._ID, (long) mRows.size());
		return ContentUris.withAppendedId(uri, mRows.size());
	}

	private ContentValues row(Uri uri) {
		try {
			long id = ContentUris.parseId(uri);
			return id >= 1 && id <= mRows.size() ? mRows.get((int) id - 1) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };
		MatrixCursor cursor = new MatrixCursor(columns);
		String last = uri.getLastPathSegment();
		boolean namesId = last != null && last.matches("\\d+");
		ContentValues one = row(uri);
		for (ContentValues values : !namesId ? mRows : one != null ? Collections.singletonList(one) : Collections.<ContentValues>emptyList()) {
			Object[] line = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) line[i] = values.get(columns[i]);
			cursor.addRow(line);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues values = row(uri);
		if (values == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(values.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!MediaStore.SCAN_FILE_CALL.equals(method)) return null;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), values));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		ContentValues values = row(uri);
		return values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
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
