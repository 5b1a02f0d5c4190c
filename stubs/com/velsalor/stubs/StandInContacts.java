package com.velsalor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the phone's contacts provider (ContactsContract), which Robolectric lacks. It keeps
 * the contacts a run adds as data rows (a phone row with name, number and photo id; a photo row
 * with the photo's bytes) and serves them under the URIs the app queries: one row by
 * content://com.android.contacts/data/ID (what the contacts picker hands back), all phone rows by
 * Phone.CONTENT_URI, and data rows by Data.CONTENT_URI with the selection "_id=?".
 */
public class StandInContacts extends ContentProvider {

	private static final int DATA = 1, DATA_ID = 2, PHONES = 3;
	private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uris.addURI(ContactsContract.AUTHORITY, "data", DATA);
		uris.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		uris.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
	}

	private static final List<ContentValues> rows = new ArrayList<>();

	/** Registers the provider under the contacts authority, with no contacts yet. */
	public static void register() {
		rows.clear();
		Robolectric.setupContentProvider(StandInContacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Adds a contact; number and photo (encoded image bytes) may be null. Returns the URI of its
	 * phone row, as the contacts picker returns it.
	 */
	public static Uri add(String name, String number, byte[] photo) {
		long photoId = 0;
		if (photo != null) {
			ContentValues p = row(Photo.CONTENT_ITEM_TYPE);
			p.put(Photo.PHOTO, photo);
			photoId = p.getAsLong(Data._ID);
		}
		ContentValues r = row(Phone.CONTENT_ITEM_TYPE);
		r.put(Phone.DISPLAY_NAME, name);
		r.put(Phone.NUMBER, number);
		r.put(Phone.PHOTO_ID, photoId);
		return ContentUris.withAppendedId(Data.CONTENT_URI, r.getAsLong(Data._ID));
	}

	private static ContentValues row(String mimeType) {
		ContentValues r = new ContentValues();
		r.put(Data._ID, rows.size() + 1L);
		r.put(Data.MIMETYPE, mimeType);
		rows.add(r);
		return r;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = uris.match(uri);
		if (match == UriMatcher.NO_MATCH || (selection != null && !selection.equals(Data._ID + "=?")))
			throw new IllegalArgumentException("not served: " + uri + " " + selection);
		String id = match == DATA_ID ? uri.getLastPathSegment() : selection != null ? selectionArgs[0] : null;
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues r : rows) {
			if (id != null && !id.equals(r.getAsString(Data._ID)))
				continue;
			if (match == PHONES && !Phone.CONTENT_ITEM_TYPE.equals(r.getAsString(Data.MIMETYPE)))
				continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = r.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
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
