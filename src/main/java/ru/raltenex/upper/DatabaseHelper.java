/*
 * Defines and opens the local SQLite database of scores: one records table whose rows hold an
 * auto-numbered _id, a date_record text that may not be null and a point_qty integer.
 * SQLiteOpenHelper runs onCreate when the file is first made and onUpgrade when a higher version
 * is requested.
 */
package ru.raltenex.upper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns{

    private static final String DATABASE_NAME = "upper.db";
    private static final String DATABASE_TABLE = "records";
    private static final int DATABASE_VERSION = 1;

    public static final String DATE_RECORD = "date_record";
    public static final String POINT_QTY = "point_qty";

    private static final String DATABASE_CREATE_SCRIPT = "create table "
            + DATABASE_TABLE + " (" + BaseColumns._ID
            + " integer primary key autoincrement, " + DATE_RECORD
            + " text not null, " + POINT_QTY
            + " integer);";

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The activities call this one with upper.db and version 1, the same file and version as the
     * other constructor.
     */
    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("SQLite", "Обновляемся с версии " + oldVersion + " на версию " + newVersion);
        // Upgrading drops the table with every stored score, and onCreate then rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        onCreate(db);
    }

}
