package com.garvelio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media provider, as far as the app uses it: video rows by id, added by the app's
 * own inserts and by the media scanner, and a thumbnail for each.
 */
public class MediaStoreStandIn extends ContentProvider {

	/**
	 * Each row maps column names to values. Because _id is stored as a Long, lookups must compare
	 * it with a Long.
	 */
	public static final List<Map<String, Object>> ROWS = new ArrayList<Map<String, Object>>();

	/**
	 * Returns the URI of the row that already has this path, or adds one titled with the file
	 * name, so scanning the same path twice yields the same URI.
	 */
	public static synchronized Uri rowFor(String path) {
		for (Map<String, Object> row : ROWS) {
			if (path.equals(row.get(MediaStore.Video.VideoColumns.DATA))) {
				return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, (Long) row.get("_id"));
			}
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.VideoColumns.DATA, path);
		values.put(MediaStore.Video.VideoColumns.TITLE, new File(path).getName());
		return add(values);
	}

	private static synchronized Uri add(ContentValues values) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		// Ids follow the list size. For example, the third row gets id 3. This stays unique
		// because delete removes nothing.
		long id = ROWS.size() + 1;
		row.put("_id", id);
		row.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
		row.put(MediaStore.Video.VideoColumns.DURATION, 65000L);
		// The caller's values are copied after the defaults, so an insert that carries DATE_TAKEN
		// or DURATION overrides them.
		for (String key : values.keySet()) {
			row.put(key, values.get(key));
		}
		ROWS.add(row);
		return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public boolean onCreate() {
		ROWS.clear();
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return add(values);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		long id = ContentUris.parseId(uri);
		for (Map<String, Object> row : ROWS) {
			// id is boxed to a Long, so equals matches the stored Long. A URI whose id matches no
			// row gives an empty cursor rather than null.
			if (row.get("_id").equals(id)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) {
		try {
			File png = File.createTempFile("thumb", ".png");
			Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY), 0, png.length());
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return "video/mp4";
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
