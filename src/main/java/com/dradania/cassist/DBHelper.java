/*
 * Opens the app's SQLite database file and defines one table of receivers, keyed by SSID and IP
 * together, with integer favorite, last and counter columns. Other classes use the public table
 * and column constants to build their queries against this table.
 */
package com.dradania.cassist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 	Data base file to get/set list conference from list received
 */
public class DBHelper extends SQLiteOpenHelper {

  public static final String _TableName = "ReceiverDecvice";

  public static final String FIELD_IP = "ip";
  public static final String FIELD_SSID = "ssid";
  public static final String FIELD_FAVORITE = "favorite";
  public static final String FIELD_LAST = "last";
  public static final String FIELD_COUNTER = "counter";

  private static final String _DBName = "WIFIDOC.db";
  /**
   * The leading zeros make this an octal literal in Java; its value is 1, and that is the version
   * passed to the superclass.
   */
  private static final int _DBVersion = 0001;

  public DBHelper(Context context) {
    super(context, _DBName, null, _DBVersion);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The composite primary key allows one row per SSID and IP pair, so SQLite rejects a second
    // row with the same pair.
    db.execSQL("create table if not exists " +
            _TableName + " (" +
            FIELD_IP + " TEXT, " +
            FIELD_SSID + " TEXT, " +
            FIELD_FAVORITE + " INTEGER, " +
            FIELD_LAST + " INTEGER, " +
            FIELD_COUNTER + " INTEGER," +
            " primary key" + "(" + FIELD_SSID + ", " + FIELD_IP + ")" + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE " + _TableName);
  }

}
