/*
 * Keeps one SQLite table of per-widget settings: the widget id, its widget type, the profile it
 * shows, the trigger selected in it, whether that selection is pinned, and extra settings as JSON.
 * insertWidgetConfig adds rows, and the read methods turn them into TriggerParams keyed by
 * widgetId. Other methods change rows in bulk: clearSelectedTrigger and unpinTrigger reset
 * selected_trigger to -1, and changeWidgetProfile moves rows from one profile to another. Every
 * read goes through cursorToWidgetConfig, which reads columns by position.
 */
package com.melnovik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.melnovik.model.TriggerParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WidgetConfigDatabase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "widgetconfig.db";
	private static WidgetConfigDatabase instance=null;

	/**
	 * Created on the first call with the context passed in, then reused for later calls.
	 */
	public static WidgetConfigDatabase getInstance(Context context) {
		if (instance==null)
			instance = new WidgetConfigDatabase(context);
		return instance;

	}

	private WidgetConfigDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps _id values rising and never reused. widgetId has no uniqueness rule,
		// so several rows may carry the same widget.
		db.execSQL("CREATE TABLE "
				+ "widgetconfig"
				+ " ("
				+ "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + "widgetId"
				+ " INTEGER, " + "widgettype"
				+ " INTEGER, " + "profile"
				+ " INTEGER, " + "selected_trigger"
				+ " INTEGER, " + "trigger_pinned"
				+ " INTEGER, " + "config"
				+ " TEXT);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Always adds a new row, with no check for an existing one for the same widget. Field to
	 * column mapping: widgetId to widgetId, widgetType to widgettype, profileId to profile,
	 * selectedTriggerId to selected_trigger, pinned to trigger_pinned.
	 */
	public void insertWidgetConfig(TriggerParams config) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("widgetId", config.widgetId);
		values.put("widgettype", config.widgetType);
		values.put("profile", config.profileId);
		values.put("selected_trigger", config.selectedTriggerId);
		values.put("trigger_pinned", config.pinned ? 1 : 0);
		values.put("config", new JSONObject(config.extras).toString());

		db.insert("widgetconfig", null, values);
	}

	/**
	 * The ids are joined into the IN list as text, for example {3, 7} gives widgetId in (3,7),
	 * while the type is bound as an argument. Rows are keyed by widgetId, so when two rows share
	 * one, the row read later replaces the earlier one in the map.
	 */
	public HashMap<Integer, TriggerParams> getWidgetConfigs(Integer[] widget_ids, int ctxType) {
		HashMap<Integer, TriggerParams> map = new HashMap<Integer, TriggerParams>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("widgetconfig", null, "widgetId in ("
				+ TextUtils.join(",", widget_ids) + ") AND widgettype=?", new String[] { String.valueOf(ctxType) },
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TriggerParams config = cursorToWidgetConfig(cursor);
			if (config != null) {
				map.put(config.widgetId, config);
			}
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();

		return map;
	}

	/**
	 * Returns every widget of one type, keyed by widgetId with the same rule that the row read
	 * last wins.
	 */
	public HashMap<Integer, TriggerParams> getWidgetConfigsByType(int widgettype) {
		HashMap<Integer, TriggerParams> map = new HashMap<Integer, TriggerParams>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("widgetconfig", null, "widgettype=?",
				new String[] { String.valueOf(widgettype) },
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TriggerParams config = cursorToWidgetConfig(cursor);
			if (config != null) {
				map.put(config.widgetId, config);
			}
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();

		return map;
	}

	public HashMap<Integer, TriggerParams> getWidgetConfigsByProfile(long profile) {
		HashMap<Integer, TriggerParams> map = new HashMap<Integer, TriggerParams>();
		SQLiteDatabase db = this.getReadableDatabase();
		// The profile id is bound as text, but comparing it with the INTEGER column makes SQLite
		// read it as a number, so ids match numerically.
		Cursor cursor = db.query("widgetconfig", null, "profile=?",
				new String[] { String.valueOf(profile) },
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TriggerParams config = cursorToWidgetConfig(cursor);
			if (config != null) {
				map.put(config.widgetId, config);
			}
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();

		return map;
	}

	/**
	 * Unlike the map methods, this list keeps one entry per row, so a widgetId stored twice
	 * appears twice.
	 */
	public ArrayList<Integer> getWidgetIdsForProfile(long id, int widgettype) {
		ArrayList<Integer> widgets = new ArrayList<Integer>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("widgetconfig", null, "profile = ? " +
				" AND widgettype=?",
				new String[] { String.valueOf(id), String.valueOf(widgettype)
				}, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			TriggerParams config = cursorToWidgetConfig(cursor);
			// Collects each row's widgetId, the same key the config maps use.
			widgets.add(config.widgetId);
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();
		return widgets;

	}

	/**
	 * Removes only rows whose widgetId is in wids and whose type equals ctxType; rows of other
	 * types with the same widgetId stay.
	 */
	public void deleteWidgetConfigs(Integer[] wids, int ctxType) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("widgetconfig", "widgetId in ("
						+ TextUtils.join(",", wids) + ") " +
				" AND widgettype=?",
				new String[] { String.valueOf(ctxType) });
	}

	public void deleteWidgetConfigsByType(int ctxType) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("widgetconfig", "widgettype=?",
				new String[] { String.valueOf(ctxType) });
	}

	/**
	 * -1 marks a widget with no selected trigger. Only unpinned rows of the given profile are
	 * reset, so pinned selections stay.
	 */
	public void clearSelectedTrigger(long profileid) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("selected_trigger", -1);
		db.update("widgetconfig", values,
				"selected_trigger != -1 " +
								"AND trigger_pinned = 0 AND profile = ?",
						new String[]{String.valueOf(profileid)});

	}
	/**
	 * Column order follows onCreate: _id, widgetId, widgettype, profile, selected_trigger,
	 * trigger_pinned, config. pinned is true only for the stored value 1.
	 */
	private TriggerParams cursorToWidgetConfig(Cursor cursor) {
		TriggerParams triggerParams = new TriggerParams(cursor.getInt(0), cursor.getInt(1),
				cursor.getInt(2), cursor.getLong(3),
				cursor.getLong(4), cursor.getInt(5) == 1,
				cursor.getString(6));
		return triggerParams;
	}

	/**
	 * Every row showing this trigger is reset, pinned or not, and its pin flag is cleared too.
	 */
	public void unpinTrigger(long triggerId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("selected_trigger", -1);
		values.put("trigger_pinned", 0);
		db.update("widgetconfig", values,
							"selected_trigger = ?",
						new String[]{String.valueOf(triggerId)});
	}

	public void changeWidgetProfile(long fromId, long toId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// toId is written as a string, but the column's INTEGER affinity stores numeric text as an
		// integer, so later profile = ? lookups still match it.
		values.put("profile", String.valueOf(toId));
		db.update("widgetconfig", values,
				"profile = ?",
				new String[]{String.valueOf(fromId)});
	}
}
