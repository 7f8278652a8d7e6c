package de.renvino.webweaver.orm;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base of the models stored in the database. The table is named like the class, and its columns
 * are the fields that DataBaseHelper maps. The id is 0 until the object is saved.
 */
public abstract class AbstractModelObject {

    private long id;

    public AbstractModelObject() {
    }

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    /**
     * Inserts the object, or updates its row once it has an id. Values are bound as parameters.
     */
    public void save() {
        String table = getClass().getSimpleName();
        List<Field> columns = DataBaseHelper.getColumns(getClass());

        StringBuilder sql = new StringBuilder();
        if (id > 0) {
            sql.append("UPDATE \"").append(table).append("\" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", " : "").append('"').append(columns.get(i).getName()).append("\" = ?");
            }
            sql.append(" WHERE id = ?");
        } else {
            sql.append("INSERT INTO \"").append(table).append("\" (");
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", " : "").append('"').append(columns.get(i).getName()).append('"');
                values.append(i > 0 ? ", ?" : "?");
            }
            sql.append(") VALUES (").append(values).append(")");
        }

        SQLiteStatement statement = DataSource.getDatabase().compileStatement(sql.toString());
        try {
            for (int i = 0; i < columns.size(); i++) {
                // Booleans are bound as 1 or 0, null as NULL
                DatabaseUtils.bindObjectToProgram(statement, i + 1, columns.get(i).get(this));
            }
            if (id > 0) {
                statement.bindLong(columns.size() + 1, id);
                statement.executeUpdateDelete();
            } else {
                id = statement.executeInsert();
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            statement.close();
        }
    }

    /**
     * Deletes the stored row. The object counts as new again afterwards.
     */
    public void delete() {
        if (id > 0) {
            DataSource.exec("DELETE FROM \"" + getClass().getSimpleName() + "\" WHERE id = ?", id);
            id = 0;
        }
    }
}
