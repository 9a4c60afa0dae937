/*
 * Stores trigger rules and the profiles that group them in one SQLite file, through a shared
 * helper obtained from getInstance. The write methods flatten a TriggerRule into one row. They
 * join its params and apps with "||" and turn its shortcuts and extras into JSON. The read methods
 * rebuild TriggerRule objects through cursorToTrigger, which reads columns by position. Profiles
 * and triggers are linked only by the trigger's profile_id column, so deleteProfile clears both
 * tables and getProfilesWithTriggers joins them in memory.
 */
package com.melnovik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class LauncherDatabase extends SQLiteOpenHelper{

	/**
	 * Shared helper, created on the first getInstance call and reused after that; nothing resets
	 * it.
	 */
	private static LauncherDatabase instance=null;
	private static final String DATABASE_NAME = "slothlauncher.db";

	/**
	 * Passed to SQLiteOpenHelper: a new file is built by onCreate, while a file stored under a
	 * lower number goes to onUpgrade, which leaves the tables as they are.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Built with the application context, so the shared helper holds no reference to the component
	 * that first asked for it.
	 */
	public static LauncherDatabase getInstance(Context context) {
		if (instance == null)
			instance = new LauncherDatabase(context.getApplicationContext());
		return instance;
	}

	protected LauncherDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here is what cursorToTrigger relies on, since every trigger query selects
		// all columns and that method reads them by index 0 to 10. The status column receives
		// trigger.repeat and hasautoname receives trigger.enabled. iconpack_res_mapping receives
		// JSON text, which SQLite keeps as text despite the INTEGER type because it is not a
		// number.
		db.execSQL(
				"CREATE TABLE trigger (_id INTEGER PRIMARY KEY, name TEXT, "
						+ "status INTEGER, "
						+ "type INTEGER, config TEXT, apps TEXT, "
						+ "hasautoname INTEGER, shortcuts TEXT, profile_id INTEGER, priority INTEGER,"
						+ " iconpack_res_mapping INTEGER)");

		// Profiles carry only an id and a name; which triggers belong to a profile is recorded on
		// the trigger rows, not here.
		db.execSQL("CREATE TABLE profile ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "name TEXT" + ");");

	}


	/**
	 * Empty, so moving up from an older version keeps the existing tables and data unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// trigger
	public long insertTrigger(TriggerRule trigger) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// An id of 0 or below leaves _id out, so SQLite assigns the next rowid. A positive id is
		// written as given, and insert returns -1 if a row with that id already exists.
		if (trigger.id > 0) {
			values.put("_id", trigger.id);
		}
		values.put("name", trigger.name);
		values.put("status", trigger.repeat ? 1 : 0);
		values.put("type", trigger.type);
		// Lists are stored as one string joined by "||", e.g. ["a", "b"] becomes "a||b". params
		// and apps must be non-null here, since TextUtils.join walks the array.
		values.put("config", TextUtils.join("||", trigger.params));
		values.put("apps", TextUtils.join("||", trigger.apps));
		values.put("hasautoname", trigger.enabled ? 1 : 0);
		values.put("shortcuts", trigger.shortcutsToJson());
		// The profile_id column holds trigger.profileId. Profile queries and deleteProfile match on
		// this value.
		values.put("profile_id", trigger.profileId);
		values.put("priority", trigger.priority);
		// extras becomes a JSON object string, the same encoding updateTrigger uses;
		// cursorToTrigger hands it back as that string.
		values.put("iconpack_res_mapping", new JSONObject(trigger.extras).toString());

		// Inserting Row
		return db.insert("trigger", null, values);
	}

	public ArrayList<TriggerRule> getAllTriggers() {
		ArrayList<TriggerRule> triggerList = new ArrayList<TriggerRule>();
		// Select All Query
		SQLiteDatabase db = this.getReadableDatabase();
		// Null columns, selection and order select every column of every row, in whatever order
		// SQLite returns them.
		Cursor cursor = db.query("trigger", null, null, null, null, null, null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TriggerRule trigger = cursorToTrigger(cursor);
			if (trigger != null) {
				triggerList.add(trigger);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return triggerList;
	}

	public TriggerRule getTrigger(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("trigger", null, "_id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		cursor.moveToFirst();
		TriggerRule trigger = null;
		// Returns null when no row has this id; _id is the primary key, so at most one row
		// matches.
		if (!cursor.isAfterLast()) {
			trigger = cursorToTrigger(cursor);
		}
		cursor.close();
		return trigger;
	}

	public ArrayList<TriggerRule> getTriggersByType(int type) {
		ArrayList<TriggerRule> triggerList = new ArrayList<TriggerRule>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Results come back sorted by _id ascending.
		Cursor cursor = db.query("trigger", null, "type = ?",
				new String[] { String.valueOf(type) }, null, null, "_id");
		cursor.moveToFirst();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TriggerRule trigger = cursorToTrigger(cursor);
			if (trigger != null) {
				triggerList.add(trigger);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return triggerList;
	}

	/**
	 * Rewrites every column except _id for the row whose _id equals trigger.id. It returns false
	 * when no row has that id, and nothing is inserted in that case.
	 */
	public boolean updateTrigger(TriggerRule trigger) {
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("name", trigger.name);
		values.put("status", trigger.repeat ? 1 : 0);
		values.put("type", trigger.type);
		// A null params array is stored as an empty string. apps has no such guard.
		values.put("config", trigger.params != null ? TextUtils.join("||",
				trigger.params) : "");
		values.put("apps", TextUtils.join("||", trigger.apps));
		values.put("hasautoname", trigger.enabled ? 1 : 0);
		values.put("shortcuts", trigger.shortcutsToJson());
		values.put("profile_id", trigger.profileId);
		values.put("priority", trigger.priority);

		values.put("iconpack_res_mapping", new JSONObject(trigger.extras).toString());
		long affected_rows = db.update("trigger", values, "_id = ?",
				new String[] { String.valueOf(trigger.id) });
		return affected_rows > 0;
	}

	public ArrayList<TriggerRule> getActiveTriggers() {
		ArrayList<TriggerRule> triggerList = new ArrayList<TriggerRule>();

		SQLiteDatabase db = this.getReadableDatabase();

		// Selects rows whose status column is 1, which the write methods set from trigger.repeat.
		Cursor cursor = db.query("trigger", null, "status = ?",
				new String[] { "1" }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TriggerRule trigger = cursorToTrigger(cursor);
			if (trigger != null) {
				triggerList.add(trigger);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor

		cursor.close();
		return (triggerList);
	}

	public ArrayList<TriggerRule> getTriggersByApp(String app) {
		ArrayList<TriggerRule> triggerList = new ArrayList<TriggerRule>();

		SQLiteDatabase db = this.getReadableDatabase();

		ArrayList<TriggerRule> toreturn = new ArrayList<TriggerRule>();
		// apps holds the trigger's apps joined by "||", so LIKE "%app%" is a plain substring test over that
		// whole string.
		Cursor cursor = db.query("trigger", null, "apps like ?",
				new String[] { "%" + app + "%" }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TriggerRule trigger = cursorToTrigger(cursor);
			if (trigger != null) {
				triggerList.add(trigger);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor

		cursor.close();
		// The LIKE filter can over-match, so each candidate is checked for an exact entry. With
		// app "com.a" and stored apps "com.ab||x", LIKE matches but indexOf finds no "com.a"
		// entry, and the trigger is dropped. LIKE is also case-insensitive for ASCII and treats %
		// and _ in app as wildcards, while indexOf compares with equals.
		for (TriggerRule trigger : triggerList) {
			if (Arrays.asList(trigger.apps).indexOf(app) >= 0) {
				toreturn.add(trigger);
			}

		}
		return toreturn;
	}

	/**
	 * Deleting an id that no row has changes nothing.
	 */
	public void deleteTrigger(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("trigger", "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Reads each column by its index in the order onCreate defines. status and hasautoname become
	 * booleans, with any non-zero value read as true. config, apps, shortcuts and
	 * iconpack_res_mapping reach the TriggerRule constructor as the stored strings.
	 */
	private TriggerRule cursorToTrigger(Cursor cursor) {
		TriggerRule trigger = new TriggerRule(cursor.getLong(0),
				cursor.getString(1), cursor.getInt(2) == 0 ? false : true,
				cursor.getInt(3), cursor.getString(4), cursor.getString(5),
				cursor.getInt(6) == 0 ? false : true, cursor.getString(7),
				cursor.getLong(8), cursor.getInt(9), cursor.getString(10));
		return trigger;
	}

	// ---

	// profile
	public long insertProfile(IdGroup profilerule) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Same id rule as insertTrigger: positive ids are kept, others are assigned by SQLite.
		if (profilerule.id > 0) {
			values.put("_id", profilerule.id);
		}
		values.put("name", profilerule.name);
		// Inserting Row
		return db.insert("profile", null, values);
	}


	/**
	 * Returns true when a profile with this id existed and its name was written.
	 */
	public boolean updateProfileName(long id, String name) {

		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("name", name);

		long affected_rows = db.update("profile", values, "_id = ?", new String[] { String.valueOf(id) });
		return affected_rows > 0;
	}

	/**
	 * One whereArgs array serves both deletes: first the profile row by _id, then every trigger
	 * whose profile_id equals that same id.
	 */
	public void deleteProfile(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "_id = ?";
		String[] whereArgs = new String[] { String.valueOf(id) };

		db.delete("profile", whereClause, whereArgs);
		db.delete("trigger", "profile_id = ?", whereArgs);

	}

	public int getProfileCount() {
		String countQuery = "SELECT COUNT(*) FROM profile";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		cursor.moveToFirst();
		Integer val = 0;
		// COUNT(*) always yields one row, so val becomes the count; 0 is only the fallback for an
		// empty cursor.
		if (!cursor.isAfterLast())
			val = cursor.getInt(0);
		cursor.close();
		return val;
	}

	/**
	 * Loads profiles sorted by _id into a LinkedHashMap, which keeps that order in the returned
	 * list, then adds trigger types to each profile's triggerTypes. Example: with profiles 1 and 2
	 * and triggers of type 3 and 11 in profile 1, profile 1 gets 3 and profile 2 gets nothing.
	 */
	public ArrayList<IdGroup> getProfilesWithTriggers() {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("profile", null, null, null, null, null, "_id");
		cursor.moveToFirst();

		HashMap<Long, IdGroup> profileRuleMap = new LinkedHashMap<Long, IdGroup>();

		while (!cursor.isAfterLast()) {
			IdGroup profilerule = cursorToProfile(cursor);
			if (profilerule != null) {
				profileRuleMap.put(profilerule.id, profilerule);
			}
			cursor.moveToNext();
		}
		cursor.close();

		HashSet<Long> profileids = new HashSet<Long>(profileRuleMap.keySet());
		// Triggers are fetched only for ids already in the map, so looking up trigger.profileId (the
		// profile_id column) always finds a profile. Each profile then gets the type of every
		// trigger in it, except type 11.
		for (TriggerRule trigger : getTriggersForProfiles(profileids)) {
			IdGroup profile = profileRuleMap.get(trigger.profileId);
			profile.triggerTypes.add(trigger.type);
		}

		ArrayList<IdGroup> profile = new ArrayList<IdGroup>(
				profileRuleMap.values());

		return profile;
	}

	/**
	 * Loads profiles the same way as getProfilesWithTriggers, sorted by _id, but adds nothing to
	 * triggerTypes.
	 */
	public ArrayList<IdGroup> getAllProfiles() {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("profile", null, null, null, null, null, "_id");
		cursor.moveToFirst();

		HashMap<Long, IdGroup> profileRuleMap = new LinkedHashMap<Long, IdGroup>();

		while (!cursor.isAfterLast()) {
			IdGroup profilerule = cursorToProfile(cursor);
			if (profilerule != null) {
				profileRuleMap.put(profilerule.id, profilerule);
			}
			cursor.moveToNext();
		}
		cursor.close();

		ArrayList<IdGroup> profile = new ArrayList<IdGroup>(
				profileRuleMap.values());

		return profile;
	}

	/**
	 * Reads _id and name by position, matching the profile table's column order.
	 */
	private IdGroup cursorToProfile(Cursor cursor) {
		IdGroup profilerule = new IdGroup(cursor.getLong(0), cursor.getString(1));
		return profilerule;
	}

	/**
	 * Includes triggers of every type for the profile, sorted by _id ascending.
	 */
	public ArrayList<TriggerRule> getTriggersForProfile(long id) {
		ArrayList<TriggerRule> triggerList = new ArrayList<TriggerRule>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("trigger", null, "profile_id = ?",
				new String[] { String.valueOf(id) }, null, null, "_id");
		cursor.moveToFirst();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			TriggerRule trigger = cursorToTrigger(cursor);
			if (trigger != null) {
				triggerList.add(trigger);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return triggerList;

	}

	/**
	 * Keys each trigger by its id; the HashMap does not keep the list's _id order.
	 */
	public HashMap<Long, TriggerRule> getTriggerMapForProfile(long id) {
		HashMap<Long, TriggerRule> triggerMap = new HashMap<Long, TriggerRule>();
		ArrayList<TriggerRule> triggers = getTriggersForProfile(id);
		for (TriggerRule trigger : triggers) {
			triggerMap.put(trigger.id, trigger);
		}
		return triggerMap;
	}

	public ArrayList<TriggerRule> getTriggersForProfiles(HashSet<Long> ids) {
		ArrayList<TriggerRule> triggerList = new ArrayList<TriggerRule>();
		SQLiteDatabase db = this.getReadableDatabase();

		// The ids are joined with commas straight into the IN list, with no selection arguments;
		// for example {1, 4} gives profile_id in (1,4) AND type != 11. No order is requested.
		Cursor cursor = db.query(
				"trigger",
				null,
				"profile_id in ("
						+ TextUtils.join(",", ids.toArray(new Long[ids.size()]))
						+ ") "
						+ "AND type != 11",
				null, null, null, null);
		cursor.moveToFirst();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			TriggerRule trigger = cursorToTrigger(cursor);
			if (trigger != null) {
				triggerList.add(trigger);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return triggerList;

	}

	/**
	 * Same IN-list query as getTriggersForProfiles but without the type 11 exclusion, and the
	 * triggers are keyed by id instead of being returned as a list.
	 */
	public HashMap<Long, TriggerRule> getTriggerMapForProfiles(
			HashSet<Long> ids) {
		HashMap<Long, TriggerRule> triggerMap = new HashMap<Long, TriggerRule>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db
				.query("trigger",
						null,
						"profile_id in ("
								+ TextUtils.join(",",
										ids.toArray(new Long[ids.size()]))
								+ ")", null, null, null, null);
		cursor.moveToFirst();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			TriggerRule trigger = cursorToTrigger(cursor);
			if (trigger != null) {
				triggerMap.put(trigger.id, trigger);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return triggerMap;

	}
	/**
	 * Only the type column is read, and the HashSet keeps each distinct type once, so triggers of
	 * types 2, 2 and 5 give {2, 5}.
	 */
	public HashSet<Integer> getTriggerTypes() {
		HashSet<Integer> typeMap = new HashSet<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db
				.query("trigger",
						new String[] {"type"},
						null, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			typeMap.add(cursor
					.getInt(0));
			cursor.moveToNext();
		}
		cursor.close();

		return typeMap;

	}

}
