/*
 * Creates and upgrades the app's SQLite database by running SQL scripts read through
 * IOUtil.readRaw with the stored context. Each script is split on semicolons and every piece runs
 * as its own statement, so a script must not hold a semicolon inside a statement.
 */
package com.oblevik.mycard.persistance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblevik.mycard.util.IOUtil;

public class MyCardOpenHelper extends SQLiteOpenHelper {

    private Context context;

    public static final int VERSION = 0;

    public MyCardOpenHelper(
            Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The script name uses the VERSION constant, not the version passed to the constructor.
        String createStatements[] = IOUtil.readRaw(this.context, "schema_" + VERSION).split(";");
        for(String stmt : createStatements)
            db.execSQL(stmt);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: moving from version 1 to 2 reads the script named upgrade_1_2.
        String upgradeStatements[] = IOUtil.readRaw(this.context,
                "upgrade_" + oldVersion + "_" + newVersion).split(";");
        for(String stmt : upgradeStatements)
            db.execSQL(stmt);
    }

}
