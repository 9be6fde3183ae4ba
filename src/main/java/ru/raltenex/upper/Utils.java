/*
 * Returns the highest point_qty in the local records table through a compiled one-value statement,
 * which is closed even if the query throws.
 */
package ru.raltenex.upper;

import android.database.sqlite.SQLiteStatement;

public final class Utils {
    public static int maxPointQty(DatabaseHelper mDatabaseHelper) {

        String sql = "SELECT MAX(" + DatabaseHelper.POINT_QTY + ") FROM records";
        SQLiteStatement statement = mDatabaseHelper.getWritableDatabase()
                .compileStatement(sql);
        try {
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }
}
