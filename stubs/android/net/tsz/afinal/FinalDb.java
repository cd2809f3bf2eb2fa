// Stand-in for the afinal library (not served): entity storage over Android SQLite, one table per class.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {

    private static final String DB_NAME = "afinal.db";
    private static final int DB_VERSION = 1;
    private static final Map<String, FinalDb> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, Table> TABLES = new HashMap<>();

    private final SQLiteDatabase db;
    private final Set<Class<?>> created = new HashSet<>();

    private FinalDb(Context context) {
        db = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase database) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static synchronized FinalDb create(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File file = app.getDatabasePath(DB_NAME);
        String path = file.getAbsolutePath();
        FinalDb finalDb = INSTANCES.get(path);
        if (finalDb == null || !finalDb.db.isOpen() || !file.exists()) {
            finalDb = new FinalDb(app);
            INSTANCES.put(path, finalDb);
        }
        return finalDb;
    }

    public void save(Object entity) {
        Table table = table(entity.getClass());
        long rowId = db.insertOrThrow(table.name, null, table.values(entity));
        if (table.id != null) {
            table.setId(entity, rowId);
        }
    }

    public void update(Object entity) {
        Table table = table(entity.getClass());
        Object id = table.idValue(entity);
        if (id == null) {
            return;
        }
        db.update(table.name, table.values(entity), "id = ?", new String[] {String.valueOf(id)});
    }

    public void delete(Object entity) {
        Table table = table(entity.getClass());
        Object id = table.idValue(entity);
        if (id == null) {
            return;
        }
        db.delete(table.name, "id = ?", new String[] {String.valueOf(id)});
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        db.delete(table(clazz).name, where, null);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return find(clazz, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return find(clazz, where);
    }

    private <T> List<T> find(Class<T> clazz, String where) {
        Table table = table(clazz);
        List<T> list = new ArrayList<>();
        try (Cursor c = db.query(table.name, null, where, null, null, null,
                table.id != null ? "id" : null)) {
            while (c.moveToNext()) {
                list.add(clazz.cast(table.read(c)));
            }
        }
        return list;
    }

    private Table table(Class<?> clazz) {
        Table table;
        synchronized (TABLES) {
            table = TABLES.get(clazz);
            if (table == null) {
                table = new Table(clazz);
                TABLES.put(clazz, table);
            }
        }
        synchronized (created) {
            if (created.add(clazz)) {
                db.execSQL(table.createSql());
            }
        }
        return table;
    }

    /** How one entity class maps onto its table. */
    private static final class Table {
        final Class<?> clazz;
        final String name;
        final Field id;
        final List<Field> columns = new ArrayList<>();

        Table(Class<?> clazz) {
            this.clazz = clazz;
            this.name = clazz.getName().replace('.', '_').replace('$', '_');
            Field idField = null;
            for (Field f : clazz.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                if (f.getName().equals("id") && sqlType(f.getType()).equals("INTEGER")) {
                    idField = f;
                } else {
                    columns.add(f);
                }
            }
            this.id = idField;
        }

        String createSql() {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
            boolean first = true;
            if (id != null) {
                sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT");
                first = false;
            }
            for (Field f : columns) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append('"').append(f.getName()).append("\" ").append(sqlType(f.getType()));
            }
            return sb.append(')').toString();
        }

        ContentValues values(Object entity) {
            ContentValues cv = new ContentValues();
            try {
                for (Field f : columns) {
                    Object v = f.get(entity);
                    String col = f.getName();
                    if (v == null) {
                        cv.putNull(col);
                    } else if (v instanceof Boolean) {
                        cv.put(col, ((Boolean) v) ? "true" : "false");
                    } else if (v instanceof Double || v instanceof Float) {
                        cv.put(col, ((Number) v).doubleValue());
                    } else if (v instanceof Number) {
                        cv.put(col, ((Number) v).longValue());
                    } else {
                        cv.put(col, v.toString());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return cv;
        }

        Object idValue(Object entity) {
            if (id == null) {
                throw new IllegalArgumentException(clazz.getName() + " has no int id field");
            }
            try {
                return id.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setId(Object entity, long rowId) {
            try {
                set(id, entity, rowId);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object read(Cursor c) {
            try {
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object entity = ctor.newInstance();
                if (id != null) {
                    readField(c, id, entity);
                }
                for (Field f : columns) {
                    readField(c, f, entity);
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot build " + clazz.getName(), e);
            }
        }

        private static void readField(Cursor c, Field f, Object entity) throws IllegalAccessException {
            int i = c.getColumnIndex(f.getName());
            if (i < 0) {
                return;
            }
            if (c.isNull(i)) {
                if (!f.getType().isPrimitive()) {
                    f.set(entity, null);
                }
                return;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(entity, c.getString(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(entity, "true".equals(c.getString(i)));
            } else if (t == double.class || t == Double.class) {
                f.set(entity, c.getDouble(i));
            } else if (t == float.class || t == Float.class) {
                f.set(entity, c.getFloat(i));
            } else {
                set(f, entity, c.getLong(i));
            }
        }

        private static void set(Field f, Object entity, long v) throws IllegalAccessException {
            Class<?> t = f.getType();
            if (t == int.class || t == Integer.class) {
                f.set(entity, (int) v);
            } else if (t == short.class || t == Short.class) {
                f.set(entity, (short) v);
            } else if (t == byte.class || t == Byte.class) {
                f.set(entity, (byte) v);
            } else {
                f.set(entity, v);
            }
        }

        private static String sqlType(Class<?> t) {
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == short.class || t == Short.class || t == byte.class || t == Byte.class) {
                return "INTEGER";
            }
            if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
                return "REAL";
            }
            if (t == String.class || t == boolean.class || t == Boolean.class) {
                return "TEXT";
            }
            return null;
        }
    }
}
