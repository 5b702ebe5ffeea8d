/*
 * Opens the save database at schema version 1 and creates its single table on first use. A version
 * change drops the table and recreates it empty.
 */
package com.bf.formula;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnotia.bftool.AppUtil;

final class SaveHelper extends SQLiteOpenHelper {
	public SaveHelper(GameSave dataBase,Context context, String name) {
		super(context, name, null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		AppUtil.log(GameSave.instance.tag, "onCreate");
		// The declared type INTEGR contains "INT", so SQLite gives these columns integer affinity.
		String createString="CREATE TABLE IF NOT EXISTS aabi_jlcs_adbfgame ("
		+ "_id INTEGER PRIMARY KEY,"
		+ "layer INTEGR,"
		+ "layers INTEGR,"
		+ "money INTEGR,"
		+ "score INTEGR,"
		+ "gmode INTEGR,"
		+ "isold INTEGR,"
		+ "other VARCHAR"
		+ " )";
	
		
		db.execSQL(createString);
				
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 AppUtil.log(GameSave.instance.tag, "onUpgrade");
		 // The saved row is lost here, so the next GameSave.load() finds an empty table and seeds
		 // a new one.
		 db.execSQL("DROP TABLE IF EXISTS aabi_jlcs_adbfgame");
		 onCreate(db);
	}

}
