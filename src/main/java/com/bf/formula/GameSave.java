/*
 * Keeps one game-save row in a SQLite table and passes that row's text column to LevelState.
 * load() must run first. It opens the database through SaveHelper. On an empty table it seeds a
 * new row and a fresh state; otherwise it copies the stored columns into the fields and parses the
 * text into LevelState. save() then rewrites the row with _id 1 from toValues(), which serializes
 * the current LevelState.
 */
package com.bf.formula;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.abc.game.main.BFFAActivity;

public final class GameSave {
	public final String tag="DB";
	private SaveHelper helper;
	private SQLiteDatabase database;

	private int layer=0;
	private int layers=0;
	private int money=0;
	private int score=0;
	private int gmode=0;
	private int isold=0;
	public static GameSave instance = new GameSave();
	private final String dbName = "aabi_jlcs_adbfgame.db";
	private final int dbVersion = 1;
	private final String tableName = "aabi_jlcs_adbfgame";
	private final String idColumn = "_id";
	private final String layerColumn = "layer";
	private final String layersColumn = "layers";
	private final String moneyColumn = "money";
	private final String scoreColumn = "score";
	private final String gmodeColumn = "gmode";
	private final String isoldColumn = "isold";
	private final String otherColumn = "other";
	private String other="";

	/**
	 * Each new object replaces the shared instance, so the last one constructed is the one that
	 * LevelState saves through.
	 */
	public GameSave() {
		instance=this;
	}
	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put(layerColumn, layer);
		values.put(layersColumn, layers);
		values.put(moneyColumn, money);
		values.put(scoreColumn, score);
		values.put(gmodeColumn, gmode);
		// Every write stores isold as 1, so the row counts as written once it has been saved.
		isold=1;
		values.put(isoldColumn, isold);
		other="";
		// The other column holds LevelState's whole serialized state, rebuilt on each save.
		other=LevelState.instance.serialize();
		values.put(otherColumn, other);
		return values;
	}
	public void save() {
		 // Only the row with _id 1 is rewritten. database is null until load() has run.
		 database.update(tableName, toValues(), idColumn + " = 1", null);
	}
	public void load() {
		helper = new SaveHelper(this,BFFAActivity.instance,dbName);
		database = helper.getWritableDatabase();
		Cursor cursor = database.query(tableName, null, null, null, null, null, null);
		// A fresh cursor reports after-last only when it holds no rows, so this branch handles an
		// empty table.
		if ( cursor.isAfterLast()) {
			// No saved row yet: create one from a fresh state.
			database.insert(tableName, idColumn, toValues());
			// SQLite gives the first row of an empty table rowid 1, which matches the filter in
			// save(). The row has to exist before this call, because reset() saves through
			// update().
			LevelState.instance.reset();
			StatFormula.instance.refreshStats();
			LevelState.instance.syncCounts();
			save();
		}else{
			int temp;
			temp = cursor.getColumnIndexOrThrow(layerColumn);
			int tlayers = cursor.getColumnIndexOrThrow(layersColumn);
			int tmoney = cursor.getColumnIndexOrThrow(moneyColumn);
			int tscore = cursor.getColumnIndexOrThrow(scoreColumn);
			int tgmode = cursor.getColumnIndexOrThrow(gmodeColumn);
			int tisold = cursor.getColumnIndexOrThrow(isoldColumn);
			int tother = cursor.getColumnIndexOrThrow(otherColumn);
			
			// With several rows, the loop keeps the values of the last one.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				 layer = cursor.getInt(temp);
				 layers = cursor.getInt(tlayers);
				 money = cursor.getInt(tmoney);
				 score = cursor.getInt(tscore);
				 gmode = cursor.getInt(tgmode);
				 isold = cursor.getInt(tisold);
				 other=cursor.getString(tother);

			}
			// Blank text makes parse(null) reset the state and save it.
			if(!other.trim().equals(""))
			{
				LevelState.instance.parse(other);
			}else{
				LevelState.instance.parse(null);
			}
			StatFormula.instance.refreshStats();
		}
		cursor.close();
	}
	@Override
	public String toString() {
		return layer+" "+layers+" "+money+" "+score+" "+gmode+" "+isold+" "+other;
	}


}
