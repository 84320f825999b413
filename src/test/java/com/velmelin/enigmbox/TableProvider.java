/*
 * Backs content URIs with tables of an in-memory SQLite database. register installs the provider
 * under an authority through Robolectric and runs the given CREATE statements. After that, query
 * and insert use the URI's first path segment as the table name.
 */
package com.velmelin.enigmbox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Test stand-in for a provider that the device owns (contacts, calendar, media): the first path
 * segment of a URI names a table of an in-memory SQLite database.
 */
public class TableProvider extends ContentProvider {
	final SQLiteDatabase db = SQLiteDatabase.create(null);

	static TableProvider register(String authority, String... createTables) {
		TableProvider provider = Robolectric.setupContentProvider(TableProvider.class, authority);
		for (String sql : createTables)
			provider.db.execSQL(sql);
		return provider;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Update and delete change nothing and report zero rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
