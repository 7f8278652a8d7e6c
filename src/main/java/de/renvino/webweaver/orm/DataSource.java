/*
 * Wraps one static SQLiteDatabase that init opens through DataBaseHelper and that every other
 * method uses, so every call needs init first. readList turns rows into model objects by
 * reflection. It looks up the model class and mapped fields for the table, builds each object with
 * its no-argument constructor, and copies the id and each matching column into it. Table names are
 * double-quoted in the SQL, and an empty argument array goes to SQLite as null.
 */
package de.renvino.webweaver.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the database. Where clauses are SQL; their values can be passed as arguments
 * for the ? placeholders.
 */
public class DataSource {

    private static SQLiteDatabase database;

    /**
     * Opens the database. DataBaseHelper.init must have run before.
     */
    public static void init(Context context) {
        // Passing the application context keeps the helper from holding on to a short-lived caller
        // context.
        database = new DataBaseHelper(context.getApplicationContext()).getWritableDatabase();
    }

    static SQLiteDatabase getDatabase() {
        return database;
    }

    public static void exec(String sql, Object... args) {
        if (args.length == 0) {
            database.execSQL(sql);
        } else {
            database.execSQL(sql, args);
        }
    }

    /**
     * Reads the rows of a table as objects of its model class. Never null.
     */
    public static ArrayList<AbstractModelObject> readList(String table, String where, String... args) {
        ArrayList<AbstractModelObject> list = new ArrayList<>();
        Class<?> modelClass = DataBaseHelper.getModelClass(table);
        List<Field> columns = DataBaseHelper.getColumns(modelClass);

        // Sorted by id, so objects come back in ascending id order; a null where returns every row
        // of the table.
        Cursor cursor = database.query("\"" + table + "\"", null, where, args.length == 0 ? null : args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // The model class needs a no-argument constructor; a missing or failing one ends
                // in the RuntimeException below.
                AbstractModelObject object = (AbstractModelObject) modelClass.getDeclaredConstructor().newInstance();
                object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                for (Field field : columns) {
                    readField(cursor, field, object);
                }
                list.add(object);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static void readField(Cursor cursor, Field field, Object object) throws IllegalAccessException {
        int index = cursor.getColumnIndex(field.getName());
        // A field with no matching column in the result keeps the value its constructor gave it.
        if (index < 0) {
            return;
        }
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            // primitives keep their default
            if (!type.isPrimitive()) {
                field.set(object, null);
            }
        } else if (type == String.class) {
            field.set(object, cursor.getString(index));
        } else if (type == Integer.class || type == int.class) {
            field.set(object, cursor.getInt(index));
        } else if (type == Long.class || type == long.class) {
            field.set(object, cursor.getLong(index));
        } else if (type == Boolean.class || type == boolean.class) {
            // Any nonzero value counts as true, e.g. 2 reads as true and 0 as false.
            field.set(object, cursor.getInt(index) != 0);
        } else if (type == Double.class || type == double.class) {
            field.set(object, cursor.getDouble(index));
        } else if (type == Float.class || type == float.class) {
            field.set(object, cursor.getFloat(index));
        }
    }

    public static int getCount(String table, String where, String... args) {
        return (int) DatabaseUtils.queryNumEntries(database, "\"" + table + "\"", where, args.length == 0 ? null : args);
    }

    /**
     * The largest value of a column, -1 when no row matches.
     */
    public static long getMax(String table, String column, String where, String... args) {
        // Column and where are put into the SQL as given; a null where leaves out the WHERE
        // clause.
        String sql = "SELECT MAX(" + column + ") FROM \"" + table + "\"" + (where == null ? "" : " WHERE " + where);
        Cursor cursor = database.rawQuery(sql, args.length == 0 ? null : args);
        try {
            // MAX over no matching rows still returns one row holding NULL, so the null check is
            // what produces the -1 case.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return -1;
        } finally {
            cursor.close();
        }
    }
}
