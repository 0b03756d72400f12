package com.sendbird.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class ContentProvider<T> {
    static final String ASC     = "ASC";
    static final String DESC    = "DESC";

    static final String _AND_   = " AND ";
    static final String _OR_    = " OR ";
    static final String _IN_    = " IN ";

    private final SQLiteDatabase writer;
    private final SQLiteDatabase reader;

    ContentProvider(SQLiteDatabase writer, SQLiteDatabase reader) {
        this.writer = writer;
        this.reader = reader;
    }

    protected SQLiteDatabase getWriter() {
        return this.writer;
    }

    protected SQLiteDatabase getReader() {
        return this.reader;
    }

    /**
     * Deletes the records from the given contents.
     *
     * @param table DB table
     * @param whereClause See {@link SQLiteDatabase#delete(String, String, String[])}
     * @param whereArgs See {@link SQLiteDatabase#delete(String, String, String[])}
     *
     * @return rows deleted
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return this.writer.delete(table, whereClause, whereArgs);
    }

    /**
     * Inserts a record from the given contents.
     *
     * @param table DB table
     * @param values See {@link SQLiteDatabase#insert(String, String, ContentValues)}
     */
    public long insert(String table, ContentValues values) {
        return this.writer.insert(table, null, values);
    }

    public long insertOrThrow(String table, ContentValues values) {
        return this.writer.insertOrThrow(table, null, values);
    }

    /**
     * Upsert a record from the given contents.
     *
     * @param table DB table
     * @param values See {@link SQLiteDatabase#insert(String, String, ContentValues)}
     */
    public long upsert(String table, ContentValues values) {
        return this.writer.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Updates records from the given contents.
     *
     * @param table DB table
     * @param values See {@link SQLiteDatabase#update(String, ContentValues, String, String[])}
     * @param whereClause See {@link SQLiteDatabase#update(String, ContentValues, String, String[])}
     * @param whereArgs See {@link SQLiteDatabase#update(String, ContentValues, String, String[])}
     *
     * @return rows affected
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.writer.updateWithOnConflict(table, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Queries the records from the given contents.
     *
     * @param table DB table
     * @param columns See {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}
     * @param selection See {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}
     * @param selectionArgs See {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}
     * @param orderBy See {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}
     *
     * @return {@link Cursor} queried
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return this.reader.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        return this.reader.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return this.reader.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    abstract T cursorToEntity(Cursor cursor);

    abstract ContentValues toContentValues(T entity);

    abstract String getTableName();


    static String toQueryString(List<?> list) {
        StringBuilder builder = new StringBuilder("(");
        final int size = list.size();
        for (int i = 0; i < size; ++i) {
            // embedded quotes are doubled so a value cannot end the quoted literal
            builder.append("\"").append(String.valueOf(list.get(i)).replace("\"", "\"\"")).append("\"");
            if (i < size - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }
}
