package de.renvino.webweaver.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the database and keeps its tables in line with the model classes: one table per class,
 * one column per mapped field, and an id INTEGER PRIMARY KEY. Missing tables and columns are added
 * on upgrade; nothing is dropped.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static String dbName;
    private static int dbVersion;
    private static String[] modelPackages;
    private static String[] modelClassNames;

    private static final Map<Class<?>, List<Field>> columnCache = new HashMap<>();

    /**
     * Sets name, version and model classes. Must run before DataSource.init.
     */
    public static void init(String dbFileName, int version, String[] packages, String[] classNames) {
        dbName = dbFileName;
        dbVersion = version;
        modelPackages = packages;
        modelClassNames = classNames;
    }

    DataBaseHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        updateTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateTables(db);
    }

    private void updateTables(SQLiteDatabase db) {
        for (String table : modelClassNames) {
            List<Field> columns = getColumns(getModelClass(table));

            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            cursor.close();

            if (existing.isEmpty()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columns) {
                    sql.append(", \"").append(field.getName()).append("\" ").append(getColumnType(field.getType()));
                }
                db.execSQL(sql.append(")").toString());
            } else {
                for (Field field : columns) {
                    if (!existing.contains(field.getName())) {
                        db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + field.getName() + "\" " + getColumnType(field.getType()));
                    }
                }
            }
        }
    }

    /**
     * The model class of a table, looked up in the model packages.
     */
    static Class<?> getModelClass(String table) {
        for (String modelPackage : modelPackages) {
            try {
                return Class.forName(modelPackage + "." + table);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("No model class for table " + table);
    }

    /**
     * The mapped fields of a model class: all non-static, non-transient fields of a column type,
     * from the class up to (not including) AbstractModelObject.
     */
    static List<Field> getColumns(Class<?> modelClass) {
        synchronized (columnCache) {
            List<Field> columns = columnCache.get(modelClass);
            if (columns == null) {
                columns = new ArrayList<>();
                for (Class<?> c = modelClass; c != null && c != AbstractModelObject.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || getColumnType(field.getType()) == null) {
                            continue;
                        }
                        field.setAccessible(true);
                        columns.add(field);
                    }
                }
                columnCache.put(modelClass, columns);
            }
            return columns;
        }
    }

    /**
     * The SQLite type of a field type, null for types that are not stored.
     */
    static String getColumnType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Boolean.class || type == boolean.class) {
            return "INTEGER";
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        }
        return null;
    }
}
