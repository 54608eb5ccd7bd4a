/*
 * Serves search suggestions by querying the view_search_suggestions view from the app's readable
 * database, grouped by title. The caller's column names go through a projection map that feeds the
 * title into both the displayed text and the intent data id. Only query returns rows; the write
 * and type methods return 0 or null. Any exception while querying makes query return null, and the
 * last cursor stays in a public field.
 */
package de.zenrotec.dreamepg;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.HashMap;

import app.enigma2.AppSettings;

public class SearchSuggestionProvider extends ContentProvider {
	
	private static final int EVENTS = 10;
	private static final int EVENT_ID = 20;

	public Cursor currentCursor = null;

	static {
		Uri.parse("content://de.zenrotec.dreamepg.contentprovider/events");
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("de.zenrotec.dreamepg.contentprovider", "events", EVENTS);
		uriMatcher.addURI("de.zenrotec.dreamepg.contentprovider", "events/#", EVENT_ID);
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			// without selection arguments this fails and no cursor is returned
			selectionArgs.toString();

			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

			queryBuilder.setTables("view_search_suggestions");
			HashMap<String, String> mAliasMap = new HashMap<String, String>();

			// suggest_text_1 is used to display suggestions, e.g the media title
			mAliasMap.put("title", "title AS suggest_text_1");
			
			// the title is also passed as suggest_intent_data_id
			mAliasMap.put("eventid", "title AS suggest_intent_data_id");

			mAliasMap.put("_id", "_id");

			queryBuilder.setProjectionMap(mAliasMap);
			
			SQLiteDatabase db;
			// The database comes from the app-wide settings instance for this provider's context.
			db = AppSettings.getInstance(getContext()).database.getReadableDatabase();
			
			// Grouping by title collapses duplicate titles into one suggestion row.
			currentCursor = queryBuilder.query(db, projection, selection, selectionArgs, "title", null, sortOrder);
			
			// Counting makes the cursor run the query now, so SQL errors land in the catch below
			// instead of surfacing later in the caller.
			currentCursor.getCount();
			selectionArgs.toString();
			
			return currentCursor;
		} catch (Exception e) {
		}
		
		// Reached only when an exception was caught above.
		return null;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String whereClause, String[] params) {
		return 0;
	}
	
	@Override
	public void shutdown () {
		try {
			Cursor cursor = this.currentCursor;
			if (cursor != null)
				cursor.isClosed();
		} catch (Exception e) {
		}
	}

}
