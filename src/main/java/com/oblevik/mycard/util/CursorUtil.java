package com.oblevik.mycard.util;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads cursor columns by name and builds SQL selections.
 */
public final class CursorUtil {

    private CursorUtil() {}

    public static String getString(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column,
        // instead of reading index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static byte[] getBlob(Cursor cursor, String column) {
        return cursor.getBlob(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The current row as column name to text; blob columns map to null.
     */
    public static Map<String, String> getRowAsMap(Cursor cursor) {
        // A LinkedHashMap keeps the columns in cursor order.
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Blob columns map to null rather than being read as text.
            row.put(cursor.getColumnName(i),
                    cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i));
        }
        return row;
    }

    /**
     * SQL that holds when any of the columns has a non-empty value.
     * Example: [a, b] gives "IFNULL(a, '') <> '' OR IFNULL(b, '') <> ''".
     */
    public static String anyValue(List<String> columns) {
        List<String> terms = new ArrayList<>();
        // IFNULL turns null into an empty string, so a null column and '' both fail the test.
        for (String column : columns)
            terms.add("IFNULL(" + column + ", '') <> ''");
        return StringUtil.join(" OR ", terms);
    }

    /**
     * One "column operator ?" term per column, joined by AND when and is true, by OR otherwise.
     * Example: [a, b], " LIKE ", false gives "a LIKE ? OR b LIKE ?".
     */
    public static String sqlWhere(String[] columns, String operator, boolean and) {
        List<String> terms = new ArrayList<>();
        // Each column gets a ? placeholder, so the caller must bind one argument per column, in
        // column order.
        for (String column : Arrays.asList(columns))
            terms.add(column + operator + "?");
        return StringUtil.join(and ? " AND " : " OR ", terms);
    }
}
