/*
 * Stand-in for the device's media provider, which Robolectric lacks. Registered for the authority
 * "media" by the start and the tests, it serves MediaStore.Images.Media.EXTERNAL_CONTENT_URI from
 * the JPEG files of one folder, with the columns the gallery reads; delete("_id=?") removes the row
 * and its file, and call("scan_file", path) answers with the file's content Uri, as
 * MediaScannerConnection expects.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FolderMediaProvider extends ContentProvider {
	private static final String[] COLUMNS = { Media._ID, Media.DATA, Media.DATE_TAKEN, Media.DATE_ADDED,
			Media.DESCRIPTION, Media.LATITUDE, Media.LONGITUDE, Media.MINI_THUMB_MAGIC, Media.ORIENTATION,
			Media.WIDTH, Media.HEIGHT };

	private static File sFolder;

	private final Map<String, Long> mIds = new HashMap<String, Long>();
	private long mNextId = 1;

	/** The folder whose JPEG files are the device's pictures. */
	public static void setFolder(File folder) {
		sFolder = folder;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private static boolean isJpeg(File f) {
		String name = f.getName().toLowerCase();
		return f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
	}

	/**
	 * The folder's JPEG files by path, in name order, with their _id; a file keeps its _id while
	 * this provider lives.
	 */
	private synchronized Map<String, Long> ids() {
		Map<String, Long> ids = new LinkedHashMap<String, Long>();
		File[] files = sFolder == null ? null : sFolder.listFiles();
		if (files == null) {
			return ids;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (!isJpeg(f)) {
				continue;
			}
			String path = f.getAbsolutePath();
			Long id = mIds.get(path);
			if (id == null) {
				id = mNextId++;
				mIds.put(path, id);
			}
			ids.put(path, id);
		}
		return ids;
	}

	/** One row per JPEG file, by name. */
	private List<Map<String, Object>> rows() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Long> file : ids().entrySet()) {
			rows.add(row(file.getValue(), new File(file.getKey())));
		}
		return rows;
	}

	private static Map<String, Object> row(long id, File f) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(Media._ID, id);
		row.put(Media.DATA, f.getAbsolutePath());
		row.put(Media.DATE_ADDED, f.lastModified() / 1000);
		long taken = f.lastModified();
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
			if (date == null) {
				date = exif.getAttribute(ExifInterface.TAG_DATETIME);
			}
			if (date != null) {
				taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(date).getTime();
			}
			float[] latLong = new float[2];
			if (exif.getLatLong(latLong)) {
				row.put(Media.LATITUDE, (double) latLong[0]);
				row.put(Media.LONGITUDE, (double) latLong[1]);
			}
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			orientation = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (IOException e) {
		} catch (ParseException e) {
		}
		row.put(Media.DATE_TAKEN, taken);
		row.put(Media.ORIENTATION, orientation);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
		row.put(Media.WIDTH, opt.outWidth);
		row.put(Media.HEIGHT, opt.outHeight);
		return row;
	}

	/** The rows a selection of null or "_id=?" picks. */
	private List<Map<String, Object>> select(String selection, String[] selectionArgs) {
		List<Map<String, Object>> rows = rows();
		if (selection == null) {
			return rows;
		}
		// This stub understands only a null selection or "_id=?" (spaces ignored) and throws on
		// anything else, whereas the platform media provider takes general SQL where clauses.
		if (!selection.replace(" ", "").equals(Media._ID + "=?")) {
			throw new IllegalArgumentException("Unsupported selection: " + selection);
		}
		List<Map<String, Object>> picked = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (String.valueOf(row.get(Media._ID)).equals(selectionArgs[0])) {
				picked.add(row);
			}
		}
		return picked;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String[] columns = projection == null ? COLUMNS : projection;
		List<Map<String, Object>> rows = select(selection, selectionArgs);
		if (sortOrder != null) {
			String[] order = sortOrder.trim().split("\\s+");
			final String column = order[0];
			final boolean desc = order.length > 1 && order[1].equalsIgnoreCase("DESC");
			Collections.sort(rows, new Comparator<Map<String, Object>>() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
					Comparable l = (Comparable) lhs.get(column);
					Comparable r = (Comparable) rhs.get(column);
					int c = l == null ? (r == null ? 0 : -1) : (r == null ? 1 : l.compareTo(r));
					return desc ? -c : c;
				}
			});
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		for (Map<String, Object> row : select(selection, selectionArgs)) {
			String path = (String) row.get(Media.DATA);
			if (new File(path).delete()) {
				synchronized (this) {
					mIds.remove(path);
				}
				count++;
			}
		}
		return count;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		Bundle out = new Bundle();
		Long id = ids().get(new File(arg).getAbsolutePath());
		if (id != null) {
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id));
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri gets image/jpeg in this stub, while the platform provider answers by the kind
		// of Uri.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting throws in this stub, unlike the platform provider, which adds a row; pictures
		// enter here only as files in the folder given to setFolder.
		throw new UnsupportedOperationException("The stand-in's pictures come from its folder");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updating throws here as well, where the platform provider changes the matching rows.
		throw new UnsupportedOperationException("The stand-in's pictures come from its folder");
	}
}
