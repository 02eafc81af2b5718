/* Part of the phone stand-in: the phone's contacts book (ContactsContract), raw contacts and their data rows, as
 * the app reads and writes them. */
package com.oblara.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneContacts extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table raw_contacts(_id integer primary key)");
		db.execSQL("create table data(_id integer primary key, raw_contact_id, contact_id, display_name default '', mimetype,"
				+ " data1, data2, data3, data5, data6, data15)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		boolean raw = uri.getPath().startsWith("/raw_contacts");
		if (!raw) v.put("contact_id", v.getAsString("raw_contact_id"));
		return ContentUris.withAppendedId(uri, db.insert(raw ? "raw_contacts" : "data", "_id", v));
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
		return db.query("data", columns, where, args, null, null, order);
	}

	@Override
	public int update(Uri uri, ContentValues v, String where, String[] args) {
		return db.update("data", v, where, args);
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {
		// Deletes nothing and returns 0; the platform's contacts provider deletes the matching
		// rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Always null; the platform's provider returns each URI's MIME type.
		return null;
	}
}
