/*
 * Describes one SQL table as a name plus a map from column name to SQL type text, which
 * TableOpenHelper turns into a CREATE TABLE statement.
 */
package com.drarilia.db;

import java.util.Hashtable;

public abstract class Table {

    public static String ID_COLUMN = "_id";
    public static String PRIMARY_KEY = "primary key";
    public static String INTEGER_TYPE = "integer";
    public static String TEXT_TYPE = "text";

    String tableName;
    /**
     * Hashtable iteration order is not insertion order, so the created column order can differ
     * from the order of the add calls.
     */
    Hashtable<String, String> columns;

    protected enum ColumnType {
        /**
         * INT and LONG both map to integer; toString gives the SQL type that the add methods
         * store.
         */
        INT("integer"), LONG("integer"), DOUBLE("real"), STRING("text"), CUSTOM("bolb");

        private final String sqlType;

        ColumnType(String sqlType) {
            this.sqlType = sqlType;
        }

        @Override
        public final String toString() {
            return this.sqlType;
        }
    }

    /**
     * defineColumns runs inside this constructor, before any subclass field initialisers, so it
     * may only use constants.
     */
    public Table(String tableName) {
        this.tableName = tableName;
        columns = new Hashtable<>();
        defineColumns();
    }

    protected final void addColumn(String columnName, ColumnType columnType) {
        columns.put(columnName, columnType.toString());
    }

    /**
     * Puts the key inline in the type text; for example, LONG gives "integer primary key".
     */
    protected final void addPrimaryKeyColumn(String columnName, ColumnType columnType) {
        columns.put(columnName, columnType.toString() + " " + PRIMARY_KEY);
    }

    protected abstract void defineColumns();
}
